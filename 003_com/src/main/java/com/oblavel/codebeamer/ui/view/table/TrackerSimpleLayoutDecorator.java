/*
 * Renders tracker items as rows of a displaytag table. For each row the decorator takes the
 * current item from the table model and resolves its layout, and paired getters give each column a
 * raw sort value (getSortX) and a display value (getX). Display values are HTML, with escaped text
 * and links under the context path, or plain values when the inherited export flag is set. Many
 * display getters return null when the row's layout hides the field. init must run first to set up
 * the request-bound formats and, if asked, reset the session navigation list; startRow caches each
 * row's id and layout, and finish drops that cache and the subscriptions.
 */
package com.oblavel.codebeamer.ui.view.table;

import com.oblavel.codebeamer.manager.EntityReferenceManager;
import com.oblavel.codebeamer.manager.SubscriptionManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.navigation.NavigationList;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.SubscriptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyLabelIdTranslator;
import com.oblavel.codebeamer.struts.ActionUtils;
import com.oblavel.codebeamer.taglib.NotificationBoxTag;
import com.oblavel.codebeamer.utils.DurationFormat;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.displaytag.model.Row;
import org.displaytag.model.TableModel;

/**
 * Uses the inherited export flag, locale, user, tableModel, formatDate and emptyString throughout.
 * It keeps per-table state in instance fields, so one instance serves one table iteration at a
 * time.
 */
public class TrackerSimpleLayoutDecorator extends FancyDateDecorator {
	private static final Logger log = Logger.getLogger(TrackerSimpleLayoutDecorator.class);
	private static final UserManager userManager = UserManager.getInstance();
	private static final TrackerItemManager itemManager = TrackerItemManager.getInstance();
	private static final EntityReferenceManager referenceManager = EntityReferenceManager.getInstance();
	/**
	 * Fallback fields that getField uses when the row layout has no entry for an id. The static
	 * block fills it with the project and referer columns, both marked listable and visible.
	 */
	private static final Map<Integer, TrackerLayoutLabelDto> specialFields = new HashMap<Integer, TrackerLayoutLabelDto>(4);

	/**
	 * Label ids that are checked through isVisible or isListable against the row's layout.
	 * ESTIMATED_H and SPENT_H also choose a number format through getField.
	 */
	public static final Integer NAME_LABEL_ID = Integer.valueOf(3);
	public static final Integer START_DATE_LABEL_ID = Integer.valueOf(8);
	public static final Integer END_DATE_LABEL_ID = Integer.valueOf(9);
	public static final Integer CLOSED_AT_LABEL_ID = Integer.valueOf(81);
	public static final Integer ESTIMATED_H_LABEL_ID = Integer.valueOf(10);
	public static final Integer SPENT_H_LABEL_ID = Integer.valueOf(11);
	public static final Integer SUBMITTED_AT_LABEL_ID = Integer.valueOf(4);
	public static final Integer MODIFIED_AT_LABEL_ID = Integer.valueOf(74);
	public static final Integer ASSIGNED_AT_LABEL_ID = Integer.valueOf(29);

	/**
	 * Synthetic columns that resolve through specialFields whenever a layout lacks them, so
	 * isVisible reports them as visible in that case.
	 */
	public static final TrackerLayoutLabelDto projectColumn = new TrackerLayoutLabelDto(Integer.valueOf(72));
	public static final TrackerLayoutLabelDto refererColumn = new TrackerLayoutLabelDto(Integer.valueOf(78));

	private HttpServletRequest request = null;
	protected String contextPath = null;

	/**
	 * Together with rowLayout, caches the layout of the item whose id is rowId, so layout lookups
	 * run once per row rather than once per column.
	 */
	private Integer rowId;
	private TrackerLayoutDto rowLayout;
	/**
	 * Filled by startRow with each item. It is only set up in init, when clearNavigationList is
	 * TRUE and the table is not being exported.
	 */
	private NavigationList taskNavigationList = null;
	private Boolean clearNavigationList = Boolean.FALSE;
	/**
	 * Loaded lazily by getSubscriptions, keyed by item id, and cleared in finish.
	 */
	private Map<Integer, SubscriptionDto> subscriptions = null;

	/**
	 * Built in initFields from the inherited locale. The grouped and no-group decimal formats both
	 * show exactly two fraction digits and differ only in thousands separators.
	 */
	private NumberFormat integerFormat;
	private NumberFormat groupedDecimalFormat;
	private NumberFormat nogroupDecimalFormat;
	private DurationFormat durationFormat;
	/**
	 * Returned when an item has an estimate but no spent hours, so such rows sort as 0.
	 */
	private static final Double NULL_SPENT_HOURS;

	static {
		projectColumn.setListable(Boolean.TRUE);
		projectColumn.setVisible(Boolean.TRUE);
		specialFields.put(projectColumn.getId(), projectColumn);

		refererColumn.setListable(Boolean.TRUE);
		refererColumn.setVisible(Boolean.TRUE);
		refererColumn.setLabel("Related by");
		specialFields.put(refererColumn.getId(), refererColumn);

		NULL_SPENT_HOURS = new Double(0.0);
	}

	/**
	 * With this constructor the formats stay null until init calls initFields.
	 */
	public TrackerSimpleLayoutDecorator() {
	}

	@SuppressWarnings("unused")
	public TrackerSimpleLayoutDecorator(HttpServletRequest request) {
		super(request);
		// A null request skips initFields; init later fills these fields from the page context.
		if (request != null) {
			initFields(request);
		}
	}

