/*
 * Renders the breadcrumb navigation for the current page as a JSP tag. The chain runs from the
 * project list through the project down to the page's subject, which may be a wiki page, tracker,
 * document, tracker item, SCM repository, pull request or commit. doStartTagInternal finds the
 * subject through getProjectAware and builds an ActionItem list with getBreadCrumbItems and its
 * create* helpers. It writes that list inside a div and leaves a tail span open, so the tag body
 * lands inside it. doEndTag builds the list again for the trailing id, adds a version marker and a
 * comment bubble when they apply, closes the tail and resets some attributes. The subject is
 * cached in projectAware between the two calls, so code that reads that field depends on
 * getProjectAware having run first.
 */
package com.oblavel.codebeamer.taglib.breadcrumb;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.config.BreadcrumbsConfig;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.review.ReviewController;
import com.oblavel.codebeamer.controller.support.review.ReviewSupport;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.ScmRepositoryDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemRowHandler;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmPullRequestDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.ArtifactAttachmentGroup;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator;
import com.oblavel.codebeamer.utils.FancyDateFormat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.web.servlet.tags.RequestContextAwareTag;

/**
 * Tag for generating the HTML markup for the breadcrumbs navigation links.
 */
public class BreadCrumbsTag extends RequestContextAwareTag {

	/**
	 * Used only to warn about a personal wiki page whose owner is null.
	 */
	private static final Logger log = Logger.getLogger(BreadCrumbsTag.class);

	//
	// Start bean definitions
	private ProjectAwareDto projectAware;

	/**
	 * Show the project navigation path link
	 */
	private boolean showProjects = true;

	/**
	 * The last link in the navigation path.
	 */
	private boolean showLast = true;

	/**
	 * Display the name of the last item as a link.
	 */
	private boolean linkLast = true;

	/**
	 * Display the DTO primary key after the last breadcrumbs table element
	 */
	private boolean showTrailingId = true;

	/**
	 * When true, the tracker item, artifact parent and repository template chains keep only the
	 * nearest entries and put a '...' entry in place of the rest. doEndTag does not reset it.
	 */
	private boolean onlyShowImmediateParent = false;

	/**
	 * The most entries kept from each ancestor chain before a '...' entry is added. A value of -1
	 * or less turns the cut off. This class has no setter for it, so it stays 5 here.
	 */
	private int limitIntermediatePathLength = 5;

	/**
	 * Link target of the comment bubble
	 */
	private String commentsUrl;
	/**
	 * doEndTag only checks this for null: a non-null value turns on the version marker. The URL
	 * itself is never written out.
	 */
	private String historyUrl;

	/**
	 * Should we use a strong body?
	 */
	private boolean strongBody = false;

	/**
	 * A single shared '...' entry with a null URL, so appendBreadCrumbsList renders it as a plain
	 * span and not a link. It is also returned for a null reference or a blank name. Every tag
	 * instance uses this one object, so nothing may modify it, for example through setToolTip.
	 */
	private static final ActionItem MORE_ACTION = new ActionItem("...", null);

