/*
 * Holds one SCM command received as a string, together with its SCM type, its command kind and its
 * repository name. The constructor splits the string into cmdLine, and toString joins the parts
 * back with single spaces. grantedPermission is not set by the constructor, so it stays null until
 * setGrantedPermission is called.
 */
package com.oblavel.codebeamer.scm.ssh;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;

public class ScmCommandWrapper {

	public static enum CommandType {
		PUSH, PULL, OTHER, INVALID
	}

	private String scmType;

	private String repositoryName;

	private CommandType commandType;

	private List<String> cmdLine = new ArrayList<String>();

	private String grantedPermission;

	public ScmCommandWrapper(String scmType, CommandType commandType, String repositoryName, String command) {
		super();
		this.scmType = scmType;
		this.commandType = commandType;
		this.repositoryName = repositoryName;
		// This relies on cmdLine already holding its initialized empty list, because createCmdLine
		// only appends to it.
		createCmdLine(command);
	}

	public String getScmType() {
		return this.scmType;
	}

	protected void setScmType(String scmType) {
		this.scmType = scmType;
	}

	public CommandType getCommandType() {
		return this.commandType;
	}

	protected void setCommandType(CommandType commandType) {
		this.commandType = commandType;
	}

	public List<String> getCmdLine() {
		return this.cmdLine;
	}

	protected void setCmdLine(List<String> cmdLine) {
		this.cmdLine = cmdLine;
	}

	public String getRepositoryName() {
		return this.repositoryName;
	}

	public void setRepositoryName(String repositoryName) {
		this.repositoryName = repositoryName;
	}

	public String getGrantedPermission() {
		return this.grantedPermission;
	}

	public void setGrantedPermission(String grantedPermission) {
		this.grantedPermission = grantedPermission;
	}

	@Override
	public String toString() {
		StringBuffer command = new StringBuffer();

		// A trailing space follows every part, and the trim below removes the last one.
		for (String commandPart : cmdLine) {
			command.append(commandPart);
			command.append(" ");
		}

		return StringUtils.trim(command.toString());
	}

    /**
     * Splits on spaces but keeps a quoted argument as one element, quotes included. For example,
     * "git-upload-pack 'my repo.git'" gives ["git-upload-pack", "'my repo.git'"]. StringTokenizer
     * skips empty tokens, so runs of spaces never produce empty elements.
     */
    private void createCmdLine(String command) {
        StringTokenizer cmdTokenizer = new StringTokenizer(command, " ");

        while (cmdTokenizer.hasMoreTokens()) {
            String token = cmdTokenizer.nextToken();
            String findQuote = StringUtils.substring(token, 0, 1);

            // join tokens until the closing quote is found
            if (StringUtils.containsAny(findQuote, "\"\'") && !StringUtils.endsWith(token, findQuote)) {
                while (cmdTokenizer.hasMoreTokens()) {
                    // Tokens are rejoined with a single space, so several spaces inside quotes
                    // shrink to one.
                    token += " " + cmdTokenizer.nextToken();
                    if (StringUtils.endsWith(token, findQuote)) {
                        break;
                    }
                }
            }

            cmdLine.add(token);
        }
    }
}
