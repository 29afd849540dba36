/*
 * Grades a whole exam directory locally in the UI without a server. Each project directory found
 * under examPath becomes an Exercise. UI grading then starts with no user or finish panel, a
 * submitter that returns null, and an empty map of earlier exercise statuses. An IOException while
 * scanning is printed and no UI is started.
 */
package hr.fer.fepa.client.infrastructure.command_line;

import hr.fer.fepa.client.application.ports.in.Exercise;
import hr.fer.fepa.client.application.ports.in.ExerciseSubmitter;
import hr.fer.fepa.client.infrastructure.files.ExerciseDirectoryStructure;
import hr.fer.fepa.client.infrastructure.ui.UIHelper;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedList;
import java.util.TreeMap;

public class LocalUIGradingUseCase extends UIGradingUseCase {
    private String examPath;

    public LocalUIGradingUseCase(String examPath) {
        this(examPath, UIHelper.create());
    }

    public LocalUIGradingUseCase(String examPath, UIHelper uiHelper) {
        super(uiHelper);
        this.examPath = examPath;
    }

    public void run() {
        try {

            var structures = ExerciseDirectoryStructure.createFromExamPath(Path.of(examPath));
            var exercises = new LinkedList<Exercise>();
            for (var s : structures) {
                exercises.add(s.createExercise());
            }

            // The two nulls stand for the user panel and the finish panel, which have no data
            // without a logged-in student.
            startUIGrading(null, null, exercises, ExerciseSubmitter.createNull(), new TreeMap<>());
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }
}