	/**
	 * Resolves the subject lazily and caches it in projectAware until doEndTag clears it. An
	 * explicitly set value wins; otherwise the subject comes from the PROJECT_AWARE_DTO request
	 * attribute. May return null when neither is present.
	 */
	public ProjectAwareDto getProjectAware() {
		if (projectAware == null) {
			HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
			if ((projectAware = (ProjectAwareDto)request.getAttribute("PROJECT_AWARE_DTO")) != null) {
				// When the DTO_BASELINE_ID attribute leads to a baseline, the subject is wrapped
				// in a revision at its own current version so later links resolve under that
				// baseline. Subjects that are neither ArtifactDto nor TrackerItemDto stay
				// unwrapped.
				Baseline baseline = ArtifactDaoImpl.getInstance().getBaseline((Integer)request.getAttribute("DTO_BASELINE_ID"));
				if (baseline != null) {
					if (projectAware instanceof ArtifactDto) {
						ArtifactDto artifact = (ArtifactDto)projectAware;
						projectAware = new ArtifactRevision<>(artifact, artifact.getVersion(), baseline);
					} else if (projectAware instanceof TrackerItemDto) {
						TrackerItemDto item = (TrackerItemDto)projectAware;
						projectAware = new TrackerItemRevisionDto(item, item.getVersion(), baseline);
					}
				}
			}
		}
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

	public boolean isShowTrailingId() {
		return showTrailingId;
	}

	public void setShowTrailingId(boolean showTrailingId) {
		this.showTrailingId = showTrailingId;
	}

	public boolean isOnlyShowImmediateParent() {
		return onlyShowImmediateParent;
	}

	public void setOnlyShowImmediateParent(boolean onlyShowImmediateParent) {
		this.onlyShowImmediateParent = onlyShowImmediateParent;
	}

	// End of bean definitions

	/**
	 * @return the commentsUrl
	 */
	public final String getCommentsUrl() {
		return commentsUrl;
	}

	/**
	 * @param commentsUrl the commentsUrl to set
	 */
	public final void setCommentsUrl(String commentsUrl) {
		this.commentsUrl = commentsUrl;
	}

	/**
	 * @return the historyUrl
	 */
	public final String getHistoryUrl() {
		return historyUrl;
	}

	/**
	 * @param historyUrl the historyUrl to set
	 */
	public final void setHistoryUrl(String historyUrl) {
		this.historyUrl = historyUrl;
	}

	/**
	 * @return the strongBody
	 */
	public final boolean isStrongBody() {
		return strongBody;
	}

	/**
	 * @param strongBody the strongBody to set
	 */
	public final void setStrongBody(boolean strongBody) {
		this.strongBody = strongBody;
	}

	/**
	 * The start of the body.
	 */
	@Override
	protected int doStartTagInternal() throws IOException {
		// Must run before projectAware is read below, because this call is what fills the field
		// through getProjectAware.
		List<ActionItem> breadCrumbItems = extractBreadCrumbItemsFromContext();

		StringBuilder buf = new StringBuilder(300);

		String extraClass = "";
		// The two-line layout is used only when a subject exists, whether it was set as an
		// attribute or found in the request.
		if (projectAware != null) {
			extraClass = "two-line";
		}

		if (strongBody) {
			extraClass += " strong";
		}

		buf.append("<div id='breadcrumbs' class='" + extraClass + "'>");

		// Writes the items and, in every path with at least one item or with strongBody, closes
		// the div and opens the summary span that the next line closes.
		appendBreadCrumbsList(buf, breadCrumbItems);

		// close the summary and open the tail, which is closed in doEndTag()
		buf.append("</span>");
		// This tail span stays open while the tag body is rendered; doEndTag writes its closing
		// span.
		buf.append("<span class=\"breadcrumbs-summary " + (strongBody ? " strong " : "") + " tail\">");
		

		JspWriter out = pageContext.getOut();
		out.write(buf.toString());

		// EVAL_BODY_INCLUDE writes the body content straight into the open tail span, between this
		// output and doEndTag's.
		return EVAL_BODY_INCLUDE;
	}

	@Override
	public int doEndTag() throws JspException {
		HttpServletRequest request = (HttpServletRequest)this.pageContext.getRequest();
		UserDto user = ControllerUtils.getCurrentUser(request);
		StringBuilder buf = new StringBuilder(500);

		if (showTrailingId) {
			// The start tag keeps no copy of the list, so it is rebuilt here in full. Only the
			// last entry's tooltip is used, as the title of the id marker.
			List<ActionItem> breadCrumbItems = extractBreadCrumbItemsFromContext();
			buf.append(getLastItemIdMarkup(breadCrumbItems));
		}

		if (showLast) {
			// isVersionedEntity limits the marker to artifacts, artifact revisions and tracker
			// item revisions. A plain TrackerItemDto gets no marker unless getProjectAware wrapped
			// it because of a baseline.
			if (isVersionedEntity(projectAware) && historyUrl != null) {
				Integer version = null;
				Integer headRevision = null;
				if (projectAware instanceof ArtifactDto) {
					ArtifactDto art = (ArtifactDto)projectAware;
					version = art.getVersion();
					headRevision = art.getHeadRevision();
				} else if (projectAware instanceof ArtifactRevision) {
					@SuppressWarnings("rawtypes")
					ArtifactRevision rev = (ArtifactRevision)projectAware;
					ArtifactDto art = (ArtifactDto)rev.getDto();
					version = art.getVersion();
					headRevision = art.getHeadRevision();
				} else {
					// Only TrackerItemRevisionDto can reach this branch, given the
					// isVersionedEntity check. The head version comes from the cached current
					// item; if that lookup finds nothing, headRevision stays null and the marker
					// shows as non-head.
					TrackerItemRevisionDto rev = (TrackerItemRevisionDto)projectAware;
					version = rev.getDto().getVersion();
					TrackerItemDto head = EntityCache.getInstance(user).getTrackerItem(rev.getId());
					if (head != null) {
						headRevision = head.getVersion();
					}
				}
				// Example: version 3 with head 5 gives class 'high' and the text 'v3'. Version 5
				// with head 5 gives an unhighlighted 'HEAD / v5'. A null version is never treated
				// as head.
				boolean isHeadRevision = (version != null) && version.equals(headRevision);

				// A null title from the helper becomes an empty attribute, and the text is
				// HTML-escaped because it contains a user name.
				String title = StringEscapeUtils.escapeHtml(StringUtils.trimToEmpty(getVersionHistoryTitle(request, projectAware)));

				buf.append("<span class=\"id-version-separator\">/</span>")
				   .append("<span class=\"breadcrumbs-item-version " + (isHeadRevision ? "" : "high")+ "\" ")
				   .append(" title=\"").append(title).append("\">")
				   .append(isHeadRevision ? "HEAD / " : "")
				   .append("v")
				   .append(version)
				   .append("</span>");
			}


			// The bubble appears only for a plain ArtifactDto; an ArtifactRevision wrapper gets
			// none.
			if (projectAware instanceof ArtifactDto && commentsUrl != null) {
				ArtifactDto reference = (ArtifactDto)projectAware;
				// With no current user the list is empty, so the bubble still renders and shows 0.
				List<ArtifactAttachmentGroup> comments = user != null ? ArtifactManager.getInstance().getArtifactAttachmentGroups(user, reference) : Collections.emptyList();
				if (comments != null) {
					buf .append("<a href=\"").append(commentsUrl).append("\" title=\"").append(comments.size()).append(" comments added\">")
						.append("<span class=\"comment-bubble\">")
						.append(comments.size())
						.append("</span>")
						.append("<div class=\"comment-bubble-arrow\"></div></a>");
				}
			}

		}

		// Closes the tail span opened in doStartTagInternal.
		buf.append("</span>");

		try {
			pageContext.getOut().write(buf.toString());
		} catch (IOException e) {
			throw new JspException(e);
		}

		// Clear out properties for next unit
		projectAware = null;
		// Only projectAware and these three flags return to their defaults for the next use of the
		// instance. showTrailingId, onlyShowImmediateParent, strongBody and both URLs keep their
		// last values.
		showProjects = true;
		showLast = true;
		linkLast = true;

		return super.doEndTag();
	}

	/**
	 * Builds a tooltip such as '<formatted date> by <name>'. The user's own date pattern and time
	 * zone are used when someone is logged in; otherwise the configured default pattern is used.
	 * Returns null for other DTO types, or when the date or the modifier is missing.
	 */
	private String getVersionHistoryTitle(HttpServletRequest request, ProjectAwareDto dto) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		String datePattern = user != null ? user.getDateTimeFormatPattern() : Config.getDateTimeFormat();
		FancyDateFormat dateFormat = FancyDateFormat.getInstance(datePattern, user != null ? user.getTimeZone() : null, request.getLocale(), ControllerUtils.getMessageSource(request));
		Date lastModifiedAt = null;
		UserDto lastModifiedBy = null;

		if (dto instanceof ArtifactDto) {
			ArtifactDto artifact = (ArtifactDto)dto;
			lastModifiedAt = artifact.getLastModifiedAt();
			lastModifiedBy = artifact.getLastModifiedBy();
		} else if (dto instanceof TrackerItemRevisionDto) {
			TrackerItemRevisionDto revision = (TrackerItemRevisionDto)dto;
			// A tracker item revision takes its submitter and submission time from the wrapped
			// revision, not from the head item.
			lastModifiedAt = revision.getDto().getSubmittedAt();
			lastModifiedBy = revision.getDto().getSubmitter();
		}


		if(lastModifiedAt != null && lastModifiedBy != null) {
			String title = dateFormat.format(lastModifiedAt) + " "
					+ ArtifactManager.getInstance().getText(request, "document.lastModifiedBy.short", "by") + " "
					+ lastModifiedBy.getName();
			return title;
		}

		return null;
	}