	/**
	 * Stores the request and context path and builds the locale-dependent formats. It is called
	 * only after the superclass constructor or super.init, so it reads the inherited locale after
	 * the superclass has been initialised.
	 */
	private void initFields(HttpServletRequest _request) {
		this.request = _request;
		this.contextPath = request.getContextPath();
		this.integerFormat = NumberFormat.getIntegerInstance(locale);
		this.groupedDecimalFormat = NumberFormat.getNumberInstance(locale);
		this.groupedDecimalFormat.setMinimumFractionDigits(2);
		this.groupedDecimalFormat.setMaximumFractionDigits(2);
		// Example in a US English locale: 1234.5 prints as 1,234.50 in the grouped format and as
		// 1234.50 in this one.
		this.nogroupDecimalFormat = NumberFormat.getNumberInstance(locale);
		this.nogroupDecimalFormat.setMinimumFractionDigits(2);
		this.nogroupDecimalFormat.setMaximumFractionDigits(2);
		this.nogroupDecimalFormat.setGroupingUsed(false);
		this.durationFormat = new DurationFormat();
	}

	/** Invoked once per table after the table tags are read, before the iteration begins.*/
	@Override
	public void init(PageContext context, Object decorated, TableModel tblModel) {
		super.init(context, decorated, tblModel);

		// Re-reads the request from the page context, which replaces anything the request
		// constructor set.
		initFields((HttpServletRequest) getPageContext().getRequest());

		// During export the session navigation list is left untouched.
		if (!export && Boolean.TRUE.equals(clearNavigationList)) {
			setUpNavigationList();
		}
	}

	/** Invoked once at the end of the iteration and before writing any HTML related to the table. */
	@Override
	public void finish() {
		// Dropping the map makes the next table fetch subscriptions again. Clearing the row cache
		// stops a stale layout from being reused for an item with the same id.
		if (subscriptions != null) {
			subscriptions.clear();
			subscriptions = null;
		}
		rowId = null;
		rowLayout = null;
		super.finish();
	}

	/**
	 * Reuses the list stored under the session attribute taskNavigationList after clearing it, or
	 * creates and stores a new one; startRow then refills it. The original URL is rebuilt from the
	 * forwarded request URI and the query string, with the context path stripped. For example,
	 * /app/tracker plus id=5 under context path /app becomes /tracker?id=5.
	 */
	private void setUpNavigationList() {
		HttpSession session = request.getSession();

		taskNavigationList = (NavigationList) session.getAttribute("taskNavigationList");
		if (taskNavigationList == null) {
			taskNavigationList = new NavigationList();
			session.setAttribute("taskNavigationList", taskNavigationList);
		} else {
			taskNavigationList.clear();
		}

		String requestURL = (String) request.getAttribute("javax.servlet.forward.request_uri");
		String queryString = request.getQueryString();
		String originalURL = requestURL + "?" + queryString;
		String cp = request.getContextPath();
		if (originalURL.startsWith(cp)) {
			originalURL = originalURL.substring(cp.length());
		}
		taskNavigationList.setOriginalURL(originalURL);
		if (log.isDebugEnabled()) {
			log.debug("originalURL:" + originalURL);
		}
	}

	/**
	 * Invoked before each row of the loop
	 */
	@Override
	public String startRow() {
		TrackerItemDto item = getItem();
		// Caching the id and layout here lets getLayout skip reloading for every column of this
		// row.
		rowId = item.getId();
		rowLayout = getLayout(item);

		// Items are added in the order the rows are started, so the list follows the table's row
		// order.
		if (taskNavigationList != null) {
			taskNavigationList.add(item);
		}

		return super.startRow();
	}

	/**
	 * Builds the attachment and commit icon links shown beside an item. It returns null on export
	 * and an empty string when neither icon applies. Whichever branch runs first creates the
	 * buffer, and the commit branch adds a separating space only when an attachment link came
	 * before it.
	 */
	public String getExtraInfo() {
		if (export) {
			return null;
		}

		TrackerItemDto item = getItem();
		StringBuilder out = null;

		//show attachment icon
		boolean hasAttachments = item.getNoOfAttachments() != null && item.getNoOfAttachments() > 0;
		boolean hasHotfixes = false;
		if (hasAttachments) {
			// The capacity is larger when the commit link will follow in the same buffer.
			out = new StringBuilder(Boolean.TRUE.equals(item.getHasCommits())?512:256);
			out.append("<A HREF=\"").append(contextPath).append(item.getUrlLink()).append("?orgDitchnetTabPaneId=task-details-attachments\">");
			out.append("<IMG BORDER=\"0\" WIDTH=\"16\" HEIGHT=\"16\" SRC=\"").append(contextPath).append("/images/").append(hasHotfixes?"Hotfix":"Attachment").append(".gif\" TITLE=\"Show ").append(hasHotfixes?"attached hotfix":"attachments").append("\">");
			out.append("</A>");
		}

		//show source code commit icon
		if (Boolean.TRUE.equals(item.getHasCommits())) {
			if (hasAttachments) {
				out.append(' ');
			} else {
				out = new StringBuilder(256);
			}
			out.append("<A HREF=\"").append(contextPath).append(item.getUrlLink()).append("?orgDitchnetTabPaneId=task-details-commits\">");
			out.append("<IMG BORDER=\"0\" WIDTH=\"16\" SRC=\"").append(contextPath).append("/images/cvs_view.gif\" TITLE=\"Display associated source code commits\">");
			out.append("</A>");
		}

		return out!=null?out.toString():"";
	}
	
	/**
	 * The whole item is the sort value for the key column.
	 */
	public TrackerItemDto getSortKey() {
		return getItem();
	}

	public String getKey() {
		TrackerItemDto item = getItem();
		String key = item.getTracker().getKeyName();
		if (key==null) {
			key = "";
		}
		return export ? key : key+"-"; // append a "-" to the key in the HTML version;
	}

	/** @return the tracker's short key */
	public String getKeyName() {
		TrackerItemDto item = getItem();
		return item.getTracker().getKeyName();
	}
	
