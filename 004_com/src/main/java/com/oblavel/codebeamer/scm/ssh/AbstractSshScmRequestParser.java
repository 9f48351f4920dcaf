/*
 * Reads the command and user parameters that an SSH front end forwards in an HTTP request. A
 * subclass decides whether it recognises the command and turns it into a ScmCommandWrapper. The
 * resolved user and the wrapper stay on the instance, so one parser serves one request. parse must
 * run before getUser or getCmd, and setUserDao must run before parse whenever a user parameter is
 * sent.
 */
package com.oblavel.codebeamer.scm.ssh;

import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public abstract class AbstractSshScmRequestParser {

	private static Logger logger = Logger.getLogger(AbstractSshScmRequestParser.class);

	public static String COMMAND_PARAMETER = "cmd";

	public static String USER_PARAMETER = "sshuser";

	private UserDao userDao;

	private UserDto user;

	private ScmCommandWrapper cmd;

	/**
	 *
	 * @param request
	 * @return true if parsing is successful otherwise false
	 */
	public boolean parse(HttpServletRequest request) {
		// trimToNull turns missing or blank parameters into null, so isParsable and resolveUser
		// never see whitespace-only text.
		String requestCmd = StringUtils.trimToNull(request.getParameter(COMMAND_PARAMETER));
		String requestUser = StringUtils.trimToNull(request.getParameter(USER_PARAMETER));

		// Returning here leaves user and cmd untouched, so the getters keep whatever an earlier
		// call stored, or null on a fresh parser.
		if (!isParsable(requestCmd)) {
			return false;
		}

		if (requestUser != null) {
			user = resolveUser(requestUser);
		} else {
			user = null;
		}

		cmd = parseCommand(requestCmd);

		logger.info("parsed command <" + cmd.toString() + "> for user <" + (user != null ? user.toString() : "-") + ">");

		return true;
	}

    protected abstract ScmCommandWrapper parseCommand(String command);

    /**
     *
     * @param command
     * @return true if could be parsed by the parsers
     */
    protected abstract boolean isParsable(String command);

    /**
     * Hook run by the caller after the permission check. The default returns the wrapper
     * unchanged, and subclasses may edit its command line using the granted permission.
     */
    protected ScmCommandWrapper postRewriteCommand(ScmCommandWrapper command, String grantedPermission) {
    	return command;
    }

	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}

	public UserDto getUser() {
		return user;
	}

	public ScmCommandWrapper getCmd() {
		return cmd;
	}

	/**
	 * Numeric text is taken as an id, so "42" calls findById(42). Any text that Integer.parseInt
	 * rejects, such as "admin" or a number beyond int range, is looked up by name instead. The
	 * result is whatever the DAO returns.
	 */
	protected UserDto resolveUser(String requestUser) {
		UserDto resolvedUser = null;

		try {
			Integer id = Integer.parseInt(requestUser);
			resolvedUser = userDao.findById(id);
		} catch (NumberFormatException ex) {
			// find user by name
			resolvedUser = userDao.findByName(requestUser);
		}

		return resolvedUser;
	}
}