	/**
	 * Decides which subjects get a version marker in doEndTag; it is also what makes the cast to
	 * TrackerItemRevisionDto there hold.
	 */
	private boolean isVersionedEntity(ProjectAwareDto dto) {
		return dto instanceof ArtifactDto || dto instanceof ArtifactRevision  || dto instanceof TrackerItemRevisionDto;
	}

	/**
	 * Shared by both tag callbacks. It also fills projectAware through getProjectAware as a side
	 * effect.
	 */
	protected List<ActionItem> extractBreadCrumbItemsFromContext() {
		HttpServletRequest request = (HttpServletRequest)this.pageContext.getRequest();

		ProjectDto project = ControllerUtils.getCurrentProject(request);
		ProjectAwareDto subject = getProjectAware();

		if (subject != null) {
			// The subject's own project takes precedence over the current project of the request,
			// so the project entry always matches the subject.
			project = subject.getProject();
		}

		return getBreadCrumbItems(request, project, subject);
	}

	/**
	 * Writes the items inside the open div. Unless strongBody is set, the last item is moved into
	 * a new summary span by closing the div first. With strongBody, every item stays in the div
	 * and the summary span is opened after the loop.
	 */
	private void appendBreadCrumbsList(StringBuilder buf, List<ActionItem> breadCrumbItems) {
		boolean first = true;

		for (int i = 0; i < breadCrumbItems.size(); ++i) {
			ActionItem action = breadCrumbItems.get(i);

			boolean hasNext = i < breadCrumbItems.size() - 1;
			boolean isLast = i == breadCrumbItems.size() - 1;
			// Both branches of the ternary equal hasNext, so separators go only before inner
			// items. For items A, B, C, a separator is written before B only, and C goes into the
			// summary.
			boolean showSeparatorBeforeItem = !first && (showLast ? hasNext : !isLast);

			if (showSeparatorBeforeItem) {
				buf.append("<span class='breadcrumbs-separator'>&raquo;</span>");
			}

			first = false;
			// hasNext picks which configured maximum width applies: inner entries use the label
			// size, the last entry uses the last-label size.
			String label = StringEscapeUtils.escapeHtml(abbreviateLabel(action.getLabel(), hasNext));
			String title = getTooltip(action);

			// With showLast false, the last label is dropped entirely, but the summary span is
			// still opened when strongBody is off.
			if (!showLast && !hasNext) {
				if (!showLast && !hasNext && !strongBody) { // in wiki pages, we might not show the last entry, but still we create a summary
					buf.append("</div><span class=\"breadcrumbs-summary\">");
				}
			} else if (action.getUrl() != null && (linkLast || hasNext)) {
				if (!hasNext && !strongBody) {
					buf.append("</div><span class=\"breadcrumbs-summary\">");
				}

				// generated-link is always the first class attribute; an item's CSS class adds a
				// second attribute after it.
				buf.append("<a class=\"generated-link\" href=\"").append(action.getUrl()).append("\"");

				if (StringUtils.isNotEmpty(action.getCssClass())) {
					buf.append(" class=\"").append(action.getCssClass()).append('\"');
				}

				if (title != null) {
					buf.append(" title=\"").append(title).append("\"");
				}

				buf.append(">").append(label).append("</a>");

			} else {
				// Same summary handling as the link branch, so the last item lands in the summary
				// whether or not it is linked.
				if (!hasNext && !strongBody) {
					buf.append("</div><span class=\"breadcrumbs-summary\">");
				}

				buf.append("<span");

				if (StringUtils.isNotEmpty(action.getCssClass())) {
					buf.append(" class=\"").append(action.getCssClass()).append('\"');
				}

				if (title != null) {
					buf.append(" title=\"").append(title).append("\"");
				}

				buf.append(">").append(label).append("</span>");
			}

		}

		// close & open tiny bits for the summary
		if (strongBody) {
			// With strongBody, the summary is opened only here, after all items, and carries the
			// strong class.
			buf.append("</div><span class=\"breadcrumbs-summary strong\">");
		}
	}

