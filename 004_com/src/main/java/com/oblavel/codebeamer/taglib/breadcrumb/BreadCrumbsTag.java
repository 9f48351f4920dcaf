/*
 * Builds an HTML breadcrumb trail for the object a JSP page shows and writes it into the page
 * output. doStartTagInternal takes the object from the projectAware attribute, or from the request
 * attribute "PROJECT_AWARE_DTO" when none was given, and asks getBreadCrumbItems for an ordered
 * list of ActionItem entries. It then renders each entry as a link or span, with separators
 * between them. getBreadCrumbItems adds optional Projects and project entries, then branches on
 * the object's runtime type to the create* helpers. Some of those helpers walk parent chains
 * through DAOs taken from the Spring application context and, when onlyShowImmediateParent is set,
 * shorten the chain behind the shared "..." item.
 */
package com.oblavel.codebeamer.taglib.breadcrumb;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.ScmRepositoryDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BuildDto;
import com.oblavel.codebeamer.persistence.dto.ForumDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmPullRequestDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.web.servlet.tags.RequestContextAwareTag;

/**
 * Custom tag that creates the breadcrumb based on the current content.
 * 
 * !!!attribute: name=showProjects type=boolean default=true
 *               showProjects=false: do not append root Projects item to breadcrumb
 * !!!attribute: name=showLast type=boolean default=true
 *               showLast=false: do not append last item to breadcrumb
 * !!!attribute: name=linkLast type=boolean default=true
 *               linkLast=false: do not link last item
 * !!!attribute: name=onlyShowImmediateParent type=boolean default=true 
 * 				 insert "..." if more than two parents linked
 */
public class BreadCrumbsTag extends RequestContextAwareTag {

    /**
     * Every item except the last is shortened to this total width by StringUtils.abbreviate,
     * ellipsis included; for example, a 40-character name becomes its first 29 characters plus
     * "...".
     */
    private static final int MAX_ITEM_LENGTH = 32;

    /**
     * The object the trail describes. When it is null at start it is filled from the request, so
     * the field stays set until doEndTag clears it.
     */
    private ProjectAwareDto projectAware;

    /**
     * When false, the trail starts at the project entry instead of the root Projects list link.
     */
    private boolean showProjects = true;

    /**
     * When false, the last item's text is left out, but the separator before it is still written.
     */
    private boolean showLast = true;

    /**
     * When false, the last item is rendered as a plain span even if it has a URL.
     */
    private boolean linkLast = true;
    
    /**
     * When true, tracker item, repository and artifact parent chains are shortened so that only
     * the nearest parents follow a "..." entry.
     */
    private boolean onlyShowImmediateParent = true;

    /**
     * A shared "..." entry with no URL, so it always renders as a plain span.
     * createReferableBreadCrumbItem also returns it for a null dto or a blank name.
     */
    private static final ActionItem MORE_ACTION = new ActionItem("...", null);

    public BreadCrumbsTag() {
        super();
    }

    public ProjectAwareDto getProjectAware() {
        return projectAware;
    }

    public void setProjectAware(ProjectAwareDto projectAware) {
        this.projectAware = projectAware;
    }

    public boolean isShowProjects() {
        return showProjects;
    }

    public void setShowProjects(boolean showProjects) {
        this.showProjects = showProjects;
    }

    public boolean isShowLast() {
        return showLast;
    }

    public void setShowLast(boolean showLast) {
        this.showLast = showLast;
    }

    public boolean isLinkLast() {
        return linkLast;
    }

    public void setLinkLast(boolean linkLast) {
        this.linkLast = linkLast;
    }

    public boolean isOnlyShowImmediateParent() {
		return onlyShowImmediateParent;
	}

	public void setOnlyShowImmediateParent(boolean onlyShowImmediateParent) {
		this.onlyShowImmediateParent = onlyShowImmediateParent;
	}

