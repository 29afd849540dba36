/*
 * Runs a student's exam against the server. It authenticates, picks an active exam after checking
 * client version compatibility, and fetches the exam specification. For an exam that has not
 * started, the student chooses a directory, each exercise's project zip is unpacked into it, and
 * the server is told where the exam lives. For an exam already under way, the server supplies the
 * directory and the earlier exercise statuses, and the exam is restarted. The user and finish
 * panels and the exercise list are then handed to startUIGrading with a submitter that forwards
 * results to the server. run turns every failure into a dialog and an exit code.
 */
package hr.fer.fepa.client.infrastructure.command_line;

import hr.fer.fepa.client.application.ports.in.Exercise;
import hr.fer.fepa.client.infrastructure.ui.DirectoryChooser;
import hr.fer.fepa.client.infrastructure.ui.FinishPanel;
import hr.fer.fepa.client.infrastructure.ui.UIHelper;
import hr.fer.fepa.client.infrastructure.ui.UserPanel;
import hr.fer.fepa.client.infrastructure.ui.views.FinishViewModel;
import hr.fer.fepa.commons.communication.CommunicationClient;
import hr.fer.fepa.commons.communication.OAuthClient;
import hr.fer.fepa.commons.communication.dto.ExamSpecificationData;
import hr.fer.fepa.commons.communication.dto.ExamStatus;
import hr.fer.fepa.commons.communication.dto.ExamStatuses;
import hr.fer.fepa.commons.communication.dto.ExerciseStatus;
import hr.fer.fepa.commons.event.EventCollector;
import hr.fer.fepa.commons.misc.ExitException;
import hr.fer.fepa.commons.misc.ShowErrorBeforeExitException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.utils.IOUtils;

public class RemoteUIGradingUseCase extends UIGradingUseCase {

    private CommunicationClient communicationClient;
    private Supplier<DirectoryChooser> directoryChooserFactory;

    /**
     * Two separate UIHelper instances are created: one for this use case's dialogs and one inside
     * the directory chooser.
     */
    public RemoteUIGradingUseCase(CommunicationClient communicationClient) {
        this(communicationClient, 
                UIHelper.create(), 
                () -> DirectoryChooser.create(UIHelper.create()));
    }

    public RemoteUIGradingUseCase(CommunicationClient communicationClient,
            UIHelper uiHelper,
            Supplier<DirectoryChooser> directoryChooserFactory) {
        super(uiHelper);
        this.communicationClient = communicationClient;
        this.directoryChooserFactory = directoryChooserFactory;
    }

    public void run() {
        try {
            try {
                // Any exception from authenticate, checked or not, ends the run after a dialog.
                communicationClient.authenticate();
            } catch (Exception e) {
                showWrongAuthentication(e.getMessage());
                // Code 0 is handled by the ExitException branch below, which exits without
                // printing a stack trace.
                throw new ExitException(0, e);
            }
    
            var examStatus = getAndChooseActiveExam();
            var examSpec = getExamSpecification(examStatus.examId());
            String examPath;
            Map<String, ExerciseStatus> exerciseStatuses;
            // A started exam reuses the directory that the server recorded, so nothing is chosen
            // or unpacked again.
            if (examStatus.alredyStarted()) {
                var studentExamStatusDetails = communicationClient.getStudentExamStatus(examStatus.examId());
                examPath = studentExamStatusDetails.clientDirectory();
                exerciseStatuses = studentExamStatusDetails.exerciseStatuses();
                communicationClient.restartExam(examStatus.examId());
            } else {
                examPath = chooseClientExamDirectory();
                exerciseStatuses = new TreeMap<>();
                // Extraction runs before startExam. A failed unzip throws ExitException(1) before
                // the server records a start.
                extractExams(examPath, examSpec);
                communicationClient.startExam(examStatus.examId(), examPath);
            }
            var userPanel = createUserPanel();
            var finishPanel = new FinishPanel(new FinishViewModel(communicationClient, uiHelper, examStatus.finishedTime()));
    
            var exercises = createExercises(examPath, examSpec);

            // The lambda is the ExerciseSubmitter and submits under exercise.name(), the last path
            // element. createExercises makes that element the spec's exercise name.
            startUIGrading(userPanel, finishPanel, exercises, (exercise, result) -> communicationClient.submitExercise(exercise.name(), result), exerciseStatuses);
        } catch (ShowErrorBeforeExitException showErrorBeforeExitException) {
            showErrorBeforeExitException.printStackTrace();
            uiHelper.showErrorDialogAndWait(showErrorBeforeExitException.getTitle(),
                                            showErrorBeforeExitException.getMessage());
            exit(showErrorBeforeExitException.getCode());
        } catch (ExitException exitException) {
            // Code 0 covers the expected endings, so no stack trace is printed for them: a failed
            // login, no active exams, a declined update and a cancelled exam choice.
            if (exitException.getCode() != 0) {
                exitException.printStackTrace();
            }
            exit(exitException.getCode());
        } catch (Throwable generalException) {
            generalException.printStackTrace();
            uiHelper.showErrorDialogAndWait("Unexpected error!!!!!!", generalException.getMessage());
            exit(1000000);
        }

    }
    
