/*
 * Shows one exercise as a titled panel with its directory, grading status and submitting status in
 * read-only fields, next to Grade and Submit buttons. All displayed state comes from an
 * ExerciseViewModel. The panel registers itself as that model's change listener, and on every
 * change it re-reads the texts, colours and button enable flags on the event dispatch thread.
 * Grade forwards straight to the view model, while Submit first asks for a Yes/No confirmation.
 */
package hr.fer.fepa.client.infrastructure.ui;

import hr.fer.fepa.client.application.ports.in.Exercise;
import hr.fer.fepa.client.application.ports.in.ExerciseSubmitter;
import hr.fer.fepa.client.application.ports.in.GradingExerciseService;
import hr.fer.fepa.client.application.ports.out.Outputter;
import hr.fer.fepa.client.infrastructure.ui.views.ExerciseViewModel;
import hr.fer.fepa.commons.grading.GradingResult;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.time.LocalDateTime;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ExercisePanel extends JPanel implements ChangeListener {
	private JTextField exerciseDirectoryPath;
	private JTextField gradedStatus;
	private JTextField submittingStatus;
	/**
	 * The single source of every status text, colour and enable flag; the panel derives none of
	 * these itself.
	 */
	private ExerciseViewModel view;
	private JButton btnGrade;
	private JButton btnSubmit;

	/**
	 * Create the panel.
	 */
	public ExercisePanel() {
		// Builds the panel from createNull factories with a fixed sample path.
		this(ExerciseViewModel.createNull(Exercise.createNull("/path/exercise1")));
	}

	/**
	 * Create the panel.
	 */
	public ExercisePanel(ExerciseViewModel view) {
		this.view = view;
		// Registering here, before the fields exist, is harmless: stateChanged only queues an
		// update, and when construction runs on the event dispatch thread the queued update runs
		// after the constructor finishes.
		view.addChangeListener(this);
		// The title is read only once, so later title changes in the view model are not reflected.
		setBorder(new TitledBorder(null, view.getExerciseTitle(), TitledBorder.LEADING, TitledBorder.TOP, null, null));
		setLayout(new BorderLayout(0, 0));

		JPanel panelCenter = new JPanel();
		add(panelCenter, BorderLayout.CENTER);
		panelCenter.setLayout(new BorderLayout(0, 0));

		JPanel panelLabels = new JPanel();
		panelCenter.add(panelLabels, BorderLayout.WEST);
		// GridLayout(0, 1) gives one column with as many rows as there are children. The label
		// grid and the field grid each hold three rows, so every label lines up with its field.
		panelLabels.setLayout(new GridLayout(0, 1, 0, 0));

		JLabel lblDirectory = new JLabel("Directory:");
		lblDirectory.setHorizontalAlignment(SwingConstants.RIGHT);
		panelLabels.add(lblDirectory);

		JLabel lblGradedStatus = new JLabel("Grading status:");
		lblGradedStatus.setHorizontalAlignment(SwingConstants.RIGHT);
		panelLabels.add(lblGradedStatus);

		JLabel lblSubmittingStatus = new JLabel("Submitting status:");
		lblSubmittingStatus.setHorizontalAlignment(SwingConstants.RIGHT);
		panelLabels.add(lblSubmittingStatus);

		JPanel panelStatus = new JPanel();
		panelCenter.add(panelStatus);
		panelStatus.setLayout(new GridLayout(0, 1, 0, 0));

		exerciseDirectoryPath = new JTextField();
		exerciseDirectoryPath.setEditable(false);
		panelStatus.add(exerciseDirectoryPath);
		exerciseDirectoryPath.setColumns(50);
		// The directory is set only here and is never refreshed by updateUIFromViewModel.
		exerciseDirectoryPath.setText(view.getDirectory());

		gradedStatus = new JTextField();
		gradedStatus.setEditable(false);
		panelStatus.add(gradedStatus);
		gradedStatus.setColumns(10);
		
		submittingStatus = new JTextField();
		submittingStatus.setEditable(false);
		panelStatus.add(submittingStatus);
		submittingStatus.setColumns(10);

		JPanel panelEast = new JPanel();
		add(panelEast, BorderLayout.EAST);

		JPanel buttonPanel = new JPanel();
		panelEast.add(buttonPanel);
		buttonPanel.setLayout(new GridLayout(0, 1, 0, 0));

		btnGrade = new JButton("Grade");
		buttonPanel.add(btnGrade);
		btnGrade.addActionListener(e -> {
			view.grade();
		});

		btnSubmit = new JButton("Submit");
		btnSubmit.addActionListener(e -> {
			// The dialog returns the chosen option's index, so "Yes" gives 0, which equals
			// YES_OPTION. "No" (1) and closing the dialog (CLOSED_OPTION, -1) both leave the
			// exercise unsubmitted.
			int res = JOptionPane.showOptionDialog(this, "Are you sure you want to submit exercise?", "Submit Dialog",
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, new Object[] {"Yes", "No"}, 0);
			if (res == JOptionPane.YES_OPTION)
				view.submit();
		});
		buttonPanel.add(btnSubmit);
		// The initial sync has to come after both buttons are created, because it sets their
		// enabled state.
		updateUIFromViewModel();
	}

	/**
	 * Touches Swing components, so it runs on the event dispatch thread: directly from the
	 * constructor, otherwise through stateChanged.
	 */
	private void updateUIFromViewModel() {
		gradedStatus.setText(view.getGradedStatusText());
		gradedStatus.setBackground(view.getGradedBackgroundColor());
		
		submittingStatus.setText(view.getSubmittingStatusText());
		submittingStatus.setBackground(view.getSubmittingBackgroundColor());
		
		btnSubmit.setEnabled(view.getSubmitEnabled());
		btnGrade.setEnabled(view.getGradeEnabled());
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		// Deferring through invokeLater keeps component updates on the event dispatch thread,
		// whichever thread fires the change.
		SwingUtilities.invokeLater(() -> updateUIFromViewModel());
	}

	public static void main(String[] args) {
		SwingUtilities.invokeLater(() -> {
			// Demo wiring that uses a sample grading result of 88 points, timestamped five seconds
			// before the last-submission time.
			ExerciseViewModel view = ExerciseViewModel.create(Exercise.createNull("/fds/fds/fds/Zadatak 1"),
					GradingExerciseService.createNull(), ExerciseSubmitter.createNull(), Outputter.createNull(),
					new GradingResult(88, "", null, LocalDateTime.of(2023, 6, 5, 13, 4, 15)), LocalDateTime.of(2023, 6, 5, 13, 4, 20));
			ExercisePanel panel = new ExercisePanel(view);
			JFrame frame = new JFrame();
			frame.add(panel, BorderLayout.NORTH);
			frame.pack();
			frame.setVisible(true);
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		});
	}

}
