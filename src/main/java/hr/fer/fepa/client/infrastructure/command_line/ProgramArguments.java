/*
 * Command-line options bound by JCommander through the @Parameter fields. The two predicates turn
 * those options into the run mode.
 */
package hr.fer.fepa.client.infrastructure.command_line;

import com.beust.jcommander.Parameter;

public class ProgramArguments {
    public static final String DEFAULT_PROJECT_PATH = "build/exercise";

    @Parameter(names = "-h", help = true, description = "help")
    public boolean help;

    @Parameter(names = "-no-ui", description = "Used when defining specification by TAs with default project path. Note: In Project path directory should be only one project.")
    public boolean noUI = false;

    @Parameter(names = "-pp", description = "Set project path where project/s are located")
    public String projectPath = DEFAULT_PROJECT_PATH;

    public boolean isRunningUI() { return !noUI; }
    /**
     * The comparison is by text, so passing "-pp build/exercise" explicitly still selects the
     * server mode.
     */
    public boolean isConnectingToServer() { return !noUI && projectPath.equals(DEFAULT_PROJECT_PATH); }
}
