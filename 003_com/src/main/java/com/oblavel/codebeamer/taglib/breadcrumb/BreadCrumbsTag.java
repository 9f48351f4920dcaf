/*
 * Renders a JSP breadcrumb trail. doStartTagInternal reads the current project and the
 * project-aware entity from the request, and getBreadCrumbItems turns them into an ordered list of
 * ActionItem entries. The loop then writes each entry as a link or span, separated by a raquo. The
 * list starts with an optional Projects entry and the project, then adds a section entry per
 * entity type and the entity's own path. Artifact and tracker item paths are walked upward through
 * parents and prepended, loading unnamed entries through DAO beans from the web application
 * context. The boolean attributes decide whether Projects is added and whether the last entry is
 * shown and linked.
 */
package com.oblavel.codebeamer.taglib.breadcrumb;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BuildDto;
import com.oblavel.codebeamer.persistence.dto.ForumDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.web.servlet.tags.RequestContextAwareTag;

/**
 * Generates breadcrumb navigation (path) from the location of the currently accessed project aware entity.
 * Based on ActionMenu infrastructure.
 */
public class BreadCrumbsTag extends RequestContextAwareTag {

	/**
	 * Label width limit passed to StringUtils.abbreviate, ellipsis included.
	 */
	private static final int MAX_ITEM_LENGTH = 32;

	/**
	 * Placeholder for an empty first or last name in a personal wiki tooltip.
	 */
	private static final String N_A = "--";

	/**
	 * When false, the trail starts at the project instead of the Projects list.
	 */
	private boolean showProjects = true;

	/**
	 * When false, the final entry is skipped during rendering, though it is still built.
	 */
	private boolean showLast = true;

	/**
	 * When false, the final entry is written as a span even if it has a URL.
	 */
	private boolean linkLast = true;

	/**
	 * Constructor.
	 */
	public BreadCrumbsTag() {
	}

	/**
	 * Returns the showProjects.
	 *
	 * @return the showProjects.
	 */
	public boolean isShowProjects() {
		return showProjects;
	}

	/**
	 * Sets the showProjects.
	 *
	 * @param showProjects the showProjects to set
	 */
	public void setShowProjects(boolean showProjects) {
		this.showProjects = showProjects;
	}

	/**
	 * Returns the showLast.
	 *
	 * @return the showLast.
	 */
	public boolean isShowLast() {
		return showLast;
	}

	/**
	 * Sets the showLast.
	 *
	 * @param showLast the showLast to set
	 */
	public void setShowLast(boolean showLast) {
		this.showLast = showLast;
	}

	/**
	 * Returns true if the last {@link ActionItem} should be clickable.
	 *
	 * @return the true if the last {@link ActionItem} should be clickable
	 */
	public boolean isLinkLast() {
		return linkLast;
	}

	/**
	 * Set the flag if the last {@link ActionItem} should be clickable.
	 *
	 * @param linkLast the true if the last {@link ActionItem} should be clickable
	 */
	public void setLinkLast(boolean linkLast) {
		this.linkLast = linkLast;
	}

	/**
	 * Called by JSP container. Let this method end by raising an Exception to abort the Page.
	 */
	protected int doStartTagInternal() throws IOException {
		// collect environment properties
		HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
		ProjectDto project = (ProjectDto)ControllerUtils.getCurrentProject(request);
		// When this attribute is absent, only the Projects and project entries are built.
		ProjectAwareDto projectAware = (ProjectAwareDto)request.getAttribute("PROJECT_AWARE_DTO");

		// render the breadcrumb
		List<ActionItem> breadCrumbItems = getBreadCrumbItems(request, project, projectAware);
		JspWriter writer = pageContext.getOut();
		boolean first = true;
		for (Iterator<ActionItem> it = breadCrumbItems.iterator(); it.hasNext();) {
			ActionItem action = it.next();

			// The label is abbreviated before escaping so an entity is never cut in half; a
			// 40-character name becomes its first 29 characters plus "...".
			String label = StringEscapeUtils.escapeHtml(StringUtils.abbreviate(action.getLabel(), MAX_ITEM_LENGTH));
			String title = StringEscapeUtils.escapeHtml(action.getToolTip());

			if (!first) {
				writer.write("&nbsp;&raquo;&nbsp;");
			}

			// it.hasNext() is false only for the final entry, so every earlier entry is always
			// written.
			if (showLast || it.hasNext()) {

				// Entries without a URL, such as the "..." placeholder or a forum post, always
				// fall through to the span.
				if (action.getUrl() != null && (linkLast || it.hasNext())) {
					writer.write("<a href=\"" + action.getUrl() + "\" title=\"" + title + "\">" + label + "</a>");
				} else {
					writer.write("<span title=\"" + title + "\">" + label + "</span>");
				}
			}
			first = false;
		}
		return SKIP_BODY;
	}

