/*
 * Gathers the client's blocking dialogs and the process exit behind one object, so callers can run
 * against real Swing or against a recorder. Every public dialog method forwards to an OptionPane,
 * and exit forwards to an exit consumer. create wires these to JOptionPane and System.exit.
 * createNull wires them to an EventEmitter that turns each call into a descriptive string and
 * answers value-returning dialogs from preloaded MethodCall results. acceptExaminationStatement
 * shows a frame, reads the user's decision, hides the frame, and ends the process with code 0 on
 * refusal.
 */
package hr.fer.fepa.client.infrastructure.ui;

import hr.fer.fepa.commons.event.EventEmitter;
import hr.fer.fepa.commons.event.EventListener;
import hr.fer.fepa.commons.misc.MethodCall;
import hr.fer.fepa.commons.misc.Results;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.function.Consumer;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class UIHelper {
	
	private OptionPane optionPane;
	/**
	 * Receives the process exit code. It terminates the JVM in create but only emits an event in
	 * createNull, so code after exit(...) still runs under the null version.
	 */
	private Consumer<Integer> exiter;
	
	public UIHelper(Consumer<Integer> exiter, OptionPane optionPane) {
		this.exiter = exiter;
		this.optionPane = optionPane;
	}
	
	// Factory
	
	public static UIHelper create() {
		return new UIHelper(code -> System.exit(code), new UIOptionPane());
	}
	
	public static UIHelper createNull(EventListener<String> eventListener) {
		return createNull(eventListener, List.of());
	}
	
	public static UIHelper createNull(EventListener<String> eventListener, List<MethodCall> calls) {
		EventEmitter<String> emitter = new EventEmitter<>();
		emitter.addListener(eventListener);
		// An exit here becomes an event instead of ending the process, e.g. exit(3) emits "exit:
		// code=3".
		return new UIHelper(code -> emitter.emit("exit: code=" + code), new OptionPaneStub(emitter, calls));
	}
	
	private interface OptionPane {
		void showMessageDialogAndWait(String message);
		void showMessageDialogAndWait(String title, String message, int messageType);
		void showErrorDialogAndWait(String title, String message);
		int showExitDialog(String message);
		public boolean showConfirmDialogAndWaitResult(String title, String message);
		public <E> Choice<E> chooseOneChoice(String title, String message, Choice<E>[] choices);
	}
	
	private static class UIOptionPane implements OptionPane {
		
		@Override
		public void showMessageDialogAndWait(String message) {
			JOptionPane.showMessageDialog(null, message);
		}

		@Override
		public void showMessageDialogAndWait(String title, String message, int messageType) {
			JOptionPane.showMessageDialog(null, message, title, messageType);
		}

		@Override
		public void showErrorDialogAndWait(String title, String message) {
			showMessageDialogAndWait(title, message, JOptionPane.ERROR_MESSAGE);
		}

		@Override
		public int showExitDialog(String message) {
			// Returns JOptionPane's int answer: YES_OPTION, NO_OPTION, or CLOSED_OPTION when the
			// dialog is closed. The fixed question is appended to the caller's message after a
			// single space.
			return JOptionPane.showConfirmDialog(null, message + " Do you want to exit FEPA Client?", "Exit Dialog", JOptionPane.YES_NO_OPTION);
		}
		
		// Shows a yes/no dialog and returns true only when Yes is clicked
		@Override
		public boolean showConfirmDialogAndWaitResult(String title, String message) {
			int confirmResult = JOptionPane.showConfirmDialog(null, message, title, JOptionPane.YES_NO_OPTION);
			return confirmResult == JOptionPane.YES_OPTION;
		}
		
		@Override
		public <E> Choice<E> chooseOneChoice(String title, String message, Choice<E>[] choices) {
			// choices[0] is the preselected entry, so choices must be non-empty. The list renders
			// each Choice through toString, and the cast returns the selected Choice, or null when
			// the user cancels.
			return (Choice<E>)JOptionPane.showInputDialog(null, message, title, JOptionPane.QUESTION_MESSAGE, null, choices, choices[0]);
		}
		
	}
	
	/**
	 * Pairs a dialog label with the value the caller gets back. toString returns the label because
	 * Swing list dialogs render entries with toString.
	 */
	public record Choice<T>(String displayName, T value) {

		@Override
		public String toString() {
			return displayName;
		}
		
	}

	// Main methods
	
	public void acceptExaminationStatement() {
		ExaminationStatementFrame frame = new ExaminationStatementFrame();
		showFromNonUIThread(frame);
		boolean agree = frame.waitAndGetSelectionStatus();
		// The frame is hidden, and the Swing thread has processed that, before exit is considered,
		// so a refusal ends with code 0 only after the frame is gone.
		hideAndWaitFromNonUIThread(frame);
		if(!agree) { 
			exit(0);
		}
	}
	
	public void showFromNonUIThread(JFrame frame) {
		// invokeLater only queues the call, so the frame may not be visible yet when this returns.
		SwingUtilities.invokeLater(() -> frame.setVisible(true));
	}
	
	public void hideAndWaitFromNonUIThread(JFrame frame) {
		try {
			// invokeAndWait blocks until the frame is hidden. It throws an Error when called on
			// the event dispatch thread, so callers must be on another thread.
			SwingUtilities.invokeAndWait(() -> frame.setVisible(false));
		} catch (InvocationTargetException | InterruptedException e) {
			e.printStackTrace();
			// Failing to hide the frame, or being interrupted while waiting, ends the process with
			// code 3.
			exit(3);
		}
	}
	
	public void exit(int code) { 
		exiter.accept(code);
	}
	
	public void showMessageDialogAndWait(String message) {
		optionPane.showMessageDialogAndWait(message);
	}
	
	 public void showMessageDialogAndWait(String title, String message, int messageType) {
		 optionPane.showMessageDialogAndWait(title, message, messageType);
	 }
	 
	 public void showErrorDialogAndWait(String title, String message) {
		 optionPane.showErrorDialogAndWait(title, message);
	 }
	 
	 public int showExitDialog(String message) {
		 return optionPane.showExitDialog(message);
	 }
	 
	 public boolean showConfirmDialogAndWaitResult(String title, String message) {
		 return optionPane.showConfirmDialogAndWaitResult(title, message);
	 }
	 
	 public <E> Choice<E> chooseOneChoice(String title, String message, Choice<E>[] choices) {
		 return optionPane.chooseOneChoice(title, message, choices);
	 }

	// Null implementation
	
	private static class OptionPaneStub implements OptionPane {

		private EventEmitter<String> emitter;
		/**
		 * Keyed by method name only. A later MethodCall with the same name replaces an earlier
		 * one, and overloads cannot get separate results.
		 */
		private Map<String, Results<?, ?>> mapToResults;
		
		public OptionPaneStub(EventEmitter<String> emitter, List<MethodCall> calls) {
			this.emitter = emitter;
			mapToResults = new HashMap<>();
			calls.forEach(c -> mapToResults.put(c.getMethodName(), new Results(c.getMethodName(), c.getResults())));
		}

		/**
		 * The void dialogs only record the call, so they need no preloaded results.
		 */
		@Override
		public void showMessageDialogAndWait(String message) {
			emitter.emit("showMessageDialogAndWait: message=" + message);			
		}

		@Override
		public void showMessageDialogAndWait(String title, String message, int messageType) {
			emitter.emit("showMessageDialogAndWait: title=" + title + " message=" + message + " messageType=" + messageType);			
		}

		@Override
		public void showErrorDialogAndWait(String title, String message) {
			emitter.emit("showErrorDialogAndWait: title=" + title + " message=" + message);			
		}

		@Override
		public int showExitDialog(String message) {
			emitter.emit("showExitDialog: message=" + message);
			@SuppressWarnings("unchecked")
			var results = (Results<Integer, RuntimeException>)mapToResults.get("showExitDialog");
			// Value-returning dialogs must have results preloaded under their exact method name.
			// Otherwise the call fails with NoSuchElementException after its event has already
			// been emitted.
			if(results == null) {
				throw new NoSuchElementException("showExitDialog method have no results");
			}	else {
				return results.nextResult();
			}
		}
		
		@Override
		public boolean showConfirmDialogAndWaitResult(String title, String message) {
			emitter.emit("showConfirmDialogAndWaitResult: title=" + title + " message=" + message);
			@SuppressWarnings("unchecked")
			var results = (Results<Boolean, RuntimeException>)mapToResults.get("showConfirmDialogAndWaitResult");
			if(results == null) {
				throw new NoSuchElementException("showConfirmDialogAndWaitResult method have no results");
			}	else {
				return results.nextResult();
			}
		}
		
		@Override
		public <E> Choice<E> chooseOneChoice(String title, String message, Choice<E>[] choices) {
			emitter.emit("chooseOneChoice: title=" + title + " message=" + message);
			@SuppressWarnings("unchecked")
			var results = (Results<Choice<E>, RuntimeException>) mapToResults.get("chooseOneChoice");
			if(results == null) {
				throw new NoSuchElementException("chooseOneChoice method have no results");
			}	else {
				return results.nextResult();
			}
		}
		
	}
	
}
