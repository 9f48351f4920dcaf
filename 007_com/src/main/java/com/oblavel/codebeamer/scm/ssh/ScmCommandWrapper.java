package com.oblavel.codebeamer.scm.ssh;

import com.oblavel.codebeamer.persistence.dto.ScmRepositoryPermission;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;

/**
 * This class wraps the original scm command from the private key authorized
 * repositories
 */
public class ScmCommandWrapper {
	public enum CommandType {
		PUSH, PULL, OTHER, INVALID
	}

	private String scmType;

	private String repositoryName;

	private CommandType commandType;

	private ScmRepositoryPermission grantedPermission;

	/**
	 * This list is filled by the constructor and changed in place by parsers through getCmdLine.
	 */
	private List<String> cmdLine = new ArrayList<String>();

	public ScmCommandWrapper(final String scmType, final CommandType commandType, final String repositoryName, final String command) {
		this.scmType = scmType;
		this.commandType = commandType;
		this.repositoryName = repositoryName;
		createCmdLine(command);
	}

	public String getScmType() {
		return scmType;
	}

	protected void setScmType(final String scmType) {
		this.scmType = scmType;
	}

	public CommandType getCommandType() {
		return commandType;
	}

	protected void setCommandType(final CommandType commandType) {
		this.commandType = commandType;
	}

	public List<String> getCmdLine() {
		return cmdLine;
	}

	protected void setCmdLine(final List<String> cmdLine) {
		this.cmdLine = cmdLine;
	}

	public String getRepositoryName() {
		return repositoryName;
	}

	public void setRepositoryName(String repositoryName) {
		this.repositoryName = repositoryName;
	}

	public ScmRepositoryPermission getGrantedPermission() {
		return grantedPermission;
	}

	public void setGrantedPermission(ScmRepositoryPermission grantedPermission) {
		this.grantedPermission = grantedPermission;
	}

	/**
	 * @return CommandWrapper as string
	 */
	@Override
	public String toString() {
		StringBuffer command = new StringBuffer();
		for (String commandPart : cmdLine) {
			command.append(commandPart);
			command.append(" ");
		}
		// Trims the trailing space left by the loop.
		return StringUtils.trim(command.toString());
	}

	/**
	 * Creates cmd commands
	 */
	private void createCmdLine(final String command) {
		// StringTokenizer skips runs of spaces, so no empty tokens appear.
		final StringTokenizer cmdTokenizer = new StringTokenizer(command, " ");
		while (cmdTokenizer.hasMoreTokens()) {
			String token = cmdTokenizer.nextToken();
			String findQuote = StringUtils.substring(token, 0, 1);
			// A token that opens with a quote but does not close it absorbs the following tokens
			// until one ends with the same quote, or input runs out. The tokens are joined with a
			// space, and the quotes stay in place.
			if (StringUtils.containsAny(findQuote, "\"'") && !StringUtils.endsWith(token, findQuote)) {
				do {
					if (!cmdTokenizer.hasMoreTokens()) {
						break;
					}
					token += " " + cmdTokenizer.nextToken();
				} while (!StringUtils.endsWith(token, findQuote));
			}
			cmdLine.add(token);
		}
	}

}