	public String getSortKeyName() {
		TrackerItemDto item = getItem();
		return item.getTracker().getKeyName();
	}

	public Integer getSortId() {
		TrackerItemDto item = getItem();
		return item.getId();
	}
	
	/**
	 * Export returns the raw id. In HTML the id becomes a link only when the name column cannot
	 * carry the link, because the name is blank or not listable. Closed items are wrapped in a
	 * closedItem div.
	 */
	public Object getId() {
		TrackerItemDto item = getItem();
		if (export) {
			return item.getId();
		}
	
		//link to item only if name is empty or the name is not listed
		boolean enclose = item.isClosed();
		boolean linked = StringUtils.isBlank(item.getName()) || !isListable(NAME_LABEL_ID);
		// The capacity estimate is 10 characters for the id, plus room for the wrapper and the
		// anchor when they are used.
		StringBuilder out = new StringBuilder(10 + (enclose ? 30 : 0) + (linked ? 80 : 0));
		if (enclose) {
			out.append("<div class=\"closedItem\">");
		}

		if (linked) {
			out.append("<a href=\"").append(contextPath).append(item.getUrlLink()).append("\">").append(item.getId()).append("</a>");
		}
		else {
			out.append(item.getId());
		}
		if (enclose) {
			out.append("</div>");
		}

		return out.toString();
	}
	
	/**
	 * Sorts by parent id, or null when there is no parent.
	 */
	public Integer getSortParent() {
		IdentifiableDto parent = getItem().getParent();
		return parent!=null ? parent.getId() : null;
	}
	
	/**
	 * Three outcomes: null when the parent column is hidden; the empty value when there is no
	 * parent with an id; otherwise the parent id (export) or an id-only link with a hover title.
	 */
	public Object getParent() {
		if (isVisible(TrackerItemFieldHandler.PARENT_LABEL_ID)) {
			TrackerItemDto parent = getItem().getParentItem();
			if (parent!=null && parent.getId()!=null) {
				if (export) {
					return parent.getId();
				}

				StringBuilder out = new StringBuilder(160);
				writeRefItemLink(parent, out, true);
				return out.toString();
			}
			else {
				return emptyString();
			}
		}
		else {
			return null;
		}
	}

	public List<TrackerItemDto> getSortChildren() {
		return getItem().getChildren();
	}
	
	public String getChildren() {
		return convertCollectionToString(TrackerItemFieldHandler.CHILDREN_LABEL_ID, getItem().getChildren());
	}

	public String getSortName() {
		TrackerItemDto item = getItem();
		return item.getName();
	}
	
	/**
	 * The name links to the item only when it is not blank. Visible children add a table of
	 * subtasks below it. Visible dependencies add a chain icon that links to the associations tab,
	 * followed by links to each dependency. Export returns the raw name without any of these.
	 */
	public String getName() {
		if (isVisible(NAME_LABEL_ID)) {
			TrackerItemDto item = getItem();
			if (export) {
				return item.getName();
	
			}
			String escStr = escapeString(item.getName());
			String link = item.getUrlLink();
			StringBuilder summary = new StringBuilder(160);
			if (StringUtils.isNotBlank(item.getName())) {
				summary.append("<a href=\"").append(contextPath).append(link).append("\">").append(escStr).append("</a>");;
			}
			else {
				summary.append(escStr);
			}
			List<TrackerItemDto> children = isVisible(TrackerItemFieldHandler.CHILDREN_LABEL_ID) ? item.getChildren() : null;
			if (children!=null && !children.isEmpty()) {
				renderChildren(summary, link, children);
			}
			if (isVisible(TrackerItemFieldHandler.DEPENDENCY_LABEL_ID)) {
				List<TrackerItemDto> dependency = item.getDependency();
				if (dependency!=null && !dependency.isEmpty()) {
					// The children block already starts with a line break, so the break is added
					// here only when no children were drawn.
					if (children==null || children.isEmpty()) {
						summary.append("<br/>");
					}
					summary.append("<a href=\"").append(contextPath).append(ActionUtils.appendParam(link, "orgDitchnetTabPaneId=task-details-associations")).append("\" style=\"text-decoration:none;\">");
					summary.append("<img border=\"0\" title=\"Associations\" width=\"15\" height=\"15\" src=\"").append(contextPath).append("/images/chain.gif\">&nbsp;");
					summary.append("</a>&nbsp;");
					// Passing false writes key-and-id labels instead of bare ids.
					renderLinksToTrackerItems(summary, dependency, false);
				}
			}
	
			
			return String.format("<div class='summaryMinWidth'>%s</div>", summary.toString());
		}
		else {
			return null;
		}
	}

	/**
	 * Writes the items separated by commas: bare ids when exporting, links otherwise. A null or
	 * empty list adds nothing.
	 */
	private void renderLinksToTrackerItems(StringBuilder buf, List<TrackerItemDto> items, boolean idOnly) {
		if (items!=null && !items.isEmpty()) {
			for (Iterator<TrackerItemDto> it = items.iterator(); it.hasNext(); ) {
				TrackerItemDto item = it.next();
				if (export) {
					buf.append(item.getId());
				}
				else {
					writeRefItemLink(item, buf, idOnly);
				}
				if (it.hasNext()) {
					buf.append(", ");
				}
			}
		}
	}

	
	public Date getSortStartDate() {
		return getItem().getStartDate();
	}
	
	public Object getStartDate() {
		return isVisible(START_DATE_LABEL_ID) ? formatDate(getItem().getStartDate()) : null;
	}
	
	public Date getSortEndDate() {
		return getItem().getEndDate();
	}
	
