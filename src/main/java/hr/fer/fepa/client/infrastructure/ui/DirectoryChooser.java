/*
 * Asks the user for a directory to save exam files and blocks the calling thread until a usable
 * directory is chosen or the user confirms exit. choose() queues the dialog loop on the Swing
 * event thread. It receives the outcome through a CountDownLatch and two AtomicReferences: the
 * path on success, or an ExitException otherwise. Every dialog step goes through the private
 * Chooser interface. JChooser drives a real JFileChooser and UIHelper dialogs. ChooserStub, built
 * by DirectoryChooserNullableBuilder, replays scripted results and reports each call as a string
 * event. Calling choose() on the event thread itself would block that thread in await before the
 * queued loop could run.
 */
package hr.fer.fepa.client.infrastructure.ui;

import hr.fer.fepa.commons.event.EventCollector;
import hr.fer.fepa.commons.event.EventEmitter;
import hr.fer.fepa.commons.event.EventListener;
import hr.fer.fepa.commons.misc.ExitException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

//TODO Test
public class DirectoryChooser {

	/**
	 * This is the only collaborator; every dialog call in choose goes through it, so swapping it
	 * swaps real windows for scripted ones.
	 */
	private Chooser chooser;

	private DirectoryChooser(Chooser chooser) {
		this.chooser = chooser;
	}

	public static DirectoryChooser create(UIHelper uiHelper) {
		return new DirectoryChooser(new JChooser(uiHelper));
	}

	public static DirectoryChooserNullableBuilder createNullBuilder(EventCollector<String> collector) {
		return new DirectoryChooserNullableBuilder(collector);
	}

	/**
	 * The int results follow the JFileChooser constants for the open dialog and the JOptionPane
	 * constants for the exit dialog, which is what choose compares them against.
	 */
	private static interface Chooser {
		void setDialogTitle(String title);

		void setFileSelectionMode(int mode);

		void setMultiSelectionEnabled(boolean enabled);

		File getSelectedFile();

		int showOpenDialog();

		void showErrorDialog(String title, String message);

		int showExitDialog(String message);
	}

	private static class JChooser implements Chooser {

		private JFileChooser jfc;
		private UIHelper uiHelper;

		public JChooser(UIHelper uiHelper) {
			this.uiHelper = uiHelper;
			this.jfc = new JFileChooser();
		}

		@Override
		public void setDialogTitle(String title) {
			jfc.setDialogTitle(title);
		}

		@Override
		public void setFileSelectionMode(int mode) {
			jfc.setFileSelectionMode(mode);
		}

		@Override
		public void setMultiSelectionEnabled(boolean enabled) {
			jfc.setMultiSelectionEnabled(enabled);
		}

		@Override
		public File getSelectedFile() {
			return jfc.getSelectedFile();
		}

		@Override
		public int showOpenDialog() {
			// A null parent means the dialog is not attached to any component.
			return jfc.showOpenDialog(null);
		}

		@Override
		public void showErrorDialog(String title, String message) {
			uiHelper.showErrorDialogAndWait(title, message); //TODO check
		}

		@Override
		public int showExitDialog(String message) {
			return uiHelper.showExitDialog(message);
		}

	}

	/**
	 * Reads directory for exam files. Prepares JFileChooser from directory input in
	 * the UI. Directory path should not have spaces and national language
	 * characters, hence validation is done in this method.
	 * 
	 * @return exam files directory path provided by the user
	 */
	public String choose() {
		// The count is 1, and each exit path of the queued task (success, confirmed exit,
		// exception) counts it down exactly once before leaving, which releases the waiting
		// caller.
		CountDownLatch latch = new CountDownLatch(1);
		AtomicReference<String> path = new AtomicReference<>();
		AtomicReference<ExitException> exception = new AtomicReference<>();

		SwingUtilities.invokeLater(() -> {
			try {

				chooser.setDialogTitle("Choose a directory to save exam files (it should not have spaces and local characters):");
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				chooser.setMultiSelectionEnabled(false);

				// The loop ends only on a valid directory or a confirmed exit. An approved
				// selection that is not a directory, a rejected path, or a declined exit dialog
				// all reopen the chooser.
				while (true) {

					int returnValue = chooser.showOpenDialog();

					if (returnValue == JFileChooser.APPROVE_OPTION) {
						File selectedFile = chooser.getSelectedFile();
						if (selectedFile.isDirectory()) {
							// A path such as "/home/my exams" is rejected for its space, and a
							// path containing "č" fails the US-ASCII encoder check. Both
							// rejections show an error and reopen the dialog.
							String selectedPath = selectedFile.toString();
							// TODO Should check for unallowed characters by language not by specified
							// characters.
							if (selectedPath.contains(" ")) {
								chooser.showErrorDialog("Directory error", "Directory contains spaces. Try again selecting directory!");
								continue;
							}
							// Check if file path contains non ASCII characters
							if (!StandardCharsets.US_ASCII.newEncoder().canEncode(selectedPath)) {
								chooser.showErrorDialog("Directory error", "Directory contains non ASCII characters. Try again selecting directory!");
								continue;
							}
							// The path is set before countDown, and the latch makes the value
							// visible to the thread returning from await.
							path.set(selectedPath);
							latch.countDown();
							break;
						}
					}
					else {
						// Cancel or an error result from the open dialog leads here. OK_OPTION
						// ends with exit code 0, and any other choice goes around the loop again.
						int choice = chooser.showExitDialog("You have not choose directory.");
						if (choice == JOptionPane.OK_OPTION) {
							exception.set(new ExitException(0));
							latch.countDown();
							return;
						}
					}
				}
			}
			catch (Exception e1) {
				// Any exception in the loop, including a stub running past its scripted results,
				// is wrapped with its cause and handed to the waiting caller instead of being lost
				// on the event thread.
				exception.set(new ExitException(4356, e1));
				latch.countDown();
				return;
			}
		});

		try {
			// After release, the exception is checked first, so a path is returned only when no
			// ExitException was stored.
			latch.await();
			if (exception.get() != null)
				throw exception.get();
			else
				return path.get();

		}
		catch (InterruptedException e) {
			// An interrupt while waiting becomes an ExitException with code 2 that carries the
			// InterruptedException.
			throw new ExitException(2, e);
		}
	}

