/*
 * Turns each row of a display-tag table of tracker items, or item revisions, into column values.
 * Export mode yields plain values; otherwise each value is an HTML fragment. Most columns have a
 * getSort... getter that returns the raw value used for ordering. startRow caches the row's item
 * id and layout, and every visibility check uses that layout, falling back to the static special
 * fields, through the field handler's access test. Subscriptions and referring-issue statistics
 * are loaded lazily once for the whole page and dropped again by finish or setPageItems.
 */
package com.oblavel.codebeamer.ui.view.table;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.bugs.TimeRecordingController;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.license.LicenseCodeImpl;
import com.oblavel.codebeamer.manager.EntityReferenceManager;
import com.oblavel.codebeamer.manager.SubscriptionManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.navigation.NavigationList;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerLayoutDaoImpl;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.DefaultPriorities;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.SubscriptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemStatsDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.UserType;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentGroup;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentRevision;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemFlagHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyLabelIdTranslator;
import com.oblavel.codebeamer.struts.ActionUtils;
import com.oblavel.codebeamer.taglib.NotificationBoxTag;
import com.oblavel.codebeamer.ui.view.IssueStatusStyles;
import com.oblavel.codebeamer.utils.DurationFormat;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.Collator;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.displaytag.model.Row;
import org.displaytag.model.TableModel;
import org.displaytag.properties.MediaTypeEnum;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Decorator class for querying tracker items. Limited solution based on
 * simple layout.
 *
 */
public class TrackerSimpleLayoutDecorator extends FancyDateDecorator {

	private static final Logger				log									= Logger.getLogger(TrackerSimpleLayoutDecorator.class);
	private static final LicenseCode		licenseCode							= LicenseCodeImpl.getInstance();
	private static final UserManager		userManager							= UserManager.getInstance();
	private static final TrackerItemManager	itemManager							= TrackerItemManager.getInstance();
	private static final EntityReferenceManager	referenceManager				= EntityReferenceManager.getInstance();
	/**
	 * Columns that tracker layouts may not define, keyed by label id. The static blocks below fill
	 * this map, and getField falls back to it when the row's layout has no field with the
	 * requested id.
	 */
	private static final Map<Integer, TrackerLayoutLabelDto> specialFields		= new HashMap<Integer, TrackerLayoutLabelDto>(4);

	public static final Integer NAME_LABEL_ID			= 3;
	public static final Integer DESCRIPTION_LABEL_ID	= 80;
	public static final Integer START_DATE_LABEL_ID		= 8;
	public static final Integer END_DATE_LABEL_ID		= 9;
	public static final Integer CLOSED_AT_LABEL_ID		= 81;
	public static final Integer ESTIMATED_H_LABEL_ID	= 10;
	public static final Integer SPENT_H_LABEL_ID		= 11;
	public static final Integer SPENT_ESTIMATED_ID		= 12;
	public static final Integer SUBMITTED_AT_LABEL_ID	= 4;
	public static final Integer MODIFIED_AT_LABEL_ID	= 74;
	public static final Integer ASSIGNED_AT_LABEL_ID	= 29;

	/**
	 * Pseudo-column with id 72. It is marked listable and readable and is registered in
	 * specialFields, so getField still returns a field for this id when the layout lacks it.
	 */
	public static final TrackerLayoutLabelDto projectColumn	= new TrackerLayoutLabelDto(72);
	static {
		projectColumn.setListable(Boolean.TRUE);
		projectColumn.setAccessPermissions(TrackerLayoutDaoImpl.READ_PERMISSION);
		specialFields.put(projectColumn.getId(), projectColumn);
	};

	/**
	 * Pseudo-column with id 78 and a fixed label. It is registered in specialFields like
	 * projectColumn, so visibility checks for it have a field to test.
	 */
	public static final TrackerLayoutLabelDto refererColumn	= new TrackerLayoutLabelDto(78);
	static {
		refererColumn.setListable(Boolean.TRUE);
		refererColumn.setAccessPermissions(TrackerLayoutDaoImpl.READ_PERMISSION);
		refererColumn.setLabel("Related by");
		specialFields.put(refererColumn.getId(), refererColumn);
	}

	/**
	 * Set by initFields. With the no-argument constructor it stays null until one of the init
	 * methods runs, and setUpNavigationList, getSubscription and convertUsersToString all
	 * dereference it.
	 */
	private HttpServletRequest request						= null;
	/**
	 * Injected by ControllerUtils.autoWire in initFields. getStatus uses it to wrap status names
	 * in their configured HTML style.
	 */
	@Autowired
	private IssueStatusStyles					issueStatusStyles;
	protected String							contextPath						= null;
	/**
	 * rowId and rowLayout cache the layout of the item last seen. getLayout() recomputes the
	 * layout whenever the current row's id differs, so a stale cache cannot leak into another row.
	 */
	private Integer								rowId;
	private TrackerLayoutDto					rowLayout;
	private TrackerItemFieldHandler				resolver;
	/**
	 * Only non-null after setUpNavigationList has run. In that case startRow appends every
	 * rendered row item, so the list mirrors the display order of the page.
	 */
	private NavigationList						taskNavigationList				= null;
	private Boolean								clearNavigationList				= Boolean.FALSE;
	/**
	 * Per-page cache of the user's subscriptions keyed by item id. getSubscriptions fills it on
	 * first use.
	 */
	private Map<Integer, SubscriptionDto>				subscriptions					= null;
	/**
	 * Per-page cache nested as item id, then field name, then issue type name, then statistics.
	 * loadReferringIssueStats fills it.
	 */
	private Map<Integer, Map<String, Map<String, TrackerItemStatsDto>>>	referringIssueStats				= null;
	/**
	 * Items supplied through setPageItems. loadReferringIssueStats uses them when no table model
	 * with a row page is available.
	 */
	private Collection<? extends TrackerItemDto> pageItems = null;

	/**
	 * The number formats are built in initFields from the inherited locale. The two decimal
	 * formats differ only in digit grouping.
	 */
	private NumberFormat						integerFormat;
	private NumberFormat						groupedDecimalFormat;
	private NumberFormat						nogroupDecimalFormat;
	private DurationFormat						durationFormat;

	/**
	 * Ratio returned by getSortSpentEstimatedHours when an estimate exists but no hours were
	 * recorded, so such rows sort as 0 rather than as missing.
	 */
	private static final Double				NULL_SPENT_HOURS					= new Double(0);

	/**
	 * Constructor for TrackerSimpleLayoutDecorator.
	 */
	public TrackerSimpleLayoutDecorator() {
		super();
	}

	/**
	 * Constructor for TrackerSimpleLayoutDecorator.
	 *
	 * @param request a {@link javax.servlet.http.HttpServletRequest} object.
	 */
	public TrackerSimpleLayoutDecorator(HttpServletRequest request) {
		// initFields reads from the request, so it only runs for a non-null request. A decorator
		// built with null must later go through an init method.
		super(request);
		if (request != null) {
			initFields(request);
		}
	}

	/**
	 * Runs after the superclass constructor or init, so the inherited locale and user it reads
	 * belong to the current request. It can run more than once; each run rebuilds the formats and
	 * the field handler.
	 */
	private void initFields(HttpServletRequest _request) {
		this.request = _request;
		// Performs the Spring-style injection of the @Autowired fields, such as issueStatusStyles,
		// using the request.
		ControllerUtils.autoWire(this, _request);
		
		this.contextPath = request.getContextPath();

		// Locale-aware whole-number format. renderFieldValue uses it for Integer values of fields
		// that have multipleSelection set.
		integerFormat = NumberFormat.getIntegerInstance(locale);

		groupedDecimalFormat = NumberFormat.getNumberInstance(locale);
		// Fixed two fraction digits. For example, 1234.5 becomes "1,234.50" in an English locale,
		// while nogroupDecimalFormat below gives "1234.50".
		groupedDecimalFormat.setMinimumFractionDigits(2);
		groupedDecimalFormat.setMaximumFractionDigits(2);

		nogroupDecimalFormat = NumberFormat.getNumberInstance(locale);
		nogroupDecimalFormat.setMinimumFractionDigits(2);
		nogroupDecimalFormat.setMaximumFractionDigits(2);
		nogroupDecimalFormat.setGroupingUsed(false);

		durationFormat = new DurationFormat();

		// The field handler for the current user. All visibility, editability and layout lookups
		// in this decorator go through it.
		this.resolver = TrackerItemFieldHandler.getInstance(this.user);
	}

	/** {@inheritDoc} */
	@Override
	public void init(PageContext context, Object decorated, TableModel tblModel) {
		// The superclass sets the page context and the export flag first. initFields then takes
		// the request from that page context.
		super.init(context, decorated, tblModel);
		initFields((HttpServletRequest)getPageContext().getRequest());
		// The session navigation list is only reset for on-screen rendering, and only when a
		// caller set clearNavigationList to TRUE before this init.
		if (!export && Boolean.TRUE.equals(clearNavigationList)) {
			setUpNavigationList();
		}
	}

	/** {@inheritDoc} */
	@Override
	public void init(HttpServletRequest _request, UserDto _user, Locale _locale, MediaTypeEnum mediaType) {
		super.init(_request, _user, _locale, mediaType);
		initFields(_request);
	}

	/** {@inheritDoc} */
	@Override
	public void finish() {
		// Drops the per-page caches and the row state so that a reused decorator reloads
		// subscriptions and statistics for the next table. The superclass finish runs last.
		if (this.subscriptions != null) {
			this.subscriptions.clear();
			this.subscriptions = null;
		}
		if (this.referringIssueStats != null) {
			this.referringIssueStats.clear();
			this.referringIssueStats = null;
		}
		this.rowId = null;
		this.rowLayout = null;
		this.resolver = null;
		this.pageItems = null;
		super.finish();
	}

	/**
	 * Supplies the items whose referring-issue statistics should be loaded when there is no table
	 * model. The cached maps belonged to the previous items, so they are discarded here.
	 */
	public void setPageItems(Collection<? extends TrackerItemDto> pageItems) {
		this.pageItems = pageItems;
		// cleanup after previous data
		if (this.subscriptions != null) {
			this.subscriptions.clear();
			this.subscriptions = null;
		}
		if (this.referringIssueStats != null) {
			this.referringIssueStats.clear();
			this.referringIssueStats = null;
		}
	}

	/**
	 * Reuses the list stored in the session under "taskNavigationList" or creates and stores a new
	 * one, empties it, and records the originating request URI. startRow then refills the list row
	 * by row.
	 */
	private void setUpNavigationList() {
		HttpSession session = this.request.getSession();
		taskNavigationList = (NavigationList)session.getAttribute("taskNavigationList");
		if (taskNavigationList == null) {
			this.taskNavigationList = new NavigationList();
			session.setAttribute("taskNavigationList", this.taskNavigationList);
		} else {
			this.taskNavigationList.clear();
		}
		String originalURL = ControllerUtils.getOriginatingRequestUri(this.request, false, false);
		this.taskNavigationList.setOriginalURL(originalURL);
		if (log.isDebugEnabled()) {
			log.debug("originalURL <" + originalURL + ">");
		}
	}

	/** {@inheritDoc} */
	@Override
	public String startRow() {
		// Refreshes the per-row id and layout cache before any column getter runs for this row,
		// then adds the item to the navigation list if one is active.
		TrackerItemDto item = getItem();
		this.rowId = item.getId();
		this.rowLayout = getLayout(item);
		if (this.taskNavigationList != null) {
			this.taskNavigationList.add(item);
		}

		return super.startRow();
	}

