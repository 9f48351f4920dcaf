/*
 * Serves Mercurial over HTTP by running the hgweb.cgi script under a Python interpreter with a
 * CGI-style environment, on top of the generic SCM servlet. getRequestAccess maps the hg "cmd"
 * request parameter to an access kind, while setupEnv and buildCommand prepare the child process.
 * For a pushed bundle, checkBeforePush reads the incoming changesets and throws when the task-id
 * check returns a message. extractPushProperties turns the changesets into branch and tag
 * properties, marked new or existing against the repository's stored symbols, and callScmClient
 * sends one hg_post_receive call per property.
 */
package com.oblavel.codebeamer.scm;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.support.UserAgent;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryType;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.scm.chain.AbstractScmAdapter;
import com.oblavel.codebeamer.scm.chain.client.HgServerSideClient;
import com.oblavel.codebeamer.scm.provider.hg.HgBundleIncomingChanges;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This is a servlet for over-HTTP Mercurial (SCM Tracker).
 *
 * It is invoked by Mercurial client library when client performs
 * some repository-level action.
 */
public class HgScmServlet extends AbstractScmServlet<HgPushProperty> {

	private static final Logger logger = Logger.getLogger(HgScmServlet.class);

	/**
	 * Constant names are compared case-insensitively with the "cmd" parameter, so "getbundle" and
	 * "GETBUNDLE" both match.
	 */
	enum ProtocolCommand {
		CAPABILITIES, BETWEEN, GETBUNDLE, UNBUNDLE, BRANCHMAP
	};

	@Override
	RequestAccess getRequestAccess(HttpServletRequest request) {
		final String pathInfo = request.getPathInfo();
		final String cmd = request.getParameter("cmd");

		RequestAccess access = RequestAccess.UNKNOWN;
		// Any command not listed below, or a missing "cmd" parameter, leaves the access as
		// UNKNOWN.
		if (ProtocolCommand.CAPABILITIES.name().equalsIgnoreCase(cmd)) {
			access = RequestAccess.PRE_FETCH;

		} else if (ProtocolCommand.BETWEEN.name().equalsIgnoreCase(cmd) || ProtocolCommand.GETBUNDLE.name().equalsIgnoreCase(cmd)) {
			access = RequestAccess.FETCH;

		} else if (ProtocolCommand.BRANCHMAP.name().equalsIgnoreCase(cmd)) {
			access = RequestAccess.PRE_PUSH;

		} else if (ProtocolCommand.UNBUNDLE.name().equalsIgnoreCase(cmd)) {
		    // UNBUNDLE is the request that carries the pushed bundle, so it is the only one
		    // treated as PUSH and marked as needing a permission check.
		    access = RequestAccess.PUSH;
		    access.setNeedsPermissionCheck(true);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Cmd <" + cmd + "> pathInfo <" + pathInfo + "> access: " + access);
		}

		return access;
	}

	@Override
	String getRepositoryType() {
		return "hg";
	}

	@Override
	boolean isUserAgentSupported(HttpServletRequest request) {
		UserAgent userAgent = UserAgent.get(request);
		return null != userAgent && userAgent.isHg();
	}

	@Override
	protected Map<String, String> setupEnv(HttpServletRequest request, UserDto user, String pathInfo) {
		Map<String, String> env = super.setupEnv(request, user, pathInfo);

		// The script name is the request URI with the path info cut off its end; for example, URI
		// "/hg/myrepo" with path info "/myrepo" gives "/hg". This relies on the URI ending with
		// the path info.
		env.put("CONTENT_LENGTH", Integer.toString(request.getContentLength()));
		String scriptName = request.getRequestURI().substring(0, request.getRequestURI().length() - pathInfo.length());
		String pathTranslated = request.getPathTranslated();

		File manRepoDir = cbPaths.getManagedScmRepositoryTopDir();
		// The repository name is everything after the first "/": "/myrepo" gives "myrepo", and
		// "/a/b" gives "a/b".
		String repositoryName = StringUtils.substringAfter(pathInfo, "/");
		File repo = new File(manRepoDir, getRepositoryType() + "/" + repositoryName);

		if (logger.isDebugEnabled()) {
			logger.debug("repository name <" + repositoryName + "> path <" + repo.getAbsolutePath() + "> exists: " + repo.isDirectory());
		}

		env.put("PATH_INFO", pathInfo);
		env.put("SCRIPT_NAME", scriptName);
		env.put("REPO_NAME", repositoryName);
		env.put("PATH_TRANSLATED", pathTranslated);
		env.put("SCM_REPOSITORY_PATH", repo.getAbsolutePath());

		return env;
	}

