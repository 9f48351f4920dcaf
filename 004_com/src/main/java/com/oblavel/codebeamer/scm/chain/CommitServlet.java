/*
 * Receives change set notifications from SCM hooks over Burlap and acts on them according to the
 * event mode. store checks the payload and, on pre_update events, checks permission to create or
 * delete refs. It then finds the target repository, fills in authors, repository and push on each
 * change set, and hands the work to an AbstractScmAdapter chosen by repository type. The
 * disk-usage cache and the git and hg provider caches are shared across all repositories and are
 * cleared as a whole on post_receive and on some pre_update events. The Spring beans are injected
 * from the web application context in init, so store depends on init having run. getRepositoryData
 * matches known repositories against a client host, SCM type and repository path.
 */
package com.oblavel.codebeamer.scm.chain;

import com.caucho.burlap.server.BurlapServlet;
import com.caucho.services.server.ServiceContext;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.persistence.dao.ScmRepositoryDao;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmPushDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryType;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.ScmUtils;
import com.oblavel.codebeamer.scm.chain.client.ChangeSetInfo;
import com.oblavel.codebeamer.scm.chain.client.ChangeSetStorage;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.DirectoryUsedDiskSpace;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import net.sf.ehcache.Cache;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Receives the change set notifications of the SCM hooks and stores them.
 */
public class CommitServlet extends BurlapServlet implements ChangeSetStorage {
	private static final Logger log = Logger.getLogger(CommitServlet.class);

	@Autowired
	private ScmRepositoryManager scmRepositoryManager;
	@Autowired
	private ScmRepositoryDao scmRepositoryDao;
	@Autowired
	private DirectoryUsedDiskSpace directoryUsedDiskSpaceCache;
	/**
	 * clearCaches checks this cache and hgProviderCache for null and logs an error instead of
	 * failing.
	 */
	@Autowired
	@Qualifier("gitProviderCache")
	private Cache gitProviderCache;
	@Autowired
	@Qualifier("hgProviderCache")
	private Cache hgProviderCache;

	/**
	 * Answers are plain strings: those starting with "success" accept the event, and those
	 * starting with "error" reject it, optionally followed by a message.
	 */
	@Override
	public String store(ChangeSetInfo info) {
		if (info == null) {
			return "error";
		}

		final List<ScmChangeSetDto> changesets = info.getChangesets();
		String mode = info.getMode();
		if (mode == null) {
			return "error";
		}

		// Modes are matched by substring, not equality. If a mode contains both substrings, the
		// pre-update branch of the later dispatch wins.
		boolean isPreUpdateEvent = mode.indexOf("pre_update") != -1;
		boolean isPostUpdateEvent = mode.indexOf("post_receive") != -1;

		if (isPreUpdateEvent) {
			// canCreateOrDeleteRefs returns false for a null user or repository id, so such
			// requests are refused whenever any branch or tag is created or deleted.
			boolean canModifyRefs = canCreateOrDeleteRefs(info.getUser(), info.getRepositoryId());
			List<String> modifiedRefs = combineRefLists(info.getNewBranches(), info.getDeletedBranches());
			// Only ref creation or deletion needs the permission. A push that only adds commits to
			// existing refs passes this check.
			if ((!modifiedRefs.isEmpty() || info.hasDeletedTags() || info.hasNewTags()) && !canModifyRefs) {
				return "error User " + info.getUser()
						+ " has no permission to create or delete branches or tags on repository: "
						+ info.getRepositoryId();
			}

			// A pre-update carrying only ref changes ends here, before any repository lookup. Post
			// events fall through even with no change sets.
			if (changesets == null || changesets.size() == 0) {
				// only refs were changed, there is nothing to store
				return "success";
			}
		}

		log.info("Received " + (info.getChangesetsToDiffMap() == null ? 0 : info.getChangesetsToDiffMap().size())
				+ " diff entries");

		if (log.isDebugEnabled() && info.getChangesetsToDiffMap() != null) {
			for (final Map.Entry<String, String> entry : info.getChangesetsToDiffMap().entrySet()) {
				log.debug("Diff for change set " + entry.getKey() + ":\n" + entry.getValue());
			}
		}

		ScmRepositoryDto repo = getRepo(info);
		// getRepo can return null when the repository taken from the first change set no longer
		// resolves by its id, so the id sent with the info is tried again here.
		if (repo == null && info.getRepositoryId() != null) {
			// only the repositoryId was send
			repo = scmRepositoryManager.findById(info.getRepositoryId());
		}
		if (repo == null) {
			log.warn("Repository id not found by changesets");
			if (log.isDebugEnabled() && changesets != null) {
				log.debug(changesets.toString());
			}

			return "error Repository ID not found by changesets";
		}

		log.info("Repository id: " + repo.getId() + " user: " + info.getUser() + " mode <" + mode + ">");

		try {
			// This must run before the adapter so that every change set carries its submitter,
			// repository and shared push. A ScmException, for example a non-positive repository id
			// when a push is present, rejects the event.
			completeInformation(info, repo);
		} catch (ScmException e) {
			log.warn("Exception while processing changeset information", e);
			return "error Exception while processing changeset information:" + e.getMessage();
		}

		// A null adapter means the repository type has no handler, and the event is rejected.
		AbstractScmAdapter adapter = AbstractScmAdapter.createAdapter(repo.getType());
		if (adapter == null) {
			log.warn("adapter not found for type <" + repo.getType() + ">");
			return "error";
		}

		if (isPreUpdateEvent) {
			String result = adapter.handlePreUpdate(info, getServletContext(), getHttpRequest());
			// Caches are cleared only when the adapter accepted the event and asks for it.
			// GitAdapter asks only when the first change set is a tag.
			if (result.startsWith("success") && adapter.clearCachesOnPreUpdate(changesets)) {
				// clear cache because we might store one or more changesets
				clearCaches();
			}
			log.info("Answer <" + result + ">");
			return result;
		} else if (isPostUpdateEvent) {
			// clear caches every time when the POST_RECEIVE event is
			// processed so we don't have to worry about storing wrong
			// value in the cache
			clearCaches();
			adapter.handlePostUpdate(info, repo, getServletContext(), getHttpRequest());

			// The branch hooks run after handlePostUpdate, and only for the branch lists sent with
			// the info.
			List<String> newBranches = info.getNewBranches();
			if (newBranches != null) {
				for (String newBranch : newBranches) {
					adapter.afterNewBranchCreated(repo, newBranch);
				}
			}

			List<String> deletedBranches = info.getDeletedBranches();
			if (deletedBranches != null) {
				for (String b : deletedBranches) {
					adapter.afterBranchDeleted(repo, b);
				}
			}

			return "success";
		} else {
			// A mode matching neither substring is rejected, but only after completeInformation
			// has already changed the change sets in info.
			return "error";
		}
	}