	/**
	 * Shortens a label according to BreadcrumbsConfig. The last entry stays untouched unless
	 * abbreviateLast is enabled. A missing or non-positive width also leaves the label unchanged.
	 */
	private String abbreviateLabel(String label, boolean hasNext) {
		BreadcrumbsConfig breadcrumbsConfig = Config.getBreadcrumbsConfig();
		if (!breadcrumbsConfig.isAbbreviateLast() && !hasNext) {
			return label;
		}

		Integer maxWidth = hasNext ? breadcrumbsConfig.getLabelMaxSize() : breadcrumbsConfig.getLastLabelMaxSize();
		if (maxWidth == null || maxWidth.intValue() <= 0) {
			return label;
		}

		if (breadcrumbsConfig.isMiddle()) {
			String replacement = breadcrumbsConfig.getReplacementString();
			if (StringUtils.isBlank(replacement)) {
				replacement = "~";
			}
			// Middle mode keeps maxWidth original characters. Example: 'ABCDEFGHIJ' with width 4
			// and '~' becomes 'AB~IJ'. A blank replacement falls back to '~'.
			return StringUtils.abbreviateMiddle(label, replacement, maxWidth.intValue() + replacement.length());
		}

		// commons-lang abbreviate counts the '...' within maxWidth and rejects widths below 4.
		return StringUtils.abbreviate(label, maxWidth);
	}

	/**
	 * The tooltip is the label, followed by ' - ' and the item's tooltip when that is not blank.
	 * The whole string is HTML-escaped for use in a title attribute.
	 */
	private String getTooltip(ActionItem actionItem) {
		StringBuffer buffer = new StringBuffer(100);
		buffer.append(actionItem.getLabel());
		if (StringUtils.isNotBlank(actionItem.getToolTip())) {
			buffer.append(" - ");
			buffer.append(actionItem.getToolTip());
		}

		return StringEscapeUtils.escapeHtml(buffer.toString());
	}

	/**
	 * Builds the ordered path from left to right: the 'Projects' entry if enabled, the project,
	 * then entries chosen by the subject's runtime type. Revision wrappers are unwrapped first,
	 * keeping their baseline so the links point into it.
	 */
	protected List<ActionItem> getBreadCrumbItems(HttpServletRequest request, ProjectDto project, ProjectAwareDto subject) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		List<ActionItem> breadCrumbItems = new ArrayList<ActionItem>();
		ActionItem action = null;

		// 'Projects', if required
		if (showProjects) {
			action = new ActionItem(getText("Projects", "Projects"), request.getContextPath() + "/listProjects.spr");
			breadCrumbItems.add(action);
		}

		// The project, if any
		if (project != null) {
			action = new ActionItem(project.getName(), request.getContextPath() + project.getUrlLink());
			action.setToolTip(project.getInterwikiLink());
			action.setCssClass("projectBreadcrumb");
			breadCrumbItems.add(action);
		}

		// The project-aware DTO, if any
		Integer itemRevision = null;