    /**
     * Writes the whole trail at once and returns SKIP_BODY, so any tag body is ignored. The
     * project comes from ControllerUtils.getCurrentProject unless projectAware was set as an
     * attribute, in which case that object's own project is used instead.
     */
    @Override
    protected int doStartTagInternal() throws IOException {
        final HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();

        ProjectDto project = ControllerUtils.getCurrentProject(request);
        // On the fallback path the request attribute replaces the field, but project keeps the
        // value taken from the request.
        if (null == this.projectAware) {
            this.projectAware = (ProjectAwareDto) request.getAttribute("PROJECT_AWARE_DTO");
        } else {
            project = this.projectAware.getProject();
        }

        List<ActionItem> breadCrumbMenuItems = getBreadCrumbItems(request, project);

        StringBuilder buf = new StringBuilder(200);
        buf.append("<span id='breadcrumbs'>");

        // The separator is appended before the showLast check. With items A, B, C and
        // showLast=false, the output is "A » B »".
        boolean first = true;
        for (Iterator<ActionItem> it = breadCrumbMenuItems.iterator(); it.hasNext();) {
            ActionItem action = it.next();
            // Only the last item (hasNext false) keeps its full label. Escaping happens after
            // abbreviation, so HTML entities are never cut in half.
            boolean hasNext = it.hasNext();

            String label = StringEscapeUtils.escapeHtml(hasNext ? StringUtils.abbreviate(action.getLabel(), MAX_ITEM_LENGTH) : action.getLabel());
            // An empty or null tooltip produces no title attribute at all.
            String title = StringUtils.isEmpty(action.getToolTip()) ? null : StringEscapeUtils.escapeHtml(action.getToolTip());

            if (!first) {
                buf.append("<span class='breadcrumbs-separator'>&raquo;</span>");
            }
            first = false;

            if (!showLast && !hasNext) {
                continue;
            }
            // Because && binds tighter than ||, this branch handles any item without a URL (such
            // as "..." or a forum post) and also the last item when linkLast is false.
            if (action.getUrl() == null || !linkLast && !hasNext) {
                buf.append("<span");
                if (StringUtils.isNotEmpty(action.getCssClass())) {
                    buf.append(" class=\"").append(action.getCssClass()).append('\"');
                }
                if (title != null) {
                    buf.append(" title=\"").append(title).append('\"');
                }
                buf.append(">").append(label).append("</span>");
            } 
            else {
                // The URL and the CSS class are written as they are, while the label and the title
                // are HTML-escaped.
                buf.append("<a href=\"").append(action.getUrl()).append('\"');
                if (StringUtils.isNotEmpty(action.getCssClass())) {
                    buf.append(" class=\"").append(action.getCssClass()).append('\"');
                }
                if (title != null) {
                    buf.append(" title=\"").append(title).append('\"');
                }
                buf.append(">").append(label).append("</a>");
            }
        }

        buf.append("</span>");

        this.pageContext.getOut().write(buf.toString());
        return SKIP_BODY;
    }

    /**
     * Clears projectAware, which may have been filled from the request, and sets showProjects,
     * showLast and linkLast back to true before the superclass's end handling.
     */
    @Override
    public int doEndTag() throws JspException {
        projectAware = null;
        showProjects = true;
        showLast = true;
        linkLast = true;
        return super.doEndTag();
    }

