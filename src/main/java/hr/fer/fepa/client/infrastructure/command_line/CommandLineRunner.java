/*
 * The command-line entry point. JCommander fills ProgramArguments from args, and run then picks
 * one of three modes. Remote mode logs in through OAuth and grades a server exam in the UI. Local
 * UI mode grades every project under the -pp path. Headless mode grades the single exercise in
 * currentDirectory and prints to output. setConsoleOutput and setDirectory take effect only if
 * they are called before run. An ExitException that escapes run is turned into a process exit with
 * its code in main.
 */
package hr.fer.fepa.client.infrastructure.command_line;

import com.beust.jcommander.DefaultUsageFormatter;
import com.beust.jcommander.JCommander;

import hr.fer.fepa.client.application.services.LocalGradingExerciseService;
import hr.fer.fepa.client.infrastructure.files.ExerciseDirectoryStructure;
import hr.fer.fepa.client.infrastructure.ui.DirectoryChooser;
import hr.fer.fepa.client.infrastructure.ui.UIHelper;
import hr.fer.fepa.client.infrastructure.ui.WaitForUserToLoginWindow;
import hr.fer.fepa.commons.communication.CommunicationClient;
import hr.fer.fepa.commons.communication.OAuthClient;
import hr.fer.fepa.commons.communication.RedirectServer;
import hr.fer.fepa.commons.event.EventListener;
import hr.fer.fepa.commons.misc.ExitException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.file.Path;
import java.util.Locale;

import javax.swing.SwingUtilities;

/**
 * Runs FEPA-Client from command line.
 *
 */
public class CommandLineRunner {
    /**
     * An auto-flushing writer used for the help text and for the progress of headless grading.
     */
    private PrintWriter output;
    /**
     * JCommander writes into these fields during parse, so an option that is not given keeps its
     * default from ProgramArguments.
     */
    private ProgramArguments programArguments = new ProgramArguments();
    private Path currentDirectory;

    public CommandLineRunner() {
        this.output = new PrintWriter(System.out, true);
        // "." resolves against the JVM's working directory when it is used.
        this.currentDirectory = Path.of(".");
    }

    /**
     * runs FEPA Client from command line. Program arguments are following:
     * <ul>
     *  <li> empty: runs client against AAI@Edu </li>
     *  <li> -no-ui: uses current dir as exercie directory to check spec projects for TAs.
     *  </li>
     *  else: e.g. -pp projects - checks projects directory
     * </ul>
     */
    public static void main(String[] args) {
        // The default locale is set before any other work, so locale-sensitive formatting later in
        // the run does not depend on the machine's settings.
        Locale.setDefault(Locale.US);
        System.out.println("FEPA Client" +" (version: "+hr.fer.fepa.client.Version.VERSION + " build time: "+hr.fer.fepa.client.Version.BUILD_DATE+")");
        CommandLineRunner runner = new CommandLineRunner();
        // Only ExitException is handled here; any other exception propagates out of main.
        try {
            runner.run(args);
        } catch (ExitException ee) {
            exit(ee.getCode());
        }
    }
    
    /**
     * System.exit is kept behind an overridable method so that subclasses can replace the process
     * exit.
     */
    protected static void exit(int exitCode) {
        System.exit(exitCode);
    }

    public void run(String [] args) {
        JCommander jc = JCommander.newBuilder()
                .programName("java -jar fepa-client.jar")
                .addObject(programArguments)
                .build();

        jc.parse(args);

        // -h takes precedence over every other option: the help text is printed and no grading
        // starts.
        if (programArguments.help) {
            printHelp(jc);
            return;
        }

        // The order of checks matters because isConnectingToServer implies isRunningUI. For
        // example, no arguments gives remote mode, "-pp projects" gives local UI mode, and
        // "-no-ui" gives headless mode whatever -pp is.
        if (programArguments.isConnectingToServer()) {
            startRemoteUIGrading();
        } else if (programArguments.isRunningUI()) {
            startLocalUIGrading(programArguments.projectPath);
        } else {
            startLocalGrading();
        }
    }