	/**
	 * Concatenates the non-null lists in order and keeps duplicates. For example, [a] and null
	 * give [a]. store uses the result only to test whether it is empty.
	 */
	private List<String> combineRefLists(List<String>... lists) {
		List<String> result = new ArrayList<String>();
		for (List<String> list : lists) {
			if (list != null && !list.isEmpty()) {
				result.addAll(list);
			}
		}

		return result;
	}

	/**
	 * Returns false for a missing user, a missing repository id or an unknown repository.
	 * Otherwise it resolves the user string against the repository's project and checks a single
	 * permission, which covers creating and deleting both branches and tags.
	 */
	private boolean canCreateOrDeleteRefs(String user, Integer repositoryId) {
		if (user != null && repositoryId != null) {
			ScmRepositoryDto repository = scmRepositoryManager.findById(repositoryId);
			if (repository == null) {
				log.warn("Repository not found <" + repositoryId + ">");
				return false;
			}

			UserDto u = ScmUtils.parseAndResolveAuthor(user, repository.getProject());

			return scmRepositoryManager.hasUserPermission(u, repository,
					new String[] { "scm_repository_create_remote_branch" });
		} else {
			return false;
		}
	}

	/**
	 * Every entry is removed, not only those of the affected repository.
	 * directoryUsedDiskSpaceCache is used without a null check.
	 */
	private void clearCaches() {
		// clear the cache of all repositories
		log.info("directoryUsedDiskSpaceCache statistics: " + directoryUsedDiskSpaceCache);
		directoryUsedDiskSpaceCache.clear();

		if (gitProviderCache != null) {
			log.info("gitProviderCache statistics: " + gitProviderCache);
			gitProviderCache.removeAll();
		} else {
			log.error("gitProviderCache is not set");
		}
		if (hgProviderCache != null) {
			log.info("hgProviderCache statistics: " + hgProviderCache);
			hgProviderCache.removeAll();
		} else {
			log.error("hgProviderCache is not set");
		}
	}

