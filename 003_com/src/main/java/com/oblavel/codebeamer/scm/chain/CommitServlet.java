/*
 * Handles SCM hook requests that report a commit or an update. It reads the hook's request
 * parameters, works out which project the event belongs to, builds a CommitInfo and hands it to
 * the adapter picked by the SCM type and the event mode. The project is resolved in a fixed order:
 * an explicit positive projectId, then a repository search by host, root URL and directory, then
 * the first tracker item id found in the log message, and finally a project name. The three DAOs
 * are set through the setters and must be in place before a request arrives, because execute and
 * the lookup helpers dereference them without null checks.
 */
package com.oblavel.codebeamer.scm.chain;

import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.ProjectPreferencesDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPreferencesDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.scm.ScmUtils;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.servlet.AutowiringServlet;
import com.oblavel.codebeamer.utils.Common;

import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

/**
 * Receives commit and update notifications from the SCM hooks, finds the
 * affected project and passes the event to the matching SCM adapter.
 */
public class CommitServlet extends AutowiringServlet {
    private static final Logger		log	= Logger.getLogger(CommitServlet.class);
    /**
     * Prefix removed from CVSROOT for backslash-separated clients; the check lowercases cvsRoot,
     * so ":LOCAL:" matches too, and substring drops its 7 characters, e.g. ":local:C:/repo"
     * becomes "C:/repo".
     */
    private static final String LOCAL_PROTOCOL = ":local:";

