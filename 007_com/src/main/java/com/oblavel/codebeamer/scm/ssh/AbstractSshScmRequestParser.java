package com.oblavel.codebeamer.scm.ssh;

import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public abstract class AbstractSshScmRequestParser {

	private static Logger logger = Logger.getLogger(AbstractSshScmRequestParser.class);

	public static String COMMAND_PARAMETER = "cmd";
	public static String USER_PARAMETER = "sshuser";

	/**
	 * User related DB access object
	 */
	private UserDao userDao;
	/**
	 * The ssh user
	 */
	private UserDto user;
	/**
	 * Command metadata
	 */
	private ScmCommandWrapper cmd;

	/**
	 * Parses the given request
	 */
	public boolean parse(HttpServletRequest request) {
		final String requestCmd = StringUtils.trimToNull(request.getParameter(COMMAND_PARAMETER));
		// trimToNull turns blank parameters into null, so isParsable must accept null.
		final String requestUser = StringUtils.trimToNull(request.getParameter(USER_PARAMETER));

		// A command that is not parsable returns false and leaves user and cmd from any earlier
		// parse unchanged.
		if (!isParsable(requestCmd)) {
			return false;
		}

		if (requestUser != null) {
			this.user = resolveUser(requestUser);
		} else {
			// This is cleared so a reused parser drops the previous user. getUser is also null
			// when resolveUser finds no one.
			this.user = null;
		}
		this.cmd = parseCommand(requestCmd);
		logger.info("parsed command <" + cmd.toString() + "> for user <" + (user != null ? user.toString() : "-") + ">");
		return true;
	}

	/**
	 * Parse command string
	 */
	protected abstract ScmCommandWrapper parseCommand(String command);

	/**
	 * Can parse command to
	 */
	protected abstract boolean isParsable(String command);
	
	/**
	 * The default implementation does nothing, but derive classes can use this
	 * to alter the command line after permission check. 
	 */
	protected ScmCommandWrapper postRewriteCommand(ScmCommandWrapper command, ScmRepositoryPermission grantedPermission) {
	    return command;
	}

	/**
	 * Setter for user dao
	 */
	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}

	/**
	 * Returns user in case of registered user or alias was used to
	 * authenticate. Otherwise null is returned
	 */
	public UserDto getUser() {
		return user;
	}

	/**
	 * Returns parsed command object
	 */
	public ScmCommandWrapper getCmd() {
		return this.cmd;
	}

	/**
	 * Resolve user by name or digital id
	 */
	protected UserDto resolveUser(final String requestUser) {
		UserDto resolvedUser = null;
		try {
			// An all-digit string is always looked up as an id, so a name made only of digits is
			// never tried as a name.
			Integer id = Integer.parseInt(requestUser);
			resolvedUser = userDao.findById(id);
		} catch (NumberFormatException ex) {
			resolvedUser = userDao.findByName(requestUser);
		}
		return resolvedUser;
	}

}