    /**
     * The order is fixed: the root Projects entry (if showProjects is set), then the project, then
     * a section that depends on the object's type. For example, a tracker item with one parent
     * gives Projects » project » Trackers » tracker » parent » item. An object of any type not
     * matched below adds nothing after the project entry.
     */
    protected List<ActionItem> getBreadCrumbItems(HttpServletRequest request, ProjectDto project) {
        List<ActionItem> breadCrumbItems = new ArrayList<>();

        // Add project menu only if projects are listed
        ActionItem action = null;
        if (showProjects) {
            action = new ActionItem(getText("Projects", "Projects"), request.getContextPath() + "/listProjects.spr");
            breadCrumbItems.add(action);
        }

        if (project != null) {
            action = new ActionItem(project.getName(), request.getContextPath() + project.getUrlLink());
            action.setToolTip(project.getInterwikiLink());
            action.setCssClass("projectBreadcrumb");
            breadCrumbItems.add(action);
        }

        if (this.projectAware != null) {
            if (projectAware instanceof WikiPageDto) {
                // WikiPage pages
                final WikiPageDto wikiPage = (WikiPageDto) projectAware;
                if (wikiPage.isUserPage()) {
                    // Menu already have user
                    breadCrumbItems.clear();
                }

                // The wiki root entry always comes right after the project entries. A page without
                // a parent gets only this entry, so the page itself is not appended.
                breadCrumbItems.add(createWikiBreadCrumbItem(wikiPage, request));

                if (wikiPage.getParent() != null) {
                    // For user pages the owner is passed to the path lookup. includingTop=false
                    // drops the first element of the resolved path.
                    List<ActionItem> parents = createParentBreadCrumbItems(wikiPage.isUserPage() ? wikiPage.getOwner() : null, wikiPage, request,
                            false);
                    breadCrumbItems.addAll(parents);

                    breadCrumbItems.add(createReferableBreadCrumbItem(wikiPage, wikiPage.getName(), request.getContextPath()));
                }
            } else if (projectAware instanceof ArtifactDto) {
                // Document pages
                final ArtifactDto artifact = (ArtifactDto) projectAware;
                if (artifact.getProject() != null) {
                    // The section entry is Reports when isA(5) holds and the artifact has no
                    // parent, Chats when isA(4) holds, and Documents otherwise. No section entry
                    // is added when the artifact has no project.
                    if ((artifact.isA(5)) && (artifact.getParent() == null)) {
                        breadCrumbItems.add(createReportsBreadCrumbItem(artifact.getProject(), request));       
                    } else if ((artifact.isA(4))) {
                        breadCrumbItems.add(createChatsBreadCrumbItem(artifact.getProject(), request));
                    } else {
                        breadCrumbItems.add(createDocumentsBreadCrumbItem(artifact.getProject(), request));
                    }
                }

                // includingTop=true keeps the first path element, unlike the wiki branch.
                breadCrumbItems.addAll(createParentBreadCrumbItems(null, artifact, request, true));
                breadCrumbItems.add(createReferableBreadCrumbItem(artifact, artifact.getName(), request.getContextPath()));
            } else if (projectAware instanceof TrackerDto) {
                // Tracker and Category pages
                final TrackerDto tracker = (TrackerDto) projectAware;
                // Categories are shown under CMDB; ordinary trackers are shown under Trackers.
                if (tracker.isCategory()) {
                    breadCrumbItems.add(createCMDBBreadCrumbItem(tracker.getProject(), request));
                    breadCrumbItems.add(createCategoryBreadCrumbItem(tracker, request));
                } else {
                    breadCrumbItems.add(createTrackersBreadCrumbItem(tracker.getProject(), request));
                    breadCrumbItems.add(createTrackerBreadCrumbItem(tracker, request));
                }
            } else if (projectAware instanceof ScmPullRequestDto) {
                // Pull Requests
                final ScmPullRequestDto pr = (ScmPullRequestDto) projectAware;
                // The pull request is passed to createItemBreadCrumbItems as a TrackerItemDto, so
                // this branch has to come before the TrackerItemDto branch to be reached. The list
                // link uses the current project, and every repository link in the chain gets the
                // "/pullrequests" suffix.
                breadCrumbItems.add(createScmRepositoryBreadCrumbItem(project, request));
                breadCrumbItems.addAll(createScmRepositoryBreadCrumbItems(pr.getTargetRepository(), "/pullrequests", request));
                breadCrumbItems.addAll(createItemBreadCrumbItems(pr, null, request));
            } else if (projectAware instanceof TrackerItemDto) {
                // Tracker Item pages
                final TrackerItemDto trackerItem = (TrackerItemDto) projectAware;
                if (trackerItem.isConfigItem()) {
                    breadCrumbItems.add(createCMDBBreadCrumbItem(trackerItem.getProject(), request));
                    breadCrumbItems.add(createCategoryBreadCrumbItem(trackerItem.getTracker(), request));
                } else {
                    breadCrumbItems.add(createTrackersBreadCrumbItem(trackerItem.getProject(), request));
                    breadCrumbItems.add(createTrackerBreadCrumbItem(trackerItem.getTracker(), request));
                }
                breadCrumbItems.addAll(createItemBreadCrumbItems(trackerItem, null, request));
            } else if (projectAware instanceof TrackerItemRevisionDto) {
                // Tracker Item Revision pages
                final TrackerItemRevisionDto revision = (TrackerItemRevisionDto) projectAware;
                // Handled like a tracker item, except that the revision's baseline is passed along
                // so each ancestor is shown at its baseline revision when the baseline records
                // one.
                final TrackerItemDto trackerItem = revision.getDto();
                if (trackerItem.isConfigItem()) {
                    breadCrumbItems.add(createCMDBBreadCrumbItem(trackerItem.getProject(), request));
                    breadCrumbItems.add(createCategoryBreadCrumbItem(trackerItem.getTracker(), request));
                } else {
                    breadCrumbItems.add(createTrackersBreadCrumbItem(trackerItem.getProject(), request));
                    breadCrumbItems.add(createTrackerBreadCrumbItem(trackerItem.getTracker(), request));
                }
                breadCrumbItems.addAll(createItemBreadCrumbItems(trackerItem, revision.getBaseline(), request));
            } else if (projectAware instanceof ForumDto) {
                // Forum pages
                final ForumDto forum = (ForumDto) projectAware;
                // A forum gets the project's forum list entry followed by an entry for the forum
                // itself.
                breadCrumbItems.add(createForumsBreadCrumbItem(forum.getProject(), request));
                breadCrumbItems.add(createForumBreadCrumbItem(forum, request));
            } else if (projectAware instanceof ForumPostDto) {
                // Forum Post pages
                final ForumPostDto forumPost = (ForumPostDto) projectAware;
                breadCrumbItems.add(createForumsBreadCrumbItem(forumPost.getProject(), request));
                breadCrumbItems.add(createForumBreadCrumbItem(forumPost.getForum(), request));
                breadCrumbItems.add(createForumPostBreadCrumbItem(forumPost, request));
            } else if (projectAware instanceof BuildDto) {
                // Build pages
                final BuildDto build = (BuildDto) projectAware;
                breadCrumbItems.add(createBuildsBreadCrumbItem(build.getProject(), request));
                breadCrumbItems.add(createBuildBreadCrumbItem(build, request));
            } else if (projectAware instanceof ScmRepositoryDto) {
                // Repository pages
                final ScmRepositoryDto repository = (ScmRepositoryDto) projectAware;
                // The repository chain from createScmRepositoryBreadCrumbItems ends with this
                // repository itself.
                breadCrumbItems.add(createScmRepositoryBreadCrumbItem(repository.getProject(), request));
                breadCrumbItems.addAll(createScmRepositoryBreadCrumbItems(repository, null, request));
            } else if (projectAware instanceof ScmChangeSetDto) {
                // Commit pages
                final ScmChangeSetDto commit = (ScmChangeSetDto) projectAware;
                // A commit uses its repository's project and a single repository link, without
                // walking parent repositories.
                final ScmRepositoryDto repository = commit.getRepository();
                breadCrumbItems.add(createScmRepositoryBreadCrumbItem(repository.getProject(), request));
                breadCrumbItems.add(createReferableBreadCrumbItem(repository, repository.getName(), request.getContextPath()));
                breadCrumbItems.add(createScmChangeSetBreadCrumbItem(commit, request));
            }
        }

        return breadCrumbItems;
    }

