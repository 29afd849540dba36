package hr.fer.fepa.commons.grading;

import java.time.LocalDateTime;
import java.util.Map;

/**
 * 
 * 
 * @param percent     how much percentages does exercise gets
 * @param output      the output of the grading service itself
 * @param source      map of name of the class and its source, for example
 *                    "hr.fer.fepa.lab02.lvl03.EncryptionUtil" as name and "package hr.fer.fepa.lab02.lvl03; ..." as contents
 * @param time        when was the exercise tested
 */
public record GradingResult(int percent, String output, Map<String, String> source, LocalDateTime time) {

}
