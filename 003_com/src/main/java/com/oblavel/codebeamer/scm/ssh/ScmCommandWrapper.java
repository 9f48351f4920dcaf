/*
 * Holds one SCM command received over SSH: which SCM it targets, how it was classified, the
 * repository directory it acts on, and its tokens. The permission granted by the permission check
 * is stored on it later. The constructor splits the raw command on spaces, keeping quoted
 * arguments whole. toString joins the tokens back with single spaces, and that string is the
 * command line sent back to the SSH side.
 */
package com.oblavel.codebeamer.scm.ssh;

import com.oblavel.codebeamer.scm.SupportedScmType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;

public class ScmCommandWrapper {

	/**
	 * INVALID is rejected by SshRequestProcessor. OTHER additionally needs project_admin. PUSH can
	 * be refused to view-only users. PULL and PUSH also choose the wording of denial messages.
	 */
	public static enum CommandType {
		PUSH,
		PULL,
		OTHER,
		INVALID
	}

	private SupportedScmType scmType;
	private File repositoryPath;
	private CommandType commandType;

	private List<String> cmdLine = new ArrayList<String>();

	/**
	 * Stays null until checkPermission sets it to "scm_commit" or "scm_view". It is then passed to
	 * the parser's postRewriteCommand.
	 */
	private String grantedPermission;

	public ScmCommandWrapper(SupportedScmType scmType, CommandType commandType, File repositoryPath, String command) {
		this.scmType = scmType;
		this.commandType = commandType;
		this.repositoryPath = repositoryPath;
		createCmdLine(command);
	}

	public SupportedScmType getScmType() {
		return scmType;
	}

	protected void setScmType(SupportedScmType scmType) {
		this.scmType = scmType;
	}

	public CommandType getCommandType() {
		return commandType;
	}

	protected void setCommandType(CommandType commandType) {
		this.commandType = commandType;
	}

	public List<String> getCmdLine() {
		return cmdLine;
	}

	protected void setCmdLine(List<String> cmdLine) {
		this.cmdLine = cmdLine;
	}

	public File getRepositoryPath() {
		return repositoryPath;
	}

	public void setRepositoryPath(File repositoryPath) {
		this.repositoryPath = repositoryPath;
	}

	public String getGrantedPermission() {
		return grantedPermission;
	}

	public void setGrantedPermission(String grantedPermission) {
		this.grantedPermission = grantedPermission;
	}

	@Override
	public String toString() {
		StringBuffer command = new StringBuffer();
		for (String commandPart : cmdLine) {
			command.append(commandPart);
			command.append(" ");

		}
		// Drops the space added after the last token.
		return StringUtils.trim(command.toString());
	}

	private void createCmdLine(String command) {
		StringTokenizer tokenizer = new StringTokenizer(command, " ");
		while (tokenizer.hasMoreTokens()) {
			String parameter = tokenizer.nextToken();
			// The opening quote character is kept and later used as the closing delimiter, so a
			// token opened with ' only ends on a token ending in ', and likewise for ".
			String beginOfParameter = StringUtils.substring(parameter, 0, 1);
			// rejoin a quoted parameter that was split at its spaces
			if (StringUtils.containsAny(beginOfParameter, "\"'")) {
				if (!StringUtils.endsWith(parameter, beginOfParameter)) {
					// Example: hg -R 'my  repo' serve yields "hg", "-R", "'my repo'", "serve". The
					// quotes stay in the token, and the double space becomes one because
					// StringTokenizer skips empty tokens. An unclosed quote takes in everything to
					// the end of the command.
					while (tokenizer.hasMoreTokens()) {
						parameter += " " + tokenizer.nextToken();
						if (StringUtils.endsWith(parameter, beginOfParameter)) {
							break;
						}
					}
				}
			}
			cmdLine.add(parameter);
		}
	}

}