	/**
	 * Return with the repository identified by the changesets
	 *
	 * @param info the changesets
	 * @return the identified repository
	 */
	private ScmRepositoryDto getRepo(ChangeSetInfo info) {
		final List<ScmChangeSetDto> changesets = info.getChangesets();

		ScmRepositoryDto repo = null;

		// Only the first change set is inspected. Its push's repository takes precedence over the
		// change set's own repository.
		if (changesets != null && changesets.size() > 0) {
			ScmChangeSetDto changeset = changesets.get(0);

			if (changeset != null) {
				if (changeset.getPush() != null) {
					repo = changeset.getPush().getRepository();
				} else {
					repo = changeset.getRepository();
				}
			}
		}

		// A repository taken from a change set is reloaded by its id and overrides
		// info.getRepositoryId even if the two differ.
		if (repo != null) {
			// reload the repository by its id
			repo = scmRepositoryManager.findById(repo.getId());
		} else if (info.getRepositoryId() != null) {
			repo = scmRepositoryManager.findById(info.getRepositoryId());
		}

		return repo;
	}

	/**
	 * Returns the HTTP request of the Burlap call currently being served, which the adapters
	 * receive along with the servlet context.
	 */
	private HttpServletRequest getHttpRequest() {
		HttpServletRequest req = (HttpServletRequest) ServiceContext.getContextRequest();
		return req;
	}

	/**
	 * Complete the information in the changesets: set the repositories and authors and
	 * fix the push information.
	 *
	 * @param info the change set information to fix up
	 * @param repo the identified repository
	 */
	private void completeInformation(ChangeSetInfo info, ScmRepositoryDto repo) throws ScmException {
		final List<ScmChangeSetDto> changesets = info.getChangesets();

		// With no change sets there is nothing to complete, so a post event without commits
		// reaches the adapter unchanged.
		if (changesets == null || changesets.size() == 0 || repo == null) {
			return;
		}

		final Integer repositoryId = repo.getId();

		// Only the first change set's push is used, and that push object is then assigned to every
		// change set, so all of them share one push.
		final ScmPushDto push = changesets.get(0).getPush();
		if (push != null) {
			// If the pusher cannot be resolved, the submitter name sent by the hook is kept.
			UserDto pusher = ScmUtils.parseAndResolveAuthor(push.getSubmitterName(), repo.getProject());
			if (pusher != null) {
				push.setSubmitter(pusher);
				push.setSubmitterName(pusher.getName());
			}

			push.setRepository(repo);
			// The submission time is the server's receive time, not a time sent by the hook.
			push.setSubmittedAt(new Date());
		}

		for (ScmChangeSetDto changeset : changesets) {
			UserDto author = null;

			if (!StringUtils.isEmpty(changeset.getAuthorName())) {
				String authorName = changeset.getAuthorName();
				author = ScmUtils.parseAndResolveAuthor(authorName, repo.getProject());
			}

			changeset.setSubmitter(author);
			// A resolved author's name replaces the raw author string. An empty or unresolvable
			// author leaves both submitter and submitterName null, so the raw name is dropped.
			changeset.setSubmitterName(author != null && author.getName() != null ? author.getName() : null);
			changeset.setRepository(repo);
			if (push != null) {
				changeset.setPush(push);
			}
		}

		// Reloads the repository by id. findRepository throws ScmException when the id is null or
		// not positive.
		if (push != null) {
			// update repository entity
			push.setRepository(findRepository(repositoryId));
		}
	}

	/**
	 * Find repository by id
	 */
	private ScmRepositoryDto findRepository(Integer repositoryId) throws ScmException {
		ScmRepositoryDto repository = null;

		// A found-nothing result is returned as null without an exception. Only a null, zero or
		// negative id throws.
		if (repositoryId != null && repositoryId > 0) {
			repository = scmRepositoryManager.findById(repositoryId);
		} else {
			log.warn("Repository id is missing or zero <" + repositoryId + ">");
			throw new ScmException("Illegal value for repository id: " + repositoryId);
		}

		return repository;
	}

	/**
	 * Called by the servlet container to indicate to a servlet that the servlet is being placed into service.
	 *
	 * @throws ServletException Thrown if this servlet has difficulty being put into service
	 */
	@Override
	public void init() throws ServletException {
		// super.init must come first so the Burlap service is set up before the Spring beans are
		// wired.
		super.init();

		autoWire();
	}

	/**
	 * Autowire the spring annotated beans.
	 */
	private void autoWire() {
		ServletContext context = getServletContext();
		WebApplicationContext applicationContext = WebApplicationContextUtils.getWebApplicationContext(context);

		ControllerUtils.autoWire(this, applicationContext);
	}