		if (subject != null) {

			// Baseline, if there is a revision or tracker item revision
			Baseline baseline = null;

			if (subject instanceof ArtifactRevision) {
				@SuppressWarnings("rawtypes")
				ArtifactRevision revision = (ArtifactRevision)subject;
				subject = (ProjectAwareDto)revision.getDto();
				baseline = revision.getBaseline();
			} else if (subject instanceof TrackerItemRevisionDto) {
				TrackerItemRevisionDto revision = (TrackerItemRevisionDto)subject;
				subject = revision.getDto();
				baseline = revision.getBaseline();
				// Only a tracker item revision carries a specific item version, which
				// createItemBreadCrumbItems uses for the subject itself.
				itemRevision = revision.getVersion();
			}

			if (subject instanceof WikiPageDto) {
				WikiPageDto wikiPage = (WikiPageDto)subject;

				// A personal wiki page drops the 'Projects' and project entries and starts from
				// the owner's wiki.
				if (wikiPage.isUserPage()) {
					breadCrumbItems.clear();
				}

				breadCrumbItems.add(createWikiBreadCrumbItem(wikiPage, baseline, request));
				// A page without a parent shows only the wiki root entry. Otherwise the ancestors
				// follow, without the top page, and then the page itself.
				if (wikiPage.getParent() != null) {
					breadCrumbItems.addAll(createParentBreadCrumbItems(wikiPage.isUserPage() ? wikiPage.getOwner() : null, wikiPage, baseline, request, false));

					breadCrumbItems.add(createReferableBreadCrumbItem(new ArtifactRevision<ArtifactDto>(wikiPage, null, baseline), wikiPage.getName(), request.getContextPath()));
				}
			} else if (subject instanceof ScmRepositoryDto) {
				// A repository's path is the repository section, then its template chain from the
				// oldest template down to the repository.
				ScmRepositoryDto repository = (ScmRepositoryDto)subject;
				breadCrumbItems.add(createScmRepositoryBreadCrumbItem(repository.getProject(), request));
				breadCrumbItems.addAll(createScmRepositoryBreadCrumbItems(repository, null, request));

			} else if (subject instanceof TrackerDto) {
				TrackerDto tracker = (TrackerDto)subject;
				// A tracker with a parent sits in the document tree, repository-type trackers sit
				// under SCM, and all others sit under Trackers.
				if (tracker.getParent() != null) {
					breadCrumbItems.add(createDocumentsBreadCrumbItem(tracker.getProject(), request));
					breadCrumbItems.addAll(createParentBreadCrumbItems(null, tracker, baseline, request, true));
				} else if (TrackerTypeDto.isRepositoryType(tracker.getType())) {
					breadCrumbItems.add(createScmRepositoryBreadCrumbItem(tracker.getProject(), request));
				} else {
					breadCrumbItems.add(createTrackersBreadCrumbItem(tracker.getProject(), request));
				}
				breadCrumbItems.add(createTrackerBreadCrumbItem(tracker, baseline, request));

			} else if (subject instanceof ArtifactDto) {
				ArtifactDto artifact = (ArtifactDto)subject;
				if (artifact.getProject() != null) {
					// An artifact where isA(5) holds and that has no parent goes under Reports;
					// any other artifact with a project goes under Documents.
					if (artifact.isA(5) && artifact.getParent() == null) {
						breadCrumbItems.add(createReportsBreadCrumbItem(artifact.getProject(), request));
					} else {
						breadCrumbItems.add(createDocumentsBreadCrumbItem(artifact.getProject(), request));
					}
				}
				breadCrumbItems.addAll(createParentBreadCrumbItems(null, artifact, baseline, request, true));
				breadCrumbItems.add(createReferableBreadCrumbItem(new ArtifactRevision<ArtifactDto>(artifact, null, baseline), artifact.getName(), request.getContextPath()));
			} else if (subject instanceof ScmPullRequestDto) {
				ScmPullRequestDto pullRequest = (ScmPullRequestDto)subject;
				// This uses the project resolved from the request or subject, not the target
				// repository's project. Links carry the '/pullrequests' suffix.
				breadCrumbItems.add(createScmRepositoryBreadCrumbItem(project, request));
				breadCrumbItems.addAll(createScmRepositoryBreadCrumbItems(pullRequest.getTargetRepository(), "/pullrequests", request));
				breadCrumbItems.addAll(createItemBreadCrumbItems(pullRequest, null, request, itemRevision));
			} else if (subject instanceof ScmChangeSetDto) {
				ScmChangeSetDto commit = (ScmChangeSetDto)subject;
				ScmRepositoryDto repository = commit.getRepository();
				// A commit shows its repository only, without that repository's template chain.
				breadCrumbItems.add(createScmRepositoryBreadCrumbItem(repository.getProject(), request));
				breadCrumbItems.add(createReferableBreadCrumbItem(repository, repository.getName(), request.getContextPath()));
				breadCrumbItems.add(createScmChangeSetBreadCrumbItem(commit, request));
			} else if (subject instanceof TrackerItemDto) {
				TrackerItemDto trackerItem = (TrackerItemDto)subject;
				TrackerDto tracker = trackerItem.getTracker();
				if (baseline != null) {
					// Under a baseline, the tracker as it was at that baseline is used, if the
					// revision found is a tracker, so its name and parent match the snapshot.
					ArtifactRevision<ArtifactDto> trackerRevision = ArtifactManager.getInstance().findRevision(user, tracker.getId(), baseline.getId());
					if (trackerRevision.getDto() instanceof TrackerDto) {
						tracker = (TrackerDto)trackerRevision.getDto();
					}
				}
				if (tracker.getParent() != null) {
					breadCrumbItems.add(createDocumentsBreadCrumbItem(tracker.getProject(), request));
					breadCrumbItems.addAll(createParentBreadCrumbItems(null, tracker, baseline, request, true));
				} else if (TrackerTypeDto.isRepositoryType(tracker.getType())) {
					breadCrumbItems.add(createScmRepositoryBreadCrumbItem(tracker.getProject(), request));
				} else {
					breadCrumbItems.add(createTrackersBreadCrumbItem(tracker.getProject(), request));
				}

				// Items on a branch link to the branch view instead of the tracker.
				if (trackerItem.isBranchItem()) {
					breadCrumbItems.add(createTrackerBranchBreadCrumbItem(tracker, trackerItem.getBranch(), baseline, request));
				} else {
					breadCrumbItems.add(createTrackerBreadCrumbItem(tracker, baseline, request));
				}

				// The item path is skipped only for the special review item in the review tracker;
				// if no review tracker exists, the path is always added.
				if (ReviewSupport.getInstance().getReviewTracker()==null || !ReviewSupport.getInstance().getReviewTracker().equals(trackerItem.getTracker()) || !ReviewController.REVIEWS_REVIEW_ID.equals(trackerItem.getId())) {
					breadCrumbItems.addAll(createItemBreadCrumbItems(trackerItem, baseline, request, itemRevision));
				}
			}
		}