	/**
	 * In HTML, appends a ! in a warningtext span when the end date is already earlier than the
	 * current time. For example, an end date of yesterday shows as the formatted date followed by
	 * that mark.
	 */
	public Object getEndDate() {
		Object endValue = null;
		if (isVisible(END_DATE_LABEL_ID)) {
			Date endDate = getItem().getEndDate();
			endValue = formatDate(endDate);
			if (!export && endDate!=null && endDate.before(new Date())) {
				endValue = endValue.toString()+"<SPAN CLASS=\"warningtext\">!</SPAN>"; 
			}
		}
		return endValue;
	}

	public Date getSortClosedAt() {
		return getItem().getClosedAt();
	}
	
	public Object getClosedAt() {
		return isVisible(CLOSED_AT_LABEL_ID) ? formatDate(getItem().getClosedAt()) : null;
	}
	
	/**
	 * Ratio of spent hours to estimated hours, used for sorting and by getSpentEstimatedHours. A
	 * null estimate or one below 0.01 gives null, which keeps near-zero divisors out; missing
	 * spent hours give 0, and a NaN quotient gives null. Example: 3 spent over 4 estimated gives
	 * 0.75.
	 */
	public Double getSortSpentEstimatedHours() {
		TrackerItemDto item = getItem();
		Double estimatedHours = item.getEstimatedHours();
		if (estimatedHours!=null && !(estimatedHours < 0.01)) {
			Double spentHours = item.getSpentHours();
			if (spentHours==null) {
				return NULL_SPENT_HOURS;
			}
	
			double spent_estimated = spentHours / estimatedHours;
			if (Double.isNaN(spent_estimated)) {
				return null;
			}
			return new Double(spent_estimated);
		}
		else {
			return null;
		}
	}
	
	
	/**
	 * Formats the ratio as a locale percentage; for example, 0.75 prints as 75% in a US locale. A
	 * null ratio gives the empty value.
	 */
	public String getSpentEstimatedHours() {
		Double spentEstimatedHours = getSortSpentEstimatedHours();
		if (spentEstimatedHours == null)
			return emptyString();
		NumberFormat fmt = NumberFormat.getPercentInstance(locale);
		return fmt.format(spentEstimatedHours.doubleValue());
	}
	
	/**
	 * Export returns the raw Double. HTML wraps it in LocaleNumber so the cell prints
	 * locale-formatted but still compares numerically. The field's multipleSelection flag chooses
	 * the duration format over the plain two-decimal format.
	 */
	public Object getSpentHours() {
		if (isVisible(SPENT_H_LABEL_ID)) {
			TrackerItemDto item = getItem();
			if (export) {
				return item.getSpentHours();
			}
	
			return new LocaleNumber(item.getSpentHours(), getDurationFormat(getField(SPENT_H_LABEL_ID)), emptyString());
		}
		else {
			return null;
		}
	}
	
	public Object getEstimatedHours() {
		if (isVisible(ESTIMATED_H_LABEL_ID)) {
			TrackerItemDto item = getItem();
			if (export) {
				return item.getEstimatedHours();
			}
			return new LocaleNumber(item.getEstimatedHours(), getDurationFormat(getField(ESTIMATED_H_LABEL_ID)), emptyString());
		}
		else {
			return null;
		}
	}
	
	public NamedDto getSortPriority() {
		return getItem().getNamedPriority();
	}
	
	public NamedDto getSortNamedPriority() {
		return getItem().getNamedPriority();
	}
	
	/**
	 * Priority and namedPriority share one rendering.
	 */
	public String getPriority() {
		return getNamedPriority();
	}

	/**
	 * A blank name gives the empty value, even before the export check. In HTML, priorities 1 to 5
	 * render as a sprite icon when a table model and context path are present. The icon's class
	 * embeds the number; for example, priority 2 uses sprite-priority-2-gif with the name as its
	 * tooltip. Other values fall back to the escaped name.
	 */
	public String getNamedPriority() {
		if (isVisible(TrackerItemFieldHandler.PRIORITY_LABEL_ID)) {
			TrackerItemDto item = getItem();
			String prioName = null;
			if (item.getNamedPriority()!=null) {
				prioName = item.getNamedPriority().getName();
			}
			if (StringUtils.isBlank(prioName)) {
				return emptyString();
			}

			if (export) {
				return prioName;
			}
			prioName = escapeString(prioName);
	
			int prio = item.getPriority()!=null ? item.getPriority().intValue() : 0;
			if (prio > 0 && prio < 6 && tableModel!=null && contextPath!=null) {
				// the name goes into single-quoted attributes
				String prioAttr = prioName.replace("'", "&#39;");
				return "<img src='"+contextPath+"/images/space.gif' class='sprite-priority-"+prio+"-gif' width='16' height='16' title='"+prioAttr+"' alt='"+prioAttr+"'/>";
			}
			else {
				return prioName;
			}
		}
		else {
			return null;
		}
	}
	
	public NamedDto getSortStatus() {
		return getItem().getStatus();
	}
	
	/**
	 * Same pattern as priority, without the icon: hidden gives null, blank gives the empty value,
	 * export gives the raw name and HTML gives the escaped name.
	 */
	public String getStatus() {
		if (isVisible(TrackerItemFieldHandler.STATUS_LABEL_ID)) {
			TrackerItemDto item = getItem();
			String statusName = null;
			if (item.getStatus()!=null) {
				statusName = item.getStatus().getName();
			}
			if (StringUtils.isBlank(statusName)) {
				return emptyString();
			}

			if (export) {
				return statusName;
			}
			return escapeString(statusName);
		}
		else {
			return null;
		}
	}
	
	public Date getSortSubmittedAt() {
		return getItem().getSubmittedAt();
	}
	
	public Object getSubmittedAt() {
		return isVisible(SUBMITTED_AT_LABEL_ID) ? formatDate(getSortSubmittedAt()) : null;
	}