	@Override
	List<String> buildCommand(Map<String, String> env) {
		List<String> cmd = new ArrayList<String>();

		// The process is the Python executable followed by the script path; unlike the Git
		// servlet, the environment map is not changed here.
		cmd.add(Config.getHgConfig().getPythonExec().getAbsolutePath());

		File script = new File(cbPaths.getManagedScmRepositoryTopDir(), "scmweb/hgweb.cgi");

		cmd.add(script.getAbsolutePath());

		return cmd;
	}


	@Override
	protected void checkBeforePush(UserDto user, File input, String repositoryName) {
		try {
			// Without a stored repository record there is nothing to check the changesets against,
			// so the push is allowed.
			ScmRepositoryDto repo = scmRepositoryManager.findByTypeAndName(user, ScmRepositoryType.hg.name(),repositoryName);
			if (repo == null) {
				return; // Nothing to check
			}
			String workDir = getWorkDir(repositoryName);
			HgBundleIncomingChanges incoming = new HgBundleIncomingChanges(workDir, input);
            List<ScmChangeSet> changesets = incoming.getChangeSets();
            if (changesets == null) {
            	return; // We can't check, so we let it proceed
            }
			AbstractScmAdapter adapter = AbstractScmAdapter.createAdapter(ScmRepositoryType.hg.name());
			// Only the message and the repository are copied into each DTO, because the task-id
			// check is given nothing else.
			List<ScmChangeSetDto> changesetDtos = new ArrayList<ScmChangeSetDto>();;
            for (ScmChangeSet change : changesets) {
				ScmChangeSetDto dto = new ScmChangeSetDto();
				dto.setDescription(change.getMessage());
				dto.setTracker(repo);
				changesetDtos.add(dto);
            }
            // A non-null message means some changeset failed the check. The RuntimeException is
            // not caught by the IOException handler below, so it reaches the caller.
            String message = adapter.checkCodebeamerTaskId(changesetDtos);
            if (message != null) {
            	throw new RuntimeException(message);
            }
		} catch (IOException e) {
			// Failures while reading the bundle are only logged, and the push goes ahead
			// unchecked.
			logger.debug("Exception when getting incoming changes", e);
		}
	}

	@Override
	List<HgPushProperty> extractPushProperties(File input, String repositoryName) {
		// A set keeps one entry per distinct property as defined by HgPushProperty's equality.
		Set<HgPushProperty> uniqueProperties = new HashSet<HgPushProperty>();
		try {
			String workDir = getWorkDir(repositoryName);
			HgBundleIncomingChanges incoming = new HgBundleIncomingChanges(workDir, input);
			List<ScmChangeSet> nodes = incoming.getChangeSets();
			if (nodes.isEmpty()) {
				logger.warn("Found no changesets");
			} else {
				// Every property gets the same "first:last" revision range; for example,
				// changesets with revisions 5 through 9 give "5:9".
				String firstRevison = nodes.get(0).getRevision();
				String lastRevision = nodes.get(nodes.size() - 1).getRevision();
				String revision = firstRevison + ':' + lastRevision;
				logger.info("Found " + nodes.size() + " changesets, revision <" + revision + ">");
				for (ScmChangeSet changeSet : nodes) {
					HgPushProperty pp = new HgPushProperty();
					pp.newRevision = revision;
					pp.branch = changeSet.getBranch();
					// A changeset without a branch adds no branch property, but its tag, if any,
					// still produces a separate tag-only property.
					if (pp.getBranch() != null) {
						uniqueProperties.add(pp);
					}
					if (changeSet.getTag() != null) {
						pp = new HgPushProperty();
						pp.newRevision = revision;
						pp.tag = changeSet.getTag();
						uniqueProperties.add(pp);
					}
				}
			}
			// This is called even when nothing was found; the helper returns at once for an empty
			// collection.
			determineIfNewBranchOrTag(uniqueProperties, repositoryName);
		}
		catch (IOException ex) {
			logger.error(ex.getMessage(), ex);
		} catch (ScmException ex) {
			logger.error(ex.getMessage(), ex);
		}
		return new ArrayList<HgPushProperty>(uniqueProperties);
	}

