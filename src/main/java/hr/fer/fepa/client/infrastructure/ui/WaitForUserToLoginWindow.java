/*
 * Shows a waiting window stating that it closes when the user logs in and that the application
 * exits if it is closed. main is a manual console check. It opens the window on the Swing thread,
 * waits for a line on standard input, queues the window's disposal, then sleeps five seconds
 * before returning.
 */
package hr.fer.fepa.client.infrastructure.ui;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class WaitForUserToLoginWindow extends JFrame {

	private JPanel contentPane;
	private JButton btnExit;
	private JLabel lblNewLabel_1;
	private JPanel panel_1;
	private JLabel lblNewLabel_2;

	/**
	 * Launch the application.
	 * @throws InterruptedException 
	 */
	public static void main(String[] args) throws InterruptedException {
		// Hands the frame created on the Swing thread to the task that disposes it after Enter is
		// read.
		AtomicReference<WaitForUserToLoginWindow> frameReference = new AtomicReference<>();
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					WaitForUserToLoginWindow frame = new WaitForUserToLoginWindow();
					frameReference.set(frame);
					frame.pack();
					frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		Scanner scanner = new Scanner(System.in);
		
		System.out.println("Waiting...");
		scanner.nextLine();
		
		// Queued after the frame's creation, so the frame is there unless creating it failed.
		EventQueue.invokeLater(() -> {
			if (frameReference.get() != null)
				frameReference.get().dispose();
		});
		
		System.out.println("...");
		
		// Keeps main alive for five seconds after queuing the dispose call. This wait does not
		// check whether the disposal has run.
		Thread.sleep(1000 * 5);
	}

	/**
	 * Create the frame.
	 */
	public WaitForUserToLoginWindow() {
		setTitle("Waiting");
		// Closing the window ends the whole JVM, not just this window. The Exit button below does
		// the same by calling System.exit(0) directly instead of disposing.
		setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
		setBounds(100, 100, 450, 300);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		contentPane.setLayout(new BorderLayout(0, 0));
		
		JPanel panel = new JPanel();
		contentPane.add(panel, BorderLayout.SOUTH);
		
		btnExit = new JButton("Exit");
		btnExit.addActionListener((e) -> System.exit(0));
		panel.add(btnExit);
		
		panel_1 = new JPanel();
		contentPane.add(panel_1, BorderLayout.CENTER);
		// One column of any number of rows, with a 10-pixel vertical gap between the three message
		// labels.
		panel_1.setLayout(new GridLayout(0, 1, 0, 10));
		
		JLabel lblNewLabel = new JLabel("Waiting for user to login!");
		lblNewLabel.setFont(new Font("Lucida Grande", Font.BOLD, 13));
		panel_1.add(lblNewLabel);
		lblNewLabel.setHorizontalAlignment(SwingConstants.CENTER);
		
		lblNewLabel_1 = new JLabel("Window will close when user login.");
		lblNewLabel_1.setHorizontalAlignment(SwingConstants.CENTER);
		panel_1.add(lblNewLabel_1);
		
		lblNewLabel_2 = new JLabel("Application will exit if you close window or timeout of 5 min is passed.");
		lblNewLabel_2.setHorizontalAlignment(SwingConstants.CENTER);
		panel_1.add(lblNewLabel_2);
	}

}
