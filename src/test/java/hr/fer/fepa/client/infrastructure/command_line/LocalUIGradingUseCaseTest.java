package hr.fer.fepa.client.infrastructure.command_line;

import static org.assertj.core.api.Assertions.assertThat;

import hr.fer.fepa.ExampleExercise;
import hr.fer.fepa.client.application.ports.in.Exercise;
import hr.fer.fepa.client.application.ports.in.ExerciseSubmitter;
import hr.fer.fepa.client.infrastructure.ui.ExercisePanel;
import hr.fer.fepa.client.infrastructure.ui.OutputPanel;
import hr.fer.fepa.client.infrastructure.ui.UIHelper;
import hr.fer.fepa.client.infrastructure.ui.views.ExerciseViewModel;
import hr.fer.fepa.commons.communication.dto.ExerciseStatus;
import hr.fer.fepa.commons.event.EventCollector;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalUIGradingUseCaseTest {

    @Test
    void examWindowGradesAnExercise(@TempDir Path dir) throws Exception {
        ExampleExercise.layOut(dir);
        List<JPanel> panels = new ArrayList<>();
        List<ExerciseViewModel> viewModels = new ArrayList<>();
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
        assertThat(viewModel.getExerciseTitle()).isEqualTo("zad1 (max. points - -1)");
        assertThat(viewModel.grade().get().percent()).isEqualTo(60);
        assertThat(viewModel.getGradedStatusText()).startsWith("60% at ");
        assertThat(viewModel.submit().get()).isNull();
        assertThat(viewModel.getSubmittingStatusText()).isEqualTo("not submitted");
    }
}
