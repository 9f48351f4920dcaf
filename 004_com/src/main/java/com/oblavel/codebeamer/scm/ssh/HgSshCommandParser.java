package com.oblavel.codebeamer.scm.ssh;

import com.oblavel.codebeamer.scm.provider.hg.HgRepositoryController;
import com.oblavel.codebeamer.scm.ssh.ScmCommandWrapper.CommandType;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class HgSshCommandParser extends AbstractSshScmRequestParser {

	private static Logger logger = Logger.getLogger(HgSshCommandParser.class);

	public static String GRANTED_PERMISSION_CONFIG = "codebeamer.granted-permission";

	public static String COMMITER_CONFIG = "codebeamer.commiter";

	private HgRepositoryController controller;

	public HgSshCommandParser(HgRepositoryController controller) {
		this.controller = controller;
	}

	/**
	 *
	 * @param command
	 * @return true if could be parsed by this parser
	 */
	@Override
	protected boolean isParsable(String command) {
		return StringUtils.startsWithIgnoreCase(command, controller.getType());
	}

	@Override
	protected ScmCommandWrapper parseCommand(String command) {
		ScmCommandWrapper cmd = new ScmCommandWrapper(controller.getType()
									, getHgCommandName(command)
									, getRepositoryName(command)
									, command);

		// Only the first repository option is checked and rewritten, so a command holding a further
		// repository option, or a --config option, is refused: hg would use them as sent.
		if (hasFurtherRepositoryOrConfigOption(cmd.getCmdLine())) {
			cmd.setCommandType(CommandType.INVALID);
			return cmd;
		}

		if (StringUtils.isNotBlank(cmd.getRepositoryName())) {
			File repositoryPath = new File(controller.getRepositoryDir(), cmd.getRepositoryName());

			logger.info("parsed hg repository path <" + repositoryPath.getAbsolutePath() + ">");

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
	protected ScmCommandWrapper postRewriteCommand(ScmCommandWrapper command, String grantedPermission) {
		ScmCommandWrapper rewrite = super.postRewriteCommand(command, grantedPermission);
		List<String> cmdLine = rewrite.getCmdLine();

		if (cmdLine != null && cmdLine.size() > 1){
			cmdLine.add(1, "'" + GRANTED_PERMISSION_CONFIG + "=" + grantedPermission + "'");
			cmdLine.add(1, "--config");

			if (this.getUser() != null) {
				cmdLine.add(1, "'" + COMMITER_CONFIG + "=" + this.getUser().getId() + "'");
				cmdLine.add(1, "--config");
			}
		}

		return rewrite;
	}

	/**
	 * Tells if the command line holds a repository option (-R, --repository, --repo) after the first
	 * one, or a --config option.
	 */
	private static boolean hasFurtherRepositoryOrConfigOption(List<String> commandLine) {
		int repositoryOptions = 0;
		for (String commandPart : commandLine) {
			if (commandPart.startsWith("--config") || ((commandPart.startsWith("-R") || commandPart.startsWith("--repo")) && ++repositoryOptions > 1)) {
				return true;
			}
		}
		return false;
	}

	// -R test-hg 'hg-serve -R /srv/repositories/hg/project/test-hg'
	protected List<String> rewriteRepository(List<String> commandLine, File repository) {
		if (commandLine != null && commandLine.size() > 1 && repository != null) {
			int idx = 0;

			for (Iterator<String> iterator = commandLine.iterator(); iterator.hasNext();) {
				String commandPart = iterator.next();

				if (commandPart.equalsIgnoreCase("-r")) {
					// command found next element is the repository path
					commandLine.set(idx+1, "'" + repository.getAbsolutePath() + "'");
					return commandLine;
				}

				idx++;
			}
		}

		return commandLine;
	}

	// -R test-hg 'hg-serve -R /srv/repositories/hg/project/test-hg'
	private CommandType getHgCommandName(String command) {
		if (!StringUtils.isEmpty(command)) {
			StringTokenizer tokenizer = new StringTokenizer(command);
			int i = 0;

			while (tokenizer.hasMoreTokens()) {
				String part = tokenizer.nextToken();
				if (i > 0 && StringUtils.startsWith(part, "serve")) {
					return CommandType.PULL;
				}
				i++;
			}

			if (this.isParsable(command)) {
				return CommandType.OTHER;
			}
		}

		return CommandType.INVALID;
	}

	// -R test-hg 'hg-serve -R /srv/repositories/hg/project/test-hg'

	// -R test-hg 'hg-serve -R /srv/repositories/hg/project/last'
	private String getRepositoryName(String command) {
		if (!StringUtils.isEmpty(command)) {
			String repositoryName = StringUtils.substringAfter(command, "-R ");

			if (StringUtils.contains(repositoryName, '/')) {
				repositoryName = StringUtils.substringAfterLast(repositoryName, "/");
			}

			repositoryName = StringUtils.substringBefore(repositoryName, " ");

			return StringUtils.trimToNull(repositoryName);
		}

		return null;
	}

}