    public ExamSpecificationData getExamSpecification(String examId) {
        return communicationClient.getExamSpecification(examId);
    }

    /**
     * Zero active exams shows a dialog and exits with 0. One exam is taken without asking. Two or
     * more go to showChooseOneExam.
     */
    private ExamStatus getAndChooseActiveExam() {
        var examStatuses = communicationClient.getActiveExamStatuses();
        // The version check runs before the empty check, so an outdated client is stopped even
        // when no exam is active.
        checkClientVersionCompatibility(examStatuses); 
        if (examStatuses.statuses().size() == 0) {
            uiHelper.showErrorDialogAndWait("Exams", "There are no active exams for you!");
            throw new ExitException(0);
        }
        ExamStatus examStatus;
        if (examStatuses.statuses().size() == 1){
            examStatus = examStatuses.statuses().get(0);
        } else {
            examStatus = showChooseOneExam(examStatuses);
        }
        return examStatus;
    }

    /**
     * If canClientContinue is false, the client is stopped with 543. Otherwise a non-null,
     * non-empty comment lets the user choose: answering yes exits with 0 and answering no
     * continues. A null or empty comment does nothing.
     */
    private void checkClientVersionCompatibility(ExamStatuses examStatuses) {
        if (!examStatuses.canClientContinue()) {
            throw new ShowErrorBeforeExitException(543, "Client version too old", examStatuses.serverVersionComment());
        }
        if (examStatuses.serverVersionComment() != null && !examStatuses.serverVersionComment().isEmpty()) {
            if (uiHelper.showConfirmDialogAndWaitResult("Client version old",
                            examStatuses.serverVersionComment()+"\nDo you want to exit and download new version?")) {
                throw new ExitException(0);            
            }
        }
    }

    /**
     * Each exercise's directory is examPath/name, and the list keeps the order of the spec.
     * Stream.toList returns an unmodifiable list.
     */
    List<Exercise> createExercises(String examPath, ExamSpecificationData examSpec) {
        return examSpec
            .exercises()
            .stream()
            .map(ed -> new Exercise(Path.of(examPath).resolve(ed.name()), ed.testJar(), ed.points()))
            .toList();
    }
    
    /**
     * If the server returns no picture URL, the panel is built without a picture.
     */
    UserPanel createUserPanel() {
        var pictureUrl = communicationClient.getPicture();
        var name = communicationClient.getUserDisplayName();
        var jmbag = communicationClient.getJmbag();

        UserPanel userPanel;
        if (pictureUrl == null) {
            userPanel = new UserPanel(name, jmbag);
        } else {
            userPanel = new UserPanel(name, jmbag, pictureUrl);
        }
        return userPanel;
    }

    /**
     * Extraction stops at the first exercise that fails, with a dialog and exit code 1. Exercises
     * unpacked before it stay on disk.
     */
    void extractExams(String examPath, ExamSpecificationData examSpec) {
        for (var exercise : examSpec.exercises()) {
            try {
                unzip(exercise.projectZip(), Path.of(examPath, exercise.name()));
            } catch (IOException ioe) {
                uiHelper.showMessageDialogAndWait("Can not extract exercise "+
                        exercise.name()+":\n"+ioe);
                ioe.printStackTrace();
                throw new ExitException(1);
            }
        }
    }