	/**
	 * Falls back to the submission date for items never modified, so such rows sort and display by
	 * their submission time.
	 */
	public Date getSortModifiedAt() {
		TrackerItemDto item = getItem();
		return item.getModifiedAt()==null ? item.getSubmittedAt() : item.getModifiedAt();
	}

	public Object getModifiedAt() {
		return isVisible(MODIFIED_AT_LABEL_ID) ? formatDate(getSortModifiedAt()) : null;
	}

	public Object getSortTracker() {
		return getItem().getTracker();
	}
	
	/**
	 * HTML wraps the tracker in TrackerDecorator, so the cell prints as a link and still compares
	 * for sorting.
	 */
	public Object getTracker() {
		TrackerDto tracker = getItem().getTracker();
		if (export) {
			return tracker;
		}
		return new TrackerDecorator(tracker);
	}

	public String getSortTrackerName() {
		TrackerItemDto item = getItem();
		return item.getTracker().getName();
	}

	public String getTrackerName() {
		TrackerDto tracker = getItem().getTracker();
		if (export) {
			return tracker.getName();
		}
		return new TrackerDecorator(tracker).toString();
	}

	public Object getSortProject() {
		TrackerItemDto item = getItem();
		return item.getProject();
	}

	public Object getProject() {
		ProjectDto project = getItem().getProject();
		if (export) {
			return project;
		}
		return new ProjectDecorator(project);
	}

	public String getSortProjectName() {
		TrackerItemDto item = getItem();
		return item.getProject().getName();
	}

	public String getProjectName() {
		ProjectDto project = getItem().getProject();
		if (export) {
			return project.getName();
		}

		return new ProjectDecorator(project).toString();
	}
	
	public Date getSortAssignedAt() {
		return getItem().getAssignedAt();
	}
	
	public Object getAssignedAt() {
		return isVisible(ASSIGNED_AT_LABEL_ID) ? formatDate(getSortAssignedAt()) : null;
	}
	
	public List<? extends NamedDto> getSortAssignedTo() {
		return getItem().getAssignedTo();
	}
	
	/**
	 * Like the other multi-value columns, visibility and formatting are handled by
	 * convertCollectionToString.
	 */
	public String getAssignedTo() {
		return convertCollectionToString(TrackerItemFieldHandler.ASSIGNED_TO_LABEL_ID, getItem().getAssignedTo());
	}

	/**
	 * A missing submitter sorts as an empty string rather than null.
	 */
	public String getSortSubmitter() {
		TrackerItemDto item = getItem();
		return item.getSubmitter()==null ? "" : item.getSubmitter().getName();
	}
	
	public String getSubmitter() {
		return isVisible(TrackerItemFieldHandler.SUBMITTED_BY_LABEL_ID) ? convertUsersToString(getItem().getSubmitter()) : null;
	}
	
	public String getSortModifier() {
		TrackerItemDto item = getItem();
		return item.getModifier()==null ? "" : item.getModifier().getName();
	}
	
	public String getModifier() {
		return isVisible(TrackerItemFieldHandler.MODIFIED_BY_LABEL_ID) ? convertUsersToString(getItem().getModifier()) : null;
	}
	
	public List<? extends NamedDto> getSortSupervisors() {
		return getItem().getSupervisors();
	}
	
	public String getSupervisors() {
		return convertCollectionToString(TrackerItemFieldHandler.SUPERVISOR_LABEL_ID, getItem().getSupervisors());
	}
	
	public List<? extends NamedDto> getSortCategories() {
		return getItem().getCategories();
	}
	
	public String getCategories() {
		return convertCollectionToString(TrackerItemFieldHandler.CATEGORY_LABEL_ID ,getItem().getCategories());
	}
	
	public List<? extends NamedDto> getSortSeverities() {
		return getItem().getSeverities();
	}
	
	public String getSeverities() {
		return convertCollectionToString(TrackerItemFieldHandler.SEVERITY_LABEL_ID, getItem().getSeverities());
	}
	
	public List<? extends NamedDto> getSortResolutions() {
		return getItem().getResolutions();
	}
	
	public String getResolutions() {
		return convertCollectionToString(TrackerItemFieldHandler.RESOLUTION_LABEL_ID, getItem().getResolutions());
	}
	
	public List<? extends NamedDto> getSortPlatforms() {
		return getItem().getPlatforms();
	}
	
	public String getPlatforms() {
		return convertCollectionToString(TrackerItemFieldHandler.PLATFORM_LABEL_ID, getItem().getPlatforms());
	}
	
	public List<? extends NamedDto> getSortOses() {
		return getItem().getOses();
	}
	
	public String getOses() {
		return convertCollectionToString(TrackerItemFieldHandler.OP_SYS_LABEL_ID, getItem().getOses());
	}
	
	public List<? extends NamedDto> getSortVersions() {
		return getItem().getVersions();
	}
	
	public String getVersions() {
		return convertCollectionToString(TrackerItemFieldHandler.VERSION_LABEL_ID, getItem().getVersions());
	}
	
	public List<? extends NamedDto> getSortMilestones() {
		return getItem().getMilestones();
	}
	
