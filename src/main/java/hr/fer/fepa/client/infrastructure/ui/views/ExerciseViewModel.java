/*
 * Backs one exercise's row in a Swing view: grade and submit run as tasks on the shared
 * single-thread executor, write the result and status fields, and notify change listeners, while
 * the getters turn those fields into the row's texts, colours and enabled flags. A submit queues a
 * grade task and then a submit task that waits on it. Listeners are called from the worker thread,
 * not from the caller of grade or submit.
 */
package hr.fer.fepa.client.infrastructure.ui.views;

import hr.fer.fepa.client.application.ports.in.Exercise;
import hr.fer.fepa.client.application.ports.in.ExerciseSubmitter;
import hr.fer.fepa.client.application.ports.in.GradingExerciseService;
import hr.fer.fepa.client.application.ports.out.Outputter;
import hr.fer.fepa.commons.communication.dto.SubmitStatus;
import hr.fer.fepa.commons.grading.GradingResult;

import java.awt.Color;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ExerciseViewModel {
    /**
     * Renders a time as hours:minutes, a space, then seconds with an 's', so 09:05:07 becomes
     * "09:05 07s".
     */
    private static final DateTimeFormatter TIME_FORMATTER = new DateTimeFormatterBuilder()
            .appendValue(ChronoField.HOUR_OF_DAY, 2).appendLiteral(':').appendValue(ChronoField.MINUTE_OF_HOUR, 2)
            .appendLiteral(' ').appendValue(ChronoField.SECOND_OF_MINUTE, 2).appendLiteral('s')
            .toFormatter();

    private Exercise exercise;
    private GradingExerciseService gradingExerciseService;
    private ExerciseSubmitter exerciseSubmitter;
    private Outputter outputter;

    /**
     * Latest grade result, or null before the first grade; the colour getters compare it with the
     * submit time.
     */
    private GradingResult gradingResult;
    /**
     * Volatile because the worker thread writes it and the UI getters read it from another thread.
     */
    private volatile boolean gradingInProgress;
    private SubmitStatus submitStatus;
    /**
     * Grade result captured by the last submit, which can differ from gradingResult after a later
     * regrade.
     */
    private GradingResult submittedGradingResult;
    private volatile boolean submittingInProgress;

    private Set<ChangeListener> changeListeners = new CopyOnWriteArraySet<>();
    /**
     * A single worker thread, shared by all view models, runs tasks in queue order. This serialises
     * grade runs and lets submit wait on its own grade task.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * A non-null submittedTime restores an earlier successful submit at that time, treating the
     * given grading result as the submitted one; with null there is no submit status.
     */
    private ExerciseViewModel(Exercise exercise, GradingExerciseService gradingEngine, ExerciseSubmitter submitter,
            Outputter outputter, GradingResult gradingResult, LocalDateTime submittedTime) {
        this.exercise = exercise;
        this.gradingExerciseService = gradingEngine;
        this.exerciseSubmitter = submitter;
        this.outputter = outputter;

        this.gradingResult = gradingResult;
        if (submittedTime != null) {
            this.submitStatus = new SubmitStatus(true, submittedTime, null);
            this.submittedGradingResult = gradingResult;
        }
    }

    public static ExerciseViewModel create(Exercise exercise, GradingExerciseService gradingEngine,
            ExerciseSubmitter submitter, Outputter outputter) {
        return new ExerciseViewModel(exercise, gradingEngine, submitter, outputter, null, null);
    }

    public static ExerciseViewModel create(Exercise exercise, GradingExerciseService gradingEngine,
            ExerciseSubmitter submitter, Outputter outputter, GradingResult gradingResult,
            LocalDateTime submittedTime) {
        return new ExerciseViewModel(exercise, gradingEngine, submitter, outputter, gradingResult, submittedTime);
    }

    /**
     * Builds the view model with each port's null collaborator from createNull, with no grade or
     * submit history.
     */
    public static ExerciseViewModel createNull(Exercise exercise) {
        GradingExerciseService gradingEngine = GradingExerciseService.createNull();
        ExerciseSubmitter submitter = ExerciseSubmitter.createNull();
        Outputter outputter = Outputter.createNull();
        return new ExerciseViewModel(exercise, gradingEngine, submitter, outputter, null, null);
    }

    /**
     * Sets the flag and notifies listeners inside the task, so the grade button stays enabled
     * until the worker picks the task up. If grading throws, the finally block clears the flag and
     * notifies anyway, gradingResult keeps its old value, and the exception comes out of
     * Future.get.
     */
    public Future<GradingResult> grade() {
        return executor.submit(() -> {
            gradingInProgress = true;
            update();
            // Output is cleared and titled before grading writes to the outputter's writer.
            outputter.clearOutput();
            outputter.setTitle(exercise.name());
            // Sets a JVM-wide property. Grade runs never overlap, because the executor, shared by
            // all view models, has one thread.
            System.setProperty("project.dir", exercise.projectPath().toString());
            try {
                gradingResult = gradingExerciseService.grade(exercise, outputter.getWriter());
            } finally {
                gradingInProgress = false;
                update();
            }
            return gradingResult;
        });
    }

    public Future<SubmitStatus> submit() {
        // Set on the caller's thread before anything is queued, so getSubmitEnabled returns false
        // at once.
        submittingInProgress = true;
        var gradingTask = grade();
        // This task waits on gradingTask, which does not deadlock because the single worker
        // finishes the earlier grade task before it starts this one. If grading failed, get
        // throws, submitStatus keeps its old value, and the flag is still cleared.
        return executor.submit(() -> {
            try {
                submittedGradingResult = gradingTask.get();
                submitStatus = exerciseSubmitter.submitExercise(exercise, submittedGradingResult);
            } finally {
                submittingInProgress = false;
                update();
            }
            return submitStatus;
        });
    }

    public String getExerciseTitle() {
        return String.format("%s (max. points - %d)", exercise.name(), exercise.points());
    }

    public String getDirectory() {
        return exercise.projectPath().toString();
    }

    /**
     * An in-progress grade takes precedence over any stored result.
     */
    public String getGradedStatusText() {
        if (gradingInProgress) {
            return "Grading in progress!";
        }
        if (gradingResult == null) {
            return "not graded";
        }
        return formatGradedText(gradingResult);
    }

    /**
     * For example, percent 85 at 14:03:09 gives "85% at 14:03 09s".
     */
    private String formatGradedText(GradingResult gradingResult) {
        var formattedTime = TIME_FORMATTER.format(gradingResult.time());
        return String.format("%d%% at %s", gradingResult.percent(), formattedTime);
    }

    public Color getGradedBackgroundColor() {
        if (gradingResult != null && !gradingInProgress) {
            // Only exactly 100 percent is green; 99 is already red.
            return gradingResult.percent() == 100 ? Color.GREEN : FinishViewModel.RED_COLOR;
        }
        return Color.WHITE;
    }
    
    /**
     * Checks only the grading flag, so it can return true while a submit is queued but its grade
     * task has not started.
     */
    public boolean getGradeEnabled() {
        if (gradingInProgress) {
            return false;
        }
        return true;
    }

    public String getSubmittingStatusText() {
        if (submittingInProgress) {
            return "Submitting in progress!";
        }
        if (submitStatus == null) {
            return "not submitted";
        }
        if (submitStatus.ok()) {
            var formattedTime = TIME_FORMATTER.format(submitStatus.time());
            // Shows the result captured at submit time, not the latest grade.
            return "Submitted (Graded: " + formatGradedText(submittedGradingResult) + ") at" + " " + formattedTime;
        }
        return "Error while submitting. Reason: " + submitStatus.error().getMessage();
    }

    public Color getSubmittingBackgroundColor() {
        if (submitStatus == null || submittingInProgress) {
            return Color.WHITE;
        }
        if (!submitStatus.ok()) {
            return FinishViewModel.RED_COLOR;
        }
        // Yellow when the latest grade is at or after the submit time, for example submitted at
        // 10:00 and regraded at 10:05. That means the submitted result may no longer match the
        // current grade.
        if (submitStatus.time().compareTo(gradingResult.time()) <= 0) {
            return Color.YELLOW;
        }
        return Color.GREEN;
    }

    public boolean getSubmitEnabled() {
        // Blocked while either task is active, so a second submit cannot be queued over a running
        // one.
        if (gradingInProgress || submittingInProgress) {
            return false;
        }
        return true;
    }

    public void addChangeListener(ChangeListener listener) {
        changeListeners.add(listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        changeListeners.remove(listener);
    }

    /**
     * Runs on the caller's thread. Listeners are notified in the order they were added, and a
     * listener added twice is notified once.
     */
    private void update() {
        var e = new ChangeEvent(this);
        for (var l : changeListeners) {
            l.stateChanged(e);
        }
    }

}