	private void determineIfNewBranchOrTag(Collection<HgPushProperty> pushProperties, String repositoryName) throws ScmException {
		if (null == pushProperties || pushProperties.isEmpty()) {
			return;
		}

		ScmRepositoryDto repository = findRepositoryDto(null, repositoryName);
		if (null == repository) {
			return;
		}

		List<ScmSymbol> symbols = scmRepositoryManager.findAllSymbols(repository);
		if (null == symbols) {
			return;
		}

		Set<String> existingBranches = new HashSet<String>();
		Set<String> existingTags = new HashSet<String>();
		for (ScmSymbol sym : symbols) {
			if (sym.getTag() != null) {
				existingTags.add(sym.getTag());
			}
			if (sym.getBranch() != null) {
				existingBranches.add(sym.getBranch());
			}
		}
		// The default branch and tag count as existing, so pushes to them are never marked as new.
		String defaultBranch = scmRepositoryManager.getDefaultBranchOrTag(repository, true);
		if(defaultBranch != null){
			existingBranches.add(defaultBranch);
		}
		String defaultTag = scmRepositoryManager.getDefaultBranchOrTag(repository, false);
		if(defaultTag != null){
			existingTags.add(defaultTag);
		}
		for (HgPushProperty prop : pushProperties) {
			String branch = prop.getBranch();
			if (branch != null) {
				// A branch or tag is new when it is absent from the sets built above.
				prop.setNewBranch(!existingBranches.contains(branch));
			}
			String tag = prop.getTag();
			if (tag != null) {
				prop.setNewTag(!existingTags.contains(tag));
			}
		}
	}

	private String getWorkDir(String repositoryName) {
		return cbPaths.getManagedScmRepositoryTopDir() + "/hg/" + repositoryName;
	}

    @Override
    protected List<String> getPossibleUserCredentialsEncoding(String requestEncoding) {
        List<String> encoding = new ArrayList<String>();
        encoding.add("Cp850");
        encoding.add("ISO-8859-1");
        encoding.add("UTF-8");
        if (!"UTF-8".equalsIgnoreCase(requestEncoding)) {
            encoding.add(requestEncoding);
        }
        return encoding;
    }

	@Override
	void callScmClient(HttpServletRequest request, UserDto user, List<? extends HgPushProperty> pushProperties, String repositoryName) {
		HgServerSideClient client = new HgServerSideClient();
		client.setWorkingDir(getWorkDir(repositoryName));
		client.setHttpRequest(request);

		// Each property triggers its own hook call. Properties with a branch pass it with
		// "-branch", and tag-only properties are sent without it. A failure is logged and the loop
		// moves on to the next property.
		for (PushProperty pp : pushProperties) {
			String newRevision = pp.newRevision;
			try {
				if (pp.getBranch() != null) {
					client.parseInputAndSend("hg_post_receive", "-user", user.getName(), "-nodeid", newRevision, "-source", "push", "-branch", pp.getBranch());
					continue;
				}
				client.parseInputAndSend("hg_post_receive", "-user", user.getName(), "-nodeid", newRevision, "-source", "push");
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
	}
}
