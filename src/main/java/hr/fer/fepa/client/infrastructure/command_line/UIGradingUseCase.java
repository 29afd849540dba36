/*
 * Builds and shows the Swing exam window used for grading. startUIGrading turns each exercise into
 * a panel backed by a view model, and all of them share one output panel and one submitter. It
 * places the optional user and finish panels ahead of the exercise panels and hands the list to an
 * ExamFrame. Any previously recorded status, looked up by exercise name, gives that exercise's
 * panel its starting grading result and submission time. Subclasses supply the UIHelper, and exit
 * delegates to it.
 */
package hr.fer.fepa.client.infrastructure.command_line;

import hr.fer.fepa.client.application.ports.in.Exercise;
import hr.fer.fepa.client.application.ports.in.ExerciseSubmitter;
import hr.fer.fepa.client.application.services.LocalGradingExerciseService;
import hr.fer.fepa.client.infrastructure.ui.ExamFrame;
import hr.fer.fepa.client.infrastructure.ui.ExercisePanel;
import hr.fer.fepa.client.infrastructure.ui.FinishPanel;
import hr.fer.fepa.client.infrastructure.ui.OutputPanel;
import hr.fer.fepa.client.infrastructure.ui.UIHelper;
import hr.fer.fepa.client.infrastructure.ui.UserPanel;
import hr.fer.fepa.client.infrastructure.ui.views.ExerciseViewModel;
import hr.fer.fepa.commons.communication.dto.ExerciseStatus;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public abstract class UIGradingUseCase {

	protected UIHelper uiHelper;

	public UIGradingUseCase(UIHelper uiHelper) {
		this.uiHelper = uiHelper;
	}

	protected void exit(int code) {
		uiHelper.exit(code);
	}

	protected void startUIGrading(UserPanel userPanel, FinishPanel finishPanel, List<Exercise> exercises, ExerciseSubmitter submitter,
			Map<String, ExerciseStatus> exerciseStatuses) {
		// A single OutputPanel is created for each call and given to every exercise view model and
		// to the frame's right side, so output from all exercises appears in one place.
		OutputPanel outputter = new OutputPanel();
		List<ExercisePanel> exercisePanels = createExercisePanels(exercises, exerciseStatuses, outputter, submitter);
		// The list order becomes the row order in the frame: user panel, then finish panel, then
		// exercises. A null user or finish panel is simply left out.
		List<JPanel> panels = new LinkedList<>();
		if (userPanel != null)
			panels.add(userPanel);
		if (finishPanel != null)
			panels.add(finishPanel);
		panels.addAll(exercisePanels);

		createAndShowExamFrame(outputter, panels);
	}

	protected void createAndShowExamFrame(OutputPanel outputter, List<JPanel> panels) {
		ExamFrame frame = new ExamFrame(panels, outputter);
		frame.pack(); // odredi idealnu veličinu okvira
		frame.setDefaultDivider(); // Bitno je posložiti djeljitelj nakon pack!
		frame.setVisible(true);
		//Set always on top, then bring to front and release:
		frame.setAlwaysOnTop(true);
		// toFront and the release of always-on-top are queued as a later event on the Swing event
		// thread, so they run after setVisible and setAlwaysOnTop(true) have been issued.
		SwingUtilities.invokeLater(() -> {
			frame.toFront();
			frame.setAlwaysOnTop(false);
		});
	}

	protected List<ExercisePanel> createExercisePanels(List<Exercise> exercises, Map<String, ExerciseStatus> exerciseStatuses,
			OutputPanel outputter, ExerciseSubmitter submitter) {
		// Names are compared with String.compareTo, so the order is case-sensitive and character
		// by character. For example, "ex10" sorts before "ex2", and "Zad" sorts before "abc".
		return exercises
				.stream()
				.sorted((exercise1, exercise2) -> exercise1.name().compareTo(exercise2.name()))
				.map(exercise -> createExerciseViewModel(exercise, getExerciseStatus(exercise, exerciseStatuses), outputter,
						submitter))
				.map(viewModel -> new ExercisePanel(viewModel))
				.toList();
	}

	/**
	 * Each exercise gets its own new LocalGradingExerciseService. A null status means no prior
	 * result, so the shorter create overload is used.
	 */
	protected ExerciseViewModel createExerciseViewModel(Exercise exercise, ExerciseStatus exerciseStatus, OutputPanel outputter,
			ExerciseSubmitter submitter) {
		LocalGradingExerciseService service = new LocalGradingExerciseService(); //TODO pass as parameter
		if (exerciseStatus == null) {
			return ExerciseViewModel.create(exercise, service, submitter, outputter);
		}
		else {
			return ExerciseViewModel.create(exercise, service, submitter, outputter, exerciseStatus.toGradingResult(),
					exerciseStatus.submissionTime());
		}
	}

	protected ExerciseStatus getExerciseStatus(Exercise exercise, Map<String, ExerciseStatus> exerciseStatuses) {
		// A null map is treated the same as having no statuses. A name missing from the map also
		// yields null, and both cases lead to the view model without a prior result.
		return exerciseStatuses != null ? exerciseStatuses.get(exercise.name()) : null;
	}

}
