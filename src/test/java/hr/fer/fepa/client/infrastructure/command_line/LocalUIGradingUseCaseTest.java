/*
 * Checks the local exam window and the per-exercise view model without opening Swing frames. The
 * first test subclasses LocalUIGradingUseCase to capture each view model it creates and the panels
 * it would show, then grades and submits through the captured model. The other two build view
 * models directly. One uses null collaborators whose grading and submitting both fail. The other
 * uses a stub grading service that records the project.dir system property, proving that two
 * gradings run one after the other.
 */
package hr.fer.fepa.client.infrastructure.command_line;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import hr.fer.fepa.ExampleExercise;
import hr.fer.fepa.client.application.ports.in.Exercise;
import hr.fer.fepa.client.application.ports.in.ExerciseSubmitter;
import hr.fer.fepa.client.application.ports.in.GradingExerciseService;
import hr.fer.fepa.client.application.ports.out.Outputter;
import hr.fer.fepa.client.infrastructure.ui.ExercisePanel;
import hr.fer.fepa.client.infrastructure.ui.OutputPanel;
import hr.fer.fepa.client.infrastructure.ui.UIHelper;
import hr.fer.fepa.client.infrastructure.ui.views.ExerciseViewModel;
import hr.fer.fepa.commons.communication.dto.ExerciseStatus;
import hr.fer.fepa.commons.event.EventCollector;
import hr.fer.fepa.commons.grading.GradingResult;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.locks.LockSupport;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalUIGradingUseCaseTest {

    @Test
    void examWindowGradesAnExercise(@TempDir Path dir) throws Exception {
        ExampleExercise.layOut(dir);
        List<JPanel> panels = new ArrayList<>();
        List<ExerciseViewModel> viewModels = new ArrayList<>();
        // Overriding both hooks keeps the real wiring but records what would be displayed, so no
        // window opens; the super call keeps the view model the use case really builds.
        var useCase = new LocalUIGradingUseCase(dir.toString(), UIHelper.createNull(EventCollector.create())) {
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
        };

        useCase.run();
        var viewModel = viewModels.get(0);

        assertThat(panels).singleElement().isInstanceOf(ExercisePanel.class);
        // The locally laid-out exercise carries -1 as its max points, and the title shows it as it
        // stands.
        assertThat(viewModel.getExerciseTitle()).isEqualTo("zad1 (max. points - -1)");
        assertThat(viewModel.grade().get().percent()).isEqualTo(60);
        assertThat(viewModel.getGradedStatusText()).startsWith("60% at ");
        // Submitting in the local use case completes with null and leaves the submitting status at
        // its initial text.
        assertThat(viewModel.submit().get()).isNull();
        assertThat(viewModel.getSubmittingStatusText()).isEqualTo("not submitted");
    }

    @Test
    void failedGradingLeavesGradeAndSubmitEnabled() {
        // Both futures of this null view model complete exceptionally. The test checks that the
        // grade and submit buttons are enabled again and both status texts keep their initial
        // values, so a failure does not lock the user out.
        var viewModel = ExerciseViewModel.createNull(new Exercise(Path.of("zad1"), new byte[0], 10));

        assertThatThrownBy(() -> viewModel.grade().get()).isInstanceOf(ExecutionException.class);
        assertThatThrownBy(() -> viewModel.submit().get()).isInstanceOf(ExecutionException.class);

        assertThat(viewModel.getGradeEnabled()).isTrue();
        assertThat(viewModel.getSubmitEnabled()).isTrue();
        assertThat(viewModel.getGradedStatusText()).isEqualTo("not graded");
        assertThat(viewModel.getSubmittingStatusText()).isEqualTo("not submitted");
    }

    @Test
    void gradingsOfTwoExercisesDoNotOverlap() throws Exception {
        List<String> projectDirs = new CopyOnWriteArrayList<>();
        // The stub reads project.dir before and after a 200 ms pause. If gradings overlapped, the
        // second would set the property between the two reads and the list would interleave, e.g.
        // zad1, zad2, zad1, zad2.
        GradingExerciseService service = (exercise, output) -> {
            projectDirs.add(System.getProperty("project.dir"));
            LockSupport.parkNanos(200_000_000);
            projectDirs.add(System.getProperty("project.dir"));
            return new GradingResult(100, "", Map.of(), LocalDateTime.now());
        };
        var first = ExerciseViewModel.create(new Exercise(Path.of("zad1"), new byte[0], 10), service, ExerciseSubmitter.createNull(), Outputter.createNull());
        var second = ExerciseViewModel.create(new Exercise(Path.of("zad2"), new byte[0], 10), service, ExerciseSubmitter.createNull(), Outputter.createNull());

        // The first grading is started without waiting and the second is awaited. The expected
        // order zad1, zad1, zad2, zad2 shows the second began only after the first had finished.
        var firstGrading = first.grade();
        second.grade().get();
        firstGrading.get();

        assertThat(projectDirs).containsExactly("zad1", "zad1", "zad2", "zad2");
    }
}