		return breadCrumbItems;
	}

	/**
	 * Builds the root entry for a wiki page. Project pages link to the project wiki, or to its
	 * homepage under a baseline. Tracker pages go to Trackers, and personal pages go to the user
	 * area.
	 */
	protected ActionItem createWikiBreadCrumbItem(WikiPageDto wikipage, Baseline baseline, HttpServletRequest request) {
		ActionItem action = null;
		if (wikipage.isProjectPage() || wikipage.isProjectNavigationBarPage()) {
			if (baseline == null) {
				action = new ActionItem(getText("Wiki", "Wiki"), request.getContextPath() + wikipage.getProject().getUrlLink());
			} else {
				WikiPageDto homepage = null;
				if (wikipage.isProjectHomePage()) {
					homepage = wikipage;
				} else {
					// A non-homepage uses a stub page that carries only the project's homepage id,
					// enough to build a baselined link.
					homepage = new WikiPageDto(wikipage.getProject(), 6);
					homepage.setId(wikipage.getProject().getWikiHomepageId());
				}
				action = createReferableBreadCrumbItem(new ArtifactRevision<ArtifactDto>(homepage, null, baseline), getText("Wiki", "Wiki"), request.getContextPath());
			}
		} else if (wikipage.isTrackerPage()) {
			action = new ActionItem(getText("Trackers", "Trackers"), request.getContextPath() + wikipage.getProject().getUrlLink() + "/tracker");
		} else {
			UserDto owner = wikipage.getOwner();
			if (owner == null) {
				// A page with no owner still gets a generic label, so the path is never missing
				// its root.
				action = new ActionItem(getText("user.wikipage.withoutName", "Personal Wiki"), request.getContextPath() + "/user");
				log.warn("Owner of wiki page " + wikipage + " is null!");
			} else {
				String ownerUserName = UserManager.getInstance().getAliasName(owner);
				action = new ActionItem(getText("user.wikipage.name", ownerUserName + "'s Personal Wiki", ownerUserName), request.getContextPath() + "/user");
				action.setToolTip(getText("user.wikipage.name", owner.getRealName(), owner.getRealName()));
			}
		}
		return action;
	}

	/**
	 * Walks from the item up through its parent items, adding each entry at the front so the
	 * result reads root first. Names are reloaded when they come out empty, and the walk stops
	 * early with a '...' entry when a limit is reached.
	 */
	protected List<ActionItem> createItemBreadCrumbItems(TrackerItemDto item, Baseline baseline, HttpServletRequest request, Integer itemRevision) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerItemDao trackerItemDao = getRequestContext().getWebApplicationContext().getBean("trackerItemDao", TrackerItemDao.class);
		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
		List<ActionItem> path = new ArrayList<ActionItem>(4);
		int count = 1;

		while (item != null && item.getId() != null) {
			TrackerLayoutLabelDto nameField = resolver.getBasicLayout(item.getTracker().getId()).getField(TrackerLayoutLabelDto.NAME_LABEL_ID);
			// Under a baseline, each item's version comes from the baseline; without one, only the
			// first item can have a version, from itemRevision.
			Integer version = baseline != null ? baseline.getItemRevision(item.getId()) : itemRevision;
			ReferenceDto<TrackerItemDto> ref = null;
			String name = "--";
			// A hidden name shows as '--'. Because that text is not empty, no reload is attempted
			// for it.
			if (isNameVisible(request, item)) {
				name = nameField != null ? (String)nameField.getValue(item) : item.getName();
			}
			// An empty visible name triggers a reload. It uses the baseline snapshot, the
			// requested revision, or the stored item, and falls back to the item as given when
			// nothing is found.
			if (StringUtils.isEmpty(name)) {
				if (version != null && baseline != null) {
					ref = loadItemUnderBaseline(item, baseline, resolver);
				} else if (version != null && itemRevision != null) {
					ref = trackerItemDao.findRevision(user, item.getId(), itemRevision);
				} else {
					ref = ReferenceDto.of(trackerItemDao.checkItem(item));
				}

				if (ref != null && ref.getDto() != null) {
					item = ref.getDto();
					name = nameField != null ? (String)nameField.getValue(item) : item.getName();
				} else {
					ref = ReferenceDto.of(item);
				}
			} else if (version != null) {
				ref = new TrackerItemRevisionDto(item, version, baseline);
			} else {
				ref = ReferenceDto.of(item);
			}

			// Adding at index 0 gives the order root first.
			path.add(0, createTrackerItemBreadCrumbItem(ref, name, request));

			// Once the item and its direct parent are in the path and a further ancestor exists,
			// '...' is added at the front and the walk stops.
			if (onlyShowImmediateParent && path.size() == 2 && item.getParentItem() != null) {
				path.add(0, MORE_ACTION);
				return path;
			}

			// Example with the default 5: after the fifth entry, '...' is added in front. This
			// check does not look at whether a further parent exists.
			if (limitIntermediatePathLength > -1 && count >= limitIntermediatePathLength) {
				path.add(0, MORE_ACTION);
				return path;
			}

			item = item.getParentItem();
			count++;
			itemRevision = null; // only the item from the DTO hierarchy has a specific revision, all parent elements have to be HEADs
		}


		return path;

	}

	/**
	 * Restores the item at its baseline revision, limited to a fixed set of field ids plus the
	 * permission reference fields from TrackerItemRowHandler.
	 */
	private ReferenceDto<TrackerItemDto> loadItemUnderBaseline(TrackerItemDto item, Baseline baseline, TrackerItemFieldHandler resolver) {
		// The fields are copied into an ArrayList because Arrays.asList is fixed-size and the
		// addAll below would fail on it.
		Collection<Integer> fields = new ArrayList<Integer>(Arrays.asList(
				Integer.valueOf(3),
				Integer.valueOf(4),
				Integer.valueOf(6),
				Integer.valueOf(76)));
		fields.addAll(TrackerItemRowHandler.RESOLVE_PERMISSION_REFS);
		// restore only the listed fields of the item at its baseline revision
		ReferenceDto<TrackerItemDto> ref = ReferenceDto.of(resolver.restore(item, baseline.getItemRevision(item.getId()), fields, null));
		return ref;

	}


	/**
	 * Runs a layout decorator over this one item to find out whether the current request may see
	 * its name.
	 */
	private boolean isNameVisible(HttpServletRequest request, TrackerItemDto item) {
		TrackerSimpleLayoutDecorator decorator = new TrackerSimpleLayoutDecorator(request);
		decorator.initRow(item, 0, 0);
		return decorator.isNameVisible();
	}

	/**
	 * Returns entries for the artifact's ancestor chain. The list is ordered from the top, with
	 * the artifact itself last when its revision appears in the chain. Any failure is logged, and
	 * whatever entries were built so far are returned.
	 */
	protected List<ActionItem> createParentBreadCrumbItems(UserDto user, ArtifactDto artifact, Baseline baseline, HttpServletRequest request, boolean includingTop) {
		List<ActionItem> items = Collections.emptyList();

		if (artifact != null) {
			try { 
				ArtifactDao artifactDao = getRequestContext().getWebApplicationContext().getBean("artifactDao", ArtifactDao.class);

				// Get the list of artifacts first
				List<ArtifactRevision<ArtifactDto>> path = artifactDao.getParentRevisions(new ArtifactRevision<ArtifactDto>(artifact, artifact.getVersion(), baseline));

				// The raw parent revisions are resolved into full revisions before their names are
				// used. A null or empty result yields the immutable empty list.
				path = artifactDao.findRevisions(path);
				if (path == null || path.size() <= 0) {
					return items;
				}

				items = new ArrayList<ActionItem>(path.size());

				// Drop the top element, unless it is requested
				if(!includingTop) {
					// Index 0 is the top of the chain; wiki pages drop it because the wiki root
					// entry already stands for it.
					ArtifactRevision<ArtifactDto> top = path.remove(0); 

					if(logger.isDebugEnabled()) {
						logger.debug("Removing top element:" + top);
					}
				}

				// Only the first hop is shown in full: '...' is added, followed by the last path
				// element.
				if (onlyShowImmediateParent && path.size() > 1) {
					addMoreActionAndLast(request, items, path);
					return items;
				}

				// Example: limit 5 with 7 path elements gives p0 to p4, '...', then p6. With 5 or
				// fewer, every element is listed with no marker.
				if (limitIntermediatePathLength > -1) {
					int limit = Math.min(limitIntermediatePathLength, path.size());
					for (int i = 0; i < limit; i++) {
						items.add(createReferableBreadCrumbItem(path.get(i), path.get(i).getName(), request.getContextPath()));
					}

					if (limitIntermediatePathLength < path.size()) {
						addMoreActionAndLast(request, items, path);
					}
					return items;
				}

				for (ArtifactRevision<ArtifactDto> revision : path) {
					items.add(createReferableBreadCrumbItem(revision, revision.getDto().getName(), request.getContextPath()));
				}

			} catch (Exception ex) {
				logger.error("createArtifactBreadCrumbItems(" + artifact + ") failed", ex);
			}
		}

		return items;
	}

	/**
	 * Appends the shared '...' entry, then the deepest element of the path.
	 */
	private void addMoreActionAndLast(HttpServletRequest request, List<ActionItem> items, List<ArtifactRevision<ArtifactDto>> path) {
		items.add(MORE_ACTION);
		ArtifactRevision<ArtifactDto> last = path.get(path.size() - 1);
		items.add(createReferableBreadCrumbItem(last, last.getDto().getName(), request.getContextPath()));
	}

	protected static ActionItem createReferableBreadCrumbItem(ReferableDto dto, String name, String contextPath) {
		return createReferableBreadCrumbItem(dto, name, null, contextPath);
	}

	/**
	 * Builds a link entry from any referable DTO, with its interwiki link as the tooltip.
	 */
	protected static ActionItem createReferableBreadCrumbItem(ReferableDto dto, String name, String urlSuffix, String contextPath) {
		// A null reference or a blank name yields '...' instead of an unlabeled or broken link.
		if (dto == null || StringUtils.isBlank(name)) {
			return MORE_ACTION;
		}

		// The suffix is appended only when it is not blank, for example '/pullrequests' for
		// repository links.
		String url = contextPath + dto.getUrlLink() + (StringUtils.isNotBlank(urlSuffix) ? urlSuffix : "");
		ActionItem action = new ActionItem(name, url);
		action.setToolTip(dto.getInterwikiLink());
		return action;
	}

	protected ActionItem createDocumentsBreadCrumbItem(ProjectDto project, HttpServletRequest request) {
		return new ActionItem(getText("Documents", "Documents"), request.getContextPath() + "/proj/doc.do?proj_id=" + project.getId());
	}

	protected ActionItem createCMDBBreadCrumbItem(ProjectDto project, HttpServletRequest request) {
		return new ActionItem(getText("CMDB", "CMDB"), request.getContextPath() + "/proj/cmdb.do?proj_id=" + project.getId());
	}

	protected ActionItem createTrackersBreadCrumbItem(ProjectDto project, HttpServletRequest request) {
		return new ActionItem(getText("Trackers", "Trackers"), request.getContextPath() + project.getUrlLink() + "/tracker");
	}

	protected ActionItem createTrackerBreadCrumbItem(TrackerDto tracker, Baseline baseline, HttpServletRequest request) {
		// Under a baseline, this links to the tracker's baselined URL; the label is localized
		// through TrackerManager.
		ActionItem action = new ActionItem(TrackerManager.getInstance().getName(request.getLocale(), tracker), request.getContextPath() + (baseline == null ? tracker.getUrlLink() : tracker.getUrlLinkBaselined(baseline.getId())));
		action.setToolTip(tracker.getInterwikiLink());
		return action;
	}

	protected ActionItem createTrackerBranchBreadCrumbItem(TrackerDto tracker, BranchDto branch, Baseline baseline, HttpServletRequest request) {
		// Labeled with the tracker's name but linked to the branch, in the branch's baselined form
		// when a baseline is given.
		ActionItem action = new ActionItem(TrackerManager.getInstance().getName(request.getLocale(), tracker), request.getContextPath() + (baseline == null ? branch.getUrlLink() : branch.getUrlLinkBaselined(baseline.getId())));
		action.setToolTip(branch.getInterwikiLink());
		return action;
	}

	/**
	 * An empty name falls back to the localized '[No Summary]' text.
	 */
	protected static ActionItem createTrackerItemBreadCrumbItem(ReferenceDto<TrackerItemDto> trackerItem, String name, HttpServletRequest request) {
		String noSummaryLabel = ControllerUtils.getMessageSource(request).getMessage("tracker.view.layout.document.no.summary", null, "[No Summary]", request.getLocale());
		ActionItem action = new ActionItem(StringUtils.defaultIfEmpty(name, noSummaryLabel), request.getContextPath() + trackerItem.getUrlLink());
		action.setToolTip(trackerItem.getInterwikiLink());
		return action;
	}

	protected ActionItem createReportsBreadCrumbItem(ProjectDto project, HttpServletRequest request) {
		return new ActionItem(getText("Reports", "Reports"), request.getContextPath() + "/proj/report.do?proj_id=" + project.getId());
	}

	protected ActionItem createScmRepositoryBreadCrumbItem(ProjectDto project, HttpServletRequest request) {
		return new ActionItem(getText("SCM Repository", "SCM Repository"), request.getContextPath() + "/proj/" + project.getId() + "/scm/repositories");
	}

	/**
	 * Follows the template chain from the repository up to its oldest template, adding each at the
	 * front so the oldest comes first.
	 */
	protected List<? extends ActionItem> createScmRepositoryBreadCrumbItems(ScmRepositoryDto repository, String urlSuffix, HttpServletRequest request) {
		ScmRepositoryDao dao = getRequestContext().getWebApplicationContext().getBean(ScmRepositoryDao.class);
		List<ActionItem> actions = new ArrayList<ActionItem>();
		int count = 1;

		while (repository != null) {
			actions.add(0, createReferableBreadCrumbItem(repository, repository.getName(), urlSuffix, request.getContextPath()));
			// A repository without a template ends the walk here, before the limit checks, so no
			// '...' is added in that case.
			if (repository.getTemplateId() == null) {
				break;
			} else {
				repository = dao.findById(repository.getTemplateId());
			}

			// After two entries, if another template exists, '...' is added at the front and the
			// walk stops.
			if (onlyShowImmediateParent && actions.size() == 2 && repository != null) {
				actions.add(0, MORE_ACTION);
				return actions;
			}

			if (limitIntermediatePathLength > -1 && count >= limitIntermediatePathLength) {
				actions.add(0, MORE_ACTION);
				return actions;
			}

			count++;
		}

		return actions;
	}

	protected ActionItem createScmChangeSetBreadCrumbItem(ScmChangeSetDto changeSet, HttpServletRequest request) {
		// The revision string is preferred; when it is empty, the numeric id labels the commit.
		String commitID = StringUtils.defaultIfEmpty(changeSet.getRevision(), String.valueOf(changeSet.getId()));
		ActionItem action = new ActionItem(getText("scm.commit.id", "Commit-" + commitID, commitID), request.getContextPath() + changeSet.getUrlLink());
		action.setToolTip(changeSet.getDescription());
		return action;
	}

	/**
	 * Looks up a localized message for the request; defaultMessage is used when the code is not
	 * found.
	 */
	private String getText(String code, String defaultMessage, Object... args) {
		return getRequestContext().getMessage(code, args, defaultMessage);
	}

	/**
	 * Returns empty markup for an empty list; otherwise the id marker is built with the last
	 * entry's tooltip.
	 */
	protected String getLastItemIdMarkup(List<ActionItem> breadCrumbItems) {
		if (!breadCrumbItems.isEmpty()) {
			ActionItem lastItem = breadCrumbItems.get(breadCrumbItems.size() - 1);
			return generateItemIdMarkup(lastItem);
		}

		return "";
	}

	/**
	 * Prints '#<id>' of the subject itself, not of the item passed in. It returns empty when there
	 * is no subject, the subject is not identifiable, or its id is null.
	 */
	protected String generateItemIdMarkup(ActionItem item) {
		if (projectAware == null || !(projectAware instanceof IdentifiableDto)) {
			return "";
		}

		IdentifiableDto iDto = (IdentifiableDto)projectAware;
		Integer itemId = iDto.getId();

		if (itemId == null) {
			return "";
		}

		String itemTitle = "";
		String interWikiLink = item.getToolTip();

		// The title is included only when the item has a non-blank tooltip, HTML-escaped since it
		// is placed inside an attribute.
		if (!StringUtils.isBlank(interWikiLink)) {
			itemTitle = " title=\"" + StringEscapeUtils.escapeHtml(interWikiLink) + "\"";
		}

		return "<span id=\"breadcrumbs-item-id\"" + itemTitle + ">#" + itemId + "</span>";
	}
}