	/**
	 * Returns the notification-box HTML when the user has a subscription for the current item. It
	 * returns an empty string in export mode or when there is no subscription.
	 */
	@SuppressWarnings({ "boxing", "rawtypes", "unchecked" })
	public String getSubscription() {
		if (!export) {
			TrackerItemDto item = getItem();
			// getSubscriptions loads the map for the whole page on the first call, so later rows
			// only do a map lookup.
			SubscriptionDto subscription = this.getSubscriptions().get(item.getId());
			if (subscription != null) {
				return NotificationBoxTag.renderNotificationBoxHTML(request, EntityCache.TRACKER_ITEM_TYPE.toString(), item.getId().toString(), subscription);
			} else {
				return "";
			}
		}
		return "";
	}

	/**
	 * Returns null in export mode. Otherwise it returns the subscription box plus icon links that
	 * open the attachments tab or the commits tab of the item. With neither attachments nor
	 * commits it returns the subscription box alone, which may be an empty string.
	 */
	public String getExtraInfo() {
		if (export) {
			return null;
		} else {
			TrackerItemRevisionDto item = getItemRevision();

			boolean hasAttachments = false;
			boolean hasHotfixes	   = false;
			// Only an attachment with a positive file size counts. For example, a list with one
			// zero-byte file and one 10-byte file sets hasAttachments.
			if (item.getDto().getAttachments() != null && item.getDto().getAttachments().size() > 0) {
				for (ArtifactDto attachment : item.getDto().getAttachments()) {
					if (attachment != null && attachment.getFileSize() != null && attachment.getFileSize() > 0) {
						hasAttachments = true;
						break;
					}
				}
			}
			// The commits icon needs all four conditions: the item reports commits, the "scm"
			// license feature is enabled, the user's license is not of the CUSTOMER kind, and the
			// user holds "scm_view" in the item's project.
			boolean hasCommits = Boolean.TRUE.equals(item.getDto().getHasCommits()) &&
								this.licenseCode.isEnabled("scm") &&
								!this.licenseCode.getUserLicense(user).kindOf(UserType.CUSTOMER) &&
								this.resolver.getEntityCache().getUserPermissions(EntityCache.PROJECT_TYPE, item.getProject().getId()).contains(
								"scm_view");
			String subscribe = getSubscription();
			if (!hasAttachments && !hasCommits) {
				return subscribe;
			} else {
				String url = item.getUrlLink();
				// Initial capacity is the subscription markup length plus room for one or two icon
				// links.
				StringBuilder out = new StringBuilder(StringUtils.length(subscribe) + (
															(hasCommits) ? 512 : 256));
				if (StringUtils.isNotBlank(subscribe)) {
					out.append(subscribe).append(' ');
				}
				if  (hasAttachments) {
					// Picks "&" when the item URL already has a query string and "?" otherwise,
					// then adds the tab-pane parameter that selects the attachments tab.
					out.append("<A HREF=\"").append(this.contextPath).append(url).append(url.contains("?") ? "&" : "?");
					out.append("orgDitchnetTabPaneId=task-details-attachments\">");
					out.append("<IMG BORDER=\"0\" WIDTH=\"16\" HEIGHT=\"16\" SRC=\"").append(this.contextPath).append("/images/");
					out.append(hasHotfixes ? "Hotfix" : "Attachment");
					out.append(".gif\" TITLE=\"").append(getText(hasHotfixes ? "attachments.show.hotfix.tooltip" : "attachments.show.tooltip", "Show attachments"))
									.append("\">");
					out.append("</A>");
				}
				if (hasCommits) {
					// A space separates the two icons only when both are present.
					if (hasAttachments)
						out.append(' ');
					out.append("<A HREF=\"").append(this.contextPath).append(url).append(url.contains("?") ? "&" : "?");
					out.append("orgDitchnetTabPaneId=task-details-commits\">");
					out.append("<IMG BORDER=\"0\" WIDTH=\"16\" SRC=\"").append(this.contextPath).append("/images/cvs_view.gif\" TITLE=\"");
					out.append(getText("scm.commits.show.tooltip", "Display associated source code commits")).append("\">");
					out.append("</A>");
				}
				return out.toString();
			}
		}
	}

	/**
	 * Returns the whole item, so sorting this column uses the item's own comparison.
	 */
	public TrackerItemDto getSortKey() {
		return getItem();
	}

	/**
	 * In display mode a '-' is appended so the key reads as a prefix of the id. For example, key
	 * "BUG" gives "BUG-". A tracker without a key gives "" in export mode and "-" otherwise.
	 */
	public String getKey() {
		String key = null;
		TrackerItemDto item = getItem();
		key = item.getTracker().getKeyName();
		if (key == null) {
			key = "";
		}
		return (export ? key : (key + '-'));
	}

	/**
	 * <p>getKeyName.</p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public String getKeyName() {
		TrackerItemDto item = getItem();
		return item.getTracker().getKeyName();
	}

	/**
	 * <p>getSortKeyName.</p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public String getSortKeyName() {
		TrackerItemDto item = getItem();
		return item.getTracker().getKeyName();
	}

	public Integer getSortId() {
		TrackerItemDto item = getItem();
		return item.getId();
	}

	/**
	 * <p>getId.</p>
	 *
	 * @return a {@link java.lang.Object} object.
	 */
	public Object getId() {
		// In export mode this returns the raw id. Otherwise it returns HTML: closed items are
		// wrapped in a "closedItem" div.
		TrackerItemRevisionDto item = getItemRevision();
		if (export) {
			return item.getId();
		}
		boolean enclose  = item.getDto().isClosed();
		// The id becomes the link to the item when the name is blank or the name column is not
		// listable. The row therefore keeps a link even when the name column, which normally
		// carries it, is absent or empty.
		boolean linked	 = StringUtils.isBlank(item.getName()) || !isListable(NAME_LABEL_ID);
		// Capacity grows by 30 for the closed wrapper and by 80 for the link markup.
		StringBuilder out = new StringBuilder(10 + (enclose ? 30 : 0)  + (linked ? 80 : 0));
		if (enclose) {
			out.append("<div class=\"closedItem\">");
		}
		if (linked) {
			out.append("<a href=\"").append(this.contextPath).append(item.getUrlLink()).append("\">").append(item.getId()).append("</a>");
		} else {
			out.append(item.getId());
		}
		if (enclose) {
			out.append("</div>");
		}
		return out.toString();
	}

	public Integer getVersion() {
		return getItem().getVersion();
	}

	public Integer getSortTemplate() {
		IdentifiableDto template = getItem().getTemplate();
		return (template != null ? template.getId() : null);
	}

	/**
	 * Returns null when the template column is not visible and an empty string when the item has
	 * no template. In export mode, or when the template is not a tracker item, it returns the id;
	 * otherwise it returns an id-only link that respects the row's baseline.
	 */
	public Object getTemplate() {
		if (isVisible(TrackerItemFieldHandler.TEMPLATE_LABEL_ID)) {
			TrackerItemRevisionDto item = getItemRevision();
			IdentifiableDto template = item.getDto().getTemplate();
			if (template != null && template.getId() != null) {
				if (export || !(template instanceof TrackerItemDto)) {
					return template.getId();
				} else {
					StringBuilder out = new StringBuilder(160);
					writeRefItemLink((TrackerItemDto) template, item.getBaseline(), out, true);
					return out.toString();
				}
			} else {
				return emptyString();
			}
		} else {
			return null;
		}
	}

	public Integer getSortParent() {
		IdentifiableDto parent = getItem().getParent();
		return (parent != null ? parent.getId() : null);
	}

	/**
	 * Unlike most getters, this one has no visibility check. It returns the parent's id in export
	 * mode, a baseline-aware id link otherwise, and an empty string when there is no parent.
	 */
	public Object getParent() {
		TrackerItemRevisionDto item = getItemRevision();
		TrackerItemDto parent = item.getDto().getParentItem();
		if (parent != null && parent.getId() != null) {
			if (export)
				return parent.getId();
			StringBuilder out = new StringBuilder(160);
			writeRefItemLink(parent, item.getBaseline(), out, true);
			return out.toString();
		} else {
			return emptyString();
		}
	}

	public List<TrackerItemDto> getSortChildren() {
		return getItem().getChildren();
	}

	/**
	 * Returns null when the children column is not visible, and otherwise the comma-joined
	 * rendering from convertCollectionToString.
	 */
	public String getChildren() {
		return convertCollectionToString(TrackerItemFieldHandler.CHILDREN_LABEL_ID, getItem().getChildren());
	}

	public String getSortName() {
		TrackerItemDto item = getItem();
		return item.getName();
	}

	/**
	 * <p>getName.</p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public String getName() {
		// Returns null when the name column is hidden and the raw name in export mode. In HTML the
		// escaped name links to the item when the name is not blank. A table of child items and an
		// associations icon followed by dependency links can be appended after it.
		if (!isVisible(NAME_LABEL_ID)) {
			return null;
		} else {
			TrackerItemRevisionDto item = getItemRevision();
			if (export) {
				return item.getName();
			} else {
				String escStr = escapeString(item.getName());
				String link   = item.getUrlLink();

				StringBuilder summary = new StringBuilder(160);
				if (StringUtils.isNotBlank(item.getName())) {
					summary.append("<a href=\"").append(this.contextPath).append(link).append("\">").append(escStr).append("</a>");
				} else {
					summary.append(escStr);
				}
				List<TrackerItemDto> children = item.getDto().getChildren();

				// print children
				if (children != null && children.size() > 0) {
					// Children are rendered against the revision's baseline, so their links point
					// to the baseline revisions.
					renderChildren(summary, link, children, item.getBaseline());
				}
				List<TrackerItemDto> dependency = item.getDto().getDependency();
				//print dependencies
				if (dependency != null && !dependency.isEmpty()) {
					// renderChildren already starts with a line break, so one is only added here
					// when no child table was written.
					if ((children == null) || children.isEmpty()) {
						summary.append("<br/>");
					}
					// ActionUtils.appendParam adds the tab-pane parameter that opens the
					// associations tab of the item.
					summary.append("<a href=\"").append(this.contextPath).append(ActionUtils.appendParam(link, "orgDitchnetTabPaneId=task-details-associations")).append("\" style=\"text-decoration:none;\">");
				    summary.append("<img border=\"0\" title=\"").append(getText("associations.title", "Associations")).append("\" width=\"15\" height=\"15\" src=\"").append(this.contextPath).append("/images/chain.gif\">");
			        summary.append("&nbsp;");
				    summary.append("</a>&nbsp;");
				    // idOnly is false, so each dependency link shows the key-and-id text rather
				    // than the bare id.
				    renderLinksToTrackerItems(summary, dependency, item.getBaseline(), false);
			    }
				return summary.toString();
			}
		}
	}

	public String getSortDescription() {
		return getItem().getDescription();
	}

	/**
	 * <p>getDescription.</p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public String getDescription() {
		// Returns null when the description is hidden and the raw text in export mode. In HTML a
		// non-blank description goes through the wiki processor with the item's project, the item
		// and the user, and an empty result becomes "--".
		if (!isVisible(DESCRIPTION_LABEL_ID)) {
			return null;
		} else {
			TrackerItemDto item = getItem();
			String desc = item.getDescription();
			if (export) {
				return desc;
			} else {
				if (StringUtils.isNotBlank(desc)) {
					// Both the text and its format name are trimmed before the wiki
					// transformation.
					desc = WikiMarkupProcessor.getInstance()
												.transformToHtml(this.request, StringUtils.trim(desc),
																StringUtils.trim(item.getDescriptionFormat()),
																false, false, item.getProject(), item, this.user);
				}
				return StringUtils.defaultIfEmpty(desc, "--");
			}
		}
	}

	/**
	 * Returns null when the flags column is hidden and an empty string when no flag is set.
	 * Otherwise it returns the localized flag names in EnumSet order, joined by ", ". For example,
	 * Resolved and Closed without translations give "Resolved, Closed".
	 */
	public String getFlags() {
		String result = null;
		if (isVisible(TrackerItemFieldHandler.FLAGS_LABEL_ID)) {
			EnumSet<TrackerItemDto.Flag> flags = TrackerItemFlagHandler.decodeFlags(getItem());
			if (flags != null && flags.size() > 0) {
				StringBuilder buf = new StringBuilder( flags.size() * 16);
				for (Iterator<TrackerItemDto.Flag> it = flags.iterator(); it.hasNext(); ) {
					String flag = it.next().name();
					buf.append(getText("issue.flag." + flag + ".label", flag));
					if (it.hasNext())
						buf.append(", ");
				}
				result = buf.toString();
			} else {
				result = "";
			}
		}
		return result;
	}

