/*
 * Main exam window: a horizontal split pane with the exercise panels stacked in one column on the
 * left and the shared output panel filling the right. The panel-list constructor first builds the
 * empty layout through the no-argument constructor, then fills both sides. Callers pack the frame
 * before calling setDefaultDivider. main shows a demo with two null exercises and writes progress
 * lines to the output panel.
 */
package hr.fer.fepa.client.infrastructure.ui;

import hr.fer.fepa.client.Version;
import hr.fer.fepa.client.application.ports.in.Exercise;
import hr.fer.fepa.client.infrastructure.ui.views.ExerciseViewModel;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.io.PrintWriter;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.border.EmptyBorder;

public class ExamFrame extends JFrame {

	private JPanel contentPane;
	private OutputPanel outputPanel;
	private JPanel exercisePanel;
	private JSplitPane splitPane;
	private JPanel rightPanel;

	public static void main(String[] args) throws Exception {
		OutputPanel outputPanel = new OutputPanel();
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					ExamFrame frame = new ExamFrame(List.of(
							new ExercisePanel(ExerciseViewModel.createNull(Exercise.createNull("/path/ex1"))),
							new ExercisePanel(ExerciseViewModel.createNull(Exercise.createNull("/path/ex2")))),
							outputPanel);
					frame.setVisible(true);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// The first line is printed at once, and each later line waits for System.in.read, which
		// consumes a single byte of input.
		PrintWriter writer = outputPanel.getWriter();
		writer.println("Compiling:");
		System.in.read();
		writer.println("Compile errors/warnings:");
		System.in.read();
		writer.println("Grading");
	}

	public ExamFrame() {
		// Closing this window ends the whole JVM.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setBounds(100, 100, 450, 300);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		contentPane.setLayout(new BorderLayout(0, 0));

		exercisePanel = new JPanel();
		// Zero rows with one column lets any number of panels stack, each getting an equal-height
		// row.
		exercisePanel.setLayout(new GridLayout(0, 1, 0, 0));

		rightPanel = new JPanel();
		rightPanel.setLayout(new BorderLayout(0, 0));

		splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, exercisePanel, rightPanel);
		contentPane.add(splitPane, BorderLayout.CENTER);
		splitPane.setContinuousLayout(true);

		this.setTitle("FEPA Client (version: " + Version.VERSION + " build time: " + Version.BUILD_DATE + ")");
	}

	public void setDefaultDivider() {
		// The 0.6 proportion gives the left side 60% of the pane. It is computed from the pane's
		// current size, so it has no real effect until pack has sized the frame.
		splitPane.setDividerLocation(0.6);
	}

	public ExamFrame(List<? extends JPanel> panels, OutputPanel outputPanel) {
		this();
		this.outputPanel = outputPanel;
		// Panels are added in list order, so the first panel in the list becomes the top row of
		// the left column.
		rightPanel.add(outputPanel, BorderLayout.CENTER);
		panels.forEach(exercisePanel::add);
	}

}