	/**
	 * Get the {@link ActionItem}s for the breadcrumbs.
	 */
	@SuppressWarnings("unchecked")
	protected List<ActionItem> getBreadCrumbItems(HttpServletRequest request, ProjectDto project, ProjectAwareDto projectAware) {
		List<ActionItem> breadCrumbItems = new ArrayList<ActionItem>();
		ActionItem action = null;

		if (showProjects) {
			action = new ActionItem("Projects", request.getContextPath() + "/listProjects.spr");
			action.setToolTip("Projects");
			breadCrumbItems.add(action);
		}

		if (project != null) {
			action = new ActionItem(project.getName(), request.getContextPath() + project.getUrlLink());
			action.setToolTip(project.getInterwikiLink());
			breadCrumbItems.add(action);
		}

		// Only the first matching instanceof branch runs, so a type matched by an earlier branch
		// never reaches a later one.
		if (projectAware != null) {
			if (projectAware instanceof WikiPageDto) {
				WikiPageDto wikipage = (WikiPageDto)projectAware;
				if (wikipage.isUserPage()) {
					// A user page is not shown under a project, so the Projects and project
					// entries already added are discarded.
					breadCrumbItems.clear();
				}
				// The section entry goes in before the page path, because the path list is
				// appended after it.
				breadCrumbItems.add(createWikiBreadCrumbItem(wikipage, request));
				if (wikipage.getParent() != null) {
					List<ActionItem> scope = createArtifactBreadCrumbItems(wikipage, request);
					// The path runs from the topmost ancestor down to this page; a single entry is
					// dropped entirely, otherwise only the root is removed. For example, [root, A,
					// page] adds [A, page].
					if (scope.size() > 1) {
						scope.remove(0);	//remove root
						breadCrumbItems.addAll(scope);
					}
				}
			} else if (projectAware instanceof ArtifactDto) {
				ArtifactDto artifact = (ArtifactDto)projectAware;
				if (artifact.getProject() != null) {
					// Type id 5 selects the Reports section entry, any other type the Documents
					// entry; with no project neither is added, but the artifact path still is.
					if (artifact.isA(5)) {
						breadCrumbItems.add(createReportsBreadCrumbItem(artifact.getProject(), request));
					} else {
						breadCrumbItems.add(createDocumentsBreadCrumbItem(artifact.getProject(), request));
					}
				}
				breadCrumbItems.addAll(createArtifactBreadCrumbItems(artifact, request));
			} else if (projectAware instanceof TrackerDto) {
				TrackerDto tracker = (TrackerDto)projectAware;
				// Category trackers are placed under CMDB, all others under Trackers; tracker
				// items follow the same split through isConfigItem below.
				if (tracker.isCategory()) {
					breadCrumbItems.add(createCMDBBreadCrumbItem(tracker.getProject(), request));
					breadCrumbItems.add(createCategoryBreadCrumbItem(tracker, request));
				} else {
					breadCrumbItems.add(createTrackersBreadCrumbItem(tracker.getProject(), request));
					breadCrumbItems.add(createTrackerBreadCrumbItem(tracker, request));
				}
			} else if (projectAware instanceof TrackerItemDto) {
				TrackerItemDto trackerItem = (TrackerItemDto)projectAware;
				if (trackerItem.isConfigItem()) {
					breadCrumbItems.add(createCMDBBreadCrumbItem(trackerItem.getProject(), request));
					breadCrumbItems.add(createCategoryBreadCrumbItem(trackerItem.getTracker(), request));
				} else {
					breadCrumbItems.add(createTrackersBreadCrumbItem(trackerItem.getProject(), request));
					breadCrumbItems.add(createTrackerBreadCrumbItem(trackerItem.getTracker(), request));
				}
				// The item chain comes last so the trail reads section, tracker, then parent items
				// down to this item.
				breadCrumbItems.addAll(createItemBreadCrumbItems(trackerItem, request));
			}else if (projectAware instanceof ForumDto) {
				ForumDto forum = (ForumDto)projectAware;
				breadCrumbItems.add(createForumsBreadCrumbItem(forum.getProject(), request));
				breadCrumbItems.add(createForumBreadCrumbItem(forum, request));
			}else if (projectAware instanceof ForumPostDto) {
				ForumPostDto forumPost = (ForumPostDto)projectAware;
				breadCrumbItems.add(createForumsBreadCrumbItem(forumPost.getProject(), request));
				breadCrumbItems.add(createForumBreadCrumbItem(forumPost.getForum(), request));
				breadCrumbItems.add(createForumPostBreadCrumbItem(forumPost, request));
			}else if (projectAware instanceof BuildDto) {
				BuildDto build = (BuildDto)projectAware;
				breadCrumbItems.add(createBuildsBreadCrumbItem(build.getProject(), request));
				breadCrumbItems.add(createBuildBreadCrumbItem(build, request));
			}
		}

		return breadCrumbItems;
	}