	/**
	 * Filters every repository of the given type by path, then by host. CVS compares the full
	 * repository URL with cvsRoot. SVN compares only the last path segment of the URL with that of
	 * scmRepository. Other types are filtered by host alone.
	 */
	protected List<ScmRepositoryDto> getRepositoryData(final String hostname, final String scmType,
			final String cvsRoot, final String scmRepository, String fileSeparator) {
		boolean isLocalRepositoryHost = Common.isLocalHost(hostname);
		InetAddress clientHost = null;
		try {
			// An unresolvable hostname leaves clientHost null. This disables only the DNS
			// comparison below, while the string and local-host checks still run.
			clientHost = InetAddress.getByName(hostname);
		} catch (UnknownHostException ex) {
			log.error("Unknown host <" + hostname + ">");
		}

		log.info("Searching for known repositories of host <" + hostname + "> isLocalhost: " + isLocalRepositoryHost);

		List<ScmRepositoryDto> repositories = scmRepositoryDao.findAllWithScmType(null, scmType);

		boolean isSvn = ScmRepositoryType.svn.name().equalsIgnoreCase(scmType);
		// A null scmType is treated as CVS.
		boolean isCvs = scmType == null || ScmRepositoryType.cvs.name().equalsIgnoreCase(scmType);

		List<ScmRepositoryDto> matchingRepositories = new ArrayList<ScmRepositoryDto>();

		for (final ScmRepositoryDto repository : repositories) {
			String projectHost = repository.getHost();
			final String projectRepository = repository.getRepositoryURL();
			final String package_name = repository.getSourcePackage();
			final Integer proj_id = repository.getProject().getId();

			if (log.isDebugEnabled()) {
				log.debug("Project host <" + projectHost + "> project repository <" + projectRepository
						+ "> proj_id: " + proj_id + " client host <" + hostname + ">");
			}

			if (isCvs) {
				// For CVS, fileSeparator must be non-null. A backslash separator makes the root
				// comparison case-insensitive.
				if (fileSeparator.equals("\\")) {
					// on Windows the CVS root path is compared case-insensitively
					if (!projectRepository.equalsIgnoreCase(cvsRoot)) {
						log.debug("<" + projectRepository + "> doesn't match with <" + cvsRoot + ">");
						continue;
					}
				} else if (!projectRepository.equals(cvsRoot)) {
					if (log.isDebugEnabled()) {
						log.debug("<" + projectRepository + "> doesn't match with <" + cvsRoot + ">");
					}
					continue;
				}
			} else if (isSvn) {
				final String urlPattern = "://";
				projectHost = StringUtils.substringBetween(projectRepository, urlPattern, "/");

				// Both names are the text after the last slash, and substringAfterLast gives an
				// empty string when no slash exists. For example, .../a/b and /x/b match because
				// both end in b.
				final String scm_repository_name = StringUtils.substringAfterLast(scmRepository, "/");
				final String repository_name = StringUtils.substringAfterLast(projectRepository, "/");

				final boolean repositoriesMatch = scm_repository_name.equals(repository_name);
				if (log.isDebugEnabled()) {
					log.debug("SVN host from url <" + projectHost + "> project repository <" + repository_name
							+ "> client repository <" + scm_repository_name + "> match: " + repositoriesMatch);
				}

				if (!repositoriesMatch) {
					continue;
				}
			}

			boolean sameHosts = false;
			if (StringUtils.isNotBlank(projectHost)) {
				sameHosts = projectHost.equalsIgnoreCase(hostname);
			}
			// Hosts match by case-insensitive name, or when both pass Common.isLocalHost, or when
			// both resolve to equal InetAddress values.
			if (!sameHosts) {
				sameHosts = (isLocalRepositoryHost && Common.isLocalHost(projectHost));
				if (!sameHosts && StringUtils.isNotBlank(projectHost) && clientHost != null) {
					try {
						// This resolves each repository host through DNS, once per candidate
						// repository that is still unmatched.
						InetAddress repositoryHost = InetAddress.getByName(projectHost);
						sameHosts = clientHost.equals(repositoryHost);
					} catch (UnknownHostException ex) {
						log.error("Unknown host <" + projectHost + ">");
					}
				}
			}

			if (sameHosts) {
				if (log.isDebugEnabled()) {
					log.debug("Hosts <" + hostname + ">,<" + projectHost + "> match, possible repository <"
							+ projectRepository + "> package <" + package_name + "> proj_id: " + proj_id);
				}

				matchingRepositories.add(repository);
			} else {
				if (log.isDebugEnabled()) {
					log.debug("Hostnames <" + projectHost + "> <" + hostname + "> don't match");
				}
			}
		}

		return matchingRepositories;
	}

	/**
	 * Spring dependency injection
	 */
	public void setScmRepositoryManager(ScmRepositoryManager scmRepositoryManager) {
		this.scmRepositoryManager = scmRepositoryManager;
	}

}