    /**
     * Creates WIKI breadCrumbItem for showing in the menu
     */
    protected ActionItem createWikiBreadCrumbItem(final WikiPageDto wikipage, final HttpServletRequest request) {
        // Project pages and navigation bar pages link to the project's wiki. Tracker pages link to
        // the project's tracker list. Any other page becomes the owner's personal wiki entry: the
        // message "user.wikipage.name" with the owner's name (default "<name>'s Personal Wiki"),
        // linked to /user, with the same message using the real name as tooltip.
        ActionItem action = null;
        if (!wikipage.isProjectPage() && !wikipage.isProjectNavigationBarPage()) {
            if (wikipage.isTrackerPage()) {
                action = new ActionItem(getText("Trackers", "Trackers"), request.getContextPath() + wikipage.getProject().getUrlLink() + "/tracker");
            } else {
                final UserDto owner = wikipage.getOwner();
                action = new ActionItem(getText("user.wikipage.name", owner.getName() + "'s Personal Wiki", owner.getName()), request.getContextPath() + "/user");
                action.setToolTip(getText("user.wikipage.name", owner.getRealName(), owner.getRealName()));
            }
        } else {
            action = new ActionItem(getText("Wiki", "Wiki"), request.getContextPath() + wikipage.getProject().getUrlLink());
        }
        return action;
    }