	/**
	 * Appends the items separated by ", ". In export mode each item is its raw id; otherwise each
	 * is a baseline-aware link. A null or empty list appends nothing.
	 */
	private void renderLinksToTrackerItems(StringBuilder buf, List<TrackerItemDto> items, Baseline baseline, boolean idOnly) {
		if (items != null && items.size() > 0) {
			Iterator<TrackerItemDto> it = items.iterator();
			while (it.hasNext()) {
				TrackerItemDto item = it.next();
				if (export)
					buf.append(item.getId());
				else
					writeRefItemLink(item, baseline, buf, idOnly);
				if (it.hasNext()) {
					buf.append(", ");
				}
			}
		}
	}

	public Date getSortStartDate() {
		return getItem().getStartDate();
	}

	/**
	 * <p>getStartDate.</p>
	 *
	 * @return a {@link java.lang.Object} object.
	 */
	public Object getStartDate() {
		// formatDate is inherited. A hidden column yields null.
		return (isVisible(START_DATE_LABEL_ID) ? formatDate(getItem().getStartDate()) : null);
	}

	public Date getSortEndDate() {
		return getItem().getEndDate();
	}

	/**
	 * <p>getEndDate.</p>
	 *
	 * @return a {@link java.lang.Object} object.
	 */
	public Object getEndDate() {
		// Returns the formatted end date. In HTML a red "!" is appended when the item is neither
		// Resolved nor Closed and its end date is before the current time. Unlike most getters, a
		// hidden column yields an empty string rather than null.
		Object endValue = null;
		if (isVisible(END_DATE_LABEL_ID)) {
			TrackerItemDto item = getItem();
			Date endDate = item.getEndDate();
			endValue = formatDate(endDate);
			if (!export &&
				!(TrackerItemDto.Flag.Resolved.check(item.getFlags()) ||
			    	TrackerItemDto.Flag.Closed.check(item.getFlags())) &&
			    (endDate != null) && endDate.before(new Date())) {
				endValue = endValue.toString() + "<SPAN CLASS=\"warningtext\">!</SPAN>";
			}
		}
		return (endValue != null ? endValue : emptyString());
	}

	public Date getSortClosedAt() {
		return getItem().getClosedAt();
	}

	public Object getClosedAt() {
		return (isVisible(CLOSED_AT_LABEL_ID) ? formatDate(getItem().getClosedAt()) : null);
	}

	/**
	 * Computes spent divided by estimated hours. An estimate below 0.01 counts as missing and
	 * gives null, and missing spent hours give 0. For example, 3 spent against 4 estimated returns
	 * 0.75.
	 */
	public Double getSortSpentEstimatedHours() {
		TrackerItemDto item = getItem();
		Double estimatedHours = item.getEstimatedHours();
		if (estimatedHours != null && (estimatedHours < 0.01)) {
			estimatedHours = null;
		}
		if (estimatedHours == null) {
			return null;
		} else {
			Double spentHours = item.getSpentHours();
			if (spentHours == null)
				return TrackerSimpleLayoutDecorator.NULL_SPENT_HOURS;
			double spent_estimated = (spentHours.doubleValue()/estimatedHours.doubleValue());
			if (Double.isNaN(spent_estimated)) {
				return null;
			} else {
				return new Double(spent_estimated);
			}
		}
	}

	/**
	 * Formats the ratio from getSortSpentEstimatedHours as a locale percentage, so 0.75 becomes
	 * "75%". It returns an empty string when there is no ratio and null when the column is hidden.
	 */
	public String getSpentEstimatedHours() {
		if (isVisible(SPENT_ESTIMATED_ID)) {
			Double spentEstimatedHours = getSortSpentEstimatedHours();
			if (spentEstimatedHours == null)
				return emptyString();
			NumberFormat fmt = NumberFormat.getPercentInstance(locale);
			String percent = fmt.format(spentEstimatedHours.doubleValue());
			return percent;
		} else {
			return null;
		}
	}

	/**
	 * The no-argument form includes the time-recording link after the number.
	 */
	public Object getSpentHours() {
		return getSpentHours(true);
	}

	/**
	 * <p>getSpentHours.</p>
	 *
	 * @return a {@link java.lang.Object} object.
	 */
	public Object getSpentHours(boolean timeRecording) {
		// Returns the raw Double in export mode. Otherwise it returns a LocaleNumber, which
		// renders with the field's format but still sorts numerically. When timeRecording is true
		// and a link is available, a string "hours link" is returned instead.
		if (isVisible(SPENT_H_LABEL_ID)) {
			TrackerItemDto item = getItem();
			if (export) {
				return item.getSpentHours();
			} else {
				// The field's multipleSelection flag selects the duration format when TRUE and the
				// ungrouped two-decimal format otherwise. Missing hours render as an empty string.
				LocaleNumber spentHrs = new LocaleNumber(item.getSpentHours(),
									getDurationFormat(getField(SPENT_H_LABEL_ID)),
									emptyString());
				String timeRecLink = timeRecording ? getTimeRecordingLink() : null;
				if (StringUtils.isNotBlank(timeRecLink)) {
					StringBuilder buf = new StringBuilder(timeRecLink.length() + 20);
					buf.append(spentHrs).append(" ").append(timeRecLink);
					return buf.toString();
				} else
					return spentHrs;
			}
		} else {
			return null;
		}
	}

	/**
	 * <p>getEstimatedHours.</p>
	 *
	 * @return a {@link java.lang.Object} object.
	 */
	public Object getEstimatedHours() {
		// Works like getSpentHours but has no time-recording link: a raw Double in export mode,
		// otherwise a LocaleNumber with the field's format.
		if (isVisible(ESTIMATED_H_LABEL_ID)) {
			TrackerItemDto item = getItem();
			if (export) {
				return item.getEstimatedHours();
			} else {
				return new LocaleNumber(item.getEstimatedHours(),
										getDurationFormat(getField(ESTIMATED_H_LABEL_ID)),
										emptyString());
			}
		} else {
			return null;
		}
	}

	/**
	 * Both sort getters return the same named priority object.
	 */
	public NamedDto getSortPriority() {
		return getItem().getNamedPriority();
	}

	public NamedDto getSortNamedPriority() {
		return getItem().getNamedPriority();
	}

	public String getPriority() {
		return getNamedPriority();
	}

	/**
	 * <p>getNamedPriority.</p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public String getNamedPriority() {
		// Localizes the priority name through "tracker.choice.<name>.label". In HTML, when a table
		// model is present and the id matches a DefaultPriorities entry, it returns a sprite image
		// titled with the escaped name instead of text. A missing name gives "--" and a hidden
		// column gives null.
		if (isVisible(TrackerItemFieldHandler.PRIORITY_LABEL_ID)) {
			NamedDto priority = getItem().getNamedPriority();
			String prioName = null;
			if (priority!= null && priority.getId() != null) {
				prioName = priority.getName();
				if (StringUtils.isNotBlank(prioName)) {
					prioName = getText("tracker.choice." + prioName + ".label", prioName);
				}
				if  (!export) {
					prioName = escapeString(prioName);
					if (this.tableModel != null) {
						DefaultPriorities dflt = DefaultPriorities.findById(priority.getId());
						if (dflt != null) {
							// The CSS sprite class is built from the default priority id. The
							// escaped name serves as both title and alt text.
							return  "<img src='" + this.contextPath + "/images/space.gif' class='sprite-priority-" + dflt.getId()
										 + "-gif' width='16' height='16' title='" + prioName + "' alt='" + prioName + "'/>";
						}
					}
				}
			}
			return StringUtils.defaultIfEmpty(prioName, "--");
		} else {
			return null;
		}
	}

	public NamedDto getSortStatus() {
		return getItem().getStatus();
	}

	/**
	 * <p>getStatus.</p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public String getStatus() {
		// Localizes the status name. In HTML it uses the style configured for the item's status
		// when one exists and plain HTML escaping otherwise. A missing status gives "--" and a
		// hidden column gives null.
		if (isVisible(TrackerItemFieldHandler.STATUS_LABEL_ID)) {
			TrackerItemDto item = getItem();
			NamedDto status = item.getStatus();
			String statusName = (status != null && status.getId() != null ? status.getName() : null);
			if (StringUtils.isNotBlank(statusName)) {
				statusName = getText("tracker.choice." + statusName + ".label", statusName);
				if (!export) {
					IssueStatusStyles.Style style = this.issueStatusStyles.getStyle(item, false);
					if(style!=null) {
						statusName = style.renderHtml(statusName);
					} else
						statusName = escapeString(statusName);

				}
			}
			return StringUtils.defaultIfEmpty(statusName, "--");
		} else {
			return null;
		}
	}

	public Date getSortSubmittedAt() {
		return getItem().getSubmittedAt();
	}

	/**
	 * <p>getSubmittedAt.</p>
	 *
	 * @return a {@link java.lang.Object} object.
	 */
	public Object getSubmittedAt() {
		return (isVisible(SUBMITTED_AT_LABEL_ID) ? formatDate(getSortSubmittedAt()) : null);
	}


	public Date getSortModifiedAt() {
		TrackerItemDto item = getItem();
		// Items that were never modified fall back to their submission date, so they still sort
		// and display a modification time.
		return (item.getModifiedAt() == null ? item.getSubmittedAt() : item.getModifiedAt());
	}

	public Object getModifiedAt() {
		return (isVisible(MODIFIED_AT_LABEL_ID) ? formatDate(getSortModifiedAt()) : null);
	}

	public Object getSortTracker() {
		return getItem().getTracker();
	}

	/**
	 * <p>getTracker.</p>
	 *
	 * @see java.lang.Object#toString()
	 * @return a {@link java.lang.Object} object.
	 */
	public Object getTracker() {
		// In export mode the raw tracker is returned. Otherwise a TrackerDecorator is returned,
		// which renders as a link through toString and still compares as the tracker.
		TrackerDto tracker = getItem().getTracker();
		if (export) {
			return tracker;
		} else {
			return new TrackerDecorator(tracker);
		}
	}

	public String getSortTrackerName() {
		String trackerName = getItem().getTracker().getName();
		// Sorting uses the localized tracker name, looked up under "tracker.<name>.label" with the
		// raw name as fallback.
		return getText("tracker." + trackerName + ".label", trackerName);
	}

	/**
	 * <p>getTrackerName.</p>
	 *
	 * @see java.lang.Object#toString()
	 * @return a {@link java.lang.String} object.
	 */
	public String getTrackerName() {
		if (export) {
			return getSortTrackerName();
		} else {
			return new TrackerDecorator(getItem().getTracker()).toString();
		}
	}

	public Object getSortProject() {
		return getItem().getProject();
	}

	/**
	 * <p>getProject.</p>
	 *
	 * @return a {@link java.lang.Object} object.
	 */
	public Object getProject() {
		// As with getTracker, the raw project is used in export mode and a link-rendering
		// ProjectDecorator otherwise.
		ProjectDto project = getItem().getProject();
		if (export) {
			return project;
		} else {
			return new ProjectDecorator(project);
		}
	}

	public String getSortProjectName() {
		return getItem().getProject().getName();
	}

