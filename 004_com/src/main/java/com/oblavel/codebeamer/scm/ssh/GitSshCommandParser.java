/*
 * Recognises git commands sent over SSH and classifies them as pull (upload-pack), push
 * (receive-pack), other or invalid. It takes the repository name from the quoted path argument.
 * When that name is a directory under the controller's repository dir, it replaces the path
 * argument with that directory's absolute path. isParsable gates on the controller type prefix,
 * and parseCommand combines the name, repository and rewrite helpers into one wrapper.
 */
package com.oblavel.codebeamer.scm.ssh;

import com.oblavel.codebeamer.scm.provider.git.GitRepositoryController;
import com.oblavel.codebeamer.scm.ssh.ScmCommandWrapper.CommandType;

import java.io.File;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class GitSshCommandParser extends AbstractSshScmRequestParser {

	private static Logger logger = Logger.getLogger(GitSshCommandParser.class);
	/**
	 * Placed between the controller type and the subcommand to form the prefix that
	 * getGitCommandName strips, e.g. type "git" gives "git-".
	 */
	private static String gitCommandNameSeparator = "-";

	private GitRepositoryController controller;

	/**
	 *
	 * @param controller used to get the repositoryDir which must be set to spring configuration on the controller
	 */
	public GitSshCommandParser(GitRepositoryController controller) {
		this.controller = controller;
	}

	@Override
	protected ScmCommandWrapper parseCommand(String command) {
		ScmCommandWrapper cmd = new ScmCommandWrapper(controller.getType()
		                                    , getGitCommandName(command)
		                                    , getRepositoryName(command)
		                                    , command);
        // A null or blank name skips the rewrite, and the wrapper keeps the command line as sent.
        if (StringUtils.isNotBlank(cmd.getRepositoryName())) {
            File repositoryPath = new File(controller.getRepositoryDir(), cmd.getRepositoryName());

            logger.info("parsed git repository path <" + repositoryPath.getAbsolutePath() + ">");

            // If no such directory exists the command line is left as sent. Whether it may run is
            // decided later by the permission check.
            if (repositoryPath.isDirectory()) {
                List<String> cmdLine = rewriteRepository(cmd.getCmdLine(), repositoryPath);

                if (cmdLine != null) {
                    cmd.setCmdLine(cmdLine);
                }
        	}
        }

        return cmd;
	}

	@Override
    protected boolean isParsable(String command) {
		// A null command gives false, because startsWithIgnoreCase returns false for null input.
		return StringUtils.startsWithIgnoreCase(command, controller.getType());
	}

	// git-upload-pack '/<projectNameOrId><scmType><repositoryName>.git'

	// git-receive-pack '/<projectNameOrId><scmType><repositoryName>.git'

	/**
	 * 
	 * @param commandLine
	 *            e.g. 'git-receive-pack', '/<projectNameOrId><scmType><repositoryName>.git'
	 * @param repository
	 *            path e.g. '/srv/repositories/git/project/repository'
	 */
	private List<String> rewriteRepository(List<String> commandLine, File repository) {
		// Index 1 is taken to be the path argument. With fewer than two parts the list is returned
		// unchanged. The new path is re-quoted in single quotes.
		if (commandLine != null && commandLine.size() > 1 && repository != null) {
			commandLine.set(1, "'" + repository.getAbsolutePath() + "'");
		}

		return commandLine;
	}

	// git-upload-pack '/<projectNameOrId><scmType><repositoryName>.git'
	private CommandType getGitCommandName(String command) {
		if (!StringUtils.isEmpty(command)) {
			// For "git-receive-pack '/p/repo.git'" with type "git", the text after "git-" is
			// "receive-pack '/p/repo.git'". Cutting at the first space leaves "receive-pack",
			// which maps to PUSH.
			String commandName = StringUtils.substringAfter(command, controller.getType() + gitCommandNameSeparator);
			commandName = StringUtils.substringBefore(commandName, " ");

			logger.info("parsed git command <" + commandName +">");

			if (StringUtils.equalsIgnoreCase(commandName, "upload-pack")) {
				return CommandType.PULL;
			} else if (StringUtils.equalsIgnoreCase(commandName, "receive-pack")) {
				return CommandType.PUSH;
			} else if (this.isParsable(command)) {
				return CommandType.OTHER;
			}
		}

		return CommandType.INVALID;
	}

	// git-upload-pack '/<projectNameOrId><scmType><repositoryName>.git'
	private String getRepositoryName(String command) {
		if (!StringUtils.isEmpty(command)) {
			// For "git-upload-pack '/p/repo.git'" this gives "/p/repo.git'", then "repo.git'"
			// after the last slash, then "repo.git". Only the last path segment survives, and the
			// ".git" suffix is kept. Without " '" substringAfter returns "", and the method
			// returns null.
			String repositoryName = StringUtils.substringAfter(command, " '");

			if (StringUtils.contains(repositoryName, '/')) {
				repositoryName = StringUtils.substringAfterLast(repositoryName, "/");
			}

			repositoryName = StringUtils.substringBefore(repositoryName, "'");

			return StringUtils.trimToNull(repositoryName);
		}

		return null;
	}
}
