/*
 * Tracks whether the exam is running or finished. finishExam asks for confirmation, calls the
 * communication client and stores the finish time only on success; status text and colour are
 * derived from that time. The createNull factories build an instance over null collaborators that
 * record UI events instead of showing dialogs.
 */
package hr.fer.fepa.client.infrastructure.ui.views;

import hr.fer.fepa.client.infrastructure.ui.UIHelper;
import hr.fer.fepa.commons.communication.CommunicationClient;
import hr.fer.fepa.commons.communication.OAuthClient;
import hr.fer.fepa.commons.communication.dto.FinishExamStatus;
import hr.fer.fepa.commons.event.EventCollector;
import hr.fer.fepa.commons.event.EventListener;
import hr.fer.fepa.commons.misc.MethodCall;

import java.awt.Color;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.List;

import javax.swing.JOptionPane;

public class FinishViewModel {
    /**
     * Light red that ExerciseViewModel also uses for failed grades and submits.
     */
    public static final Color RED_COLOR = new Color(255, 150, 150);
    private static final DateTimeFormatter TIME_FORMATTER = new DateTimeFormatterBuilder()
            .appendValue(ChronoField.HOUR_OF_DAY, 2).appendLiteral(':').appendValue(ChronoField.MINUTE_OF_HOUR, 2)
            .appendLiteral(' ').appendValue(ChronoField.SECOND_OF_MINUTE, 2).appendLiteral('s')
            .toFormatter();

    private UIHelper uiHelper;
    private CommunicationClient communicationClient;
    /**
     * Null while the exam runs; a non-null value from the constructor restores a finished exam.
     */
    private LocalDateTime finishedTime;

    public FinishViewModel(CommunicationClient communicationClient, UIHelper uiHelper, LocalDateTime finishedTime) {
        this.uiHelper = uiHelper;
        this.communicationClient = communicationClient;
        this.finishedTime = finishedTime;
    }

    /**
     * A declined confirmation does nothing. A reply with an error message, or a RuntimeException
     * from the client, is shown in an error dialog and finishedTime is left unchanged.
     */
    public void finishExam() {
        var finishConfirmation = uiHelper.showConfirmDialogAndWaitResult("Finish Exam",
                "Are you sure that you want to finish exam?");
        if (finishConfirmation) {
            try {
                FinishExamStatus finishExamStatus = communicationClient.finishExam();
                if (finishExamStatus.errorMessage() != null) {
                    uiHelper.showMessageDialogAndWait("Finishing Exam", finishExamStatus.errorMessage(),
                            JOptionPane.ERROR_MESSAGE);
                } else {
                    this.finishedTime = finishExamStatus.finishedTime();
                }
            } catch (RuntimeException e) {
                uiHelper.showMessageDialogAndWait("Finishing Exam", e.getMessage(), JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    public String getStatus() {
        if (this.finishedTime == null) {
            return "Running";
        }
        // For example, a finish at 16:40:02 gives "Finished (16:40 02s)".
        return "Finished (" + TIME_FORMATTER.format(finishedTime) + ")";
    }

    public Color getStatusColor() {
        if (this.finishedTime == null) {
            return Color.GREEN;
        }
        return RED_COLOR;
    }

    public static FinishViewModel createNull() {
        EventCollector<String> listener = EventCollector.create();
        // The same collector is given to both the client and the UI helper, so events from both
        // are recorded in one place.
        return createNull(CommunicationClient.createNull(OAuthClient.createNull(), listener, List.of()), listener);
    }

    public static FinishViewModel createNull(CommunicationClient communicationClient,
            EventListener<String> eventListener) {
        return createNull(communicationClient, eventListener, List.of());
    }

    public static FinishViewModel createNull(CommunicationClient communicationClient,
            EventListener<String> eventListener, List<MethodCall> calls) {
        // The given calls go only to the UI helper; the instance starts with no finish time and so
        // reports Running.
        var uiHelper = UIHelper.createNull(eventListener, calls);
        return new FinishViewModel(communicationClient, uiHelper, null);
    }
}
