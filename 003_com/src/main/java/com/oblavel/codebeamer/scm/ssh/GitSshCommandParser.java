/*
 * Turns a raw git command received over ssh into an ScmCommandWrapper that points at a repository
 * under the managed git directory. isParsable accepts any command that starts with the git type's
 * name, ignoring case. parseCommand first resolves the repository from the quoted argument and
 * then classifies the subcommand as pull, push or other. Last, it swaps the client's path in the
 * command line for the resolved absolute path.
 */
package com.oblavel.codebeamer.scm.ssh;

import com.oblavel.codebeamer.scm.ManagedGitConfiguration;
import com.oblavel.codebeamer.scm.SupportedScmType;
import com.oblavel.codebeamer.scm.ssh.ScmCommandWrapper.CommandType;

import java.io.File;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Parses git command received from ssh.
 */
public class GitSshCommandParser extends AbstractSshScmRequestParser {

    private static Logger logger = Logger.getLogger(GitSshCommandParser.class);

    /**
     * Compared without case in isParsable, but matched with case, together with the separator, in
     * getGitCommandName.
     */
    private static String parsableCommandPrefix = SupportedScmType.GIT.getName();

    private static String gitCommandNameSeparator = "-";

    @Override
    protected ScmCommandWrapper parseCommand(String command) {
        File repositoryPath = getRepositoryPath(command);

        ScmCommandWrapper cmd = new ScmCommandWrapper(SupportedScmType.GIT, getGitCommandName(command),
                repositoryPath, command);

        List<String> cmdLine = rewriteRepository(cmd.getCmdLine(), repositoryPath);

        // rewriteRepository returns the list it was given, so this check only guards against the
        // wrapper having no command line.
        if (cmdLine != null) {
            cmd.setCmdLine(cmdLine);
        }

        return cmd;
    }

    @Override
    protected boolean isParsable(String command) {
        return StringUtils.startsWithIgnoreCase(command, parsableCommandPrefix);
    }

    // takes here:
    // git-upload-pack 'somerepo.git'
    // and it is rewritten to:
    // git-upload-pack '/srv/repositories/git/myproject.git'
    private List<String> rewriteRepository(List<String> commandLine, File repository) {
        // Needs at least the command and its argument, plus a resolved repository; otherwise the
        // list comes back untouched and keeps the client's own path.
        if ((commandLine != null) && (commandLine.size() > 1) && (repository != null)) {
            commandLine.set(1, "'" + repository.getAbsolutePath() + "'");
        }

        return commandLine;
    }

    /**
     * Takes the word between the prefix plus "-" and the first space, e.g. "git-upload-pack
     * 'a.git'" gives "upload-pack", which maps to PULL. Any other git-prefixed command is OTHER,
     * and an empty or non-git command is INVALID.
     */
    private CommandType getGitCommandName(String command) {
        if (!StringUtils.isEmpty(command)) {
            String commandName = StringUtils.substringAfter(command, parsableCommandPrefix + gitCommandNameSeparator);
            commandName = StringUtils.substringBefore(commandName, " ");
            logger.info("parsed git command <" + commandName + ">");
            if (StringUtils.equalsIgnoreCase(commandName, "upload-pack")) {
                return CommandType.PULL;
            } else if (StringUtils.equalsIgnoreCase(commandName, "receive-pack")) {
                return CommandType.PUSH;
            } else if (isParsable(command)) {
                return CommandType.OTHER;
            }
        }

        return CommandType.INVALID;
    }

    /**
     * Keeps only the last path segment of the first quoted argument, so any directories the client
     * names are ignored: "git-receive-pack '/repository/git/p1'" gives "p1", which is looked up
     * under the configured git repository directory. Returns null for an empty command, a blank
     * name or a name that is not an existing directory.
     */
    private File getRepositoryPath(String command) {
        if (!StringUtils.isEmpty(command)) {
            String repositoryName = StringUtils.substringAfter(command, " '");

            if (StringUtils.contains(repositoryName, '/')) {
                repositoryName = StringUtils.substringAfterLast(repositoryName, "/");
            }

            repositoryName = StringUtils.substringBefore(repositoryName, "'");
            ManagedGitConfiguration config = new ManagedGitConfiguration();
            File path = new File(config.getRepositoryDir(), repositoryName);

            if (StringUtils.isNotBlank(repositoryName) && path.isDirectory()) {
                logger.info("parsed git repository path <" + path.getAbsolutePath() + ">");

                return path;
            }
        }

        return null;
    }

}