	/**
	 * Creates a Wiki section.
	 */
	protected static ActionItem createWikiBreadCrumbItem(WikiPageDto wikipage, HttpServletRequest request) {
		ActionItem action = null;
		// Project and navigation bar pages link to the project's own URL, while tracker pages get
		// the same Trackers entry as createTrackersBreadCrumbItem; anything else is treated as a
		// user page.
		if (wikipage.isProjectPage() || wikipage.isProjectNavigationBarPage()) {
			action = new ActionItem("Wiki", request.getContextPath() + wikipage.getProject().getUrlLink());
			action.setToolTip("Wiki");
		} else if (wikipage.isTrackerPage()) {
			action = new ActionItem("Trackers", request.getContextPath() + wikipage.getProject().getUrlLink() + "/tracker");
			action.setToolTip("Trackers");
		} else { // user page
			UserDto owner = wikipage.getOwner();
			action = new ActionItem(owner.getName() + "'s Personal Wiki", request.getContextPath() + "/user");
			// Tooltip reads "Last, First's Personal Wiki"; with last name empty and first name
			// "Ann" it becomes "--, Ann's Personal Wiki".
			action.setToolTip(StringUtils.defaultIfEmpty(owner.getLastName(),N_A) + ", " + StringUtils.defaultIfEmpty(owner.getFirstName(),N_A) + "'s Personal Wiki");
		}
		return action;
	}

	/**
	 * Creates the breadcrumb path for a {@link TrackerItemDto}.
	 */
	@SuppressWarnings("unchecked")
	protected List<ActionItem> createItemBreadCrumbItems(TrackerItemDto item, HttpServletRequest request) {
		TrackerItemDao trackerItemDao = (TrackerItemDao)getRequestContext().getWebApplicationContext().getBean("trackerItemDao");
		//ensure item's path, loading items without a name
		List<ActionItem> path = new ArrayList<ActionItem>(4);
		// Walks from the item up through getParentItem until a null item or one without an id,
		// inserting each entry at the front. For C whose parent is B whose parent is A, the result
		// is [A, B, C].
		while (item != null && item.getId() != null) {
			if (StringUtils.isEmpty(item.getName())) {
				// An item with an empty name is replaced by the object trackerItemDao.checkItem
				// returns, and that object's name and parent are used from here on.
				item = (TrackerItemDto)trackerItemDao.checkItem(item);
			}
			path.add(0, createTrackerItemBreadCrumbItem(item, request));
			item = item.getParentItem();
		}
		return path;
	}

	/**
	 * Creates the breadcrumb path for a {@link ArtifactDto} up to the topmost.
	 */
	@SuppressWarnings("unchecked")
	protected List<ActionItem> createArtifactBreadCrumbItems(ArtifactDto artifact, HttpServletRequest request) {
		ArtifactDao artifactDao = (ArtifactDao)getRequestContext().getWebApplicationContext().getBean("artifactDao");
		List<ActionItem> actions = new ArrayList<ActionItem>();
		ArtifactDto currentArtifact = artifact;
		while (currentArtifact != null) {
			// An unnamed artifact is reloaded by id so both its name and its parent come from the
			// loaded copy.
			if (StringUtils.isBlank(currentArtifact.getName())) {
				ArtifactDto doc = (ArtifactDto)artifactDao.findById(currentArtifact.getId());
				if (doc == null) {
					logger.error("Artifact cannot be found by id: " + currentArtifact.getId());
					// When the lookup fails, only the entries already collected below this level
					// are returned, and no ancestors are added.
					return actions;
				} else {
					currentArtifact = doc;
				}
			}
			if (!StringUtils.isBlank(currentArtifact.getName())) {
				ActionItem action = new ActionItem(currentArtifact.getName(), request.getContextPath() + currentArtifact.getUrlLink());
				action.setToolTip(currentArtifact.getInterwikiLink());
				actions.add(0, action);
			} else {
				// An artifact still without a name after loading gets a "..." entry with no URL,
				// so it renders as a span.
				ActionItem action = new ActionItem("...", null);
				actions.add(0, action);
			}
			// The test reads the starting artifact, not the current one, so when it has type id 5
			// only one entry is produced.
			if (artifact.getTypeId().intValue() == 5) {
				break;
			}
			// Moving to the parent before the next pass ends the loop at the topmost artifact,
			// where getParent yields null.
			currentArtifact = (ArtifactDto)currentArtifact.getParent();
		}
		return actions;
	}

