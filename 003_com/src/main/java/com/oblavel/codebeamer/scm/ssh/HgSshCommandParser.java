/*
 * Recognises Mercurial commands arriving over ssh and turns them into a checked command wrapper.
 * parseCommand classifies the command and resolves the repository named after "-R " to a directory
 * under the managed repository dir. It refuses lines holding a second repository option or any
 * --config option, then puts that directory's absolute path after the first -r token.
 * postRewriteCommand extends the base class rewrite by inserting the granted permission as a
 * --config value; any client --config option was already refused by parseCommand.
 */
package com.oblavel.codebeamer.scm.ssh;

import com.oblavel.codebeamer.scm.ManagedHgConfiguration;
import com.oblavel.codebeamer.scm.SupportedScmType;
import com.oblavel.codebeamer.scm.ssh.ScmCommandWrapper.CommandType;

import java.io.File;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Parses hg command received from ssh.
 */
public class HgSshCommandParser extends AbstractSshScmRequestParser {

    private static Logger logger = Logger.getLogger(HgSshCommandParser.class);

    /**
     * Commands whose text starts with this name, in any case, are taken by this parser.
     */
    private static String PARSABLE_COMMAND_PREFIX = SupportedScmType.HG.getName();

    // the config parameter to transfer the granted permission to hg
    public static String GRANTED_PERMISSION_CONFIG = "codebeamer." + "granted-permission";

    @Override
    protected boolean isParsable(String command) {
        return StringUtils.startsWithIgnoreCase(command, PARSABLE_COMMAND_PREFIX);
    }

    @Override
    protected ScmCommandWrapper parseCommand(String command) {
        // Null when no existing repository directory was resolved; rewriteRepository then leaves
        // the line unchanged.
        File repositoryPath = getRepositoryPath(command);
        ScmCommandWrapper cmd = new ScmCommandWrapper(SupportedScmType.HG, getHgCommandName(command),
                repositoryPath, command);

        // Only the first repository option is checked and rewritten, so a command holding a further
        // repository option, or a --config option, is refused: hg would use them as sent.
        if (hasFurtherRepositoryOrConfigOption(cmd.getCmdLine())) {
            cmd.setCommandType(CommandType.INVALID);
            return cmd;
        }

        List<String> cmdLine = rewriteRepository(cmd.getCmdLine(), repositoryPath);

        // rewriteRepository returns the list it was given, so this is null only when the wrapper
        // held no line.
        if (cmdLine != null) {
            cmd.setCmdLine(cmdLine);
        }

        return cmd;
    }

    @Override
    protected ScmCommandWrapper postRewriteCommand(ScmCommandWrapper command, String grantedPermission) {
        ScmCommandWrapper rewrite = super.postRewriteCommand(command, grantedPermission);

        // pass the granted permission to hg as a --config value
        List<String> cmdLine = rewrite.getCmdLine();

        // Inserting the value at 1 and then --config at 1 pushes the value to 2, e.g. [hg, -R,
        // 'p', serve] becomes [hg, --config, 'codebeamer.granted-permission=X', -R, 'p', serve]; a
        // one-token line gets nothing.
        if ((cmdLine != null) && (cmdLine.size() > 1)) {
            cmdLine.add(1, "'" + GRANTED_PERMISSION_CONFIG + "=" + grantedPermission + "'");
            cmdLine.add(1, "--config");
        }

        return rewrite;
    }

    /**
     * Tells if the command line holds a repository option (-R, --repository, --repo) after the first
     * one, or a --config option.
     */
    private static boolean hasFurtherRepositoryOrConfigOption(List<String> commandLine) {
        int repositoryOptions = 0;

        for (String commandPart: commandLine) {
            // -R is matched case sensitively, and --repo also covers --repository; the count grows
            // only for such tokens, so the first passes and a second returns true.
            if (commandPart.startsWith("--config") || ((commandPart.startsWith("-R") || commandPart.startsWith("--repo")) && ++repositoryOptions > 1)) {
                return true;
            }
        }

        return false;
    }

    protected List<String> rewriteRepository(List<String> commandLine, File repository) {
        if ((commandLine != null) && (commandLine.size() > 1) && (repository != null)) {
            int idx = 0;

            for (String commandPart: commandLine) {
                // Matches -r or -R as a whole token, then replaces the following token with the
                // quoted absolute repository path.
                if (commandPart.equalsIgnoreCase("-r")) {
                    commandLine.set(idx + 1, "'" + repository.getAbsolutePath() + "'");

                    // do the rewrite only after the first -r
                    break;
                }

                idx++;
            }
        }

        return commandLine;
    }

    private CommandType getHgCommandName(String command) {
        if (!StringUtils.isEmpty(command)) {
            StringTokenizer tokenizer = new StringTokenizer(command);
            int i = 0;

            while (tokenizer.hasMoreTokens()) {
                String part = tokenizer.nextToken();

                // Token 0 is skipped; any later token starting with serve, as in hg -R repo serve
                // --stdio, makes the command a PULL.
                if ((i > 0) && StringUtils.startsWith(part, "serve")) {
                    return CommandType.PULL;
                }

                i++;
            }

            // Without a serve token a parsable command is OTHER; null, empty or unparsable
            // commands fall through to INVALID.
            if (isParsable(command)) {
                return CommandType.OTHER;
            }
        }

        return CommandType.INVALID;
    }

    private File getRepositoryPath(String command) {
        if (!StringUtils.isEmpty(command)) {
            // Example: for hg -R /x/repo serve --stdio, the text after -R is /x/repo serve
            // --stdio, after the last slash it is repo serve --stdio, and before the first space
            // it is repo.
            String repositoryName = StringUtils.substringAfter(command, "-R ");

            if (StringUtils.contains(repositoryName, '/')) {
                repositoryName = StringUtils.substringAfterLast(repositoryName, "/");
            }

            repositoryName = StringUtils.substringBefore(repositoryName, " ");
            ManagedHgConfiguration config = new ManagedHgConfiguration();
            File path = new File(config.getRepositoryDir(), repositoryName);

            // A blank name, as when the command has no "-R " at all, is refused, as is any name
            // that is not an existing directory; the caller then gets null.
            if (StringUtils.isNotBlank(repositoryName) && path.isDirectory()) {
                logger.info("parsed hg repository path <" + path.getAbsolutePath() + ">");

                return path;
            }
        }

        return null;
    }

}
