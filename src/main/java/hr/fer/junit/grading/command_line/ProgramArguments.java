/*
 * Holds the command-line options parsed by JCommander: a test group, one or more packages, a
 * grading matrix path, a help flag and an output mode. The mode is converted by ModeConverter,
 * which accepts any letter case and rejects unknown names with a JCommander ParameterException
 * listing every allowed mode.
 */
package hr.fer.junit.grading.command_line;

import com.beust.jcommander.IStringConverter;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParameterException;

import java.util.EnumSet;
import java.util.List;

public class ProgramArguments {
    @Parameter(names = "-tg", description = "test group (default is all test groups)")
    public String testGroup = "all";
    @Parameter(names = "-p", description = "package names to find tests", required = true, variableArity = true)
    public List<String> packages;
    @Parameter(names = "-gm", description = "Grading matrix file (default is looking for 'gradingMatrix.csv' in CWD " +
            "and in classpath)")
    public String gradingFilePath = "";
    @Parameter(names = "-h", help = true, description = "help")
    public boolean help;

    public static enum Mode {
        NORMAL, DETAILS, STATISTICS
    }

    @Parameter(names = "-m", description = "Running modes: normal - prints summary, details - prints details, statistics - print " +
            "statistics (testGroup, number of tests, test IDs)", converter = ModeConverter.class)
    public Mode mode = Mode.NORMAL;

    public static class ModeConverter implements IStringConverter<Mode> {
        /**
         * Used only to name the option in the error message.
         */
        private String param;

        public ModeConverter(String param) {
            this.param = param;
        }

        @Override
        public Mode convert(String value) {
            try {
                // Upper-casing makes "details" and "Details" both map to DETAILS; "summary" has no
                // matching constant, so valueOf throws and the catch turns it into a
                // ParameterException.
                return Mode.valueOf(value.toUpperCase());
            } catch (IllegalArgumentException e) {
                throw new ParameterException("Invalid value for " + param + " parameter. Allowed values:"
                        + EnumSet.allOf(Mode.class));
            }
        }
    }


}