	/**
	 * Creates a Documents section.
	 */
	protected static ActionItem createDocumentsBreadCrumbItem(ProjectDto project, HttpServletRequest request) {
		ActionItem action = new ActionItem("Documents", request.getContextPath() + "/proj/doc.do?proj_id=" + project.getId());
		action.setToolTip("Documents");
		return action;
	}

	/**
	 * Creates a CMDB section.
	 */
	protected static ActionItem createCMDBBreadCrumbItem(ProjectDto project, HttpServletRequest request) {
		ActionItem action = new ActionItem("CMDB", request.getContextPath() + "/proj/cmdb.do?proj_id=" + project.getId());
		action.setToolTip("CMDB");
		return action;
	}

	/**
	 * Creates a {@link ActionItem} for given category.
	 */
	protected static ActionItem createCategoryBreadCrumbItem(TrackerDto tracker, HttpServletRequest request) {
		ActionItem action =  new ActionItem(tracker.getName(), request.getContextPath() + tracker.getUrlLink());
		action.setToolTip(tracker.getInterwikiLink());
		return action;
	}

	/**
	 * Creates a Trackers section.
	 */
	protected static ActionItem createTrackersBreadCrumbItem(ProjectDto project, HttpServletRequest request) {
		ActionItem action = new ActionItem("Trackers", request.getContextPath() + project.getUrlLink() + "/tracker");
		action.setToolTip("Trackers");
		return action;
	}

	/**
	 * Creates a {@link ActionItem} for given tracker.
	 */
	protected static ActionItem createTrackerBreadCrumbItem(TrackerDto tracker, HttpServletRequest request) {
		ActionItem action =  new ActionItem(tracker.getName(), request.getContextPath() + tracker.getUrlLink());
		action.setToolTip(tracker.getInterwikiLink());
		return action;
	}

	/**
	 * Creates a {@link ActionItem} for given {@link TrackerItemDto}.
	 */
	protected static ActionItem createTrackerItemBreadCrumbItem(TrackerItemDto trackerItem, HttpServletRequest request) {
		// Falls back to getKeyAndId when the name is empty, so the label is never blank for a
		// named-less item.
		ActionItem action =  new ActionItem(StringUtils.defaultIfEmpty(trackerItem.getName(), trackerItem.getKeyAndId()), request.getContextPath() + trackerItem.getUrlLink());
		action.setToolTip(trackerItem.getInterwikiLink());
		return action;
	}
	/**
	 * Creates a Reports section.
	 */
	protected static ActionItem createReportsBreadCrumbItem(ProjectDto project, HttpServletRequest request) {
		ActionItem action = new ActionItem("Reports", request.getContextPath() + "/proj/report.do?proj_id=" + project.getId());
		action.setToolTip("Reports");
		return action;
	}

	/**
	 * Creates a Builds section.
	 */
	protected static ActionItem createBuildsBreadCrumbItem(ProjectDto project, HttpServletRequest request) {
		ActionItem action = new ActionItem("Builds", request.getContextPath() + "/proj/build.do?proj_id=" + project.getId());
		action.setToolTip("Builds");
		return action;
	}

	/**
	 * Creates a {@link ActionItem} for given build.
	 */
	protected static ActionItem createBuildBreadCrumbItem(BuildDto build, HttpServletRequest request) {
		ActionItem action = new ActionItem(build.getName(), request.getContextPath() + "/proj/listLogs.do?proj_id=" + build.getId());
		action.setToolTip(build.getInterwikiLink());
		return action;
	}
	/**
	 * Creates a Forums section.
	 */
	protected static ActionItem createForumsBreadCrumbItem(ProjectDto project, HttpServletRequest request) {
		ActionItem action = new ActionItem("Forums", request.getContextPath() + "/proj/forum.do?proj_id=" + project.getId());
		action.setToolTip("Forums");
		return action;
	}
	/**
	 * Creates a Forum section.
	 */
	protected static ActionItem createForumBreadCrumbItem(ForumDto forum, HttpServletRequest request) {
		ActionItem action = new ActionItem(forum.getName(), request.getContextPath() + forum.getUrlLink());
		action.setToolTip(forum.getInterwikiLink());
		return action;
	}
	/**
	 * Creates a Forum Post section.
	 */
	protected static ActionItem createForumPostBreadCrumbItem(ForumPostDto forumPost, HttpServletRequest request) {
		// The post entry has no URL, so it always renders as a span even when it is last and
		// linkLast is true.
		ActionItem action = new ActionItem(forumPost.getSubject(), null);
		action.setToolTip(forumPost.getInterwikiLink());
		return action;
	}
}
