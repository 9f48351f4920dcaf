/*
 * Servlet that decides whether an SSH session may run a Git or Mercurial command, given as request
 * parameters. processRequest tries the parsers from collectParsers in order and keeps the first
 * that yields a command not classed INVALID. checkPermission then checks the license and the
 * user's project permissions for the repository the command targets, and records the granted
 * permission on the command. The reply is a single line: exit code, space, text. Code 0 carries
 * the command rewritten by the parser, code 1 carries the refusal reason, and code 2 carries the
 * text of an exception thrown along the way.
 */
package com.oblavel.codebeamer.scm.ssh;

import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.license.ProductLicense;
import com.oblavel.codebeamer.persistence.dao.ProjectPreferencesDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPreferencesDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.scm.SupportedScmType;
import com.oblavel.codebeamer.scm.ssh.ScmCommandWrapper.CommandType;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.servlet.AutowiringServlet;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * this servlet is responsible for processing request coming from an ssh tunnel.
 */
public class SshRequestProcessor extends AutowiringServlet {

	/**
	 * Tests read the reply by skipping exactly two characters, which relies on this separator
	 * being one character and exit codes being one digit.
	 */
	public static String RESPONSE_PART_SEPARATOR = " ";

	public static String SERVLET_PATH_WITHOUT_CONTEXT = "/sshRequestProcessor";

	private static final Logger logger = Logger.getLogger(SshRequestProcessor.class);

	private UserDao userDao;

	private LicenseCode licenseCode;

