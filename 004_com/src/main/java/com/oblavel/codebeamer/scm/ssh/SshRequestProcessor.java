/*
 * Servlet that answers an SSH front end with one line: an exit code, a space, then text. 0 carries
 * the command line to run, 1 a refusal message, and 2 an unexpected error. Each request is offered
 * to a fresh Git parser and then a fresh Hg parser, and the first one yielding a non-invalid
 * command is used. That command is checked against repository and project permissions, rewritten
 * with the granted permission, and written back.
 */
package com.oblavel.codebeamer.scm.ssh;

import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.persistence.dao.ScmRepositoryDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.scm.provider.git.GitRepositoryController;
import com.oblavel.codebeamer.scm.provider.hg.HgRepositoryController;
import com.oblavel.codebeamer.scm.ssh.ScmCommandWrapper.CommandType;
import com.oblavel.codebeamer.servlet.AutowiringServlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class SshRequestProcessor extends AutowiringServlet {

	private static final Logger logger = Logger.getLogger(SshRequestProcessor.class);

	public final static String RESPONSE_PART_SEPARATOR = " ";

	public static final String SERVLET_PATH_WITHOUT_CONTEXT = "/sshRequestProcessor";

	public static final String USER_HAS_NO_PERMISSION = "User \"%s\" has no permission for %s to %s";

	public static final String NO_PERMISSION = "No permission or repository does not exist to %s";

	@Autowired
	private UserDao userDao;

	@Autowired
	private ScmRepositoryDao scmRepositoryDao;

	@Autowired
	private HgRepositoryController hgRepositoryController;

	@Autowired
	private GitRepositoryController gitRepositoryController;

	@Autowired
	private ProjectManager projectManager;

	@Autowired
	private ScmRepositoryManager scmRepositoryManager;

	/**
	 * Catching Throwable means any failure still produces a "2 ..." reply. The finally block
	 * closes the writer on every path.
	 */
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		PrintWriter out = resp.getWriter();

		try {
			processRequest(req, out);
		} catch (Throwable ex) {
			logger.error(ex.toString(), ex);
			writeOutput(out, 2, ex.toString());
		} finally {
			out.close();
		}
	}

	protected void processRequest(HttpServletRequest request, PrintWriter out) {
		AbstractSshScmRequestParser validParser = null;
		boolean isParsed = false;

		// Order matters: Git is tried before Hg, and the first valid command wins.
		for (AbstractSshScmRequestParser parser : this.collectParsers()) {
			if (parser == null) {
				continue;
			}

			isParsed = parser.parse(request);

			if (isParsed && parser.getCmd() != null && parser.getCmd().getCommandType() != CommandType.INVALID) {
				validParser = parser;
				break;
			} else {
				// Resetting keeps isParsed true only when validParser is set, so a command parsed
				// as INVALID counts as not parsed.
				isParsed = false;
			}
		}

		if (isParsed) {
			try {
				// checkPermission also stores the granted permission on the wrapper, so it must
				// run before the rewrite that reads it.
				checkPermission(validParser.getCmd(), validParser.getUser());
				// The returned wrapper is ignored, so only changes made on the passed wrapper
				// reach the output line.
				validParser.postRewriteCommand(validParser.getCmd(), validParser.getCmd().getGrantedPermission());
				writeOutput(out, 0, validParser.getCmd().toString());
			}
			 catch (AccessRightsException e) {
				logger.warn(e.getMessage() + " repository: " + validParser.getCmd().getRepositoryName() + " user: " + validParser.getUser());
				writeOutput(out, 1, e.getMessage());
			}
		} else {
			writeOutput(out, 1, "Command execution not allowed.");
		}

	}

	protected void checkPermission(ScmCommandWrapper command, UserDto user) throws AccessRightsException {
		// The lookup uses the user, SCM type and repository name. A missing repository or a null
		// user both lead to the same NO_PERMISSION message.
		ScmRepositoryDto repository = this.scmRepositoryDao.findByTypeAndName(user, command.getScmType(), command.getRepositoryName());

		if (repository != null && user != null) {

			String projectName = (repository.getProject() == null ? "#" : repository.getProject().getName());
			String userName = (user == null ? "#" : user.getName());

			// OTHER needs scm_admin on the project. PUSH needs scm_repository_push only when the
			// repository demands a commit role. PULL, and PUSH without that demand, need
			// scm_repository_clone unless the repository is publicly readable.
			if (command.getCommandType() == CommandType.OTHER) {
				if (!this.projectManager.hasUserPermission(user, repository.getProject(), new String[] { "scm_admin" })) {
					throw new AccessRightsException(String.format(USER_HAS_NO_PERMISSION, userName, "project \"" + projectName + "\"", getCommandDependentSuffix(command.getCommandType())));
				}
			} else if (command.getCommandType() == CommandType.PUSH && repository.isCommitNeedsRole()) {
				if (!this.scmRepositoryManager.hasUserPermission(user, repository, new String[] { "scm_repository_push" })) {
					throw new AccessRightsException(
							String.format(USER_HAS_NO_PERMISSION, userName, "repository \"" + repository.getName() + "\"", getCommandDependentSuffix(command.getCommandType())));
				}
			} else if (!repository.isPublicRead()
					&& !this.scmRepositoryManager.hasUserPermission(user, repository, new String[] { "scm_repository_clone" })) {
				throw new AccessRightsException(
						String.format(USER_HAS_NO_PERMISSION, userName, "repository: " + repository.getName(), getCommandDependentSuffix(command.getCommandType())));
			}

			this.setGrantedPermissions(command, user, repository);
		} else {
			throw new AccessRightsException(String.format(NO_PERMISSION, getCommandDependentSuffix(command.getCommandType())));
		}
	}

	private void setGrantedPermissions(ScmCommandWrapper command, UserDto user, ScmRepositoryDto repository) {

		// Push outranks clone. The permission can stay unset, e.g. for an OTHER command allowed
		// through scm_admin on a non-public repository where the user holds neither repository
		// permission.
		if (this.scmRepositoryManager.hasUserPermission(user, repository, new String[] { "scm_repository_push" })) {
			command.setGrantedPermission("scm_repository_push");
		} else if (repository.isPublicRead() || this.scmRepositoryManager.hasUserPermission(user, repository, new String[] { "scm_repository_clone" })) {
			command.setGrantedPermission("scm_repository_clone");
		}
	}

	/**
	 * OTHER, and any type besides PULL and PUSH, gets the generic wording.
	 */
	private String getCommandDependentSuffix(CommandType commandType) {
		if (commandType == CommandType.PULL) {
			return "pull source code";
		} else if (commandType == CommandType.PUSH) {
			return "push changes to source code";
		}

		return "execute command on source code";
	}

	/**
	 * For example, exit code 1 with "Command execution not allowed." writes "1 Command execution
	 * not allowed." with no line break.
	 */
	protected void writeOutput(PrintWriter out, int exitCode, String response) {
		out.write(String.valueOf(exitCode));
		out.write(RESPONSE_PART_SEPARATOR);
		out.write(response);
	}

	protected void writeOutput(PrintWriter out, int exitCode, List<String> responses) {
		out.write(String.valueOf(exitCode));
		out.write(RESPONSE_PART_SEPARATOR);

		// Each part is followed by the separator, so the output ends with a trailing space.
		for (String responsePart : responses) {
			out.write(responsePart);
			out.write(RESPONSE_PART_SEPARATOR);
		}
	}

	/**
	 * New parser instances are built on every call, so the user and command each one stores are
	 * never shared between requests.
	 */
	public List<AbstractSshScmRequestParser> collectParsers() {
		List<AbstractSshScmRequestParser> parsers = new ArrayList<AbstractSshScmRequestParser>(2);

		AbstractSshScmRequestParser parser = new GitSshCommandParser(this.gitRepositoryController);
		parser.setUserDao(this.userDao);
		parsers.add(parser);

		parser = new HgSshCommandParser(this.hgRepositoryController);
		parser.setUserDao(this.userDao);
		parsers.add(parser);

		return parsers;
	}
}