    /**
     * examPath is the -pp value, the directory that holds the student projects.
     */
    protected void startLocalUIGrading(String examPath) {
        new LocalUIGradingUseCase(examPath).run();
    }

    protected void startRemoteUIGrading() {
        var uiHelper = UIHelper.create();
        uiHelper.acceptExaminationStatement();
        // The listener ties the wait-for-login window to the lifetime of the OAuth redirect
        // server.
        EventListener<RedirectServer.RedirectServerEvent> eventListener = new EventListener<RedirectServer.RedirectServerEvent>() {

            private WaitForUserToLoginWindow waitForUserToLoginWindow = new WaitForUserToLoginWindow();

            @Override
            public void handleEvent(RedirectServer.RedirectServerEvent event) {
                    // STARTED shows the window on the Swing event thread. STOPPED disposes it there
                    // too, after any show queued before it.
                    Runnable runnable = switch(event) {
                    case STARTED -> () -> {
                        SwingUtilities.invokeLater(() -> {
                            waitForUserToLoginWindow.pack();
                            waitForUserToLoginWindow.setVisible(true);
                        });
                    };
                    case STOPPED -> () -> {
                        SwingUtilities.invokeLater(() -> waitForUserToLoginWindow.dispose());
                    };
                };
                // Running the runnable here only queues work on the Swing event thread; it does
                // not block the thread that fires the event.
                runnable.run();
            }
            
        };
        OAuthClient authClient = createOAuthClient(eventListener);
        var communicationClient = CommunicationClient.create(authClient);
        // The Supplier defers creating the directory chooser until the use case asks for a
        // directory.
        var useCase = new RemoteUIGradingUseCase(communicationClient, uiHelper, () -> DirectoryChooser.create(uiHelper));
        useCase.run();
    }
    
    /**
     * The OAUTH environment variable selects the identity provider: "aaiedu_test" and "local" pick
     * the test and local Keycloak clients. An unset variable or any other value falls back to
     * createAAIEdu.
     */
    protected OAuthClient createOAuthClient(EventListener<RedirectServer.RedirectServerEvent> eventListener) {
        var oauth = System.getenv("OAUTH");
        OAuthClient oauthClient;
        if ("aaiedu_test".equals(oauth)) {
            oauthClient = OAuthClient.createTestAAIEdu(eventListener);
        } else if ("local".equals(oauth)) {
            oauthClient = OAuthClient.createLocalKeycloak(eventListener);
        } else {
            oauthClient = OAuthClient.createAAIEdu(eventListener);
        }
        return oauthClient;
    }

    /**
     * An IOException is only printed and the method returns. The GradingResult returned by grade
     * is discarded, so the report is whatever the runner writes to output.
     */
    protected void startLocalGrading() {
        try {
            var gradingService = new LocalGradingExerciseService();
            // currentDirectory is main directory ... search it for only one directory
            var dirStructure = ExerciseDirectoryStructure.createFromExerciseSpecificationPath(currentDirectory);
            gradingService.grade(dirStructure.createExercise(), output);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Prints JCommander's generated usage first, followed by worked examples for the three modes.
     */
    private void printHelp(JCommander jc) {
        var sb = new StringBuilder();
        new DefaultUsageFormatter(jc).usage(sb);
        println(sb.toString());

        println("Typical usage:" +
                "\n  - run as student\n      java -jar fepa-client.jar"+
                "\n  - run as TA when creating exercise in specification project\n      java -jar fepa-client.jar -no-ui"+
                "\n  - run as TA when testing whole exam locally pointing to directory with student projects\n      java -jar fepa-client.jar -pp projects/path\n");
    }

    private void println(String line) {
        output.println(line);
    }

    /**
     * The new writer also auto-flushes, which keeps its output in step with System.out.
     */
    public void setConsoleOutput(Writer output) {
        this.output = new PrintWriter(output, true);
    }

    /**
     * Only headless grading reads this directory.
     */
    public void setDirectory(Path dir) {
        this.currentDirectory = dir;
    }

}