	private ProjectPreferencesDao projectPreferencesDao;

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		PrintWriter out = null;
		try {
			out = resp.getWriter();
			processRequest(req, out);
		} catch (Throwable ex) {
			logger.error(ex.toString(), ex);
			// Any exception from parsing, permission lookup or rewriting turns into exit code 2
			// with the exception text, after being logged.
			writeOutput(out, 2, ex.toString());
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	protected void processRequest(HttpServletRequest request, PrintWriter out) {
		AbstractSshScmRequestParser validParser = null;

		boolean isParsed = false;
		boolean isCommandAllowed = false;

		// Git is tried before Mercurial, and the loop stops at the first parser whose command is
		// not INVALID.
		for (AbstractSshScmRequestParser parser : collectParsers()) {
			if (parser == null) {
				continue;
			}
			isParsed = parser.parse(request);
			if (isParsed && (parser.getCmd() != null && parser.getCmd().getCommandType() != CommandType.INVALID)) {
				validParser = parser;
				break;
			} else {
				// isParsed could get a true-result in bad case,
				// because the command could be valid generally, but invalid for this parser.
				// therefore when this false-positive situation happens, we have to set it to false
				isParsed = false;
				// nothing we do, parser cannot recognise command format, try with other parser.
			}
		}

		// checking user permissions
		String message = null;
		if (isParsed) {
			message = checkPermission(validParser.getCmd(), validParser.getUser());
			// An empty message means every check passed. Each failing check in checkPermission
			// overwrites the message, but a later passing check never clears it.
			isCommandAllowed = StringUtils.isEmpty(message);
		}

		if (isCommandAllowed) {
			// The parser rewrites the wrapped command using the granted permission. The Hg tests
			// show this as a --config entry holding scm_commit.
			validParser.postRewriteCommand(validParser.getCmd(), validParser.getCmd().getGrantedPermission());
			writeOutput(out, 0, validParser.getCmd().toString());
		} else {
			// message stays null only when no parser accepted the command, so the generic text
			// below is used for that case alone.
			if (message != null) {
				writeOutput(out, 1, message);
			} else {
				writeOutput(out, 1, "Command execution not allowed.");
			}
		}
	}

	/**
	 * Returns an empty string to allow the command, or the reason for refusing it. As a side
	 * effect it sets the command's granted permission to scm_commit or scm_view.
	 */
	protected String checkPermission(ScmCommandWrapper command, UserDto user) {

		String message = "";

		ProductLicense license = licenseCode.getProductLicense(user);
		if (!license.isEnabled("scm")) {
			message = license.getType() + " user \"" + user.getName() + "\" is not allowed to " + getCommandDependentSuffix(command.getCommandType());
			logger.warn(message);
		}

		boolean commitNeedsRole = false;

		ProjectPreferencesDto preferences = findProjectPreferencesForRepository(command.getRepositoryPath(), command.getScmType());
		// If no preferences match the repository directory, or the user is null, the command is
		// refused at the else branch below.
		if (preferences != null && user != null) {
			if (command.getCommandType() == CommandType.OTHER) {
				GroupDto project = Acl.findGroup(preferences.getProject().getId(), 2);
				PermissionDto projectAdmin = Acl.findPermission("project_admin");
				if (!Acl.hasUserPermission(user, projectAdmin, project)) {
					message = "User \"" + user.getName() + "\" has no permission for this project to " + getCommandDependentSuffix(command.getCommandType());
					logger.warn(message + " proj_id: " + project.getId());
				}
			}

			// Write access is tried first, then read access. Example: a user holding only scm_view
			// who pushes gets scm_view granted. The push is allowed if the repository's
			// commitNeedsRole is false and refused if it is true.
			commitNeedsRole = preferences.getRepository().isCommitNeedsRole();
			GroupDto project = Acl.findGroup(preferences.getProject().getId(), 2);
			PermissionDto permission = Acl.findPermission("scm_commit");
			if (Acl.hasUserPermission(user, permission, project)) {
				// scm_commit privilege
				command.setGrantedPermission("scm_commit");
			} else {
				// switch to view
				permission = Acl.findPermission("scm_view");
				if (Acl.hasUserPermission(user, permission, project)) {
					// view
					command.setGrantedPermission("scm_view");
					// have no right to push changes into repository
					if(command.getCommandType() == CommandType.PUSH &&  commitNeedsRole) {
						message = "User \"" + user.getName() + "\" has no permission for this project to " + getCommandDependentSuffix(command.getCommandType());
						logger.warn(message + " proj_id: " + preferences.getProject().getId());
					}
				} else {
					// not view
					message = "User \"" + user.getName() + "\" has no permission for this project to " + getCommandDependentSuffix(command.getCommandType());
					logger.warn(message + " proj_id: " + preferences.getProject().getId());
				}
			}

		} else {
			message = "No permission or repository not exists to " + getCommandDependentSuffix(command.getCommandType());
			logger.warn(message);
		}

		return message;
	}

	/**
	 * Picks the first preferences of this SCM type whose repository URL's last path segment equals
	 * the directory name. For example, URL ".../repos/proj.hg" matches the directory proj.hg
	 * wherever it lives. Returns null for a null directory or when nothing matches.
	 */
	private ProjectPreferencesDto findProjectPreferencesForRepository(File repositoryRoot, SupportedScmType scmType) {
		List<ProjectPreferencesDto> allPreferences = projectPreferencesDao.findAllWithScmType(scmType.getName());

		if (repositoryRoot != null) {
			for (ProjectPreferencesDto preferences : allPreferences) {
				if (preferences.getRepository() != null) {
					String url = preferences.getRepository().getRepositoryURL();

					if (StringUtils.equals(StringUtils.substringAfterLast(url, "/"), repositoryRoot.getName())) {
						return preferences;
					}
				}
			}
		}

		return null;
	}

	private String getCommandDependentSuffix(CommandType commandType) {
		if (commandType == CommandType.PULL) {
			return "pull source code";
		} else if (commandType == CommandType.PUSH) {
			return "push changes to source code";
		} else {
			return "execute command on source code";
		}
	}

	/**
	 * Produces for example "1 No permission or repository not exists to pull source code", the
	 * exact text the tests compare against.
	 */
	protected void writeOutput(PrintWriter out, int exitCode, String response) {
		out.write(String.valueOf(exitCode));
		out.write(RESPONSE_PART_SEPARATOR);
		out.write(response);
	}

	/**
	 * Unlike the single-text variant, this one also writes a separator after every part, including
	 * the last.
	 */
	protected void writeOutput(PrintWriter out, int exitCode, List<String> responses) {
		out.write(String.valueOf(exitCode));
		out.write(RESPONSE_PART_SEPARATOR);
		for (String responsePart : responses) {
			out.write(responsePart);
			out.write(RESPONSE_PART_SEPARATOR);
		}
	}

	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}

	public void setLicenseCode(LicenseCode licenseCode) {
		this.licenseCode = licenseCode;
	}

	public void setProjectPreferencesDao(ProjectPreferencesDao projectPreferencesDao) {
		this.projectPreferencesDao = projectPreferencesDao;
	}

	/**
	 * New parser instances are made on each call, so the command and user each parser keeps after
	 * parse are not shared between requests.
	 */
	public List<AbstractSshScmRequestParser> collectParsers() {
		List<AbstractSshScmRequestParser> parsers = new ArrayList<AbstractSshScmRequestParser>();
		AbstractSshScmRequestParser parser = null;

		parser = new GitSshCommandParser();
		parser.setUserDao(userDao);
		parsers.add(parser);

		parser = new HgSshCommandParser();
		parser.setUserDao(userDao);
		parsers.add(parser);

		return parsers;
	}
}