    /**
     * Creates breadCrumbItems for Parent items up to root tracker item
     */
    protected List<ActionItem> createItemBreadCrumbItems(TrackerItemDto item, Baseline baseline, HttpServletRequest request) {
        // The DAO is looked up from the web application context on every call.
        final TrackerItemDao trackerItemDao = (TrackerItemDao) getRequestContext().getWebApplicationContext().getBean("trackerItemDao", TrackerItemDao.class);

        final List<ActionItem> path = new ArrayList<>(4);
        // The walk goes from the given item up through getParentItem. It stops at a null item or
        // at an item with no id. Each entry is inserted at the front, so the list runs from the
        // outermost parent down to the given item.
        while (item != null && item.getId() != null) {
            ReferenceDto<TrackerItemDto> ref = null;
            final Integer version = baseline != null ? baseline.getItemRevision(item.getId()) : null;
            // An empty name means the object carries too little data to show. It is loaded from
            // the baseline when the baseline records a revision for it, and otherwise through
            // checkItem.
            if (StringUtils.isEmpty(item.getName())) {
                if (version != null) {
                    //In case of available parent name in the baseline we should show version of item from baseline
                    ref = trackerItemDao.findRevision(null, item.getId(), baseline.getId());
                } else {
                    //but in case of no info in the baseline we should try to get original item from the database
                    ref = ReferenceDto.of(trackerItemDao.checkItem(item));
                }
            } else {
                // A named item is used as it is, or wrapped as a revision at the baseline's
                // recorded version.
                if (version != null) {
                    // item revision from baseline
                    ref = new TrackerItemRevisionDto(item, version, baseline);
                } else {
                    // latest version
                    ref = ReferenceDto.of(item);
                }
            }
            path.add(0, createTrackerItemBreadCrumbItem(ref, request));
            // For a chain A > B > C > D starting at D: the first pass adds D, the second adds C
            // (size 2). Because C still has parent B, "..." is put in front and the walk ends,
            // giving [..., C, D].
            if (onlyShowImmediateParent && path.size()==2 && item.getParentItem() !=null) {
            	path.add(0, MORE_ACTION);
            	break;
            }
            item = item.getParentItem();
        }

        return path;
    }

    /**
     * Returns an empty list when the artifact is null or its scope name is blank. The scope name
     * is parsed into a path of revisions by ArtifactDao and then resolved with findRevisions. Any
     * exception is logged, and whatever had been collected up to that point is returned.
     */
    protected List<ActionItem> createParentBreadCrumbItems(final UserDto user, final ArtifactDto artifact, final HttpServletRequest request, boolean includingTop) {
        final List<ActionItem> items = new ArrayList<>(10);
        if (artifact != null && StringUtils.isNotBlank(artifact.getScopeName())) {
            try {
                final ArtifactDao artifactDao = (ArtifactDao) getRequestContext().getWebApplicationContext().getBean("artifactDao", ArtifactDao.class);
                // The project id is null when the artifact has no project.
                List<ArtifactRevision<ArtifactDto>> path = artifactDao.parsePath(user, artifact.getProject() != null ? artifact.getProject().getId() : null, artifact.getScopeName(), null,
                        artifactDao.getPathTypes(artifact));
                if(logger.isDebugEnabled()){
                	logger.debug("Finding parent artifacts of " + artifact + " on path:" + path);
                }
                path = artifactDao.findRevisions(path);

                if (path != null && path.size() > 0) {
                    if (!includingTop) {
                        // if we shouldn't add top element(root folder, typically "Documents") and the path contains that
                        ArtifactRevision<ArtifactDto> top = path.remove(0);
                        if(logger.isDebugEnabled()){
                        	logger.debug("Removing top element:" + top);
                        }
                    }
                    // For example, a resolved path [Documents, Specs, Drafts] with includingTop
                    // true gives [..., Drafts], so only the last path element is kept after "...".
                    if (onlyShowImmediateParent && path.size()>1) {
                    	items.add(MORE_ACTION);
                		ArtifactRevision<ArtifactDto> lastParent = path.get(path.size() - 1);
                		items.add(createReferableBreadCrumbItem(lastParent, lastParent.getDto().getName(), request.getContextPath()));
                    } else {
	                    // Without shortening, every remaining path element is added in order, each
	                    // linked through its own URL.
	                    for (ArtifactRevision<ArtifactDto> parent : path) {
	                        items.add(createReferableBreadCrumbItem(parent, parent.getDto().getName(), request.getContextPath()));
	                    }
                    }
                }
            } catch (Exception ex) {
                logger.error("createArtifactBreadCrumbItems(" + artifact + ") failed", ex);
            }
        }
        return items;
    }

