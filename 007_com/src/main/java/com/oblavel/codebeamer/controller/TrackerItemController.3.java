package com.oblavel.codebeamer.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Predicate;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.hierarchy.AggregationRule;
import com.oblavel.codebeamer.manager.hierarchy.DefaultRule;
import com.oblavel.codebeamer.manager.hierarchy.DistributionRule;
import com.oblavel.codebeamer.manager.hierarchy.RuleEngine;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemEscalationDao;
import com.oblavel.codebeamer.persistence.dao.WorkflowTransitionDao;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.LinkedLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationScheduleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.DtoComparator;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldComparator;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;
import com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator;
import com.oblavel.codebeamer.ui.view.table.TrackerTreeTableLayoutDecorator;
import com.oblavel.codebeamer.utils.FancyDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class TrackerItemController extends AbstractJsonController {

	private static Logger logger = Logger.getLogger(TrackerItemController.class);

	@Autowired
	private TrackerController trackerController;

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private TrackerItemDao trackerItemDao;

	@Autowired
	private TrackerItemEscalationDao trackerItemEscalationDao;

	@Autowired
	private WorkflowTransitionDao workflowTransitionDao;

	@Autowired
	private ProjectDao projectDao;

	@Autowired
	private ArtifactDao artifactDao;

	@RequestMapping(value = "/trackers/ajax/getChildren.spr", method = RequestMethod.GET)
	public String getTrackerItemChildrenTable(final HttpServletRequest request, @RequestParam("parent") String parent, @RequestParam("columns") String columns,
			@RequestParam(value = "browse", required = false) Boolean browse,
			@RequestParam(value = "selection", required = false) Boolean selection,
			@RequestParam(value = "multiSelect", required = false) Boolean multiSelect,
			@RequestParam(value = "selectName", required = false) String selectName) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerItemRevisionDto item = null;
		// The parent is either "itemId" or "itemId/revision"; a slash at index 0 or none at all
		// makes the whole string the id and loads the current revision.
		int vSep = StringUtils.indexOf(parent, '/');
		if (vSep > 0) {
			item = trackerItemDao.findRevision(user,
					NumberUtils.createInteger(StringUtils.trimToNull(parent.substring(0, vSep))),
					NumberUtils.createInteger(StringUtils.trimToNull(parent.substring(vSep+1))));
		} else {
			item = trackerItemDao.findRevision(user,
					NumberUtils.createInteger(StringUtils.trimToNull(parent)),
					null);
		}
		// A page of 301 is requested so that one child more than the 300 shown reveals that the
		// list was cut; the tooManyChildren flag and a link to the item's children tab are set
		// only then.
		PaginatedDtoList<TrackerItemRevisionDto> childrenRevisions = trackerItemDao.getChildrenRevisionsPage(user, item, ControllerUtils.getCurrentPage(request, null, 301));

		List<TrackerItemRevisionDto> children = childrenRevisions.getList();
		if (children != null && children.size() > 0) {
			if (children.size() > 300) {
				children = children.subList(0, 300);
				request.setAttribute("tooManyChildren", Boolean.TRUE);
				request.setAttribute("itemLink", String.format("%s?childrenTab=true", item.getUrlLink()));
			}

			TrackerLayoutDto layout = TrackerItemFieldHandler.getInstance(user).getBasicLayout(item.getDto().getTracker().getId());
			List<TrackerLayoutLabelDto> fields = new ArrayList<TrackerLayoutLabelDto>();
			// preserve the order of the columns as requested
			StringTokenizer parser = new StringTokenizer(columns, ", ");
			while (parser.hasMoreTokens()) {
				Integer fieldId = NumberUtils.createInteger(StringUtils.trimToNull(parser.nextToken()));
				TrackerLayoutLabelDto field = layout.getField(fieldId);
				if (field != null) {
					fields.add(field);
				} else if (fieldId != null) {
					field = new TrackerLayoutLabelDto(fieldId.intValue());
					field.setListable(Boolean.TRUE);
					fields.add(field);
				}
			}
			// Sorting is skipped for a single child; the order comes from the current page's sort
			// settings applied to the requested columns.
			if (children.size() > 1) {
				// sort the children
				PaginatedDtoList<?> page = ControllerUtils.getCurrentPage(request);
				TrackerItemFieldComparator order = trackerItemManager.getOrderBy(page, fields);
				children = TrackerItemFieldComparator.sortReferences(children, order);
			}
			TrackerTreeTableLayoutDecorator childrenDecorator = new TrackerTreeTableLayoutDecorator(request) {
				// The parent id is emitted only for children whose parent has an id, which the
				// tree-table rendering relies on.
				protected boolean addParentId(TrackerItemDto _item) {
					return _item != null && _item.getParent() != null && _item.getParent().getId() != null;
				}
			};
			request.setAttribute("children", PaginatedDtoList.getPage(children, null));
			request.setAttribute("decorator", childrenDecorator);
			request.setAttribute("pagesize", children.size());
			request.setAttribute("columns", fields);
			request.setAttribute("browse", browse);
			request.setAttribute("selection", selection);
			request.setAttribute("multiSelect", multiSelect);
			request.setAttribute("selectName", selectName);
			request.setAttribute("showIndent", Boolean.TRUE);
		}
		return "/bugs/renderChildren.jsp";
	}

	@RequestMapping(value = "/trackers/ajax/childrenSelector.spr", method = RequestMethod.GET)
	public String getTrackerItemChildrenSelector(final HttpServletRequest request,
			@RequestParam("tracker_id") Integer trackerId,
			@RequestParam("field_id") Integer fieldId,
			@RequestParam("item_id") Integer itemId,
			@RequestParam(value = "showID", required = false) Boolean showID,
			@RequestParam(value = "selectType", required = false) String selectType,
			@RequestParam(value = "selectedItems", required = false) String selectedItems) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerItemDto item = trackerItemDao.findById(user, itemId);
		String jsp = "/bugs/tracker/dynchoices/emptySelector.jsp";
		if (item != null) {
			TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
			TrackerDto tracker = resolver.getEntityCache().getTracker(trackerId);
			// The layout and field are looked up only when the tracker is known; with no field the
			// children are not filtered.
			TrackerLayoutDto layout = (tracker != null) ? resolver.getBasicLayout(trackerId) : null;
			TrackerLayoutLabelDto field = (layout != null) ? layout.getField(fieldId) : null;
			List<TrackerItemDto> children = trackerItemDao.findSubItems(user, item, null);
			if (children != null && children.size() > 0) {
					// keep only the children accepted by the field's reference filters
					if (field != null) {
						Predicate<TrackerItemDto> filter = trackerItemManager.getPredicate(field.getReferenceFilters(), true);
						Iterator<TrackerItemDto> it = children.iterator();
						while (it.hasNext()){
							if (!filter.apply(it.next())) {
								it.remove();
							}
						}
					}
					// Filtering can empty the list, in which case the empty selector page is
					// returned.
					if (children.size() > 0) {
						if (children.size() > 1) {
							// sort the values
							TrackerItemFieldComparator orderBy = new TrackerItemFieldComparator(layout.getField(3), true);
							TrackerItemFieldComparator.sort(children, orderBy);
						}

						TrackerSimpleLayoutDecorator childrenDecorator = new TrackerSimpleLayoutDecorator(request) {
							protected boolean addParentId(TrackerItemDto _item) {
								return _item != null && _item.getParent() != null && _item.getParent().getId() != null;
							}
						};
						Map<String, String> selectedItemMap = Collections.emptyMap();
						// Selected ids are kept as a set-like map keyed by the trimmed token, so
						// duplicates collapse to one entry.
						if (StringUtils.isNotBlank(selectedItems)) {
							selectedItemMap = new HashMap<String, String>();
							StringTokenizer parser = new StringTokenizer(selectedItems, ", ");
							while (parser.hasMoreTokens()) {
								String token = StringUtils.trimToNull(parser.nextToken());
								if (token != null) {
									selectedItemMap.put(token, token);
								}
							}
						}
						request.setAttribute("filterResult", PaginatedDtoList.getPage(children, null));
						request.setAttribute("decorator", childrenDecorator);
						request.setAttribute("selectInputType", selectType);
						request.setAttribute("selectedItems", selectedItemMap);
						request.setAttribute("showID", showID);
						jsp = "/bugs/tracker/dynchoices/itemSelector.jsp";
					}
			}
		}
		return jsp;
	}

	@RequestMapping(value = "/trackers/ajax/validateEmbeddedTableRow.spr", method = RequestMethod.POST)
	@ResponseView
	public Object[] validateEmbeddedTableRow(final HttpServletRequest request,
			@RequestParam("tracker_id") Integer trackerId,
			@RequestParam(value = "task_id", required = false) Integer taskId,
			@RequestParam(value = "status_id", required = false) Integer statusId,
			@RequestParam(value = "transition_id", required = false) Integer transitionId,
			@RequestBody JsonNode columnsAndValues) throws IllegalArgumentException, AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
		TrackerDto tracker = trackerManager.findById(user, trackerId);
		TrackerItemDto item = trackerItemDao.findById(user, taskId);
		WorkflowTransitionDto transition = workflowTransitionDao.findById(user, transitionId);
		TrackerLayoutDto layout = (transition != null) ? resolver.getTransitionLayout(trackerId, transition) : resolver.getStatusLayout(trackerId, statusId);
		List<TrackerLayoutLabelDto> fields = Collections.emptyList();
		Object[] values = null;
		if (item != null) {
			// work on a clone of the item
			item = item.clone();
		} else if (taskId != null) {
			throw new AccessRightsException("User has no edit permission for task_id=" + taskId);
		} else {
			item = new TrackerItemDto();
			item.setTracker(tracker);
			item.setSubmitter(user);
		}
		if (columnsAndValues != null && columnsAndValues.isObject()) {
			JsonNode fieldsNode = columnsAndValues.get("fields");
			if (fieldsNode != null && fieldsNode.isArray() && fieldsNode.size() > 0) {
				fields = new ArrayList<TrackerLayoutLabelDto>(fieldsNode.size());
				Iterator<JsonNode> it = fieldsNode.iterator();
				while (it.hasNext()) {
					JsonNode fieldNode = it.next();
					if (fieldNode != null && fieldNode.isInt()) {
						// Field ids absent from the chosen layout add a null entry, which keeps
						// positions aligned with the values array.
						TrackerLayoutLabelDto field = layout.getField(fieldNode.asInt());
						fields.add(field);
					}
				}
			}
			JsonNode valuesNode = columnsAndValues.get("values");
			// Values are decoded only when there are at least as many values as fields; extra
			// values are ignored, and with fewer the method returns null.
			if (valuesNode != null && valuesNode.isArray() && valuesNode.size() >= fields.size()) {
				TrackerSimpleLayoutDecorator decorator = new TrackerSimpleLayoutDecorator(request);
				List<String> errors = null;
				values = new Object[fields.size()];

				decorator.initForTrackerItem(item);
				int i = 0;
				for (TrackerLayoutLabelDto field : fields) {
					// The raw JSON text is captured first so the error message can show the
					// submitted value even if encoding fails.
					String encoded = valuesNode.get(i).toString();
					Object value = null;
					try {
						encoded = encodeFieldValue(valuesNode.get(i));
						value = decorator.decodeFieldValue(field, encoded);
					} catch (Throwable ex) {
						logger.info("Could not decode " + field + "=" + encoded + " : " + ex.toString());
						if (errors == null) {
							errors = new ArrayList<String>(fields.size());
						}
						errors.add(trackerManager.getText(request, "errors.invalid.field.value", "{0}: \"{1}\" is not a valid value", trackerManager.getText(request, "tracker.field." + field.getLabel() + ".label", field.getLabel()), encoded));
					}
					values[i++] = value;
				}
				if (errors != null) {
					throw new IllegalArgumentException(StringUtils.join(errors, "\n"));
				}

				// The decoded row is rendered as a one-row table and the single rendered row is
				// returned.
				values = decorator.renderEditableTableCells(fields, new Object[][] { values })[0];
			}
		}
		return values;
	}

	@RequestMapping(value = "/trackers/ajax/addReminder.spr", method = RequestMethod.POST)
	@ResponseView
	public void crudReminder(HttpServletRequest request, @RequestParam("task_id") Integer taskId,
			@RequestBody JsonNode when) throws Exception {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerItemDto item = trackerItemManager.findById(user, taskId);
		if (user != null && item != null && when != null && when.isObject()) {
			// The reminder starts with level 0; the submitted level then replaces it and selects
			// the action: 0 creates, a negative level updates when a due date is given or deletes
			// when none is.
			TrackerItemEscalationScheduleDto reminder = new TrackerItemEscalationScheduleDto(taskId, getReminderPredicate(user), 0, calculateDueDate(item, when) , false);
			reminder.setLevel(getInt(when.get("level"), null));
			// An explicit "at" date is parsed only when no due date could be derived from the
			// item.
			if (reminder.getDueAt() == null) {
				String at = getString(when.get("at"), null);
				if (at != null) {
					reminder.setDueAt(FancyDate.getInstance(at, user, request.getLocale()));
				}
			}
			if (reminder.getDueAt() != null) {
				// A due date that is not after the current time is rejected for both create and
				// update.
				if (reminder.getDueAt().after(new Date())) {
					if (reminder.getLevel() == 0) {
						trackerItemEscalationDao.createReminder(reminder);
					} else if (reminder.getLevel() < 0) {
						trackerItemEscalationDao.update(reminder);
					}
				} else {
					throw new IllegalArgumentException("Reminder date and time must not be in the past");
				}
			} else if (reminder.getLevel() < 0) {
				trackerItemEscalationDao.delete(reminder);
			}
		}
	}


	/**
	 * Handles the save operation during the inline project staff edit.
	 *
	 * @param request to get current user and its model
	 * @param taskId for the work item, whose staff is edited
	 * @param model the UI model
	 * @return the redirect address to the issue page on "Staff" tab
	 * @throws Exception in case of any error
	 */
	@RequestMapping(value = "/proj/tracker/itemStaff.spr", method = RequestMethod.POST)
	public String setItemStaff(HttpServletRequest request, @RequestParam("task_id") Integer taskId, Model model) throws Exception {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
		TrackerItemDto task = resolver.getEntityCache().getTrackerItem(taskId);
		if (task != null) {
			TrackerLayoutDto layout = resolver.getItemLayout(task);
			// Staff may be changed only with access level 2 on the item's staff field; without it
			// the request still redirects to the staff tab without saving.
			if (resolver.hasAccess(task, layout, layout.getField(TrackerItemFieldHandler.STAFF_LABEL_ID), 2)) {
				// process the HTTP request with its reference parameters
				ReferenceHandlerSupport referenceHandler = new ReferenceHandlerSupport();
				referenceHandler.processRequest(request);

				// write the access permission per role from the HTTP request into a List
				List<AccessPermissionDto> roleStaff = new ArrayList<AccessPermissionDto>();
				Set<Integer> roleIds = projectDao.getProjectRoles(task.getProject().getId()).keySet();
				for (Integer roleId : roleIds) {
					// Members for each project role come from the "role-<roleId>" reference
					// parameter; roles without members get no entries, so the saved list replaces
					// the previous staff entirely.
					String memberIds = (String) referenceHandler.getFieldReferenceData().get("role-" + roleId);
					if (StringUtils.isNotBlank(memberIds)) {
						List<NamedDto> memberList = resolver.resolveFieldValues(TrackerItemFieldHandler.ASSIGNED_TO_LABEL_ID, memberIds);
						for (NamedDto member : memberList) {
							// Only resolved users become role members; other resolved references
							// are ignored.
							if (member instanceof UserDto) {
								AccessPermissionDto roleMember = new AccessPermissionDto(roleId, null, 0);
								roleMember.setFieldId(member.getId());
								roleStaff.add(roleMember);
							}
						}
					}
				}
				// store new set of members per each role
				artifactDao.setAccessPermissions(task.getTracker().getId(), task.getId(), roleStaff);
			}
			return "redirect:" + task.getUrlLink() + "?orgDitchnetTabPaneId=task-details-staff";
		}
		// Returning null when the task cannot be found leaves the view choice to the framework.
		return null;
	}

	/**
	 * Returns the fields that the user can update on all the given work items of the tracker.
	 *
	 * @param user who makes the mass-edit
	 * @param locale of the user
	 * @param tracker of the work items
	 * @param workItemIds, that the user selected for the mass-edit
	 * @param removed if not null then the labels of the fields removed because of aggregation or distribution rules are inserted herein
	 * @return the list of {@link TrackerLayoutLabelDto} that the user can edit.
	 */
	public List<TrackerLayoutLabelDto> getMassEditFields(UserDto user, Locale locale, TrackerDto tracker, Set<Integer> workItemIds, Set<String> removed) {
		// resolve the TrackerItemDto for the given Ids
		List<TrackerItemDto> items = trackerItemDao.findById(user, workItemIds);
		List<TrackerLayoutLabelDto> fields = null;
		if (tracker != null && tracker.getId() != null && items != null && items.size() > 0) {
			TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
			boolean mixedParentsAndChilds = false;
			// iterate over the items of the given tracker
			for (TrackerItemDto item : items) {
				// Items from other trackers are skipped, so they neither seed nor narrow the field
				// list.
				if (item != null && isSameTracker(tracker, item)) {
					// retrieve the item's layout
					TrackerLayoutDto itemLayout = resolver.getItemLayout(item);
					if (fields == null) {
						fields = trackerController.getUpdateableFields(locale, item, itemLayout, resolver);
					} else {
						// filter away all fields the user has no access right for on this item
						ListIterator<TrackerLayoutLabelDto> it = fields.listIterator();
						while (it.hasNext()) {
							TrackerLayoutLabelDto field = it.next();
							TrackerLayoutLabelDto check = itemLayout.getField(field.getId());
							// A field stays only if the user may edit it (access level 3) on every
							// selected item; the first item seeds the list and each later item can
							// only narrow it.
							if (resolver.hasAccess(item, itemLayout, check, 3)) {
								// When a later item requires a field that the list so far marks
								// optional, the entry is wrapped with an overlay that sets
								// required, so the merged field is required if any item requires
								// it.
								if (Boolean.TRUE.equals(check.getRequired()) && !Boolean.TRUE.equals(field.getRequired())) {
									TrackerLayoutLabelDto overlay = new TrackerLayoutLabelDto();
									overlay.setRequired(Boolean.TRUE);
									it.set(new LinkedLayoutLabelDto(overlay, field));
								}
							} else {
								it.remove();
							}
						}
					}
					if (!mixedParentsAndChilds && items.size() > 1) {
						TrackerItemDto parent = item.getParentItem();
						// Each hop re-resolves the parent through the entity cache, so the loop
						// ends at the first ancestor the cache does not return, which also ends it
						// at the root.
						while ((parent = resolver.getEntityCache().getTrackerItem(parent)) != null) {
							if (workItemIds.contains(parent.getId())) {
								mixedParentsAndChilds = true;
								break;
							}
							parent = parent.getParentItem();
						}
					}
				}
			}
			if (mixedParentsAndChilds) {
				// if one of the selected items has its parent also among the selected items, then
				// fields with aggregation or distribution are not able to update!
				RuleEngine ruleEngine = RuleEngine.getInstance();
				Iterator<TrackerLayoutLabelDto> it = fields.iterator();
				while (it.hasNext()) {
					TrackerLayoutLabelDto field = it.next();
					DistributionRule distribute = ruleEngine.getRule(DistributionRule.class, field.getDistributionRuleId());
					AggregationRule aggregate = ruleEngine.getRule(AggregationRule.class, field.getAggregationRuleId());
					// A field with a default distribution rule and no aggregation rule is kept
					// unless some selected item has an empty value for it and an ancestor in the
					// selection; otherwise the distribution is cleared so the field survives the
					// check below.
					if (distribute instanceof DefaultRule && aggregate == null) {
						// but default distribution is not a problem, unless a selected item with empty value
						// has a parent among the selected items
						boolean emptyChildValue = false;
						Iterator<TrackerItemDto> childError = items.iterator();
						while (!emptyChildValue && childError.hasNext()) {
							TrackerItemDto item = childError.next();
							Object fieldValue = field.getValue(item);
							// Comparing with null through the comparator treats the value as empty
							// when it compares equal to null, not only when it is a null
							// reference.
							if (DtoComparator.CaseSensitive.compare(fieldValue, null) == 0) {
								TrackerItemDto parent = item.getParentItem();
								while ((parent = resolver.getEntityCache().getTrackerItem(parent)) != null) {
									if (workItemIds.contains(parent.getId())) {
										emptyChildValue = true;
										break;
									}
									parent = parent.getParentItem();
								}
							}
						}
						if (!emptyChildValue) {
							distribute = null;
						}
					}
					if (aggregate != null || distribute != null) {
						// inherited field can not be mass-updated in this case
						it.remove();
						if (removed != null) {
							removed.add(field.getLabel());
						}
					}
				}
			}
		}
		// With no items, no tracker id, or no item from the given tracker, fields stays null and
		// an empty list is returned instead.
		return fields != null ? fields : Collections.<TrackerLayoutLabelDto>emptyList();
	}

}