	/**
	 * <p>getProjectName.</p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public String getProjectName() {
		ProjectDto project = getItem().getProject();
		if (export) {
			return project.getName();
		} else {
			return new ProjectDecorator(project).toString();
		}
	}

	public Date getSortAssignedAt() {
		return getItem().getAssignedAt();
	}

	/**
	 * <p>getAssignedAt.</p>
	 *
	 * @return a {@link java.lang.Object} object.
	 */
	public Object getAssignedAt() {
		return (isVisible(ASSIGNED_AT_LABEL_ID) ? formatDate(getSortAssignedAt()) : null);
	}

	public List<? extends NamedDto> getSortAssignedTo() {
		return getItem().getAssignedTo();
	}

	/**
	 * <p>getAssignedTo.</p>
	 *
	 * @see java.lang.Object#toString()
	 * @return a {@link java.lang.String} object.
	 */
	public String getAssignedTo() {
		// Visibility is checked against the assigned-to field. Each user is rendered by
		// convertUsersToString, as an alias name in export mode or a user reference otherwise.
		return convertCollectionToString(TrackerItemFieldHandler.ASSIGNED_TO_LABEL_ID, getItem().getAssignedTo());
	}

	public String getSortSubmitter() {
		TrackerItemDto item = getItem();
		// A missing submitter sorts as an empty string.
		return (item.getSubmitter() == null ? "" : item.getSubmitter().getName());
	}

	/**
	 * <p>getSubmitter.</p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public String getSubmitter() {
		// Returns null when hidden and an empty string when there is no submitter.
		return (isVisible(TrackerItemFieldHandler.SUBMITTED_BY_LABEL_ID) ? convertUsersToString(getItem().getSubmitter()) : null);
	}

	public String getSortModifier() {
		TrackerItemDto item = getItem();
		// A missing modifier sorts as an empty string.
		return (item.getModifier() == null ? "" : item.getModifier().getName());
	}

	/**
	 * <p>getModifier.</p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public String getModifier() {
		// Same as getSubmitter, applied to the last modifier.
		return (isVisible(TrackerItemFieldHandler.MODIFIED_BY_LABEL_ID) ? convertUsersToString(getItem().getModifier()) : null);
	}

	public List<? extends NamedDto> getSortSupervisors() {
		return getItem().getSupervisors();
	}

	/**
	 * <p>getSupervisors.</p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public String getSupervisors() {
		return convertCollectionToString(TrackerItemFieldHandler.SUPERVISOR_LABEL_ID, getItem().getSupervisors());
	}

	public List<? extends IdentifiableDto> getSortReferers() {
		return getItem().getReferers();
	}

	public String getReferers() {
		return convertCollectionToString(TrackerItemFieldHandler.REFERERS_LABEL_ID, getItem().getReferers());
	}

	public List<? extends TrackerItemDto> getSortDependency() {
		return getItem().getDependency();
	}

	public String getDependency() {
		return convertCollectionToString(TrackerItemFieldHandler.DEPENDENCY_LABEL_ID, getItem().getDependency());
	}

	/**
	 * <p>getSortCategories.</p>
	 *
	 * @return a {@link java.lang.Object} object.
	 */
	public Object getSortCategories() {
		// Each pair that follows works the same way: the getSort... variant returns the field's
		// raw value via getFieldValue for ordering, and the plain variant returns getRenderValue's
		// display form. Both give null when the field is hidden.
		return getFieldValue(TrackerItemFieldHandler.CATEGORY_LABEL_ID);
	}

	/**
	 * <p>getCategories.</p>
	 *
	 * @return a {@link java.lang.Object} object.
	 */
	public Object getCategories() {
		return getRenderValue(TrackerItemFieldHandler.CATEGORY_LABEL_ID);
	}

	/**
	 * <p>getSortSeverities.</p>
	 *
	 * @return a {@link java.lang.Object} object.
	 */
	public Object getSortSeverities() {
		return getFieldValue(TrackerItemFieldHandler.SEVERITY_LABEL_ID);
	}

	/**
	 * <p>getSeverities.</p>
	 *
	 * @return a {@link java.lang.Object} object.
	 */
	public Object getSeverities() {
		return getRenderValue(TrackerItemFieldHandler.SEVERITY_LABEL_ID);
	}

	/**
	 * <p>getSortResolutions.</p>
	 *
	 * @return a {@link java.lang.Object} object.
	 */
	public Object getSortResolutions() {
		return getFieldValue(TrackerItemFieldHandler.RESOLUTION_LABEL_ID);
	}

	/**
	 * <p>getResolutions.</p>
	 *
	 * @return a {@link java.lang.Object} object.
	 */
	public Object getResolutions() {
		return getRenderValue(TrackerItemFieldHandler.RESOLUTION_LABEL_ID);
	}

	/**
	 * <p>getSortPlatforms.</p>
	 *
	 * @return a {@link java.lang.Object} object.
	 */
	public Object getSortPlatforms() {
		return getFieldValue(TrackerItemFieldHandler.PLATFORM_LABEL_ID);
	}

	/**
	 * <p>getPlatforms.</p>
	 *
	 * @return a {@link java.lang.Object} object.
	 */
	public Object getPlatforms() {
		return getRenderValue(TrackerItemFieldHandler.PLATFORM_LABEL_ID);
	}

	/**
	 * <p>getSortSubjects.</p>
	 *
	 * @return a {@link java.lang.Object} object.
	 */
	public Object getSortSubjects() {
		return getFieldValue(TrackerItemFieldHandler.SUBJECT_LABEL_ID);
	}

	/**
	 * <p>getSubjects.</p>
	 *
	 * @return a {@link java.lang.Object} object.
	 */
	public Object getSubjects() {
		return getRenderValue(TrackerItemFieldHandler.SUBJECT_LABEL_ID);
	}

	/**
	 * <p>getSortVersions.</p>
	 *
	 * @return a {@link java.lang.Object} object.
	 */
	public Object getSortVersions() {
		return getFieldValue(TrackerItemFieldHandler.VERSION_LABEL_ID);
	}

	/**
	 * <p>getVersions.</p>
	 *
	 * @return a {@link java.lang.Object} object.
	 */
	public Object getVersions() {
		return getRenderValue(TrackerItemFieldHandler.VERSION_LABEL_ID);
	}

	/**
	 * <p>getSortMilestones.</p>
	 *
	 * @return a {@link java.lang.Object} object.
	 */
	public Object getSortMilestones() {
		return getFieldValue(TrackerItemFieldHandler.MILESTONES_LABEL_ID);
	}

	/**
	 * Same raw/render pairing as the other choice fields, for the milestones field.
	 */
	public Object getMilestones() {
		return getRenderValue(TrackerItemFieldHandler.MILESTONES_LABEL_ID);
	}

	/**
	 * Ascending order yields the threaded tree order built in getAttachments(boolean, revision).
	 * The reverse variant yields a flat list, newest group first.
	 */
	public List<TrackerItemAttachmentGroup> getAttachments() {
		return getAttachments(true);
	}

	public List<TrackerItemAttachmentGroup> getAttachmentsReverseOrder() {
		return getAttachments(false);
	}

	@SuppressWarnings("unchecked")
	public List<TrackerItemAttachmentGroup> getAttachments(boolean ascending) {
		// Rows that are plain items are wrapped into a revision without version or baseline, so
		// the attachment logic sees one type.
		TrackerItemRevisionDto itemRevision = getItemRevision();
		return getAttachments(ascending, itemRevision);
	}

	/**
	 * Builds display groups from the item's attachments and returns an empty list when there are
	 * none. Attachments are copied and filtered, then sorted by creation time, owner, parent and
	 * id. Consecutive ones that share owner, time, parent and description merge into one group
	 * headed by the first. The result is either a threaded tree walk or a flat list in reverse
	 * order.
	 */
	public List<TrackerItemAttachmentGroup> getAttachments(boolean ascending, TrackerItemRevisionDto itemRevision) {
		TrackerItemDto item = itemRevision.getDto();

		List<TrackerItemAttachmentGroup>	result	   = Collections.emptyList(); // to be returned
		List<? extends ArtifactDto>			attachments = item.getAttachments(); // item attachments
		if (attachments != null && attachments.size() > 0) {
			// The list is copied because later steps remove elements, and the item's own list must
			// stay intact.
			attachments	  = new ArrayList<ArtifactDto>(attachments);
			// For a historical revision outside any baseline, attachments created after that
			// revision's submission time did not exist yet, so they are dropped.
			if (itemRevision.getBaseline() == null && itemRevision.getVersion() != null && itemRevision.getSubmittedAt() != null) {
				for (Iterator<? extends ArtifactDto> it = attachments.iterator(); it.hasNext(); ) {
					if (it.next().getCreatedAt().after(itemRevision.getSubmittedAt())) {
						it.remove();
					}
				}
			}
			if (attachments.size() > 0) {
				result = new ArrayList<TrackerItemAttachmentGroup>(attachments.size());

				// more than one attachment: sort them by submission time, owner and parent
				if (attachments.size() > 1) {
					// sort
					Collections.sort(attachments, new Comparator<ArtifactDto>() {
														// Compares by creation time, then owner, parent and
														// the attachment itself. Each step only runs when
														// the previous one is a tie, and the first non-zero
														// difference is returned.
														public int compare(ArtifactDto att1, ArtifactDto att2) {
															int diff = att1.getCreatedAt().compareTo(att2.getCreatedAt());
															if (diff != 0 ||
																(diff = IdentifiableDto.compare(att1.getOwner(), att2.getOwner())) != 0 ||
																(diff = IdentifiableDto.compare(att1.getParent(), att2.getParent())) != 0 ||
																(diff = IdentifiableDto.compare(att1, att2)) != 0) {
																// found difference
															}
															return diff;
														}
											});
					// make groups
					Map<ArtifactDto, List<ArtifactDto>> groups = new LinkedHashMap<ArtifactDto, List<ArtifactDto>>(attachments.size());
					NamedDto.NameComparator sorter = new NamedDto.NameComparator(getTextLocale(), false);
					ArtifactDto group  = null;
					List<ArtifactDto>  members = null;
					for (Iterator<? extends ArtifactDto> it = attachments.iterator(); it.hasNext(); ) {
						ArtifactDto attachment = it.next();
						// The first attachment opens the first group.
						if (group == null) {
							group = attachment;
							members = new ArrayList<ArtifactDto>();
							members.add(attachment);
						} else if (IdentifiableDto.equals(group.getOwner(), attachment.getOwner()) &&
									group.getCreatedAt().equals(attachment.getCreatedAt()) &&
									IdentifiableDto.equals(group.getParent(), attachment.getParent()) &&
									StringUtils.equals(group.getDescription(), attachment.getDescription())) {
							// A merged member is removed from attachments, so after the loop
							// attachments holds only group heads. For example, A and B with the
							// same owner, time, parent and description, followed by a different C,
							// give groups A:[A,B] and C:[C], and attachments becomes [A,C].
							members.add(attachment);
							it.remove(); // remove
						} else {
							if (members.size() > 1) {
								// Members of a group are ordered by name with a
								// case-insensitive-style NameComparator for the text locale before
								// the group is stored.
								Collections.sort(members, sorter);
							}
							groups.put(group, members);
							group = attachment; // next group
							members = new ArrayList<ArtifactDto>();
							members.add(attachment);
						}
					}
					// The last group is only stored after the loop ends.
					if (members.size() > 1) {
						Collections.sort(members, sorter);
					}
					groups.put(group, members);
					if (ascending) {
						// make the tree of attachment nodes
						Map<Integer, DefaultMutableTreeNode> nodeMap = new LinkedHashMap<Integer, DefaultMutableTreeNode>(attachments.size());
						List<DefaultMutableTreeNode> nodes = new ArrayList<DefaultMutableTreeNode>(attachments.size());
						for (ArtifactDto attachment : attachments) {
							DefaultMutableTreeNode node = new DefaultMutableTreeNode(attachment, true);
							nodeMap.put(attachment.getId(), node);
							nodes.add(node);
						}
						for (DefaultMutableTreeNode node : nodeMap.values()) {
							ArtifactDto attachment = (ArtifactDto) node.getUserObject();
							// An attachment with a parent is hung under its parent's node when
							// that parent is a group head, and is removed from the root list
							// either way.
							if (attachment.getParent() != null) {
								DefaultMutableTreeNode parent = nodeMap.get(attachment.getParent().getId());
								if (parent != null) {
									parent.add(node);
								}
								nodes.remove(node);	// handled
							}
						}
						for (DefaultMutableTreeNode node : nodes) {
							// A preorder walk emits each head before its replies. The node depth
							// is passed as the group's level.
							for (Enumeration<DefaultMutableTreeNode>	it = node.preorderEnumeration();it.hasMoreElements(); ) {
								DefaultMutableTreeNode _node = it.nextElement();
								group   = (ArtifactDto)_node.getUserObject();
								members = groups.get(group);
								result.add(new TrackerItemAttachmentGroup(item, group, itemRevision.getBaseline(), _node.getLevel(), members));
							}
						}
						nodeMap.clear();
						nodes.clear();
					} else {
						// The flat variant uses level 0 for every group and reverses the list, so
						// the latest group comes first.
						for (ArtifactDto attachment : attachments) {
							members = groups.get(attachment);
							result.add(new TrackerItemAttachmentGroup(item, attachment, itemRevision.getBaseline(), 0, members));
						}
						Collections.reverse(result);
					}
					groups.clear();
				} else {
					// A single attachment forms one group at level 0 whose member list is the
					// one-element copy.
					result.add(new TrackerItemAttachmentGroup(item, attachments.get(0), itemRevision.getBaseline(), 0, attachments));
				}
			}
		}
		return result;
	}