    protected static ActionItem createReferableBreadCrumbItem(final ReferableDto dto, final String name, final String contextPath) {
    	return createReferableBreadCrumbItem(dto, name, null, contextPath);
    }
    
    /**
     * The URL is the context path, then the dto's own link, then the suffix when it is not blank.
     * The dto's interwiki link becomes the tooltip.
     */
    protected static ActionItem createReferableBreadCrumbItem(final ReferableDto dto, final String name, final String urlSuffix, final String contextPath) {
        if (dto == null || StringUtils.isBlank(name)) {
        	return MORE_ACTION;
        }
        final String url = contextPath + dto.getUrlLink() + (StringUtils.isNotBlank(urlSuffix) ? urlSuffix:"");
        final ActionItem action = new ActionItem(name, url);
        action.setToolTip(dto.getInterwikiLink());
        return action;

    }

    /**
     * Like the Reports, Chats, Builds and Forums section entries, this one links to a
     * project-scoped page selected by the proj_id query parameter.
     */
    protected ActionItem createDocumentsBreadCrumbItem(ProjectDto project, final HttpServletRequest request) {
        final ActionItem action = new ActionItem(getText("Documents", "Documents"), request.getContextPath() + "/proj/doc.do?proj_id=" + project.getId());
        return action;
    }

    protected ActionItem createCMDBBreadCrumbItem(ProjectDto project, final HttpServletRequest request) {
        final ActionItem action = new ActionItem(getText("CMDB", "CMDB"), request.getContextPath() + "/proj/cmdb.do?proj_id=" + project.getId());
        return action;
    }

    protected ActionItem createCategoryBreadCrumbItem(TrackerDto tracker, final HttpServletRequest request) {
        // The label comes from the message "tracker.<name>.label" and falls back to the raw
        // tracker name.
        ActionItem action = new ActionItem(getText("tracker." + tracker.getName() + ".label", tracker.getName()), request.getContextPath() + tracker.getUrlLink());
        action.setToolTip(tracker.getInterwikiLink());
        return action;
    }

    protected ActionItem createTrackersBreadCrumbItem(ProjectDto project, final HttpServletRequest request) {
        final ActionItem action = new ActionItem(getText("Trackers", "Trackers"), request.getContextPath() + project.getUrlLink() + "/tracker");
        return action;
    }

    protected ActionItem createTrackerBreadCrumbItem(final TrackerDto tracker, final HttpServletRequest request) {
        ActionItem action = new ActionItem(getText("tracker." + tracker.getName() + ".label", tracker.getName()), request.getContextPath() + tracker.getUrlLink());
        action.setToolTip(tracker.getInterwikiLink());
        return action;
    }

    protected static ActionItem createTrackerItemBreadCrumbItem(final ReferenceDto<TrackerItemDto> trackerItem, final HttpServletRequest request) {
        // The label falls back to the item's key and id when the reference's name is empty. The
        // URL and tooltip come from the reference, so a revision reference can link to that
        // revision.
        final ActionItem action = new ActionItem(StringUtils.defaultIfEmpty(trackerItem.getName(), trackerItem.getDto().getKeyAndId()), request.getContextPath()
                + trackerItem.getUrlLink());
        action.setToolTip(trackerItem.getInterwikiLink());
        return action;
    }

    protected ActionItem createReportsBreadCrumbItem(ProjectDto project, final HttpServletRequest request) {
        final ActionItem action = new ActionItem(getText("Reports", "Reports"), request.getContextPath() + "/proj/report.do?proj_id=" + project.getId());
        return action;
    }

    protected ActionItem createChatsBreadCrumbItem(ProjectDto project, final HttpServletRequest request) {
        final ActionItem action = new ActionItem(getText("Chats", "Chats"), request.getContextPath() + "/proj/chat.do?proj_id=" + project.getId());
        return action;
    }

