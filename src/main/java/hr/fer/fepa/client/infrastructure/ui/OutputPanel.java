/*
 * Implements Outputter on a Swing panel: a text area collects grading output, a field shows the
 * exercise title, and a compile-status field reads ERROR or OK. getWriter hands out a PrintWriter
 * whose writes are appended to the area on the event dispatch thread. After each appended chunk
 * the whole output is rescanned to set the compile status.
 */
package hr.fer.fepa.client.infrastructure.ui;

import hr.fer.fepa.client.application.ports.out.Outputter;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class OutputPanel extends JPanel implements Outputter {
	private JTextField tfProjectName;
	private JTextArea taOutput;
	private JTextField tfCompileStatus;

	/**
	 * Create the panel.
	 */
	public OutputPanel() {
		setLayout(new BorderLayout(0, 0));

		taOutput = new JTextArea();
		taOutput.setTabSize(4);
		taOutput.setRows(20);
		taOutput.setEditable(false);
		JScrollPane scrollPane = new JScrollPane(taOutput);
		add(scrollPane, BorderLayout.CENTER);

		JPanel northPanel = new JPanel();
		add(northPanel, BorderLayout.NORTH);
		northPanel.setLayout(new GridLayout(0, 1, 0, 0));

		JPanel projectPanel = new JPanel();
		northPanel.add(projectPanel);
		projectPanel.setLayout(new BorderLayout(0, 0));

		JLabel lblNewLabel = new JLabel("Output for exercise:");
		projectPanel.add(lblNewLabel, BorderLayout.WEST);

		tfProjectName = new JTextField();
		tfProjectName.setEditable(false);
		projectPanel.add(tfProjectName, BorderLayout.CENTER);
		tfProjectName.setColumns(10);

		JPanel compilePanel = new JPanel();
		northPanel.add(compilePanel);
		compilePanel.setLayout(new BorderLayout(0, 0));

		JLabel lblCompile = new JLabel("Compile status:");
		compilePanel.add(lblCompile, BorderLayout.WEST);

		tfCompileStatus = new JTextField();
		tfCompileStatus.setEditable(false);
		compilePanel.add(tfCompileStatus, BorderLayout.CENTER);
		tfCompileStatus.setColumns(10);

		JLabel lblLog = new JLabel("Grading output:");
		northPanel.add(lblLog);

	}

	@Override
	public void clearOutput() {
		// Queued rather than run at once. Since writer output is queued the same way, a clear and
		// writes issued from one thread reach the area in the order they were issued.
		SwingUtilities.invokeLater(() -> {
			taOutput.setText("");
			tfCompileStatus.setText("");
		});
	}

	/**
	 * Scans all accumulated text. For "Compiling\nCompile error: x" the second line matches and
	 * the field shows ERROR. Empty text has no lines and yields OK. The cost grows with the output
	 * length, because the writer calls this after every chunk.
	 */
	public void updateCompileStatus(String log) {
		log.lines().filter(line -> line.startsWith("Compile error")).findFirst().ifPresentOrElse(line -> {
			tfCompileStatus.setText("ERROR");
		}, () -> {
			tfCompileStatus.setText("OK");
		});
	}

	@Override
	public PrintWriter getWriter() {
		// The anonymous Writer has no buffer and its flush is empty, so each write reaches the
		// text area immediately. Auto-flush only makes println trigger that no-op flush.
		return new PrintWriter(new Writer() {

			@Override
			public void write(char[] cbuf, int off, int len) throws IOException {
				// The characters are copied into a String before queuing, because the caller may
				// reuse cbuf as soon as write returns.
				String text = new String(cbuf, off, len);
				SwingUtilities.invokeLater(() -> {
					taOutput.append(text);
					// Rechecks against the full text, so once an error line has appeared the field
					// stays ERROR until clearOutput runs.
					updateCompileStatus(taOutput.getText());
				});
			}

			@Override
			public void flush() throws IOException {
			}

			@Override
			public void close() throws IOException {
			}

		}, true);
	}

	@Override
	public void setTitle(String title) {
		tfProjectName.setText(title);
	}
}