	/**
	 * Lists who may see the attachment: the localized names of roles and of user-reference fields
	 * that hold access level 1 on it, joined by ", ". It returns null for a null attachment or
	 * when no such grantee exists.
	 */
	public String getVisibility(TrackerItemAttachmentRevision attachment) {
		String result = null;
		if (attachment != null) {
	  		List<AccessPermissionDto> permissions = this.resolver.getEntityCache().getAclCache().getObjectAccessPermissions(attachment.getId(), attachment.getTrackerItem().getId());
		  	if (permissions != null && permissions.size() > 0) {
		  		List<String>  grantees = new ArrayList<String>(permissions.size());
		  		for (AccessPermissionDto permission : permissions) {
		  			if (permission != null && permission.hasAccess(1)) {
		  				if (permission.getRoleId() != null) {
		  					RoleDto role = this.resolver.getEntityCache().getRole(permission.getRoleId());
		  					if (role != null) {
		  						// The role label is looked up under "role.<name>.label", with the
		  						// role description as fallback.
		  						grantees.add(getText("role." + role.getName() + ".label", role.getDescription()));
		  					}
		  				} else if (permission.getFieldId() != null) {
			  				// Field-based grants are resolved against the item's layout. Only
			  				// fields that reference users are listed.
			  				TrackerLayoutDto layout = this.resolver.getItemLayout(attachment.getTrackerItem());
		  					TrackerLayoutLabelDto  field = layout.getField(permission.getFieldId());
		  					if (field != null && field.isUserReferenceField()) {
		  						grantees.add(getText("tracker.field." + field.getLabel() + ".label", field.getLabel()));
		  					}
		  				}
		  			}
		  		}
		  		if (grantees.size() > 0) {
		  			result = StringUtils.join(grantees, ", ");
		  		}
		  	}
	  	}
		return result;
	}

	/**
	 * <p>getSortChoiceList.</p>
	 *
	 * @param idx a int.
	 * @return a {@link java.lang.Object} object.
	 */
	public Object getSortChoiceList(int idx) {
		// Maps the choice-field index to a field id. -1 means there is no such field, and the
		// result is then null.
		int fieldId = TrackerLayoutLabelDto.getChoiceFieldId(idx);
		return (fieldId != -1 ? getFieldValue(Integer.valueOf(fieldId)) : null);
	}

	/**
	 * <p>getChoiceList.</p>
	 *
	 * @param idx a int.
	 * @return a {@link java.lang.Object} object.
	 */
	public Object getChoiceList(int idx) {
		int fieldId = TrackerLayoutLabelDto.getChoiceFieldId(idx);
		return (fieldId != -1 ? getRenderValue(Integer.valueOf(fieldId)) : null);
	}

	/**
	 * <p>getSortCustomField.</p>
	 *
	 * @param idx a int.
	 * @return a {@link java.lang.Object} object.
	 */
	public Object getSortCustomField(int idx) {
		// Same as the choice-list pair, for custom-field indexes.
		int fieldId = TrackerLayoutLabelDto.getCustomFieldId(idx);
		return (fieldId != -1 ? getFieldValue(Integer.valueOf(fieldId)) : null);
	}

	/**
	 * <p>getCustomField.</p>
	 *
	 * @param idx a int.
	 * @return a {@link java.lang.Object} object.
	 */
	public Object getCustomField(int idx) {
		int fieldId = TrackerLayoutLabelDto.getCustomFieldId(idx);
		return (fieldId != -1 ? getRenderValue(Integer.valueOf(fieldId)) : null);
	}
 
	public Object getFieldValue(Integer fieldId) {
		return getFieldValue(getField(fieldId));
	}

	public Object getFieldValue(TrackerLayoutLabelDto field) {
		// The raw value comes from the layout field itself, and only when the current user may see
		// that field on this item.
		return (isVisible(field) ? field.getValue(getItem()) : null);
	}

	public Object getRenderValue(Integer fieldId) {
		return getRenderValue(getField(fieldId));
	}

	/**
	 * A collection is joined by convertCollectionToString, and a single NamedDto is wrapped in a
	 * one-element list to get the same formatting. Any other value goes to getCustomValue. Hidden
	 * fields give null.
	 */
	public Object getRenderValue(TrackerLayoutLabelDto field) {
		if (isVisible(field)) {
			Object value = getFieldValue(field);
			if (value instanceof Collection) {
				return convertCollectionToString((Collection<?>)value);
			} else {
				if (value instanceof NamedDto) {
					return convertCollectionToString(Collections.singletonList(value));
				} else {
					return getCustomValue(field, value);
				}
			}
		} else {
			return null;
		}
	}

	/**
	 * Raw value in export mode, HTML text otherwise. Subclasses can override this to render
	 * particular fields differently.
	 */
	protected Object getCustomValue(TrackerLayoutLabelDto fld, Object value) {
		if (export) {
			return value;
		} else {
			return renderFieldValue(fld, value);
		}
	}

	/**
	 * <p>renderFieldValue.</p>
	 *
	 * @param fld a {@link com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto} object.
	 * @param value a {@link java.lang.Object} object.
	 * @return a {@link java.lang.String} object.
	 */
	public String renderFieldValue(TrackerLayoutLabelDto fld, Object value) {
		// Formats by runtime type, in this order: Date, Integer, Double, Boolean, country or
		// language codes, and finally escaped text. null gives an empty string.
		String result = emptyString();
		if (value != null) {
			if (value instanceof Date) {
				result = (String)formatDate((Date)value);
			} else if (value instanceof Integer) {
				// Integers are only grouped when the field has multipleSelection TRUE. For
				// example, 12345 becomes "12,345" in an English locale, while otherwise it stays
				// "12345".
				if (Boolean.TRUE.equals(fld.getMultipleSelection())) {
					result = integerFormat.format(value);
				} else {
					result = value.toString();
				}
			} else if (value instanceof Double) {
				result = getDecimalFormat(fld).format(value);
			} else if (value instanceof Boolean) {
				// Booleans are localized through "boolean.true.label" or "boolean.false.label".
				result = getText("boolean." + value.toString() + ".label", value.toString());
			} else if (fld.isCountryField() || fld.isLanguageField()) {
				StringBuilder buf = new StringBuilder(80);
		 		// The value is a comma-separated list of codes. Each trimmed, non-empty code is
		 		// replaced by the user manager's language or country name in the text locale, and
		 		// the names are joined with ", ".
		 		StringTokenizer parser = new StringTokenizer(value.toString(), ",");
				while (parser.hasMoreTokens()) {
					String token = StringUtils.trimToNull(parser.nextToken());
					if (token != null) {
						if (fld.isLanguageField()) {
							token = userManager.getLanguageName(token, getTextLocale());
						} else {
							token = userManager.getCountryName(token, getTextLocale());
						}
						if (buf.length() > 0) {
							buf.append(", ");
						}
						buf.append(token);
					}
				}
				result = escapeString(buf.toString());
			} else {
				result = value.toString();
				// Text containing carriage return (char 13) or newline is escaped first and then
				// has CRLF or LF replaced by "<br/>". For example, "a\r\nb" becomes "a<br/>b", and
				// the inserted markup is not escaped.
				if (result.indexOf(13) == -1 && result.indexOf("\n") == -1) {
					result = escapeString(result);
				} else {
					result = escapeString(result);
					result = result.replaceAll("\r\n|\n", "<br/>");
				}
			}
		}
		return result;
	}

	/**
	 * multipleSelection TRUE selects the grouped two-decimal format. Any other case, including a
	 * null field, selects the ungrouped one.
	 */
	protected NumberFormat getDecimalFormat(TrackerLayoutLabelDto fld) {
		return ((fld != null && Boolean.TRUE.equals(fld.getMultipleSelection()) ) ?
					groupedDecimalFormat : nogroupDecimalFormat);
	}

	/**
	 * The same multipleSelection switch as getDecimalFormat, but the TRUE case selects the
	 * duration format.
	 */
	protected NumberFormat getDurationFormat(TrackerLayoutLabelDto fld) {
		return ((fld != null && Boolean.TRUE.equals(fld.getMultipleSelection()) ) ?
					durationFormat : nogroupDecimalFormat);
	}

	/**
	 * Only collection values are rendered. A hidden field or a non-collection value gives null.
	 */
	@SuppressWarnings("unchecked")
	public String getReferences(TrackerLayoutLabelDto fld) {
		if (isVisible(fld)) {
			Object refs = fld.getValue(getItem());
			if (refs instanceof Collection)
				return convertCollectionToString((Collection)refs);
		}
		return null;
	}

	/**
	 * <p>convertCollectionToString.</p>
	 *
	 * @param choices a {@link java.util.Collection} object.
	 * @return a {@link java.lang.String} object.
	 */
	protected String convertCollectionToString(Integer fieldId, Collection<?> choices) {
		// Returns null when the field is hidden or unknown; otherwise it joins the collection.
		TrackerLayoutLabelDto field = getField(fieldId);
		return (isVisible(field) ? convertCollectionToString(choices) : null);
	}

