/*
 * Serves a pageable list of tracker items linked to one user through chosen member fields,
 * optionally narrowed to one project or a working set, by flags and by a filter. For a new form,
 * legacy boolean request parameters are turned into the command's comma-joined field ids, its
 * directly flag and its filter. A submit only redisplays the form. referenceData parses the field
 * ids, resolves the member and the projects, builds criteria from the flags and the first
 * user-issue view, and fetches the current page from the item manager. It then fills the model
 * with a localized title, the URLs and the option lists.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.controller.form.UserIssuesCommand;
import com.oblavel.codebeamer.controller.support.shared.XSSPreventionTools;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerViewManager;
import com.oblavel.codebeamer.manager.WorkingSetManager;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldComparator;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyLabelIdTranslator;
import com.oblavel.codebeamer.persistence.util.TrackerItemRestrictions;
import com.oblavel.codebeamer.struts.LabelValueBean;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.SimpleFormController;

public class BrowseUserIssuesController extends SimpleFormController {

	/**
	 * Options for the member-field selector: each value is a comma list of field ids in ascending
	 * order. getTitle finds the label by exact string match against the normalized command fields,
	 * so a value written in another order would never match.
	 */
	public static final List<LabelValueBean> MEMBER_FIELD_LIST = Collections.unmodifiableList(Arrays.asList(new LabelValueBean("All", "5,6,20,32"),
			new LabelValueBean("Submitted by", "6"), new LabelValueBean("Assigned to", "5"), new LabelValueBean("Supervised by", "32"),
			new LabelValueBean("Subscribed by", "20"), new LabelValueBean("Submitted by or assigned to", "5,6"),
			new LabelValueBean("Submitted by or supervised by", "6,32"), new LabelValueBean("Submitted by or subscribed by", "6,20"),
			new LabelValueBean("Assigned to or subscribed by", "5,20"), new LabelValueBean("Supervised by or assigned to", "5,32"),
			new LabelValueBean("Supervised by or subscribed by", "20,32"),
			new LabelValueBean("Submitted by, assigned to or supervised by", "5,6,32"),
			new LabelValueBean("Submitted by, assigned to or subscribed by", "5,6,20"),
			new LabelValueBean("Submitted by, supervised by or subscribed by", "6,20,32"),
			new LabelValueBean("Assigned to, supervised by or subscribed by", "5,20,32")));

	/**
	 * Fixed column layout for the item table, pairing a label id with its header text.
	 */
	public static final List<TrackerLayoutLabelDto> USER_ISSUE_COLUMNS = Collections.unmodifiableList(Arrays.asList(
			new TrackerLayoutLabelDto(73, "Key"),
			new TrackerLayoutLabelDto(0, "ID"),
			new TrackerLayoutLabelDto(2, "P"),
			new TrackerLayoutLabelDto(3, "Summary"),
			new TrackerLayoutLabelDto(5, "Assigned to"),
			new TrackerLayoutLabelDto(7, "Status"),
			new TrackerLayoutLabelDto(4, "Submitted at"),
			new TrackerLayoutLabelDto(74, "Modified at"),
			new TrackerLayoutLabelDto(75, "Modified by"),
			new TrackerLayoutLabelDto(9, "End Date"),
			new TrackerLayoutLabelDto(72, "Project")));

	private WorkingSetManager workingSetManager;

	private TrackerItemManager trackerItemManager;

	private TrackerViewManager trackerViewManager;

	public void setWorkingSetManager(WorkingSetManager workingSetManager) {
		this.workingSetManager = workingSetManager;
	}

	public void setTrackerItemManager(TrackerItemManager trackerItemManager) {
		this.trackerItemManager = trackerItemManager;
	}

	public void setTrackerViewManager(TrackerViewManager trackerViewManager) {
		this.trackerViewManager = trackerViewManager;
	}

	/**
	 * Fills a fresh command from older query parameters, but only for values the request did not
	 * bind itself. A fields value already bound from the request is left as it is.
	 */
	protected void onBindOnNewForm(HttpServletRequest request, Object params) throws Exception {
		UserIssuesCommand command = (UserIssuesCommand) params;
		if (command.getFields() == null) {
			Set<Integer> fieldIds = new TreeSet<Integer>();
			if (getBooleanParameter(request, "onlySubmittedByUser", false)) {
				fieldIds.addAll(TrackerItemDao.SUBMITTED_BY);
			}
			if (getBooleanParameter(request, "onlyAssignedToUser", false)) {
				fieldIds.addAll(TrackerItemDao.ASSIGNED_TO);
			}
			if (getBooleanParameter(request, "onlyOwnedByUser", false)) {
				fieldIds.addAll(TrackerItemDao.SUPERVISED_BY);
			}
			if (getBooleanParameter(request, "onlySubscribedByUser", false)) {
				fieldIds.addAll(TrackerItemDao.SUBSCRIBED_BY);
			}
			// If no only* flag is true, the default is the union of assigned-to, submitted-by and
			// supervised-by. Subscribed-by is left out.
			if (fieldIds.isEmpty()) {
				fieldIds.addAll(TrackerItemDao.ASSIGNED_TO);
				fieldIds.addAll(TrackerItemDao.SUBMITTED_BY);
				fieldIds.addAll(TrackerItemDao.SUPERVISED_BY);
			}
			// The TreeSet sorts and de-duplicates the ids before they are joined, so the string
			// has the same form as the MEMBER_FIELD_LIST values.
			command.setFields(StringUtils.join(fieldIds, ','));
		}
		// The directly value is taken from onlyDirectUserItems only when the request has no
		// _directly parameter.
		if (request.getParameter("_directly") == null) {
			command.setDirectly(getBooleanParameter(request, "onlyDirectUserItems", false));
		}
		// A missing filter falls back to itemsFilter. A missing or non-numeric itemsFilter gives
		// 0.
		if (request.getParameter("filter") == null) {
			command.setFilter(NumberUtils.toInt(request.getParameter("itemsFilter"), 0));
		}
	}

	/**
	 * No separate submit action: the form is shown again, so referenceData reruns the query with
	 * the bound values.
	 */
	protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object command, BindException errors) throws Exception {
		return showForm(request, response, errors);
	}

	protected Map referenceData(HttpServletRequest request, Object params, Errors errors) throws Exception {
		UserIssuesCommand command = (UserIssuesCommand) params;
		UserDto user = ControllerUtils.getCurrentUser(request);
		EntityCache cache = EntityCache.getInstance(user);
		Set<Integer> fields = getMemberFields(request, command);
		// Without user_id the member is the current user. With a user_id the cache lookup may
		// return null, and then the view lookup and the title are skipped.
		UserDto member = command.getUser_id() != null ? cache.getUser(command.getUser_id()) : user;
		List<ProjectDto> projects = getProjects(cache, command);
		Criteria criteria = new Criteria();
		TrackerLayoutDto layout = null;
		TrackerViewDto view = null;
		// A null decode result means no flag restriction. Included flags become a criterion here,
		// and excluded flags go to findByOwner as a separate argument.
		TrackerItemFlagsOption flags = TrackerItemFlagsOption.decode(command.getShow());
		if (flags != null) {
			if (flags.getIncludes() != null && flags.getIncludes().size() > 0) {
				criteria.add(TrackerItemRestrictions.getFlagsCriterion(flags.getIncludes(), true, flags.isAll()));
			}
		}
		PaginatedDtoList<TrackerItemDto> page = ControllerUtils.getCurrentPage(request);
		// A sort taken from the current page has priority. The view's own order is used only when
		// this returns null.
		TrackerItemFieldComparator orderBy = trackerItemManager.getOrderBy(page, layout);
		List<? extends NamedDto> viewList = null;
		// Only the first view returned for the member's wiki homepage is applied. The whole list
		// still goes to the model as viewList.
		if (member != null && (viewList = trackerViewManager.getViewSelection(user, member.getWikiHomepageId(), TrackerViewDto.USER_ISSUE_VIEW_TYPE)) != null
				&& viewList.size() > 0) {
			view = (TrackerViewDto) viewList.get(0);
		}
		if (view != null) {
			criteria = trackerViewManager.getTrackerViewCriteria(user, view, layout, criteria);
			if (orderBy == null) {
				orderBy = trackerViewManager.getTrackerViewOrderBy(view, layout, null);
			}
		}
		// Folds the chosen ordering into the criteria, so it must run after the view criteria are
		// merged.
		criteria = trackerItemManager.getSQLOrderBy(orderBy, criteria);
		PaginatedDtoList<TrackerItemDto> items = trackerItemManager.findByOwner(user, fields, member, command.isDirectly(), projects, null,
				command.isCmdb(), flags != null ? flags.getExcludes() : null, criteria, command.getFilter(), page);
		// The new result list takes over the search id and sort settings of the previous page
		// before it replaces that page on the request.
		items.setSearchId(page.getSearchId());
		items.setSortCriterion(page.getSortCriterion());
		items.setSortDirection(page.getSortDirection());
		ControllerUtils.setCurrentPage(request, items);
		command.setFields(StringUtils.join(fields, ','));
		command.setViewId(view != null ? view.getId() : null);
		Map<String, Object> model = new HashMap<String, Object>();
		model.put("title", member == null ? "" : getTitle(command, member, request.getLocale()));
		model.put("user", user);
		model.put("member", member);
		model.put("items", items);
		model.put("actionURL", getActionURI(request, command, false));
		// The referrer is built without the request, so it has no context path, and it includes
		// all filters. It is URL-encoded because it is passed as a parameter value.
		model.put("referrerURI", URLEncoder.encode(getActionURI(null, command, true), "UTF-8"));
		model.put("showList", TrackerItemFlagsOption.LIST);
		model.put("fieldList", MEMBER_FIELD_LIST);
		model.put("filterList", TrackerItemDetailsController.FILTER_LIST);
		model.put("viewList", viewList);
		model.put("userIssueColumns", USER_ISSUE_COLUMNS);
		return model;
	}

	/**
	 * Builds a text such as "Issues of <name>, Issues are <label>". Flag and filter parts are
	 * added only when show is set and not "All", or when the filter is a known positive id. Each
	 * part is localized, with a default text if no message exists.
	 */
	protected String getTitle(UserIssuesCommand command, UserDto user, Locale locale) {
		StringBuilder buf = new StringBuilder(128);
		buf.append(trackerItemManager.getText(locale, "user.issues.label", "Issues of")).append(" ");
		buf.append(user.getName()).append(", ");
		buf.append(trackerItemManager.getText(locale, "user.issues.fields.label", "Issues are")).append(" ");
		for (LabelValueBean memberField : MEMBER_FIELD_LIST) {
			if (memberField.getValue().equals(command.getFields())) {
				buf.append(trackerItemManager.getText(locale, "user.issues." + memberField.getLabel(), memberField.getLabel()));
			}
		}
		if (command.getShow() != null && !"All".equals(command.getShow())) {
			buf.append(" ");
			buf.append(trackerItemManager.getText(locale, "user.issues.flags.label", "user, status is")).append(" ");
			// The raw show value is sanitized and HTML-encoded before it can appear as the default
			// text.
			buf.append(trackerItemManager.getText(locale, "issue.flags." + command.getShow() + ".label",
					XSSPreventionTools.removeXSSCodeAndHtmlEncode(command.getShow())));
		}
		if (command.getFilter() > 0) {
			NamedDto filter = TrackerItemDetailsController.FILTER_MAP.get(Integer.valueOf(command.getFilter()));
			if (filter != null) {
				buf.append(" ");
				buf.append(trackerItemManager.getText(locale, "user.issues.filter.label", "and")).append(" ");
				buf.append(trackerItemManager.getText(locale, "issue.filter." + filter.getName() + ".label", filter.getName()));
			}
		}
		return buf.toString();
	}

	/**
	 * Rebuilds the list URL from the command. request may be null, which leaves out the context
	 * path, and inclFilters adds the current filter values.
	 */
	protected String getActionURI(HttpServletRequest request, UserIssuesCommand command, boolean inclFilters) {
		StringBuilder buf = new StringBuilder(128);
		boolean first = true;
		if (request != null) {
			buf.append(request.getContextPath());
		}
		buf.append("/browseIssues.spr");
		if (command.getUser_id() != null) {
			buf.append(first ? "?" : "&").append("user_id=").append(command.getUser_id());
			first = false;
		}
		if (command.getProj_id() != null) {
			buf.append(first ? "?" : "&").append("proj_id=").append(command.getProj_id());
			first = false;
		}
		if (command.getWorkingset_id() != null) {
			buf.append(first ? "?" : "&").append("workingset_id=").append(command.getWorkingset_id());
			first = false;
		}
		// cmdb is always appended, so first is false from here on. The filter parameters below can
		// therefore use "&" directly.
		buf.append(first ? "?" : "&").append("cmdb=").append(command.isCmdb());
		first = false;
		if (inclFilters) {
			buf.append("&fields=").append(XSSPreventionTools.removeXSSCodeAndHtmlEncode(command.getFields()));
			buf.append("&directly=").append(command.isDirectly());
			if (command.getShow() != null) {
				buf.append("&show=").append(XSSPreventionTools.removeXSSCodeAndHtmlEncode(command.getShow()));
			}
			buf.append("&filter=").append(command.getFilter());
		}
		return buf.toString();
	}

	/**
	 * A single project id wins over a working set. If neither is set, this returns null.
	 */
	protected List<ProjectDto> getProjects(EntityCache cache, UserIssuesCommand command) {
		if (command.getProj_id() != null) {
			return PersistenceUtils.createSingleItemList(cache.getProject(command.getProj_id()));
		} else if (command.getWorkingset_id() != null) {
			return workingSetManager.findItemsByWorkingSet(cache.getUser(), command.getWorkingset_id());
		}
		return null;
	}

	/**
	 * Accepts numeric ids or property label names, separated by space, comma, semicolon, colon or
	 * pipe. Names the translator does not know are dropped, and a null or empty string gives an
	 * empty set.
	 */
	protected SortedSet<Integer> getMemberFields(HttpServletRequest request, UserIssuesCommand command) {
		TreeSet<Integer> fieldIds = new TreeSet<Integer>();
		if (command.getFields() != null) {
			StringTokenizer parser = new StringTokenizer(command.getFields(), " ,;:|");
			while (parser.hasMoreTokens()) {
				String token = StringUtils.trimToNull(parser.nextToken());
				if (token != null) {
					Integer fieldId = null;
					// isNumeric accepts only digits, so a token like "-5" goes to the label
					// translator.
					if (StringUtils.isNumeric(token)) {
						fieldId = Integer.valueOf(token);
					} else {
						fieldId = TrackerItemPropertyLabelIdTranslator.getInstance().getLabelId(token);
					}
					if (fieldId != null) {
						fieldIds.add(fieldId);
					}
				}
			}
		}
		return fieldIds;
	}

	/**
	 * A blank or missing value returns the default. Any other value is true only if it equals
	 * "true", ignoring case.
	 */
	protected boolean getBooleanParameter(HttpServletRequest request, String parameter, boolean defaultValue) {
		String value = StringUtils.trimToNull(request.getParameter(parameter));
		return value != null ? Boolean.parseBoolean(value) : defaultValue;
	}

}