	public String getMilestones() {
		return convertCollectionToString(TrackerItemFieldHandler.MILESTONES_LABEL_ID, getItem().getMilestones());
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
	
	public List<? extends NamedDto> getSortChoiceList(int idx) {
		return getItem().getChoiceList(idx);
	}
	/**
	 * Maps the choice-list index to its field id. An id of -1 means no field exists for that
	 * index, and the column then yields null.
	 */
	public String getChoiceList(int idx) {
		int fieldId = TrackerLayoutLabelDto.getChoiceFieldId(idx);
		return fieldId!=-1 ? convertCollectionToString(Integer.valueOf(fieldId), getItem().getChoiceList(idx)) : null;
	}
	
	/**
	 * Uses the same index-to-field mapping for custom fields. The field comes from the row layout
	 * or from specialFields, and the value is read from the current item.
	 */
	public Object getSortCustomField(int idx) {
		int fieldId = TrackerLayoutLabelDto.getCustomFieldId(idx);
		return fieldId != -1 ? getSortCustomField(getField(Integer.valueOf(fieldId))) : null;
	}

	public Object getSortCustomField(TrackerLayoutLabelDto fld) {
		return fld!=null ? fld.getValue(getItem()) : null;
	}

	
	public Object getCustomField(int idx) {
		int fieldId = TrackerLayoutLabelDto.getCustomFieldId(idx);
		return fieldId != -1 ? getCustomField(getField(Integer.valueOf(fieldId))) : null;
	}

	/**
	 * Only fields whose visible flag is TRUE produce a value; all others give null.
	 */
	public Object getCustomField(TrackerLayoutLabelDto fld) {
		return (fld!=null && Boolean.TRUE.equals(fld.getVisible()) ? getCustomValue(fld, fld.getValue(getItem())) : null);
	}

	/**
	 * Export passes the value through unchanged. In HTML, dates are formatted, and integers are
	 * grouped only for fields with multipleSelection set. Doubles use the decimal format chosen by
	 * the same flag, and booleans pass through. Anything else becomes escaped text with line
	 * breaks turned into <br/>, and null becomes the empty value. Example: a<b, a newline, then c
	 * becomes a&lt;b<br/>c.
	 */
	protected Object getCustomValue(TrackerLayoutLabelDto fld, Object value) {
		if (export) {
			return value;
		}
		if (value!=null) {
			if (value instanceof Date) {
				value = formatDate((Date)value);
			}
			else if (value instanceof Integer) {
				value = Boolean.TRUE.equals(fld.getMultipleSelection()) ? integerFormat.format(value) : value;
			}
			else if (value instanceof Double) {
				value = getDecimalFormat(fld).format(value);
			}
			else if (!(value instanceof Boolean)) {
				String str = (String)value.toString();
				if (str.indexOf('\r')==-1 && str.indexOf("\n")==-1) {
					str = escapeString(str);
				}
				else {
					str = escapeString(str);
					str = str.replaceAll("\r\n|\n", "<br/>");
				}
				value = str;
			}
		}
		else {
			value = emptyString();
		}
		return value;
	}

	/**
	 * Uses the grouped format when multipleSelection is TRUE and the no-group format otherwise,
	 * including for a null field.
	 */
	protected NumberFormat getDecimalFormat(TrackerLayoutLabelDto fld) {
		return fld!=null && Boolean.TRUE.equals(fld.getMultipleSelection()) ? groupedDecimalFormat : nogroupDecimalFormat;
	}

	/**
	 * Uses the duration format when multipleSelection is TRUE, otherwise the two-decimal no-group
	 * format.
	 */
	protected NumberFormat getDurationFormat(TrackerLayoutLabelDto fld) {
		return fld!=null && Boolean.TRUE.equals(fld.getMultipleSelection()) ? durationFormat : nogroupDecimalFormat;
	}
	
	/**
	 * Returns null when the field is null or its value is not a collection.
	 */
	public String getReferences(TrackerLayoutLabelDto fld) {
		if (fld!=null) {
			Object refs = fld.getValue(getItem());
			if (refs instanceof Collection<?>) {
				return convertCollectionToString(fld.getId(), (Collection<?>)refs);
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private String convertCollectionToString(Integer fieldId, Collection<?> choices) {
		String value = null;
		if (isVisible(fieldId)) {
			value = emptyString();
			if (choices!=null && !choices.isEmpty()) {
				// The capacity guess is 80 characters per entry.
				StringBuilder buf = new StringBuilder(choices.size() * 80);
				for (Object choice : choices) {
					if (choice!=null) {
						if (buf.length()!=0) {
							buf.append(", ");
						}
						if (choice instanceof UserDto) {
							choice = convertUsersToString((UserDto)choice);
						}
						else if (choice instanceof ReferableDto) {
							ReferableDto ref = (ReferableDto)choice;
							if (export) {
								choice = ref.getInterwikiLink();
							}
							else {
								choice = referenceManager.getReference(contextPath, ref);
							}
						}
						else if (choice instanceof NamedDto) {
							NamedDto named = (NamedDto)choice;
							if (export) {
								choice = named.getName();
							}
							else {
								choice = escapeString(named.getName());
							}
						}
						buf.append(choice);
					}
				}
				value = buf.toString();
			}
		}
		return value;
	}

	/**
	 * A null user gives the empty value. Export gives the alias name; HTML gives a reference that
	 * UserManager builds with the context path.
	 */
	private String convertUsersToString(UserDto usr) {
		if (usr==null) {
			return emptyString();
		}
		if (export) {
			return userManager.getAliasName(usr);
		}
		return userManager.getReference(request.getContextPath(), usr);
	}

	/**
	 * Blank input, including whitespace-only input, becomes the empty value rather than escaped
	 * whitespace.
	 */
	private String escapeString(String str) {
		return StringUtils.isBlank(str) ? emptyString() : StringEscapeUtils.escapeHtml(str);
	}

	protected TrackerItemDto getItem() {
		TrackerItemDto item = (TrackerItemDto)getCurrentRowObject();
		return item;
	}
	
	/**
	 * Loads the layout fresh through TrackerItemManager for the inherited user; the no-argument
	 * getLayout caches its result per row.
	 */
	public TrackerLayoutDto getLayout(TrackerItemDto item) {
		return itemManager.getLayout(user, item, null);
	}
	
	/**
	 * Reloads when nothing is cached or when the current row's id differs from rowId. This covers
	 * getters that are reached before startRow has run for the row.
	 */
	protected TrackerLayoutDto getLayout() {
		TrackerItemDto item = getItem();
		if (rowLayout == null || IdentifiableDto.compareInteger(rowId, item.getId())!=0) {
			this.rowId = item.getId();
			this.rowLayout = getLayout(item);
		}
		
		return rowLayout;
	}

	/**
	 * The layout's entry wins; specialFields supplies only ids the layout does not define, so a
	 * layout can override the project and referer columns.
	 */
	protected TrackerLayoutLabelDto getField(Integer fieldId) {
		TrackerLayoutDto layout = getLayout();
		TrackerLayoutLabelDto field = layout!=null ? layout.getField(fieldId) : null;
		return field!=null ? field : specialFields.get(fieldId);
	}

	/**
	 * Translates the property name to its label id first.
	 */
	protected TrackerLayoutLabelDto getField(String property) {
		return getField(TrackerItemPropertyLabelIdTranslator.getInstance().getLabelId(property));
	}

	protected boolean isVisible(Integer fieldId) {
		TrackerLayoutLabelDto field = getField(fieldId);
		return field!=null && Boolean.TRUE.equals(field.getVisible());
	}

	/**
	 * A field counts as listable unless its listable flag is explicitly FALSE, so a null flag
	 * counts as listable. The field must also be visible.
	 */
	protected boolean isListable(Integer fieldId) {
		TrackerLayoutLabelDto field = getField(fieldId);
		return field!=null && Boolean.TRUE.equals(field.getVisible()) && !Boolean.FALSE.equals(field.getListable());
	}
	
	/** Wraps a Java-numeric value so that, when written, it considers the current locale-specific format (decimal separators etc.).
	 */
	public class LocaleNumber implements Comparable {
		private Number value = null;
		private NumberFormat format = null;
		private String nullValue = null;
		public LocaleNumber(Number value, NumberFormat format, String nullValue) {
			this.value = value;
			this.format = format;
			this.nullValue = nullValue;
		}
		
		public Number getValue() {
			return this.value;
		}
		
		/**
		 * Nulls sort low. A null argument ranks below this value, and a null value ranks below any
		 * number. Identical references, including two nulls, compare as 0. Otherwise the values
		 * compare as doubles; for example, 2 against 2.5 gives a negative result.
		 */
		public int compareTo(Object obj) {
			if (obj==null) return 1;
			LocaleNumber cv = (LocaleNumber)obj;
			if (value==cv.getValue()) return 0;
			if (value==null) return -1;
			if (cv.getValue()==null) return 1;
			
			Double d1 = new Double(value.doubleValue());
			Double d2 = new Double(cv.getValue().doubleValue());
			
			return d1.compareTo(d2);
		}
		
		/**
		 * Prints nullValue for a missing number, otherwise the output of the given format.
		 */
		public String toString() {
			if (this.value==null) return this.nullValue;
			return this.format.format(value);
		}
	}

	/**
	 * Appends nothing when the item, its id or the buffer is null. A tooltip is built only for
	 * named items, from the name, status, submitter and submission date, and is escaped as a
	 * whole, e.g. Name; Status: Open. The label is the bare id when idOnly is set, otherwise the
	 * escaped key and id.
	 */
	public void writeRefItemLink(TrackerItemDto item, StringBuilder out, boolean idOnly) {
		if (item!=null && item.getId()!=null && out!=null) {
			out.append("<a ");
			if (item.isClosed()) {
				out.append("class=\"closedItem\" ");
			}
			out.append("href=\"").append(contextPath).append(item.getUrlLink()).append("\"");
			if (StringUtils.isNotBlank(item.getName())) {
				StringBuilder titleBuf = new StringBuilder(item.getName());
				if (item.getStatus()!=null && StringUtils.isNotBlank(item.getStatus().getName())) {
					titleBuf.append("; Status: ").append(item.getStatus().getName());
				}
				if (item.getSubmitter()!=null && StringUtils.isNotBlank(item.getSubmitter().getName())) {
					titleBuf.append("; Submitted by: ").append(item.getSubmitter().getName());
					if (item.getSubmittedAt()!=null) {
						titleBuf.append(" ").append(formatDate(item.getSubmittedAt()));
					}
				}
				out.append(" title=\"").append(escapeString(titleBuf.toString())).append("\"");
			}
			out.append(">");
			if (idOnly) {
				out.append(item.getId());
			}
			else {
				out.append(escapeString(item.getKeyAndId()));
			}
			out.append("</a>");
		}
	}
	
	/**
	 * Renders the children as a table after a line break, with one row per child. Only the first
	 * row's first cell holds the icon that links to the subtasks tab. Each row then shows the
	 * right-aligned id and a link whose text is the name cut to 50 characters; a null name gives
	 * empty link text. A tooltip appears when the child has a status or a submitter, and a missing
	 * status shows as --.
	 */
	private void renderChildren(final StringBuilder buf, final String itemLink, List<TrackerItemDto> children) {
		boolean first = true;
		buf.append("<br/><table>");
		for (TrackerItemDto child : children) {
			buf.append("<tr><td>");
			if (first) {
				buf.append("<a href=\"").append(contextPath).append(ActionUtils.appendParam(itemLink, "orgDitchnetTabPaneId=task-details-subtasks")).append("\" style=\"text-decoration:none;\">");
				buf.append("<img border=\"0\" title=\"Children\" width=\"15\" height=\"15\" src=\"").append(contextPath).append("/images/Directory.gif\">");
				buf.append("</a>");
			}
			buf.append("</td><td align=\"right\">");
			buf.append(child.getId()).append(":");
			buf.append("</td><td><a ");
			if (child.isClosed()) {
				buf.append("class=\"closedItem\" ");
			}
			buf.append("href=\"").append(contextPath).append(child.getUrlLink()).append("\"");
			if (child.getStatus()!=null || child.getSubmitter()!=null) {
				StringBuilder titleBuf = new StringBuilder(50);
				titleBuf.append("Status: ").append(child.getStatus()!=null ? child.getStatus().getName() : "--");
				if (child.getSubmitter()!=null && StringUtils.isNotBlank(child.getSubmitter().getName())) {
					titleBuf.append("; Submitted by: ").append(child.getSubmitter().getName());
					if (child.getSubmittedAt()!=null) {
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
	
	public Boolean getClearNavigationList() {
		return clearNavigationList;
	}

	/**
	 * Must be set before init, because that is where the flag is read.
	 */
	public void setClearNavigationList(Boolean clearNavigationList) {
		this.clearNavigationList = clearNavigationList;
	}

	/**
	 * Loaded once per table, on the first call, when the table model has a current page. Pages
	 * with fewer than 50 rows query only those rows' items; larger pages fetch all of the user's
	 * item subscriptions in the current row's tracker. Returns an empty map when nothing could be
	 * loaded, so callers need no null check, and a later call then tries again.
	 */
	protected Map<Integer, SubscriptionDto> getSubscriptions() {
		if (subscriptions==null && tableModel!=null && tableModel.getRowListPage()!=null) {
			List<Row> rowsOnPage = tableModel.getRowListPage();

			if (rowsOnPage.size() < 50) {
				// Process only the tracker items of the current page.
				List<TrackerItemDto> itemsOnPage = new ArrayList<TrackerItemDto>(rowsOnPage.size());

				for (Row row : rowsOnPage) {
					itemsOnPage.add((TrackerItemDto)row.getObject());
				}
				this.subscriptions = SubscriptionManager.getInstance().findSubscriptionsByUserAndEntities(user, EntityCache.TRACKER_ITEM_TYPE, itemsOnPage);
			} else {
				// Fetch all item subscriptions of the current user in this tracker.
				this.subscriptions = SubscriptionManager.getInstance().findTrackerItemSubscriptions(user, getItem().getTracker());
			}
		}
		return (this.subscriptions!=null ? this.subscriptions : Collections.<Integer, SubscriptionDto>emptyMap());
	}

	/**
	 * Renders the notification box only for items the user is subscribed to; other items give an
	 * empty string.
	 */
	public String getSubscription() {
		TrackerItemDto item = getItem();
		SubscriptionDto subscription = getSubscriptions().get(item.getId());
		if (subscription!=null) {
			return NotificationBoxTag.renderNotificationBoxHTML(request, EntityCache.TRACKER_ITEM_TYPE.toString(), item.getId().toString(), subscription);
		}
		return "";
	}

	/**
	 * Wraps a project so it prints as an HTML link, or as the plain name on export. It sorts
	 * against decorators, projects or project-aware objects; any other argument is passed to
	 * ProjectDto.compareTo as null.
	 */
	public class ProjectDecorator implements Comparable<Object> {
		protected ProjectDto project;
		public ProjectDecorator(ProjectDto project) {
			this.project = project;
		}

		public String getName() {
			return project.getName();
		}

		public String getKeyName() {
			if (export) {
				return project.getKeyName();
			}
			return getLink(project.getKeyName());
		}

		/** Produces HTML markup, or the plain name when exporting. */
		public String toString() {
			if (export) {
				return project.getName();
			}
			return getLink(project.getName());
		}

		protected String getLink(String label) {
			StringBuilder url = new StringBuilder(120);
			// The link class comes from the project's style class, and the label is escaped.
			url.append("<a class=\""+project.getStyleClass()+"\" href=\"").append(contextPath).append(project.getUrlLink()).append("\">");
			url.append(escapeString(label));
			url.append("</a>");
			return url.toString();
		}

		public int compareTo(Object obj) {
			ProjectDto other = null;

			if (obj instanceof ProjectDecorator) {
				other = ((ProjectDecorator)obj).project;
			}
			else if (obj instanceof ProjectDto){
				other = (ProjectDto)obj;
			}
			else if (obj instanceof ProjectAwareDto) {
				other = ((ProjectAwareDto)obj).getProject();
			}

			return project.compareTo(other);
		}
	}

	/**
	 * Same wrapping for trackers, except that compareTo accepts only decorators and tracker
	 * objects and passes null for anything else.
	 */
	public class TrackerDecorator implements Comparable<Object> {
		protected TrackerDto tracker;
		public TrackerDecorator(TrackerDto tracker) {
			this.tracker = tracker;
		}

		public ProjectDecorator getProject() {
			return new ProjectDecorator(tracker.getProject());
		}

		public String getName() {
			return tracker.getName();
		}

		public String getKeyName() {
			if (export) {
				return tracker.getKeyName();
			}
			return getLink(tracker.getKeyName());
		}

		/** Produces HTML markup, or the plain name when exporting. */
		public String toString() {
			if (export) {
				return tracker.getName();
			}
			return getLink(tracker.getName());
		}

		protected String getLink(String label) {
			StringBuilder url = new StringBuilder(120);
			// Appends "&amp;reset=open" after the tracker URL.
			url.append("<A HREF=\"").append(contextPath).append(tracker.getUrlLink()).append("&amp;reset=open\">");
			url.append(escapeString(label));
			url.append("</A>");
			return url.toString();
		}

		public int compareTo(Object obj) {
			TrackerDto other = null;

			if (obj instanceof TrackerDecorator) {
				other = ((TrackerDecorator)obj).tracker;
			}
			else if (obj instanceof TrackerDto){
				other = (TrackerDto)obj;
			}

			return tracker.compareTo(other);
			}
	}
}