	/**
	 * <p>convertCollectionToString.</p>
	 *
	 * @param choices a {@link java.util.Collection} object.
	 * @return a {@link java.lang.String} object.
	 */
	@SuppressWarnings("boxing")
	protected String convertCollectionToString(Collection<?> choices) {
		// Joins the non-null elements with ", ", rendering each by type: users through
		// convertUsersToString; referable objects as text in export mode or as a reference-manager
		// link otherwise; layout fields by localized label; and other named choices by localized
		// name. Anything else is appended via toString. A null or empty collection gives an empty
		// string.
		String value = emptyString();
        if (choices != null && !choices.isEmpty()) {
	        StringBuilder buf = new StringBuilder(choices.size() * 80);
	        for (Object choice : choices) {
        		if (choice != null) {
        			// The separator is written before every element except the first non-null one,
        			// so skipped nulls never leave a stray ", ".
        			if (buf.length() != 0) {
        				buf.append(", ");
        			}
        			if (choice instanceof UserDto) {
           				choice = convertUsersToString((UserDto)choice);
        			} else if (choice instanceof ReferableDto) {
        				ReferableDto ref = (ReferableDto)choice;
        				if (export) {
        					String name = ref.getShortDescription();
        					// Roles and trackers have localized names, under "role.<name>.label"
        					// and "tracker.<name>.label".
        					if (ref instanceof RoleDto) {
        						name = getText("role." + name + ".label", name);
        					} else if (ref instanceof TrackerDto) {
        						name = getText("tracker." + name + ".label", name);
        					}
        					StringBuilder buf2 = new StringBuilder(128);
        					if (ref instanceof TrackerItemDto) {
        						// Tracker items are written as "[" plus their key and id plus "]".
        						// Other referables use their interwiki link.
        						buf2.append("[").append(((TrackerItemDto)ref).getKeyAndId()).append("]");
        					} else {
        						buf2.append(ref.getInterwikiLink());
        					}
        					if (StringUtils.isNotBlank(name)) {
        						// The description is cut to at most 80 characters by commons-lang
        						// abbreviate, which ends the cut text with "...".
        						buf2.append(" - ").append(StringUtils.abbreviate(name, 80));
        					}
        					choice = buf2.toString();
        				} else {
	        				choice = referenceManager.getReference(this.contextPath, getTextLocale(), ref);
	        			}
        			} else if (choice instanceof TrackerLayoutLabelDto) {
        				TrackerLayoutLabelDto fld = (TrackerLayoutLabelDto)choice;
          				String name = fld.getLabel();
	        			if (name != null) {
	        				name = getText("tracker.field." + name + ".label", name);
	        			}
           				choice = (export ? name : escapeString(name));
	        		} else if (choice instanceof NamedDto) {
	        			NamedDto named = (NamedDto)choice;
	        			String name = named.getName();
	        			if (name != null) {
	        				name = getText("tracker.choice." + name + ".label", name);
	        			}
           				choice = (export ? name : escapeString(name));
	        		}
        			buf.append(choice);
        		}
	        }
	        value = buf.toString();
        }
        return value;
	}

	/**
	 * null gives an empty string. In export mode the result is the alias name; otherwise it is a
	 * user reference built with the request's context path.
	 */
	private String convertUsersToString(UserDto usr) {
		if (usr == null) {
			return emptyString();
		}
		if (export) {
			return userManager.getAliasName(usr);
		} else {
			return userManager.getReference(this.request.getContextPath(), usr);
		}
	}

	/**
	 * <p>escapeString.</p>
	 *
	 * @param str a {@link java.lang.String} object.
	 * @return a {@link java.lang.String} object.
	 */
	private String escapeString(String str) {
		// Whitespace-only strings also become the empty string and are not escaped.
		if (StringUtils.isBlank(str)) {
			return emptyString();
		} else {
			return StringEscapeUtils.escapeHtml(str);
		}
	}

	/**
	 * <p>getItem.</p>
	 *
	 * @return a {@link com.oblavel.codebeamer.persistence.dto.TrackerItemDto} object.
	 */
	protected TrackerItemDto getItem() {
		// A row may hold a ReferenceDto wrapping the item. It is unwrapped so that every column
		// getter works on a TrackerItemDto.
		Object item = getCurrentRowObject();
		if (item instanceof ReferenceDto) {
			item = ((ReferenceDto) item).getDto();
		}
		return (TrackerItemDto)item;
	}

	protected TrackerItemRevisionDto getItemRevision() {
		Object item = getCurrentRowObject();
		if (item instanceof TrackerItemRevisionDto) {
			return (TrackerItemRevisionDto)item;
		} else {
			// A plain item becomes a revision with null version and null baseline. Callers treat a
			// null baseline as the current state of the item.
			return new TrackerItemRevisionDto(
									(TrackerItemDto)item,
									null,
									null);
		}
	}

	/**
	 * <p>getLayout.</p>
	 *
	 * @param item a {@link com.oblavel.codebeamer.persistence.dto.TrackerItemDto} object.
	 * @return a {@link com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto} object.
	 */
	public TrackerLayoutDto getLayout(TrackerItemDto item) {
		return this.resolver.getItemLayout(item);
	}

	/**
	 * <p>getLayout.</p>
	 *
	 * @param item a {@link com.oblavel.codebeamer.persistence.dto.TrackerItemDto} object.
	 * @param permission a int.
	 * @return a {@link com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto} object.
	 */
	public TrackerLayoutDto getLayout(TrackerItemDto item, int permission) {
		// The item's layout narrowed by the field handler to the fields the user has the given
		// permission on.
		return this.resolver.filterFields(getLayout(item), item, permission);
	}

	/**
	 * <p>getLayout.</p>
	 *
	 * @return a {@link com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto} object.
	 */
	protected TrackerLayoutDto getLayout() {
		TrackerItemDto item = getItem();
		// Recomputes the layout when nothing is cached or the current row's id differs from the
		// cached one. Getters therefore get the right layout even when startRow was not called for
		// this row.
		if (this.rowLayout == null || IdentifiableDto.compareInteger(this.rowId, item.getId()) != 0) {
			this.rowId = item.getId();
			this.rowLayout = getLayout(item);
		}
		return this.rowLayout;
	}

	/**
	 * <p>getField.</p>
	 *
	 * @param fieldId a {@link java.lang.Integer} object.
	 * @return a {@link com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto} object.
	 */
	protected TrackerLayoutLabelDto getField(Integer fieldId) {
		if (fieldId != null) {
			TrackerLayoutDto layout = getLayout();
			TrackerLayoutLabelDto field = (layout != null ? layout.getField(fieldId) : null);
			// A field defined in the row's layout takes priority. The static special fields are
			// only used when the layout has none with this id.
			return (field != null ? field : specialFields.get(fieldId));
		} else {
			return null;
		}
	}

	/**
	 * <p>getField.</p>
	 *
	 * @param property a {@link java.lang.String} object.
	 * @return a {@link com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto} object.
	 */
	protected TrackerLayoutLabelDto getField(String property) {
		// Translates an item property name into its label id before the normal lookup.
		return getField(TrackerItemPropertyLabelIdTranslator.getInstance().getLabelId(property));
	}

	/**
	 * <p>isVisible.</p>
	 *
	 * @param fieldId a {@link java.lang.Integer} object.
	 * @return a boolean.
	 */
	public boolean isVisible(Integer fieldId) {
		return isVisible(getField(fieldId));
	}

	/**
	 * <p>isVisible.</p>
	 *
	 * @param field a {@link com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto} object.
	 * @return a boolean.
	 */
	public boolean isVisible(TrackerLayoutLabelDto field) {
		// Visibility means the field handler grants access level 1 for this field on the current
		// item with its layout. isEditable below asks for level 2.
		return this.resolver.hasAccess(getItem(), getLayout(), field, 1);
	}

	/**
	 * <p>isListable.</p>
	 *
	 * @param fieldId a {@link java.lang.Integer} object.
	 * @return a boolean.
	 */
	public boolean isListable(Integer fieldId) {
		return isListable(getField(fieldId));
	}

	/**
	 * <p>isListable.</p>
	 *
	 * @param field a {@link com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto} object.
	 * @return a boolean.
	 */
	public boolean isListable(TrackerLayoutLabelDto field) {
		// A null field is never listable. A field whose listable flag is null counts as listable;
		// only an explicit FALSE hides it, and the field must also be visible.
		return field != null && !Boolean.FALSE.equals(field.getListable()) && isVisible(field);
	}

	/**
	 * <p>isEditable.</p>
	 *
	 * @param fieldId a {@link java.lang.Integer} object.
	 * @return a boolean.
	 */
	public boolean isEditable(Integer fieldId) {
		return isEditable(getField(fieldId));
	}

	/**
	 * <p>isEditable.</p>
	 *
	 * @param field a {@link com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto} object.
	 * @return a boolean.
	 */
	public boolean isEditable(TrackerLayoutLabelDto field) {
		return this.resolver.hasAccess(getItem(), getLayout(), field, 2);
	}

	/**
	 * Pairs a number with its display format. toString renders it, with a fixed text for null,
	 * while compareTo orders by numeric value. This lets a sortable column show locale-formatted
	 * text.
	 */
	public class LocaleNumber implements Comparable {
		private Number			value			= null;
		private NumberFormat	format			= null;
		private String			nullValue		= null;

		public LocaleNumber(Number value, NumberFormat format, String nullVal) {
			this.value     = value;
			this.format    = format;
			this.nullValue = nullVal;
		}

		public Number getValue() {
			return this.value;
		}

		/**
		 * A null argument sorts before this. Identical references, including two null values, are
		 * equal, and a null value sorts first. Otherwise both values are compared as doubles, so 2
		 * against 2.5 gives a negative result.
		 */
		public int compareTo(Object obj) {
			if (obj == null) {
				return 1;
			} else {
				LocaleNumber cv = (LocaleNumber)obj;
				if (this.value == cv.getValue()) {
					return 0;
				} else {
		    		if (this.value == null) {
						return -1;
					}
		    		if (cv.getValue() == null) {
						return 1;
					}
					Double d1 = new Double(this.value.doubleValue());
					Double d2 = new Double(cv.getValue().doubleValue());
					return d1.compareTo(d2);
		    	}
			}
		}

		public String toString() {
			if (this.value == null) {
				return this.nullValue;
			} else {
				return this.format.format(this.value);
			}
		}
	}

	/**
	 * Writes an anchor to the item, or to its baseline revision when a baseline is given. Closed
	 * items get the "closedItem" class. The title shows the name plus localized status and
	 * submitter with the submission date. The link text is the id when idOnly is set and the
	 * key-and-id otherwise. Nothing is written when item, id or out is null.
	 */
	public void writeRefItemLink(TrackerItemDto item, Baseline baseline, StringBuilder out, boolean idOnly) {
		if (item != null && item.getId() != null && out != null) {
			// With a baseline, the URL comes from a revision object holding the revision recorded
			// in that baseline for this item id.
			ReferableDto ref = (baseline != null ? new TrackerItemRevisionDto(item,
																	baseline.getItemRevision(item.getId()),
																	baseline)
											: item);

			out.append("<a ");
			if (item.isClosed()) {
				out.append("class=\"closedItem\" ");
			}
			out.append("href=\"").append(this.contextPath).append(ref.getUrlLink()).append("\"");
			// A tooltip is only added when the item has a name. The status and submitter parts are
			// each skipped when absent.
			if (StringUtils.isNotBlank(item.getName())) {
				StringBuilder titleBuf = new StringBuilder(item.getName());
				if (item.getStatus() != null &&
					StringUtils.isNotBlank(item.getStatus().getName())) {
					titleBuf.append("; ").append(getText("issue.status.label", "Status")).append(": ");
					titleBuf.append(getText("tracker.choice." + item.getStatus().getName() + ".label", item.getStatus().getName()));
				}
				if (item.getSubmitter() != null && StringUtils.isNotBlank(item.getSubmitter().getName())) {
					titleBuf.append("; ").append(getText("issue.submitter.label", "Submitted by")).append(": ");
					titleBuf.append(item.getSubmitter().getName());
					if (item.getSubmittedAt() != null) {
						titleBuf.append(" ").append(formatDate(item.getSubmittedAt()));
					}
				}
				out.append(" title=\"").append(escapeString(titleBuf.toString())).append("\"");
			}
			out.append(">");
			if (idOnly) {
				out.append(item.getId());
			} else {
				out.append(escapeString(item.getKeyAndId()));
			}
			out.append("</a>");
		}
	}

