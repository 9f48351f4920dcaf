/*
 * Decides whether an SCM command arriving over SSH may run, and answers with a short text reply.
 * The request is offered to a Git parser and then to a Mercurial parser, and the first one that
 * yields a command other than INVALID is used. The user's rights on the repository are then
 * checked, and that check records a granted permission on the command. The parser rewrites the
 * command using that permission, and the result is written back. Every reply is an exit code, a
 * space and text: 0 with the rewritten command, 1 with a refusal message, or 2 with the text of an
 * unexpected exception.
 */
package com.oblavel.codebeamer.scm.ssh;

import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.persistence.dao.ScmRepositoryDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.EntityPermission;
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

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * <p>
 * Processes the incoming ssh request
 * </p>
 * <p/>
 * <p>
 * <strong>An id and context-independent request example: GET
 * /sshRequestProcessor/%7Bpa%7Dgit%2Fgit.git HTTP/1.1</strong>
 * </p>
 */
public class SshRequestProcessor extends AutowiringServlet {

    private static final Logger logger = Logger.getLogger(SshRequestProcessor.class);

    /**
     * Separates the exit code from the text that follows it, and in the list form also follows
     * each part.
     */
    public static final String RESPONSE_PART_SEPARATOR = " ";

    public static final String SERVLET_PATH_WITHOUT_CONTEXT = "/sshRequestProcessor";
    /**
     * Takes three arguments: the user name, a description of the project or repository, and the
     * action suffix from getCommandDependentSuffix.
     */
    public static final String USER_HAS_NO_PERMISSION = "User \"%s\" has no permission for %s to %s";
    /**
     * Takes one argument, the action suffix, and names neither the user nor the repository.
     */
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

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // The writer is obtained before the try so that both the catch and the finally can use it.
        final PrintWriter out = resp.getWriter();
        try {
            processRequest(req, out);
        } catch (Throwable ex) {
            logger.error(ex.toString(), ex);
            writeOutput(out, 2, ex.toString());
        } finally {
            // Flushing in finally sends the reply even when processing failed.
            out.flush();
        }
    }

    protected void processRequest(HttpServletRequest request, PrintWriter out) {
        AbstractSshScmRequestParser validParser = null;
        boolean isParsed = false;
        for (final AbstractSshScmRequestParser parser : collectParsers()) {
            if (parser == null) {
                continue;
            }
            // A parse that returns true is still rejected when it produced no command or an
            // INVALID one.
            isParsed = parser.parse(request);
            if (isParsed && parser.getCmd() != null && parser.getCmd().getCommandType() != CommandType.INVALID) {
                validParser = parser;
                break;
            }
            // Resetting the flag keeps a rejected parse from leaving isParsed true after the loop
            // ends, which would enter the branch below with validParser still null.
            isParsed = false;
        }

        if (isParsed) {
            try {
                // The check must come first because it stores the granted permission that is read
                // on the next line.
                checkPermission(validParser.getCmd(), validParser.getUser());
                validParser.postRewriteCommand(validParser.getCmd(), validParser.getCmd().getGrantedPermission());
                writeOutput(out, 0, validParser.getCmd().toString());
            } catch (AccessRightsException e) {
                logger.warn(e.getMessage() + " repository: " + validParser.getCmd().getRepositoryName() + " user: " + validParser.getUser());
                writeOutput(out, 1, e.getMessage());
            }
        } else {
            writeOutput(out, 1, "Command execution not allowed.");
        }
    }

    protected void checkPermission(ScmCommandWrapper command, UserDto user) throws AccessRightsException {
        // Only the segment before the first slash names the repository: "git/sub/x" looks up
        // "git", and a name with no slash is used whole.
        String topRepositoryName = StringUtils.substringBefore(command.getRepositoryName(), "/");
        ScmRepositoryDto repository = scmRepositoryDao.findByTypeAndName(user, command.getScmType(), topRepositoryName);

        // A missing repository and a missing user both produce the same generic message.
        if (repository == null || (user == null)) {
            throw new AccessRightsException(String.format(NO_PERMISSION, getCommandDependentSuffix(command.getCommandType())));
        }

        String projectName = repository.getProject() == null ? "#" : repository.getProject().getName();
        String userName = user == null ? "#" : user.getName();

        // OTHER commands need the project's scm_admin right. PUSH needs the push right only when
        // the repository requires a role for commits. Every other case, including a PUSH to a
        // repository without that requirement, passes if the repository is publicly readable or
        // the user has the clone right.
        if (command.getCommandType() == CommandType.OTHER) {
            if (!projectManager.hasUserPermission(user, repository.getProject(), new EntityPermission[]{ProjectPermission.scm_admin})) {
                throw new AccessRightsException(String.format(USER_HAS_NO_PERMISSION, userName, "project \"" + projectName + "\"",
                        getCommandDependentSuffix(command.getCommandType())));
            }
        } else if (command.getCommandType() == CommandType.PUSH && repository.isCommitNeedsRole()) {
            if (!scmRepositoryManager.hasUserPermission(user, repository, new EntityPermission[]{ScmRepositoryPermission.scm_repository_push})) {
                throw new AccessRightsException(String.format(USER_HAS_NO_PERMISSION, userName, "repository \"" + repository.getName() + "\"",
                        getCommandDependentSuffix(command.getCommandType())));
            }
        } else if (!repository.isPublicRead() && !scmRepositoryManager.hasUserPermission(user, repository, new EntityPermission[]{ScmRepositoryPermission.scm_repository_clone})) {
            throw new AccessRightsException(String.format(USER_HAS_NO_PERMISSION, userName, "repository: " + repository.getName(),
                    getCommandDependentSuffix(command.getCommandType())));
        }

        // This is reached only after every check above has passed.
        setGrantedPermissions(command, user, repository);
    }

    /**
     * Determines the granted permissions of the user, prioritizing the push over clone permission.
     */
    private void setGrantedPermissions(ScmCommandWrapper command, UserDto user, ScmRepositoryDto repository) {
        // Push is tested first, so a user holding both rights gets push. Public read grants clone
        // even without the clone right. If neither branch matches, no permission is set here.
        if (scmRepositoryManager.hasUserPermission(user, repository, new EntityPermission[]{ScmRepositoryPermission.scm_repository_push})) {
            command.setGrantedPermission(ScmRepositoryPermission.scm_repository_push);
        } else if (repository.isPublicRead() || scmRepositoryManager.hasUserPermission(user, repository, new EntityPermission[]{ScmRepositoryPermission.scm_repository_clone})) {
            command.setGrantedPermission(ScmRepositoryPermission.scm_repository_clone);
        }
    }

    /**
     * Only PULL and PUSH have their own wording; OTHER and any other type get the generic text.
     */
    private String getCommandDependentSuffix(CommandType commandType) {
        if (commandType == CommandType.PULL) {
            return "pull source code";
        }
        if (commandType == CommandType.PUSH) {
            return "push changes to source code";
        }
        return "execute command on source code";
    }

    /**
     * Writes no trailing separator, so code 1 with "denied" gives "1 denied".
     */
    protected void writeOutput(final PrintWriter out, int exitCode, String response) {
        out.write(String.valueOf(exitCode));
        out.write(RESPONSE_PART_SEPARATOR);
        out.write(response);
    }

    /**
     * A separator follows every part, so code 0 with ["a", "b"] gives "0 a b " with a trailing
     * space.
     */
    protected void writeOutput(final PrintWriter out, int exitCode, List<String> responses) {
        out.write(String.valueOf(exitCode));
        out.write(RESPONSE_PART_SEPARATOR);
        for (String responsePart : responses) {
            out.write(responsePart);
            out.write(RESPONSE_PART_SEPARATOR);
        }
    }

    /**
     * Collects the parsers.
     */
    public List<AbstractSshScmRequestParser> collectParsers() {
        // The list order puts Git before Mercurial, and that order decides which parser wins when
        // both accept a request. New instances are built on each call, so parse results never
        // carry over from one request to another.
        final List<AbstractSshScmRequestParser> parsers = new ArrayList<AbstractSshScmRequestParser>(2);

        AbstractSshScmRequestParser parser = new GitSshCommandParser(gitRepositoryController);
        parser.setUserDao(userDao);
        parsers.add(parser);

        parser = new HgSshCommandParser(hgRepositoryController);
        parser.setUserDao(userDao);
        parsers.add(parser);

        return parsers;
    }
}
