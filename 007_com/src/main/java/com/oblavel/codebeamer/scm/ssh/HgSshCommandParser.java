/*
 * Turns the command an SSH client asks to run against Mercurial into a ScmCommandWrapper. The base
 * parse calls isParsable first and then parseCommand. parseCommand sorts the command into PULL,
 * OTHER or INVALID and takes the repository name from its -R option. It refuses a second
 * repository option, any --config option, and any path that resolves outside the controller's
 * repository directory. It then replaces the -R value with a quoted absolute path. After the
 * permission check, postRewriteCommand inserts --config options that carry the granted permission
 * and the user id.
 */
package com.oblavel.codebeamer.scm.ssh;

import com.oblavel.codebeamer.persistence.dto.ScmRepositoryPermission;
import com.oblavel.codebeamer.scm.provider.hg.HgRepositoryController;

import java.io.File;
import java.io.IOException;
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

    @Override
    protected boolean isParsable(final String command) {
	return StringUtils.startsWithIgnoreCase(command, controller.getType());
    }

    @Override
    protected ScmCommandWrapper parseCommand(String command) {
	// The wrapper splits on spaces but keeps quoted tokens together, so the checks below see the
	// tokens of the final command line.
	ScmCommandWrapper cmd = new ScmCommandWrapper(controller.getType(), getHgCommandName(command),
		getRepositoryName(command), command);

	// Only the first repository option is checked and rewritten, so a command holding a further
	// repository option, or a --config option, is refused: hg would use them as sent.
	if (hasFurtherRepositoryOrConfigOption(cmd.getCmdLine())) {
	    cmd.setCommandType(ScmCommandWrapper.CommandType.INVALID);
	    return cmd;
	}
	if (StringUtils.isNotBlank(cmd.getRepositoryName())) {
	    File repositoryPath = new File(controller.getRepositoryDir(), cmd.getRepositoryName());
	    if (!isInsideDirectory(controller.getRepositoryDir(), repositoryPath)) {
		logger.warn("hg repository path <" + repositoryPath.getAbsolutePath() + "> is outside of the repository directory");
		cmd.setCommandType(ScmCommandWrapper.CommandType.INVALID);
		return cmd;
	    }
	    logger.info("parsed hg repository path <" + repositoryPath.getAbsolutePath() + ">");
	    // A name that passes the check but is not an existing directory leaves the command line as
	    // sent.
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
    protected ScmCommandWrapper postRewriteCommand(ScmCommandWrapper command, ScmRepositoryPermission grantedPermission) {
	ScmCommandWrapper rewrite = super.postRewriteCommand(command, grantedPermission);
	List<String> cmdLine = rewrite.getCmdLine();
	// Each insert goes to index 1, so the last pair inserted comes first. For hg -R x serve, with
	// user 5 and permission P, the result is hg --config 'codebeamer.commiter=5' --config
	// 'codebeamer.granted-permission=P' -R ... serve. The list is changed in place.
	if (cmdLine != null && cmdLine.size() > 1) {
	    cmdLine.add(1, "'" + GRANTED_PERMISSION_CONFIG + "=" + grantedPermission + "'");
	    cmdLine.add(1, "--config");
	    if (getUser() != null) {
		cmdLine.add(1, "'" + COMMITER_CONFIG + "=" + getUser().getId() + "'");
		cmdLine.add(1, "--config");
	    }
	}
	return rewrite;
    }

    private static boolean isInsideDirectory(final File baseDir, final File file) {
	try {
	    // Canonical paths resolve .. segments and links before comparing.
	    String basePath = baseDir.getCanonicalPath();
	    String path = file.getCanonicalPath();
	    // The trailing separator stops a sibling such as base-other from matching base. The base
	    // directory itself is also rejected.
	    String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
	    return path.startsWith(prefix);
	} catch (IOException ex) {
	    return false;
	}
    }

    /**
     * Tells if the command line holds a repository option (-R, --repository, --repo) after the first
     * one, or a --config option.
     */
    private static boolean hasFurtherRepositoryOrConfigOption(final List<String> commandLine) {
	int repositoryOptions = 0;
	for (String commandPart : commandLine) {
	    // -R also matches -Rname, and --repo also matches --repository. The counter rises only for
	    // repository options, so hg -R a serve -R b is refused at the second -R.
	    if (commandPart.startsWith("--config") || ((commandPart.startsWith("-R") || commandPart.startsWith("--repo")) && ++repositoryOptions > 1)) {
		return true;
	    }
	}
	return false;
    }

    /**
     * Rewrite the repository parameter to use full path
     */
    protected List<String> rewriteRepository(final List<String> commandLine, final File repository) {
	// do not rewrite empty command lines
	if (commandLine == null || commandLine.size() <= 1 || repository == null) {
	    return commandLine;
	}

	int idx = 0;
	for (String commandPart : commandLine) {
	    // The first token equal to -r or -R, case ignored, has its following token replaced, so -R
	    // foo becomes -R '/abs/foo'.
	    if (commandPart.equalsIgnoreCase("-r")) {
		commandLine.set(idx + 1, "'" + repository.getAbsolutePath() + "'");
		break;
	    }
	    idx++;
	}
	return commandLine;
    }

    /**
     * Parse command from ssh arguments
     */
    private ScmCommandWrapper.CommandType getHgCommandName(final String command) {
	if (!StringUtils.isEmpty(command)) {
	    final StringTokenizer tokenizer = new StringTokenizer(command);
	    int i = 0;
	    while (tokenizer.hasMoreTokens()) {
		final String part = tokenizer.nextToken();
		// Token 0 is skipped, so a later token starting with serve, as in hg -R x serve --stdio,
		// makes the command a PULL.
		if (i > 0 && StringUtils.startsWith(part, "serve")) {
		    return ScmCommandWrapper.CommandType.PULL;
		}
		i++;
	    }
	    if (isParsable(command)) {
		return ScmCommandWrapper.CommandType.OTHER;
	    }
	}
	return ScmCommandWrapper.CommandType.INVALID;
    }

    /**
     * Extract repository name from command line
     */
    private String getRepositoryName(final String command) {
	if (!StringUtils.isEmpty(command)) {
	    // For hg -R foo/bar serve --stdio, the text after -R is foo/bar serve --stdio. The cut at
	    // " serve" gives foo/bar, and dropping everything up to the first slash gives bar. A name
	    // with no following space yields null.
	    String str = StringUtils.trimToNull(StringUtils.substringAfter(command, "-R "));
	    if (str != null) {
		int idx = str.indexOf(" serve");
		if (idx <= 0) {
		    idx = str.indexOf(' ');
		}
		if (idx > 0) {
		    String repositoryName = str.substring(0, idx);
		    idx = repositoryName.indexOf('/');
		    if (idx != -1) {
			repositoryName = repositoryName.substring(idx + 1);
		    }
		    return StringUtils.trimToNull(repositoryName);
		}
	    }
	}
	return null;
    }

}