    String chooseClientExamDirectory() {
        var directoryChooser = directoryChooserFactory.get();
        return directoryChooser.choose();
    }

    ExamStatus showChooseOneExam(ExamStatuses examStatuses) {
        List<UIHelper.Choice<ExamStatus>> list = 
                examStatuses.statuses()
                            .stream()
                            .map(es -> new UIHelper.Choice<>(es.examDisplayName(), es))
                            .toList();
        // The list is copied into an array for chooseOneChoice. Java cannot create a generic
        // array, so a raw array is used as an unchecked one.
        UIHelper.Choice<ExamStatus> [] choices = new UIHelper.Choice[list.size()];
        for (int i = 0; i < choices.length; i++) {
            choices[i] = list.get(i);
        }
        var chosen = uiHelper.chooseOneChoice("Exam Chooser", "Choose exam ...", choices);
        // A null choice means the dialog ended without a selection, and this is treated as a
        // normal exit with 0.
        if (chosen == null) {
            uiHelper.showErrorDialogAndWait("Exam", "No exam chosen. Exiting now!");
            throw new ExitException(0);
        }
        return chosen.value();
    }

    void showWrongAuthentication(String message) {
        uiHelper.showErrorDialogAndWait("Authentication error", "Wrong authentication.\nReason: "+message+
                "\nTry again by restarting FEPA Client!");
    }

    /**
     * Unpacks a zip held in memory into dir. Entries whose data the stream cannot read are
     * skipped, for example because of an unsupported compression method. An IOException is thrown
     * if nothing was written.
     */
    void unzip(byte[] zip, Path dir) throws IOException {
        boolean didExtractSomething = false;
        Path normalizedDir = dir.normalize();
        try (ZipArchiveInputStream archive = new ZipArchiveInputStream(new BufferedInputStream(new ByteArrayInputStream(zip)))) {
            ZipArchiveEntry entry;
            while ((entry = archive.getNextZipEntry()) != null) {
                if (archive.canReadEntryData(entry)) {
                    // Normalising removes "..". For example, with dir /exam/ex1, the entry "../x"
                    // becomes /exam/x, which does not start with /exam/ex1. Path.startsWith
                    // compares whole name elements, so /exam/ex10 does not match either.
                    var file = dir.resolve(entry.getName()).normalize();
                    // entries pointing outside the target directory are skipped
                    if (!file.startsWith(normalizedDir)) {
                        continue;
                    }
                    if (entry.isDirectory()) {
                        // A directory that already exists does not count as extracted.
                        if (!Files.isDirectory(file)) {
                            Files.createDirectories(file);
                            didExtractSomething = true;
                        }
                    } else {
                        // Parents are created for every file, because zips may omit directory
                        // entries or list them after their files.
                        var parent = file.getParent();
                        if (!Files.isDirectory(parent)) {
                            Files.createDirectories(parent);
                        }
                        // newOutputStream with no options creates the file or truncates an
                        // existing one, so files already on disk are overwritten.
                        try (var o = Files.newOutputStream(file)) {
                            // The archive stream yields only the current entry's bytes, so copy
                            // stops at the end of the entry.
                            IOUtils.copy(archive, o);
                            didExtractSomething = true;
                        }
                    }
                }
            }
        }
        // This is reached by an empty zip, by one whose entries were all skipped, or by one
        // holding only directories that already exist.
        if (!didExtractSomething) {
            throw new IOException("Nothing extracted!");
        }
    }

    /**
     * Runs the whole flow with the real UI against CommunicationClient.createNull given a null
     * OAuth client, a new EventCollector and an empty list.
     */
    public static void main(String[] args) {
        var communicationClient = CommunicationClient.createNull(OAuthClient.createNull(), EventCollector.create(), List.of());
        var useCase = new RemoteUIGradingUseCase(communicationClient);
        useCase.run();
    }
}