    /**
     * Null until setProjectPreferencesDao is called; the other two DAO fields follow the same
     * rule.
     */
    private ProjectPreferencesDao projectPreferencesDao;
    private ProjectDao projectDao;
    private TrackerItemDao trackerItemDao;

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) {
    	// GET and POST behave the same, so a hook may use either method.
    	doPost(request, response);
    }

    /**
     * Do a post method, which is used by the SCM hooks to report
     * a commit or update.
     * @param request servlet request
     * @param response servlet response
     */
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) {
    	PrintWriter out = null;
    	try {
    		out = response.getWriter();
    		execute(request, out);
    	} catch (Throwable ex) {
    		log.error(ex.toString(), ex);
    	} finally {
    		// The writer is closed even when execute fails; out stays null only if getWriter
    		// itself threw.
    		if (out != null)
    			out.close();
    	}
	}

    /**
     * Main body of the commit report execution.
     * @param request originating servlet request
     * @param out output stream writer to return some message
     */
    protected void execute(HttpServletRequest request, PrintWriter out) {
        String messageString = ScmUtils.getParameter(request, "message");
        String format = ScmUtils.getParameter(request, "format");
        String diff = ScmUtils.getParameter(request, "diff");
        String diffOutput = ScmUtils.getParameter(request, "diffoutput");
        String hostname = ScmUtils.getParameter(request, "hostname");
        String scmType = ScmUtils.getParameter(request, "scm_type");
        // An empty type makes createScmAdapter return a CvsAdapter, but getRepositoryData then
        // treats it as neither CVS nor SVN and compares hosts only.
        if (scmType == null) scmType = "";
        String tag = ScmUtils.getParameter(request, "tag");
        String revision = ScmUtils.getParameter(request, "revision");
        /** used to hold the second ( old ) revision number */
        String revisionOld = ScmUtils.getParameter(request, "revision2");
        String mode = ScmUtils.getParameter(request, "mode");
        String username = ScmUtils.getParameter(request, "username");
        String cvsUser = ScmUtils.getParameter(request, "CVS_USER");
        String projectName = ScmUtils.getParameter(request, "projectName");
        String projectId = ScmUtils.getParameter(request, "projectId");
        String scmTask = ScmUtils.getParameter(request, "scm_task");
        String fileSeparator = ScmUtils.getParameter(request, "file_separator");
        // Both values are read directly, trimmed to empty rather than null, and have backslashes
        // turned into slashes, e.g. "C:\repo" becomes "C:/repo", so they compare with the
        // "/"-joined paths below.
        String cvsRoot = StringUtils.trimToEmpty(request.getParameter("CVSROOT")).replace('\\','/');
        String repository = StringUtils.trimToEmpty(request.getParameter("repository")).replace('\\','/');

        String message = ScmUtils.getLogMessage(messageString);

        // A non-blank CVS_USER replaces the username parameter before the user lookup.
        if (!StringUtils.isBlank(cvsUser)) {
        	username = cvsUser;
        }
        // The user may be null; it is then logged with id -1 and passed on as null.
        UserDto user = Acl.findUser(username);
        log.info("Mode <" + mode + "> host <" + (hostname == null ? "#" : hostname) + "> scm_type <" + scmType +
        		 "> user <" + username + "> user-id <" + (user != null ? user.getId() : -1) + "> proj_id <" + (projectId == null ? "#" : projectId) + ">");
        log.info("cvsRoot <" + cvsRoot + "> repository <" + repository + "> tag <" + tag + ">");
        // Without debug logging the diff is still logged at info, cut by abbreviate to at most 100
        // characters including the ellipsis.
        if (log.isDebugEnabled()) {
            log.debug("diff <" + diff + ">");
            log.debug("message <" + message + ">"); // So that diff comes first
            if (log.isTraceEnabled()) log.trace("format <" + format + ">");
        } else
            log.info("diff <" + StringUtils.abbreviate(diff, 100) + ">");

        // Nothing is written to out on this early return, so the hook gets an empty response.
        if (message == null) {
            log.error("Log message is not available, don't do anything.");
            return;
        }

        // This is ugly hack, but until we don't get a better idea what to do with this...
        if (fileSeparator != null && fileSeparator.equals("\\") && cvsRoot.toLowerCase().startsWith(LOCAL_PROTOCOL)) {
        	cvsRoot = cvsRoot.substring(LOCAL_PROTOCOL.length());
        	log.info("Converted cvsRoot to <" + cvsRoot + ">");
        }

        // an empty format on the repository root means an initial repository import
        if (cvsRoot.equals(repository + "/") && format.length() == 0) {
            log.info("Probably an initial CVS import, don't do anything.");
            return ;
        }

        // With no hostname parameter, the host is derived from the caller's remote address.
        if (hostname == null)
            hostname = Common.getCanonicalHostName(request.getRemoteAddr());

        // Out-parameter filled either by findProjectByRepository or from the preferences of an
        // explicit project; it stays empty when neither sets it and reaches CommitInfo as a
        // string.
        StringBuffer matchingPackageName = new java.lang.StringBuffer();
        // toInt gives -1 for a missing or non-numeric id, so "abc" gives -1 and "0" gives 0, and
        // both start the repository search.
        int proj_id = NumberUtils.toInt(projectId, -1);
	    if (proj_id <= 0) {
			// Try to find the project id by the repository-root and the directory
			String dirName = ScmUtils.parseDirName(format, true, scmType);
			proj_id = findProjectByRepository(hostname, scmType, cvsRoot, repository, dirName, projectName, fileSeparator, matchingPackageName);
			if (proj_id == -1) {
				// The message is tried only when the repository search found nothing; a name match
				// inside that search returns early.
				proj_id = findProjectByMessage(message);
			}
		} else {
			// With an explicit id, no repository matching is done; only the configured source
			// package is copied into the buffer.
			ProjectPreferencesDto preferences = projectPreferencesDao.findByProjectId(proj_id);

			String packageName = "";
			if (preferences != null && preferences.getRepository() != null && preferences.getRepository().getSourcePackage() != null) {
				packageName = preferences.getRepository().getSourcePackage();
				log.info("packageName <" + packageName + ">");
				matchingPackageName.setLength(0);
				matchingPackageName.append(packageName);
			}
		}

	    ProjectDto project = null;
	    // A still non-positive id falls back to a lookup by name; an unresolved project ends the
	    // request after a warning.
	    if (proj_id > 0) {
	    	project = projectDao.findById(proj_id);
	    } else if (StringUtils.isNotBlank(projectName)) {
	    	project = projectDao.findByName(projectName);
	    }
	    if (project == null) {
	    	log.warn("Ignoring commit (with unidentified project), repo <" + repository + "> revision <" + revision + "> " +
	    				"message <" + message + ">");
	    	return;
	    }

        /*
         * For HG the order of the parameters are different, so we
         * need to choose the correct constructor to initialize the 
         * object.
         * */
	    CommitInfo commitInfo = null;
	    // Only HG passes the old revision; every other type uses the constructor without it.
	    if ("HG".equalsIgnoreCase(scmType)) {
			commitInfo = new CommitInfo(format, diff, diffOutput,
											hostname, scmType,
											tag, revision, revisionOld, mode,
											cvsUser, project, user, username, scmTask,
											fileSeparator, cvsRoot, repository, message,
											matchingPackageName.toString());
	    /*
	     * For the other SCM commands we use the constructor without the old revision.
	     * */
		} else {
			commitInfo = new CommitInfo(format, diff, diffOutput,
											hostname, scmType,
											tag, revision, mode,
											cvsUser, project, user, username, scmTask,
						    				fileSeparator, cvsRoot, repository, message,
						    				matchingPackageName.toString());
		}

	    AbstractScmAdapter adapter = createScmAdapter(scmType);

        // The checks run in order, so a mode that matches both a pre and a post test is handled as
        // pre-commit; "verify" maps to pre-commit, "log" to post-commit, and a mode matching none
        // does nothing.
        boolean isPreCommitEvent = mode.startsWith("verify") || mode.indexOf("pre_commit") != -1;
	    boolean isPostCommitEvent = mode.startsWith("log") || mode.indexOf("post_commit") != -1;
	    boolean isPreUpdateEvent = mode.indexOf("pre_update") != -1;
	    boolean isPostUpdateEvent = mode.indexOf("post_update") != -1;
        if (isPreCommitEvent) {
	        adapter.handlePreCommit(getServletContext(), request, out, commitInfo);
	    }  else if (isPostCommitEvent) {
	        adapter.handlePostCommit(getServletContext(), request, out, commitInfo);
	    } else if (isPreUpdateEvent) {
	        adapter.handlePreUpdate(getServletContext(), request, out, commitInfo);
	    } else if (isPostUpdateEvent) {
	        adapter.handlePostUpdate(getServletContext(), request, out, commitInfo);
	    }
	}

    /**
     * Comparison ignores case; any other value, including empty, gets a CvsAdapter.
     */
    protected static AbstractScmAdapter createScmAdapter(String scmType) {
	    if ("SVN".equalsIgnoreCase(scmType)) {
	        return new SvnAdapter();
	    }
	    if ("HG".equalsIgnoreCase(scmType)) {
	        return new HgAdapter();
	    }
	    if ("GIT".equalsIgnoreCase(scmType)) {
	    	return new GitAdapter();
	    }
	    return new CvsAdapter();
    }

    /**
     * Try to determine the proj_id from the logmessage.
     * The logmessage must contain a tracker item id, which project will be
     * determined.
     * @param message log message to check
     * @return found project id or -1 if not found
     */
    protected int findProjectByMessage(String message) {
        // Only the first extracted id counts: if the message yields 12 and 30, only item 12 is
        // looked up, and its project is reached through the item's tracker.
        List taskIds = new java.util.ArrayList(2);
        ScmUtils.extractTaskIdsFromMessage(message, taskIds);

        if (!taskIds.isEmpty()) { //we have an taskId integer in taskIds
            Integer taskId = (Integer)taskIds.get(0);
            TrackerItemDto item = trackerItemDao.findById(taskId);
            if (item != null) {
            	return item.getTracker().getProject().getId();
        	}
        }
        return -1;
    }

    /**
     * Try to determine the proj_id from the repository path
     * The project can be listed in the parameters, or the project will be
     * searched in the database.
     * @param hostname name of the SCM repository host
     * @param scmType type of the SCM
     * @param cvsRoot the URL of the repository's root directory
     * @param repository is the same as cvsRoot, without slash at the end
     * @param dirName is the name of the relative directory to the repository
     * @param projectName name of the project to find
     * @param fileSeparator file separator for CVSNT or UNIX
     * @param matchingPackageName receives the source package of the matching project
     * @return found project id or -1
     */
    protected int findProjectByRepository(String hostname, String scmType, String cvsRoot, String repository,
    									  String dirName, String projectName, String fileSeparator,
    								      StringBuffer matchingPackageName) {
		// A name that resolves wins at once, and the package buffer is left untouched in that
		// case.
		if (projectName != null && projectName.length() != 0) {
			ProjectDto project = projectDao.findByName(projectName);
			if (project != null)
				return project.getId();		// project name is specified by the scm_plugin parameter
		}

		// because we use ignoreCase String search
		if ("\\".equals(fileSeparator)) {
			// Uppercasing only affects the backslash case, where getRepositoryData compares
			// ignoring case; later steps use only the root's length.
			cvsRoot = cvsRoot.toUpperCase();
		}

        List<ProjectPreferencesDto> reposDataList = getRepositoryData(hostname, scmType, cvsRoot, repository, fileSeparator);
        if (reposDataList.isEmpty()) {
        	return -1;
        }

		// get the path relative to the repository root
		if (cvsRoot.length() != 0 && dirName.length() > cvsRoot.length()) {
			dirName = dirName.substring(cvsRoot.length() + 1);
		}

		if (log.isDebugEnabled())
			log.debug("Searching for dir <" + dirName + ">");

		int proj_id = -1;
		Iterator<ProjectPreferencesDto> it = reposDataList.iterator();
		// The first candidate, in DAO order, whose relative directory resolves to non-null wins,
		// and its package replaces the buffer's content.
		while (it.hasNext() && proj_id == -1) {
            ProjectPreferencesDto preferences = (ProjectPreferencesDto)it.next();
            Number pr_id = preferences.getProject().getId();
            String package_name = preferences.getRepository().getSourcePackage();
            if (ScmUtils.getProjectRelativeDirectory(pr_id, scmType, dirName, package_name) != null) {
            	proj_id = pr_id.intValue();
            	matchingPackageName.setLength(0);
            	matchingPackageName.append(package_name);
            	break;
            }
		}

		if (log.isDebugEnabled())
			log.debug("Matching proj_id: " + proj_id);
		return proj_id;
    }


    /**
     * Query project preferences whose repository matches the host and repository.
     * @param hostname host name of SCM repository  we are connecting
     * @param scmType type of the SCM
     * @param cvsRoot the URL of the repository ( OLD API parameter is the same as command scm_repository )
     * @param scmRepository SCM repository URL for SVN ( is the same as cvsRoot for CVS, without slash at the end )
     * @param fileSeparator file separator for CVS-NT or CVS
     * @return a list of project preferences with a matching repository.
     */
    protected List<ProjectPreferencesDto> getRepositoryData(String hostname, String scmType,
    												String cvsRoot, String scmRepository, String fileSeparator) {
        // Computed once per request; a host that cannot be resolved leaves clientHost null, which
        // turns off the address comparison below.
        boolean isLocalRepositoryHost = Common.isLocalHost(hostname);
        InetAddress clientHost = null;
        try {
			clientHost = InetAddress.getByName(hostname);
		} catch (UnknownHostException ex) {
			log.error("Unknown host <" + hostname + ">");
		}

		log.info("Searching for known repositories of host <" + hostname + "> isLocalhost: " + isLocalRepositoryHost);
		List<ProjectPreferencesDto> allPreferences = projectPreferencesDao.findAllWithScmType(scmType);

		boolean isSvn = "SVN".equalsIgnoreCase(scmType);
		// A null type counts as CVS, but an empty string is neither CVS nor SVN.
		boolean isCvs = ((scmType == null) || "CVS".equalsIgnoreCase(scmType));

		List<ProjectPreferencesDto> matchingRepositories = new ArrayList<ProjectPreferencesDto>();
		for (ProjectPreferencesDto preferences : allPreferences) {
            ScmRepositoryDto repository = preferences.getRepository();
            if (repository == null) {
            	continue;
            }
            String projectHost = repository.getHost();
            String projectRepository = repository.getRepositoryURL();
            String package_name = repository.getSourcePackage();
            Integer proj_id = preferences.getProject().getId();

			if (log.isDebugEnabled())
				log.debug("Project host <" + projectHost + "> project repository <" + projectRepository + "> proj_id: "
							  + proj_id + " client host <" + hostname + ">");

			// CVS requires the configured repository URL to equal the root, ignoring case only for
			// backslash-separated clients.
			if (isCvs) {
				// Check if the project repository match the repository
				if ("\\".equals(fileSeparator)) {
					// for windows, the repository compare case insensitive:
					if (!projectRepository.equalsIgnoreCase(cvsRoot)) {
						log.debug("<" + projectRepository + "> doesn't match with <" + cvsRoot + ">");
						continue;
					}
				} else if (!projectRepository.equals(cvsRoot)) {
					if (log.isDebugEnabled())
						log.debug("<" + projectRepository + "> doesn't match with <" + cvsRoot + ">");
					continue;
				}
			} else if (isSvn) {
				// For SVN we compare only the host and the last part of the repository URL-s setup in the project preferences (with project setup)
				// and the repository URL used between the client and server
				String urlPattern = "://";
				projectHost = StringUtils.substringBetween(projectRepository, urlPattern, "/");
				String scm_repository_name = StringUtils.substringAfterLast(scmRepository, "/");
				String repository_name = StringUtils.substringAfterLast(projectRepository, "/");
				boolean repositoriesMatch = scm_repository_name.equals(repository_name);

				if (log.isDebugEnabled())
					log.debug("SVN host from url <" + projectHost + "> project repository <" + repository_name +
							  "> client repository <" + scm_repository_name + "> match: " + repositoriesMatch);

				if (!repositoriesMatch) {
					continue;
				}
			}

			// Hosts match by case-insensitive name, then by both being local, then by equal
			// resolved addresses; the first that holds is enough.
			boolean sameHosts = false;
			if (StringUtils.isNotBlank(projectHost)) {
				sameHosts = projectHost.equalsIgnoreCase(hostname);
			}
			if (!sameHosts) {
				sameHosts = isLocalRepositoryHost && Common.isLocalHost(projectHost);
				if (!sameHosts && projectHost.length() != 0 && clientHost != null) {
					try {
						InetAddress repositoryHost = InetAddress.getByName(projectHost);
						sameHosts = clientHost.equals(repositoryHost);
					} catch (UnknownHostException ex) {
						log.error("Unknown host <" + projectHost + ">");
					}
				}
			}

			if (sameHosts) {
				if (log.isDebugEnabled()) {
					log.debug("Hosts <" + hostname + ">,<" + projectHost + "> match, possible repository <" + projectRepository
							  + "> package <" + package_name + "> proj_id: " + proj_id);
				}

				matchingRepositories.add(preferences);
			} else {
				if (log.isDebugEnabled())
					log.debug("Hostnames <" + projectHost + "> <" + hostname + "> don't match");
				continue;
			}
		} // loop over scm_plugins
		// Every matching entry is returned in DAO order; findProjectByRepository decides among
		// them.
		return matchingRepositories;
	}

	/**
	 * Setters for the three DAOs; execute and the helpers rely on them being called first.
	 */
	public void setProjectPreferencesDao(ProjectPreferencesDao projectPreferencesDao) {
		this.projectPreferencesDao = projectPreferencesDao;
	}

	public void setProjectDao(ProjectDao projectDao) {
		this.projectDao = projectDao;
	}

	public void setTrackerItemDao(TrackerItemDao trackerItemDao) {
		this.trackerItemDao = trackerItemDao;
	}
}