	/**
	 * Writes a line break and a table with one row per child. Only the first row carries an icon
	 * linking to the subtasks tab. Each row shows the child's id and a baseline-aware link titled
	 * with status and submitter, and the link text is the escaped name cut to 50 characters.
	 */
	private void renderChildren(StringBuilder buf, String itemLink, List<TrackerItemDto> children, Baseline baseline) {
		boolean first = true;
		buf.append("<br/><table>");
		for (TrackerItemDto child : children) {
			ReferableDto childref = (baseline != null ? new TrackerItemRevisionDto(child,
															baseline.getItemRevision(child.getId()),
													 		baseline)
												: child);
			buf.append("<tr><td>");
			if (first) {
				buf.append("<a href=\"").append(this.contextPath).append(ActionUtils.appendParam(itemLink, "orgDitchnetTabPaneId=task-details-subtasks")).append("\" style=\"text-decoration:none;\">");
				buf.append("<img border=\"0\" title=\"").append(getText("tracker.field.Children.label", "Children")).append("\" width=\"15\" height=\"15\" src=\"").append(this.contextPath).append("/images/Directory.gif\">");
				buf.append("</a>");
			}
			buf.append("</td><td align=\"right\">");
			buf.append(child.getId()).append(":");
			buf.append("</td><td><a ");
			if (child.isClosed()) {
				buf.append("class=\"closedItem\" ");
			}
			buf.append("href=\"").append(this.contextPath).append(childref.getUrlLink()).append("\"");
			// A tooltip is written when either status or submitter exists. A missing status shows
			// as "--".
			if (child.getStatus() != null || child.getSubmitter() != null) {
				StringBuilder titleBuf = new StringBuilder(50);
				titleBuf.append(getText("issue.status.label", "Status")).append(": ");
				titleBuf.append(child.getStatus() != null ? getText("tracker.choice." + child.getStatus().getName() + ".label", child.getStatus().getName()) : "--");
				if (child.getSubmitter() != null &&
					StringUtils.isNotBlank(child.getSubmitter().getName())) {
					titleBuf.append("; ").append(getText("issue.submitter.label", "Submitted by")).append(": ");
					titleBuf.append(child.getSubmitter().getName());
					if (child.getSubmittedAt() != null) {
						titleBuf.append(" ").append(formatDate(child.getSubmittedAt()));
					}
				}
				buf.append(" title=\"").append(escapeString(titleBuf.toString())).append("\"");
			}
			buf.append(">");
			buf.append(escapeString(StringUtils.abbreviate(child.getName(), 50)));
			buf.append("</a>");
			buf.append("</td></tr>");
			first = false;
		}
		buf.append("</table>");
	}

	/**
	 * Must be set before init(PageContext, ...) runs, because that is the only place the flag is
	 * checked.
	 */
	public Boolean getClearNavigationList() {
		return clearNavigationList;
	}

