/*
 * Exercises the remote exam flow against null-object collaborators. A CommunicationClient answers
 * named routes from lists of canned MethodCall results, a UIHelper records dialogs and exits as
 * events, and a DirectoryChooser is scripted to return fixed answers. The run helper subclasses
 * RemoteUIGradingUseCase as the local test does, capturing view models and the panels that would
 * be shown. All route calls, data sent, dialogs and exits land in the one shared events list. The
 * tests then assert on unpacked files, events and view models for starting, resuming, submitting,
 * finishing and the early-exit paths.
 */
package hr.fer.fepa.client.infrastructure.command_line;

import static org.assertj.core.api.Assertions.assertThat;

import hr.fer.fepa.ExampleExercise;
import hr.fer.fepa.client.application.ports.in.Exercise;
import hr.fer.fepa.client.application.ports.in.ExerciseSubmitter;
import hr.fer.fepa.client.infrastructure.ui.DirectoryChooser;
import hr.fer.fepa.client.infrastructure.ui.ExercisePanel;
import hr.fer.fepa.client.infrastructure.ui.FinishPanel;
import hr.fer.fepa.client.infrastructure.ui.OutputPanel;
import hr.fer.fepa.client.infrastructure.ui.UIHelper;
import hr.fer.fepa.client.infrastructure.ui.UserPanel;
import hr.fer.fepa.client.infrastructure.ui.views.ExerciseViewModel;
import hr.fer.fepa.client.infrastructure.ui.views.FinishViewModel;
import hr.fer.fepa.commons.communication.CommunicationClient;
import hr.fer.fepa.commons.communication.OAuthClient;
import hr.fer.fepa.commons.communication.dto.ExamSpecificationData;
import hr.fer.fepa.commons.communication.dto.ExamStartedByUser;
import hr.fer.fepa.commons.communication.dto.ExamStatus;
import hr.fer.fepa.commons.communication.dto.ExamStatuses;
import hr.fer.fepa.commons.communication.dto.ExerciseSpecificationData;
import hr.fer.fepa.commons.communication.dto.ExerciseStatus;
import hr.fer.fepa.commons.communication.dto.FinishExamStatus;
import hr.fer.fepa.commons.communication.dto.StudentExamStatusDetails;
import hr.fer.fepa.commons.communication.dto.SubmissionStatus;
import hr.fer.fepa.commons.event.EventCollector;
import hr.fer.fepa.commons.misc.MethodCall;
import hr.fer.fepa.commons.misc.Result;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JFileChooser;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RemoteUIGradingUseCaseTest {

    /**
     * Fixed grading time so status texts can be compared exactly; its time of day formats as 10:15
     * 30s.
     */
    private static final LocalDateTime GRADED = LocalDateTime.of(2026, 6, 1, 10, 15, 30);
    private static final ExamStartedByUser USER = new ExamStartedByUser("Ana Anić", "0036123456", null);

    @TempDir
    Path dir;
    /**
     * Shared by the client, the UI helper and the chooser, so one list shows in order the routes
     * called, the data sent, the dialogs and the exits.
     */
    private EventCollector<String> events = EventCollector.create();
    private List<JPanel> panels = new ArrayList<>();
    private List<ExerciseViewModel> viewModels = new ArrayList<>();

    /**
     * The chooser may be null for flows that never ask for a directory, as the resume and
     * early-exit tests show.
     */
    private void run(OAuthClient oauthClient, List<MethodCall> routes, List<MethodCall> dialogs, Supplier<DirectoryChooser> chooser) {
        var client = CommunicationClient.createNull(oauthClient, events, routes);
        new RemoteUIGradingUseCase(client, UIHelper.createNull(events, dialogs), chooser) {
            @Override
            protected ExerciseViewModel createExerciseViewModel(Exercise exercise, ExerciseStatus status, OutputPanel outputter,
                    ExerciseSubmitter submitter) {
                var viewModel = super.createExerciseViewModel(exercise, status, outputter, submitter);
                viewModels.add(viewModel);
                return viewModel;
            }

            @Override
            protected void createAndShowExamFrame(OutputPanel outputter, List<JPanel> shown) {
                panels.addAll(shown);
            }
        }.run();
    }

    /**
     * Builds the exam.getstatus answer: one ExamStatus per id, all started or all not, plus the
     * server's comment and whether the client may continue. With no ids the use case reports that
     * there are no active exams.
     */
    private static MethodCall statuses(boolean started, String comment, boolean canContinue, String... examIds) {
        return MethodCall.of("exam.getstatus", Result.of(new ExamStatuses(
                Stream.of(examIds).map(id -> new ExamStatus(id, "Exam " + id, started, null)).toList(), comment, canContinue)));
    }

    /** The example exercise as the server hands it out: its project zipped and its tests jar. */
    private MethodCall spec() throws IOException {
        // The exercise is laid out in a served folder apart from the chosen exam folder, so files
        // the use case unpacks can be told from the originals.
        Path served = Files.createDirectories(dir.resolve("served"));
        Path project = ExampleExercise.layOut(served);
        var zip = new ByteArrayOutputStream();
        // Entry names are relative to the project root, e.g.
        // src/main/java/hr/fer/oop/zad1/Rectangle.java, which the use case recreates under the
        // chosen directory plus zad1.
        try (var out = new ZipOutputStream(zip); var files = Files.walk(project)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                out.putNextEntry(new ZipEntry(project.relativize(file).toString()));
                Files.copy(file, out);
            }
        }
        // The 20 is the max points that later appears in the exercise title as "zad1 (max. points
        // - 20)".
        var exercise = new ExerciseSpecificationData("zad1", 20, zip.toByteArray(), Files.readAllBytes(served.resolve("zad1-tests.jar")));
        return MethodCall.of("exam.get", Result.of(new ExamSpecificationData("e1", List.of(exercise))));
    }

    /**
     * Each call builds a fresh chooser that approves the open dialog once and returns the given
     * directory.
     */
    private Supplier<DirectoryChooser> chooserAnswering(Path chosen) {
        return () -> DirectoryChooser.createNullBuilder(events)
                .willReturnOnOpenDialog(JFileChooser.APPROVE_OPTION).willReturnSelectedFiles(chosen).build();
    }

    private void startNewExam(MethodCall... more) throws IOException {
        Path exam = Files.createDirectories(dir.resolve("exam"));
        // Routes for a new exam: a status listing one unstarted exam, its specification, and the
        // start answer. Further calls such as submit are appended after them.
        List<MethodCall> routes = new ArrayList<>(List.of(statuses(false, null, true, "e1"), spec(),
                MethodCall.of("exam.start", Result.of(USER))));
        routes.addAll(List.of(more));
        run(OAuthClient.createNull(), routes, List.of(), chooserAnswering(exam));
    }

    @Test
    void newExamIsUnpackedIntoTheChosenDirectoryAndShown() throws IOException {
        startNewExam();

        assertThat(dir.resolve("exam/zad1/src/main/java/hr/fer/oop/zad1/Rectangle.java")).exists();
        // The started event records the chosen directory, and no exit event may appear.
        assertThat(events).contains("data: ExamStartedEvent[examId=e1, clientDirectory=" + dir.resolve("exam") + "]")
                .noneMatch(e -> e.startsWith("exit"));
        // Panels are checked in the order they are handed to the exam frame: the user panel, the
        // finish panel, then one panel per exercise.
        assertThat(panels).hasExactlyElementsOfTypes(UserPanel.class, FinishPanel.class, ExercisePanel.class);
        assertThat(viewModels.get(0).getExerciseTitle()).isEqualTo("zad1 (max. points - 20)");
    }

    @Test
    void startedExamResumesInTheRecordedDirectoryWithItsSubmissions() throws IOException {
        // The status texts come from this record: graded at 80% at GRADED, and submitted one
        // minute later.
        var status = new ExerciseStatus("zad1", GRADED.plusMinutes(1), 80, GRADED);
        // A started exam takes the restart route and reads its directory from the server's status
        // details, so no chooser is passed. The exercise directory becomes that directory plus the
        // exercise name.
        run(OAuthClient.createNull(), List.of(statuses(true, null, true, "e1"), spec(),
                MethodCall.of("exam.status", Result.of(new StudentExamStatusDetails(dir.toString(), Map.of("zad1", status)))),
                MethodCall.of("exam.restart", Result.of(USER))), List.of(), null);

        assertThat(events).contains("route: exam.restart").doesNotContain("route: exam.start");
        assertThat(viewModels.get(0).getDirectory()).isEqualTo(dir.resolve("zad1").toString());
        assertThat(viewModels.get(0).getGradedStatusText()).isEqualTo("80% at 10:15 30s");
        assertThat(viewModels.get(0).getSubmittingStatusText()).isEqualTo("Submitted (Graded: 80% at 10:15 30s) at 10:16 30s");
    }

    @Test
    void submitSendsTheGradingAndShowsTheServersAnswer() throws Exception {
        // The submit route answers twice: first with a submission time, then with an exception, so
        // the second submit shows the server's reason.
        var submit = MethodCall.of("exam.submit", Result.of(new SubmissionStatus(GRADED)));
        submit.getResults().add(Result.exception(new RuntimeException("Exam is finished")));
        startNewExam(submit);
        var viewModel = viewModels.get(0);

        // The submitting text joins the local grade (60% at the grading time) with the server's
        // submission time, which formats as 10:15 30s.
        assertThat(viewModel.submit().get().ok()).isTrue();
        assertThat(viewModel.getSubmittingStatusText()).startsWith("Submitted (Graded: 60% at ").endsWith(" at 10:15 30s");
        // The data sent carries the exam id, the exercise name and the local grading result.
        assertThat(events).anyMatch(e -> e.startsWith("data: SendSubmissionEvent[examId=e1, exerciseName=zad1, gradingResult=GradingResult[percent=60"));

        assertThat(viewModel.submit().get().ok()).isFalse();
        assertThat(viewModel.getSubmittingStatusText()).isEqualTo("Error while submitting. Reason: Exam is finished");
    }

    @Test
    void finishExamAsksThenShowsTheFinishTimeOrTheServersRefusal() {
        // The first finish succeeds and the second is refused with a message. Two confirmations
        // are queued so both attempts reach the server.
        var finish = MethodCall.of("exam.finish", Result.of(new FinishExamStatus(GRADED, null)));
        finish.getResults().add(Result.of(new FinishExamStatus(null, "Exam was already finished")));
        var confirm = MethodCall.of("showConfirmDialogAndWaitResult", Result.of(true));
        confirm.getResults().add(Result.of(true));
        var viewModel = FinishViewModel.createNull(CommunicationClient.createNull(OAuthClient.createNull(), events, List.of(finish)),
                events, List.of(confirm));

        viewModel.finishExam();
        assertThat(viewModel.getStatus()).isEqualTo("Finished (10:15 30s)");
        // The refused second finish keeps the earlier finished status and shows the server's
        // reason in a message dialog.
        viewModel.finishExam();

        assertThat(viewModel.getStatus()).isEqualTo("Finished (10:15 30s)");
        assertThat(events).contains("showMessageDialogAndWait: title=Finishing Exam message=Exam was already finished messageType=0");
    }

    @Test
    void noExamsCancelledChoiceOldClientAndFailedSignInShowADialogAndExit() {
        // Four runs each end in an error dialog and an exit: no exams, a cancelled choice between
        // two exams, a server that forbids continuing, and a sign-in that throws. Only the run
        // where the server forbids continuing exits with 543; the others exit with 0.
        run(OAuthClient.createNull(), List.of(statuses(false, null, true)), List.of(), null);
        run(OAuthClient.createNull(), List.of(statuses(false, null, true, "e1", "e2")),
                List.of(MethodCall.of("chooseOneChoice", Result.of(null))), null);
        run(OAuthClient.createNull(), List.of(statuses(false, "Client version too old, get 0.21", false, "e1")), List.of(), null);
        run(OAuthClient.createNull(new Exception("refused code")), List.of(), List.of(), null);

        assertThat(events).filteredOn(e -> e.startsWith("showErrorDialogAndWait") || e.startsWith("exit")).containsExactly(
                "showErrorDialogAndWait: title=Exams message=There are no active exams for you!", "exit: code=0",
                "showErrorDialogAndWait: title=Exam message=No exam chosen. Exiting now!", "exit: code=0",
                "showErrorDialogAndWait: title=Client version too old message=Client version too old, get 0.21", "exit: code=543",
                "showErrorDialogAndWait: title=Authentication error message=Wrong authentication.\nReason: refused code"
                        + "\nTry again by restarting FEPA Client!", "exit: code=0");
        // None of these runs reaches the exam frame.
        assertThat(panels).isEmpty();
    }
}
