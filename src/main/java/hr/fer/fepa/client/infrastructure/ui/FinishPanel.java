/*
 * Offers a Finish Exam button beside a status label. Pressing the button calls the view model's
 * finishExam and then re-reads the status text and colour. The label is refreshed only at
 * construction and after that button press, never from outside events.
 */
package hr.fer.fepa.client.infrastructure.ui;

import hr.fer.fepa.client.infrastructure.ui.views.FinishViewModel;
import hr.fer.fepa.commons.communication.CommunicationClient;
import hr.fer.fepa.commons.communication.OAuthClient;
import hr.fer.fepa.commons.event.EventCollector;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class FinishPanel extends JPanel {
	private FinishViewModel viewModel;
	private JLabel lblStatus;

	/**
	 * Create the panel.
	 */
	public FinishPanel() {
		this(FinishViewModel.createNull());
	}

	/**
	 * Create the panel.
	 */
	public FinishPanel(FinishViewModel viewModel) {
		this.viewModel = viewModel;
		setBorder(new EmptyBorder(10, 10, 10, 10));
		setLayout(new BorderLayout(10, 0));

		JButton btnFinish = new JButton("Finish Exam");
		btnFinish.addActionListener(e -> finishExam());
		add(btnFinish, BorderLayout.WEST);

		lblStatus = new JLabel();
		updateStatus();
		add(lblStatus, BorderLayout.CENTER);
	}

	/**
	 * Builds the text as "Exam status: " followed by the view model's current status.
	 */
	private void updateStatus() {
		lblStatus.setBackground(viewModel.getStatusColor());
		lblStatus.setText("Exam status: " + viewModel.getStatus());
	}

	private void finishExam() {
		// Runs synchronously on the event dispatch thread, and the label is updated only after
		// finishExam returns.
		viewModel.finishExam();
		updateStatus();
	}

	public static void main(String[] args) {
		SwingUtilities.invokeLater(() -> {
			JFrame frame = new JFrame();
			// Demo wiring with a createNull communication client, a fresh event collector, no
			// extra list entries and null as the third argument.
			FinishViewModel viewModel = new FinishViewModel(
					CommunicationClient.createNull(OAuthClient.createNull(), EventCollector.create(), List.of()),
					UIHelper.create(), null);
			FinishPanel panel = new FinishPanel(viewModel);
			frame.getContentPane().add(panel, BorderLayout.CENTER);
			frame.pack();
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.setVisible(true);
		});
	}

}