	public static class DirectoryChooserNullableBuilder {

		private EventCollector<String> collector;
		private Path paths[];
		private int[] openDialogResults;
		private UIHelper uiHelper;
		private int[] showExitDialogResults;

		public DirectoryChooserNullableBuilder(EventCollector<String> collector) {
			this.collector = collector;
		}

		public DirectoryChooserNullableBuilder withUIHelper(UIHelper uiHelper) {
			this.uiHelper = uiHelper;
			return this;
		}

		/**
		 * Each willReturn call replaces the previous array. ChooserStub consumes these arrays in
		 * order, one element per matching call.
		 */
		public DirectoryChooserNullableBuilder willReturnSelectedFiles(Path... paths) {
			this.paths = paths;
			return this;
		}

		public DirectoryChooserNullableBuilder willReturnOnOpenDialog(int... openDialogResults) {
			this.openDialogResults = openDialogResults;
			return this;
		}

		public DirectoryChooserNullableBuilder willReturnOnShowExitDialog(int... showExitDialogResults) {
			this.showExitDialogResults = showExitDialogResults;
			return this;
		}

		public DirectoryChooser build() {
			// The collector becomes the stub's event listener, so a test can read back the exact
			// sequence of dialog calls.
			return new DirectoryChooser(new ChooserStub(collector, openDialogResults, paths, showExitDialogResults));
		}

	}

	/**
	 * Each method emits "name: arguments" to the listener. The three scripted arrays have
	 * independent indexes, so calling past the end of any of them throws
	 * ArrayIndexOutOfBoundsException, which choose turns into an ExitException.
	 */
	private static class ChooserStub implements Chooser {

		private EventEmitter<String> emitter = new EventEmitter<>();
		private int showOpenDialogIndex;
		private int[] showOpenDialogResults;
		private int getSelectedFileIndex;
		private Path[] getSelectedFileResults;
		private int showExitDialogIndex;
		private int[] showExitDialogResults;

		public ChooserStub(EventListener<String> eventListener, int[] showOpenDialogResults, Path[] getSelectedFileResults,
				int[] showExitDialogResults) {
			this.showOpenDialogResults = showOpenDialogResults;
			this.getSelectedFileResults = getSelectedFileResults;
			this.showExitDialogResults = showExitDialogResults;
			emitter.addListener(eventListener);
		}

		@Override
		public void setDialogTitle(String title) {
			emitter.emit("setDialogTitle: " + title);
		}

		@Override
		public void setFileSelectionMode(int mode) {
			emitter.emit("setFileSelectionMode: " + mode);
		}

		@Override
		public void setMultiSelectionEnabled(boolean enabled) {
			emitter.emit("setMultiSelectionEnabled: " + enabled);
		}

		@Override
		public File getSelectedFile() {
			emitter.emit("getSelectedFile:");
			// With paths {a, b}, the first call returns a.toFile() and the second returns
			// b.toFile().
			return getSelectedFileResults[getSelectedFileIndex++].toFile();
		}

		@Override
		public int showOpenDialog() {
			emitter.emit("showOpenDialog:");
			return showOpenDialogResults[showOpenDialogIndex++];
		}

		@Override
		public void showErrorDialog(String title, String message) {
			emitter.emit("showErrorDialog: " +
					paramsToMap(
							"title", title,
							"message", message));
		}

		/**
		 * Arguments are read as key, value pairs. LinkedHashMap keeps their order, so
		 * showErrorDialog emits "showErrorDialog: {title=Directory error, message=...}". An odd
		 * count throws on the last key.
		 */
		protected Map<String, String> paramsToMap(String... paramPairs) {
			Map<String, String> map = new LinkedHashMap<>();
			for (int i = 0; i < paramPairs.length; i += 2) {
				map.put(paramPairs[i], paramPairs[i + 1]);
			}
			return map;
		}

		@Override
		public int showExitDialog(String message) {
			emitter.emit("showExitDialog: " +
					paramsToMap(
							"message", message));
			return showExitDialogResults[showExitDialogIndex++];
		}

	}

	//TODO test
	public static void main(String[] args) {
		// Opens a real chooser and prints the chosen path, or ends with the ExitException.
		DirectoryChooser chooser = DirectoryChooser.create(UIHelper.create());
		System.out.println(chooser.choose());
	}

}
