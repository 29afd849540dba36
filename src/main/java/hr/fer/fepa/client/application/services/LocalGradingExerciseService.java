/*
 * Grades one exercise on this machine. It copies the exercise's project path, test JAR bytes and
 * points into an ExerciseForGrading and runs a LocalGradingRunner that prints its progress to
 * output.
 */
package hr.fer.fepa.client.application.services;

import hr.fer.fepa.client.application.ports.in.Exercise;
import hr.fer.fepa.client.application.ports.in.GradingExerciseService;
import hr.fer.fepa.commons.grading.ExerciseForGrading;
import hr.fer.fepa.commons.grading.GradingResult;
import hr.fer.fepa.commons.grading.LocalGradingRunner;

import java.io.PrintWriter;

public class LocalGradingExerciseService implements GradingExerciseService {
    @Override
    public GradingResult grade(Exercise exercise, PrintWriter output) {
        var efg = new ExerciseForGrading(
                exercise.projectPath(),
                exercise.testsJarByteCode(),
                exercise.points()
            );
        var gradingRunner = new LocalGradingRunner(efg, output);
        // The package is fixed here and is not taken from the exercise, so every exercise graded
        // through this service is restricted to it.
        gradingRunner.setPackageToGrade("hr.fer.oop");
        var grading = gradingRunner.grade();
        
        // Only percent, output, source and time are carried into the returned result.
        return new GradingResult(
                grading.percent(), 
                grading.output(), 
                grading.source(), 
                grading.time()
        );
    }
    
}