    protected ActionItem createBuildsBreadCrumbItem(ProjectDto project, final HttpServletRequest request) {
        final ActionItem action = new ActionItem(getText("Builds", "Builds"), request.getContextPath() + "/proj/build.do?proj_id=" + project.getId());
        return action;
    }

    /**
     * The label comes from the message "build.<name>.label" and falls back to the build name.
     */
    protected ActionItem createBuildBreadCrumbItem(final BuildDto build, final HttpServletRequest request) {
        // The link uses the build's project id as the proj_id parameter.
        final ActionItem action = new ActionItem(getText("build." + build.getName() + ".label", build.getName()), request.getContextPath() + "/proj/listLogs.do?proj_id=" + build.getProject().getId());
        action.setToolTip(build.getInterwikiLink());
        return action;
    }

    protected ActionItem createForumsBreadCrumbItem(ProjectDto project, final HttpServletRequest request) {
        final ActionItem action = new ActionItem(getText("Forums", "Forums"), request.getContextPath() + "/proj/forum.do?proj_id=" + project.getId());
        return action;
    }

    protected ActionItem createForumBreadCrumbItem(final ForumDto forum, final HttpServletRequest request) {
        final ActionItem action = new ActionItem(getText("forum." + forum.getName() + ".label", forum.getName()), request.getContextPath() + forum.getUrlLink());
        action.setToolTip(forum.getInterwikiLink());
        return action;
    }

    /**
     * No URL is given, so the post's subject always renders as a span.
     */
    protected static ActionItem createForumPostBreadCrumbItem(final ForumPostDto forumPost, final HttpServletRequest request) {
        final ActionItem action = new ActionItem(forumPost.getSubject(), null);
        action.setToolTip(forumPost.getInterwikiLink());
        return action;
    }

    protected ActionItem createScmRepositoryBreadCrumbItem(ProjectDto project, final HttpServletRequest request) {
        // Unlike the other section entries, the project id goes into the path here rather than
        // into a query parameter.
        final ActionItem action = new ActionItem(getText("SCM Repository", "SCM Repository"), request.getContextPath() + "/proj/" + project.getId() + "/scm/repositories");
        return action;
    }

    /**
     * Walks parent repositories through ScmRepositoryDao.findById and inserts each one at the
     * front. For a fork C of B of A: [C], then B is loaded and added giving [B, C]; A is loaded,
     * the size is 2 and A exists, so the result is [..., B, C].
     */
    protected List<? extends ActionItem> createScmRepositoryBreadCrumbItems(ScmRepositoryDto repository, String urlSuffix, final HttpServletRequest request) {
        final ScmRepositoryDao dao = (ScmRepositoryDao) getRequestContext().getWebApplicationContext().getBean(ScmRepositoryDao.class);

        final List<ActionItem> actions = new ArrayList<>();
        while (repository != null) {
            actions.add(0, createReferableBreadCrumbItem(repository, repository.getName(), urlSuffix, request.getContextPath()));
            // A repository without a parent id ends the walk. A findById result of null also ends
            // it on the next loop check.
            if (repository.getParentId() == null) {
                break;// no further parent
            }
            repository = dao.findById(repository.getParentId());
            if (onlyShowImmediateParent && actions.size() == 2  && repository !=null) {
                actions.add(0, MORE_ACTION);
                break;
            }
        }
        return actions;

    }

    protected ActionItem createScmChangeSetBreadCrumbItem(final ScmChangeSetDto changeSet, final HttpServletRequest request) {
        // The commit is identified by its revision string, or by its numeric id when the revision
        // is empty. It is shown through the message "scm.commit.id", which defaults to
        // "Commit-<id>", with the commit description as tooltip.
        final String commitID = StringUtils.defaultIfEmpty(changeSet.getRevision(), String.valueOf(changeSet.getId()));
        final ActionItem action = new ActionItem(getText("scm.commit.id", "Commit-" + commitID, commitID), request.getContextPath() + changeSet.getUrlLink());
        action.setToolTip(changeSet.getDescription());
        return action;
    }

    /**
     * Resolves a message code through the request's RequestContext, passing args for placeholders;
     * defaultMessage is returned when no message exists for the code.
     */
    private String getText(final String code, final String defaultMessage, Object... args) {
        return getRequestContext().getMessage(code, args, defaultMessage);
    }
}