	public void setClearNavigationList(Boolean clearNavigationList) {
		this.clearNavigationList = clearNavigationList;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected Map<Integer, SubscriptionDto> getSubscriptions() {
		if (subscriptions == null && tableModel != null && tableModel.getRowListPage() != null) {
			List<Row> rowsOnPage = tableModel.getRowListPage();
			if (rowsOnPage.size() < 50) {
				// load subscriptions only for items on page
				List<IdentifiableDto> itemsOnPage = new ArrayList<IdentifiableDto>(rowsOnPage.size());
				for (Row row : rowsOnPage) {
					itemsOnPage.add((IdentifiableDto)row.getObject());
				}
				subscriptions = SubscriptionManager.getInstance().findSubscriptionsByUserAndEntities(user, EntityCache.TRACKER_ITEM_TYPE, itemsOnPage);
			} else {
				// more than 50 items, optimize load subscriptions
				// by finding all tracker item subscriptions
				subscriptions = SubscriptionManager.getInstance().findTrackerItemSubscriptions(user, getItem().getTracker());
			}
		}
		return subscriptions != null ? subscriptions : Collections.emptyMap();
	}

	/**
	 * Loads referring-issue statistics once, grouped by field and issue type. The source is the
	 * rows of the table page when available, else the items given to setPageItems, else only the
	 * current revision. The single-revision result is wrapped in a map keyed by the revision id.
	 */
	protected Map<Integer, Map<String, Map<String, TrackerItemStatsDto>>> loadReferringIssueStats() {
		if (referringIssueStats == null) {
			// items on the page ...
			List<Row> rowsOnPage = null;
			if (tableModel != null && (rowsOnPage = tableModel.getRowListPage()) != null) {
				List<IdentifiableDto> itemsOnPage = new ArrayList<IdentifiableDto>(rowsOnPage.size());
				for (Row row : rowsOnPage) {
					itemsOnPage.add((IdentifiableDto)row.getObject());
				}
				referringIssueStats = this.itemManager.getTrackerItemStatisticsDao().getReferringIssueStatsGroupedByFieldAndIssueType(
															user, itemsOnPage,
															null, null, null, null, true);
			} else if (pageItems != null){
				referringIssueStats = this.itemManager.getTrackerItemStatisticsDao().getReferringIssueStatsGroupedByFieldAndIssueType(
															user, pageItems,
															null, null, null, null, true);
			} else {
				TrackerItemRevisionDto revision = getItemRevision();
				referringIssueStats = new HashMap<Integer, Map<String, Map<String, TrackerItemStatsDto>>>(Collections.singletonMap(revision.getId(),
										this.itemManager.getTrackerItemStatisticsDao().getReferringIssueStatsGroupedByFieldAndIssueType(
															user, revision,
															null, null, null, true)));
			}
		}
		return (referringIssueStats != null ? referringIssueStats : Collections.<Integer, Map<String, Map<String, TrackerItemStatsDto>>>emptyMap());
	}

	@SuppressWarnings("boxing")
	public Map<String, Map<String, TrackerItemStatsDto>> getReferringIssueStatsByFieldAndIssueType() {
		TrackerItemDto item = getItem();
		// Returns null when the current item has no statistics entry.
		return loadReferringIssueStats().get(item.getId());
	}

	public Map<String, TrackerItemStatsDto> getReferringIssueStatsByField(String fieldName) {
		Map<String, Map<String, TrackerItemStatsDto>> issueStatsByFieldAndType = getReferringIssueStatsByFieldAndIssueType();
		if (issueStatsByFieldAndType != null) {
			Map<String, TrackerItemStatsDto> issueStatsByType = issueStatsByFieldAndType.get(fieldName);
			if (issueStatsByType != null && issueStatsByType.size() > 0) {
				// A sorted copy is returned. getReferringIssueStats removes the "Item" entry from
				// it, and the copy keeps that removal out of the cached map.
				return new TreeMap<String, TrackerItemStatsDto>(issueStatsByType);
			}
		}
		return Collections.emptyMap();
	}

	public TrackerItemStatsDto getReferringIssueStatsByFieldAndType(String fieldName, String typeName) {
		Map<String, Map<String, TrackerItemStatsDto>> issueStatsByFieldAndType = getReferringIssueStatsByFieldAndIssueType();
		if (issueStatsByFieldAndType != null) {
			Map<String, TrackerItemStatsDto>  issueStatsByType = issueStatsByFieldAndType.get(fieldName);
			if (issueStatsByType != null) {
				// An empty statistics object is returned when the field has no entry, while a
				// missing type under an existing field gives null.
				return issueStatsByType.get(typeName);
			}
		}
		return new TrackerItemStatsDto();
	}

	/**
	 * The overall totals are stored under field "Total" and type "Item".
	 */
	public TrackerItemStatsDto getTotalItemStats() {
		// get the total of all related issues
		return getReferringIssueStatsByFieldAndType("Total", "Item");
	}

	/**
	 * Formats spent over estimated hours as a percentage. An estimate of 0.01 or less, or no
	 * stats, gives an empty string. Spent hours of 0.01 or less count as 0%; for example, 6 spent
	 * of 8 estimated gives "75%".
	 */
	public String getItemsCompletion(TrackerItemStatsDto stats) {
		if (stats == null || stats.getEstimatedHours() == null || stats.getEstimatedHours() <= 0.01) {
			return emptyString();
		} else {
			double percent = 0.0d;
			double spentHours = stats.getSpentHours() != null ? stats.getSpentHours() : 0.0;
			if (spentHours > 0.01d) {
				percent = (spentHours / stats.getEstimatedHours());
				if (Double.isNaN(percent)) {
					return emptyString();
				}
			}
			NumberFormat fmt = NumberFormat.getPercentInstance(locale);
			String text = fmt.format(percent);
			return (text);
		}
	}

	protected void writeStats(StringBuilder out, String href, String type, String field,
									String label, TrackerItemStatsDto stats) {
		// Writes nothing when there are no referring items. Closed items are derived as all minus
		// open; for example, 5 items with 2 open gives 3 closed.
		if (stats != null && stats.getAllItems() > 0) {
			int closedItems = (stats.getAllItems() - stats.getOpenItems());
			double spentHours = (stats.getSpentHours() != null ? stats.getSpentHours() : 0);
			if (export) {
				// simple text
				out.append(label).append(": ").append(closedItems).append(" / ").append(stats.getAllItems());
				out.append(" ").append(getText("issue.references.resolved.count.label", "resolved/closed"));
				if (stats.getEstimatedHours() != null && stats.getEstimatedHours() > 0.01) {
					out.append(" (").append(nogroupDecimalFormat.format(spentHours)).append(" / ")
						.append(nogroupDecimalFormat.format(stats.getEstimatedHours())).append(" h)");
				}
			} else {
				// HTML markup
				try {
					// add reference descriptor with type and the name of the computed field
					href = new StringBuilder(href.length() + 40).append(href)
																.append("&refType=")
																.append(URLEncoder.encode(field + "|" + type, "UTF-8")).toString();
				} catch (UnsupportedEncodingException ignored) {

				}
				out.append("<tr>");
				out.append("<td><a href=\"").append(href).append("\">").append(label).append("</a></td>");
				out.append("<td>:&nbsp;");
				out.append("<a class=\"subtext\" title=\"").append(getText("issue.references.resolved.count.tooltip", "Number of referring issues resolved/closed"));
				// The viewName parameter selects which referring issues the linked tab shows:
				// "Resolved" for the closed count and "Any status" for the total.
				out.append("\" href=\"").append(href).append("&viewName=Resolved").append("\">").append(closedItems).append("</a>");
				out.append(" / ");
				out.append("<a class=\"subtext\" title=\"").append(getText("issue.references.count.tooltip", "Number of referring issues"));
				out.append("\" href=\"").append(href).append("&viewName=Any status").append("\">").append(stats.getAllItems()).append("</a>");
				out.append(" ").append(getText("issue.references.resolved.count.label", "resolved/closed"));
				if (stats.getEstimatedHours() != null && stats.getEstimatedHours() > 0.01) {
					out.append("<small class=\"subtext\">&nbsp;(");
					out.append(nogroupDecimalFormat.format(spentHours)).append(" / ").append(nogroupDecimalFormat.format(stats.getEstimatedHours()));
					out.append(" h)</small>");
				}
				out.append("</td>");
				out.append("</tr>");
			}
		}
	}

	/**
	 * Builds the referring-issue summary for one field: a table in HTML, or newline-separated
	 * lines in export mode. The href points to the item's referring-issues tab and is null in
	 * export mode, where writeStats does not use it.
	 */
	public String getReferringIssueStats(String fieldName) {
		TrackerItemRevisionDto item = getItemRevision();
		String	url = item.getUrlLink();
		String	href = (export ? null :
					new StringBuilder(256).append(this.contextPath).append(url).append(url.contains("?") ? "&" : "?")
										.append("orgDitchnetTabPaneId=task-referring-issues").toString());
		Map<String, TrackerItemStatsDto> refStats = getReferringIssueStatsByField(fieldName);
		StringBuilder buf = new StringBuilder(refStats.size() * (export ? 128 : 256));
		boolean first = true;
		if (!export) {
			buf.append("<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\">");
		}
		// first show total, if multiple types
		TrackerItemStatsDto totalStats = refStats.remove("Item");
		if (refStats.isEmpty() || refStats.size() > 1) {
			writeStats(buf, href, "Item", fieldName, getText("tracker.allItems.label", "Total"), (totalStats != null ? totalStats : new TrackerItemStatsDto()));
			first = false;
		}
		if (refStats.size() > 0) {
			// Types are ordered by their localized plural names with a Collator for the locale.
			// The plural key falls back to the type name plus "s".
			Map<String, String> localized = new TreeMap<String, String>(Collator.getInstance(locale));
			for (String type: refStats.keySet()) {
				localized.put(getText("tracker.type." + type + ".plural", type + "s"), type);
			}
			for (Map.Entry<String, String> type : localized.entrySet()) {
				// In export mode a newline separates entries, but none is written before the first
				// entry.
				if (first) {
					first = false;
				} else if (export) {
					buf.append("\n");
				}
				writeStats(buf, href, type.getValue(), fieldName, type.getKey(), refStats.get(type.getValue()));
			}
		}
		if (!export) {
			buf.append("</table>");
		}
		return buf.toString();
	}

	/**
	 * Renders a progress bar whose width is the closed share of referring items, with links to
	 * resolved, open, overdue and overtime views. Then, when planned hours exceed 0.01, it renders
	 * a second bar for spent against planned hours. null stats give an empty string.
	 */
	public String renderProgressInfo(TrackerItemStatsDto stats, String href) {
		if (stats != null) {
			NumberFormat percentFormat = NumberFormat.getPercentInstance(locale);
			float closedRatio = 0.0f;
			int closedItems = (stats.getAllItems() - stats.getOpenItems());
			if (closedItems > 0) {
				// For example, 3 of 4 items closed gives 0.75, written as the CSS width "75%".
				closedRatio = ((float)closedItems/stats.getAllItems());
			}
			StringBuilder out = new StringBuilder(1024);
			// render items stats
			out.append("<span style=\"float: left; margin-right: 8px\">").append(getText("tracker.allItems.label", "Total")).append("</span>");
			out.append("<div class=\"progressbar\" title=\"").append(getText("issue.references.resolved.ratio", "Ratio of resolved/closed issues.")).append("\">");
			out.append("<div style=\"width:").append(percentFormat.format(closedRatio)).append("\"></div>");
			out.append("</div>");
			out.append("<span class=\"statsNumbers\" title=\"").append(getText("issue.references.count.tooltip", "Number of referring issues")).append("\">");
			out.append("<a class=\"subtext\" title=\"").append(getText("issue.references.resolved.count.tooltip", "Number of referring issues resolved/closed"));
			out.append("\" href=\"").append(href).append("&viewName=Resolved").append("\">");
			out.append(closedItems).append(" ").append(getText("issue.references.resolved.count.label", "resolved/closed"));
			out.append("</a>");
			out.append("<a class=\"subtext\" title=\"").append(getText("issue.references.unresolved.count.tooltip", "Number of referring issues unresolved"));
			out.append("\" href=\"").append(href).append("&viewName=Unresolved").append("\">");
			out.append(stats.getOpenItems()).append(" ").append(getText("issue.references.unresolved.count.label", "open"));
			out.append("</a>");
			if (stats.getOverDueItems() > 0) {
				out.append("<a class=\"subtext overdue\" title=\"").append(getText("issue.references.overdue.count.tooltip", "Number of referring issues overdue"));
				out.append("\" href=\"").append(href).append("&viewName=Unresolved&filter=").append(1).append("\">");
				out.append(stats.getOverDueItems()).append(" ").append(getText("issue.references.overdue.count.label", "overdue"));
				out.append("</a>");
			}
			if (stats.getOverTimeItems() > 0) {
				out.append("<a class=\"subtext overtime\" title=\"").append(getText("issue.references.overtime.count.tooltip", "Number of referring issues overtime"));
				out.append("\" href=\"").append(href).append("&viewName=Any status&filter=").append(8).append("\">");
				out.append(stats.getOverTimeItems()).append(" ").append(getText("issue.references.overtime.count.label", "overtime"));
				out.append("</a>");
			}
			out.append("</span>");
			// render hours stats
			if (stats.getEstimatedHours() != null && stats.getEstimatedHours() > 0.01) {
				// render ratio of planned/spent hours
				double plannedHours = stats.getEstimatedHours();
				double spentHours = stats.getSpentHours() != null ? stats.getSpentHours() : 0;
				double hoursRatio = 0.0d;
				if (spentHours > 0.01) {
					hoursRatio = (spentHours / plannedHours);
				}
				if (!Double.isNaN(hoursRatio)) {
					String progressCSSClass = "";
					String percent = percentFormat.format(hoursRatio);
					String progress = percent;
					// Above 100% the bar width is the inverse ratio and the block gets the
					// overtime class. For example, 12 spent of 8 planned labels "150%" and fills
					// "67%" of the bar.
					if (hoursRatio > 1) {
						progress = percentFormat.format(1.0/hoursRatio);
						progressCSSClass = "progressOvertime";
					}
					out.append("<div class=\"").append(progressCSSClass).append("\" style=\"margin-left: 40px; float:left;\" title=\"");
					out.append(getText("issue.references.spent.plan.ratio", "Referring issues progress by total spent hours vs total planned hours.")).append("\">");
					out.append("<div class=\"progressbar\" title=\"").append(getText("issue.references.spent.plan.ratio.tooltip", "Ratio of spent/planned hours.")).append("\">");
					out.append("<div style=\"width:").append(progress).append("\"></div>");
					out.append("<label>").append(percent).append("</label>");
					out.append("</div>");
					out.append("</div>");
					out.append("<span class=\"statsNumbers\" title=\"").append(getText("issue.references.total.hours.tooltip", "Total hours spent/planned")).append("\">");
					out.append("<small class=\"subtext\">").append(getText("issue.references.total.hours.spent", "{0} hours spent", nogroupDecimalFormat.format(spentHours))).append("</small>");
					out.append("&nbsp;<small class=\"subtext\">").append(getText("issue.references.total.hours.planned", "{0} hours planned", nogroupDecimalFormat.format(plannedHours))).append("</small>");
					if (stats.getOverTimeHours() != null && stats.getOverTimeHours() > 0.01) {
						out.append("&nbsp;<small class=\"subtext overtime\">").append(getText("issue.references.total.hours.overtime", "{0} hours overtime", nogroupDecimalFormat.format(stats.getOverTimeHours()))).append("</small>");
					}
					out.append("</span>");
				}
			}
			return out.toString();
		} else {
			return "";
		}
	}

	public String getReferringIssuesProgressInfo() {
		TrackerItemRevisionDto item = getItemRevision();
		TrackerItemStatsDto stats = getTotalItemStats();
		String	url = item.getUrlLink();
		// Links to the referring-issues tab filtered to the "Total|Item" statistics. Unlike
		// writeStats, this value is not URL-encoded.
		String	href = new StringBuilder(256).append(this.contextPath).append(url).append(url.contains("?") ? "&" : "?")
													.append("orgDitchnetTabPaneId=task-referring-issues")
													.append("&refType=").append("Total")
													.append("|").append("Item").toString();
		return renderProgressInfo(stats, href);
	}

	/**
	 * Returns a link that opens the time-recording popup for the item. It is only built for
	 * current items (no baseline) on which the user may record spent hours; otherwise it returns
	 * an empty string.
	 */
	public String getTimeRecordingLink() {
		String link = "";
		TrackerItemRevisionDto item = getItemRevision();
		if (item.getBaseline() == null &&
			TimeRecordingController.canRecordSpentHours(this.user, item.getDto())) {
			// The item type in the tooltip is localized as "tracker.type.<type>.this.label", with
			// "this <type>" as fallback.
			String itemType = getText("tracker.type." + item.getDto().getTypeName() + ".this.label", "this " + item.getDto().getTypeName());
			StringBuilder buf = new StringBuilder(256);
			buf.append("<a href=\"#\" onclick=\"showPopupInline('").append(this.contextPath);
			buf.append("/proj/tracker/timeRecording.spr?task_id=").append(item.getId());
			buf.append("',{geometry : 'half_half'}); return false;\"");
			buf.append(" title=\"").append(getText("issue.time.recording.link.tooltip", "Record spent hours of {0} on this {1}", escapeString(this.user.getName()), escapeString(itemType))).append("\">");
			buf.append(getText("issue.time.recording.link.label", contextPath));
			buf.append("</a>");
			link = buf.toString();
		}
		return link;
    }

	/**
	 * Wraps a project so that toString and getKeyName give the plain name or key in export mode
	 * and an escaped link otherwise. compareTo delegates to the project's own comparison.
	 */
	public class ProjectDecorator implements Comparable<Object> {
		protected ProjectDto	project	= null;

		public ProjectDecorator(ProjectDto project) {
			this.project = project;
		}

		public String getName() {
			return this.project.getName();
		}

		public String getKeyName() {
			if (export) {
				return this.project.getKeyName();
			} else {
				return getLink(this.project.getKeyName());
			}
		}

		public String toString() {
			if (export) {
				return this.project.getName();
			} else {
				return getLink(this.project.getName());
			}
		}

		protected String getLink(String label) {
			StringBuilder url   = new StringBuilder(120);
			// The link carries the project's own CSS style class and points to the project's URL
			// under the context path.
			url.append("<a class=\"" + this.project.getStyleClass() + "\" href=\"").append(TrackerSimpleLayoutDecorator.this.contextPath).append(project.getUrlLink()).append("\">");
			url.append(escapeString(label));
			url.append("</a>");
			return url.toString();
		}

		public int compareTo(Object obj) {
			ProjectDto other = null;
			// Accepts another decorator, a project, or any project-aware object. Any other
			// argument is compared as null.
			if (obj instanceof ProjectDecorator) {
				other = ((ProjectDecorator)obj).project;
			} else if (obj instanceof ProjectDto) {
				other = (ProjectDto)obj;
			} else if (obj instanceof ProjectAwareDto) {
				other = ((ProjectAwareDto)obj).getProject();
			}
			return this.project.compareTo(other);
		}
	}

	/**
	 * Tracker counterpart of ProjectDecorator. The name is localized through
	 * "tracker.<name>.label", and getProject wraps the tracker's project the same way.
	 */
	public class TrackerDecorator implements Comparable<Object> {
		protected TrackerDto	tracker			= null;

		public TrackerDecorator(TrackerDto tracker) {
			this.tracker = tracker;
		}

		public ProjectDecorator getProject() {
			return new ProjectDecorator(this.tracker.getProject());
		}

		public String getName() {
			return getText("tracker." + this.tracker.getName() + ".label", this.tracker.getName());
		}

		public String getKeyName() {
			if (export) {
				return this.tracker.getKeyName();
			} else {
				return getLink(this.tracker.getKeyName());
			}
		}

		public String toString() {
			if (export) {
				return getName();
			} else {
				return getLink(getName());
			}
		}

		protected String getLink(String label) {
			StringBuilder url   = new StringBuilder(120);
			// The tracker link always appends "&amp;reset=open", which assumes the tracker URL
			// already has a query string.
			url.append("<A HREF=\"").append(TrackerSimpleLayoutDecorator.this.contextPath).append(this.tracker.getUrlLink()).append("&amp;reset=open\">");
			url.append(escapeString(label));
			url.append("</A>");
			return url.toString();
		}

		public int compareTo(Object obj) {
			// Accepts another decorator or a tracker. Any other argument is compared as null.
			TrackerDto other = null;
			if (obj instanceof TrackerDecorator) {
				other = ((TrackerDecorator) obj).tracker;
			} else if (obj instanceof TrackerDto) {
				other = (TrackerDto)obj;
			}
			return this.tracker.compareTo(other);
		}
	}

	/**
	 * Returns a constant that does not depend on the current row.
	 */
	public int getTrackerItemEntityId() {
		return 9;
	}
}
