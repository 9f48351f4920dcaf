package com.oblavel.codebeamer.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Predicate;
import com.oblavel.codebeamer.controller.support.ResponseViewHandler;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.workflow.TransitionPredicatePlugin;
import com.oblavel.codebeamer.manager.workflow.WorkflowActionPlugin;
import com.oblavel.codebeamer.manager.workflow.WorkflowActionPluginManager;
import com.oblavel.codebeamer.persistence.dao.InboxDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.WorkflowTransitionDao;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.InboxDto;
import com.oblavel.codebeamer.persistence.dto.LinkedLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerConfigurationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.utils.DateChoice;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.collections.comparators.ComparatorChain;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
public class TrackerController extends AbstractJsonController implements IReportSelectorController {
	
	@Autowired
	private TrackerManager trackerManager;
	@Autowired
	private TrackerDao trackerDao;
	@Autowired
	private WorkflowTransitionDao workflowTransitionDao;
	@Autowired
	private WorkflowActionPluginManager workflowActionPluginManager;
	@Autowired
	private InboxDao inboxDao;

	/**
	 * Field predicate to retrieve fields possible to be updated from workflow
	 * transition.
	 */
	public static class FieldsUpdatableOnTransition extends SetableFields {

		public FieldsUpdatableOnTransition(boolean excludeStatus) {
			super(excludeStatus);
		}
		
		@Override
		public boolean apply(TrackerLayoutLabelDto field) {
			boolean result = false;
			
			if (field!=null && field.getId()!=null) {
				// Field ids 3 and 84 are never offered as transition-updatable fields, whatever
				// the parent SetableFields rules say; every other id defers to the parent. A null
				// field or a field without id is rejected.
				switch (field.getId()) {
				case 3:
				case 84:
					break;
				
				default:
					result = super.apply(field);
					break;
				}
			}
			
			return result;
		}
	}

	protected SortedSet<TrackerDto> getAvailableTemplates(Locale locale,
			UserDto user, TrackerDto tracker, List<TrackerTypeDto> types) {
		final Set<Integer> typeIds = PersistenceUtils.grabIdSet(types);
		
		final TrackerDto template = trackerManager.findById(null, tracker.getTemplateId());
		
		List<TrackerDto> trackers;
		if (typeIds != null && typeIds.size() > 0) {
			// Use allowed types for the project
			trackers = trackerManager.findByProject(user, null, typeIds, null, Boolean.TRUE);
		} else {
			// Use tracker kind
			trackers = trackerManager.findByProject(user, null, EnumSet.of(tracker.getKind()), null, Boolean.TRUE);
		}
		
		if (trackers != null && trackers.size() > 0) {
			Iterator<TrackerDto> it = trackers.iterator();
			while (it.hasNext()) {
				if (!isPossibleTemplate(tracker, it.next(), typeIds)) {
					it.remove();
				}
			}
			// The tracker's current template is always kept in the list, even if it no longer
			// passes isPossibleTemplate, so an existing assignment stays selectable.
			if (template != null && !trackers.contains(template)) {
				trackers.add(template);
			}
		
		} else if (template!=null) {
			// When the project yields no candidates, only the current template is offered; with
			// neither, trackers stays null or empty and is passed on as is.
			trackers = Collections.singletonList(template);
		}

		return trackerManager.getLocalizedTrackerSet(trackers, locale,
				new TrackerManager.TrackerComparator(Collator
						.getInstance(locale)));
	}

	/**
	 * A template candidate must differ from the tracker, must not already use the tracker as its
	 * template (avoids cycles), must match an allowed type when types are given, and must be
	 * either marked as template or already be this tracker's template. A new tracker (null id)
	 * skips the self and cycle checks.
	 */
	protected boolean isPossibleTemplate(TrackerDto tracker, TrackerDto template, Set<Integer> typeIds) {
		return template!=null 
				&& (tracker.getId() == null || (!tracker.getId().equals(template.getId()) 
						&& !trackerDao.isTemplateOfTracker(tracker.getId(), template.getId())))
				&& (typeIds==null || typeIds.contains(template.getIssueTypeId())) 
				&& (template.getId().equals(tracker.getTemplateId()) || template.isTemplate());
	}

	public static boolean isInboxAllowed(TrackerDto tracker) {
		// Inboxes are allowed only for issue type ids at or below the TASK id; a null tracker gets
		// none.
		return tracker!=null && TrackerTypeDto.TASK.getId().compareTo(tracker.getIssueTypeId())>=0;
	}

	protected List<InboxDto> getAvailableInboxes(TrackerDto tracker, InboxDto inbox) {
		List<InboxDto> result = null;
		if (isInboxAllowed(tracker)) {
			result = inboxDao.findAllUnused();
			
			if (inbox!=null) {
				// The tracker's current inbox is placed first, ahead of the unused ones, so it
				// stays selectable.
				List<InboxDto> merged = new ArrayList<InboxDto>(result.size()+1);
				merged.add(inbox);
				merged.addAll(result);
				result = merged;
			}
			
		} else if (inbox!=null) {
			result = Collections.singletonList(inbox);
		}
		
		return result;
	}

	protected InboxDto setTrackerInbox(UserDto user, Date date, TrackerDto tracker, InboxDto inbox) {
		if (inbox!=null && inbox.getId()!=null && (tracker==null || isInboxAllowed(tracker))) {
			// The inbox is cloned before changes, so the caller's instance is not modified; the
			// updated clone is returned. Inboxes without an id, or on trackers that do not allow
			// inboxes, are returned untouched and not saved.
			inbox = inbox.clone();
			inbox.setDefaultInbox( false );
			inbox.setParent( tracker );
			inbox.setProject( tracker!=null ? tracker.getProject() : null );
			inbox.setLastModifiedBy( user );
			inbox.setLastModifiedAt( date );
			inbox.setComment( null );
			inboxDao.update( inbox );
		}

		return inbox;
	}

	/**
	 * Key format is "fieldId,roleId", or "fieldId,-permFieldId" when the permission has no role;
	 * for example field 5 with role 2 gives "5,2", and with no role but permission field 7 gives
	 * "5,-7".
	 */
	protected static String getPermKey(Integer fldId, AccessPermissionDto perm) {
		StringBuilder key = new StringBuilder(20);
		key.append(fldId).append(",");
		if (perm.getRoleId()!=null) {
			key.append(perm.getRoleId());
		} else {
			key.append("-").append(perm.getFieldId());
		}
		return key.toString();
	}

	protected List<Map<String, Object>> getStatusList(TrackerDto tracker, Map<Object, TrackerChoiceOptionDto> statusMap) {
		List<Map<String, Object>> statusList = new ArrayList<Map<String, Object>>();
		Map<String, Object> emptyStatus = new HashMap<String, Object>(4);
		// The first entry is always a placeholder with null id and "--", even when statusMap is
		// null or empty.
		emptyStatus.put("id", null);
		emptyStatus.put("name", "--");
		emptyStatus.put("disabled", Boolean.FALSE);
		statusList.add(emptyStatus);
		
		if (statusMap != null && statusMap.size()>0) {
			Set<Integer> transitionTargetNodes = trackerManager.getTransitionTargetStates(tracker);
			
			for (Map.Entry<Object, TrackerChoiceOptionDto> entry : statusMap.entrySet()) {
				// Status maps carry both id and name keys; only the Integer-keyed copy is listed,
				// so each status appears once.
				if (entry.getKey() instanceof Integer) {
					TrackerChoiceOptionDto status = entry.getValue();
					Boolean disabled = Boolean.FALSE;
					// With a workflow, only statuses that some transition can reach are
					// selectable; without one, invisibility alone disables a status.
					if (tracker.isUsingWorkflow()) {
						disabled = ! transitionTargetNodes.contains(status.getId());
					} else {
						if (!status.isVisible()) {
							disabled = Boolean.TRUE;
						}
					}
					Map<String, Object> choice = new HashMap<String, Object>(4);
					choice.put("id", status.getId());
					choice.put("name", status.getName());
					choice.put("disabled", disabled);
					
					statusList.add(choice);
				}
			}
		}
		
		return statusList;
	}
	
	public List<Map<String, Object>> getWorkflowEvents(HttpServletRequest request) {
		WorkflowTransitionDto.Event[] events = WorkflowTransitionDto.Event.values();
		
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>(events.length);
		
		for (WorkflowTransitionDto.Event event : events) {
			Map<String, Object> eventDesc = new LinkedHashMap<String, Object>(8);
			eventDesc.put("id", event.ordinal());
			eventDesc.put("name", event.name());
			
			// getText returns the fallback (the event name) when no message exists; comparing
			// against that fallback below is how a missing tooltip or phase is detected and left
			// out.
			eventDesc.put("label", trackerManager.getText(request, "tracker.workflow.event." + event.name() + ".label", event.name()));
			String tooltip = trackerManager.getText(request, "tracker.workflow.event." + event.name() + ".tooltip", event.name());
			if (!StringUtils.equals(tooltip, event.name())) {
				eventDesc.put("tooltip", tooltip);
			}
			String phase = trackerManager.getText(request, "tracker.workflow.event." + event.name() + ".phase", event.name());
			if (!StringUtils.equals(phase, event.name())) {
				eventDesc.put("phase", phase);
			}
			
			result.add(eventDesc);
		}
		
		return result; 
	}
	
	public List<Map<String, Object>> getTransitionPredicates(HttpServletRequest request, UserDto user, TrackerDto tracker) {
		List<Map<String, Object>> result = Collections.emptyList();
		
		Collection<TransitionPredicatePlugin> predicates = workflowTransitionDao.getTransitionPredicates();
		if (predicates!=null && predicates.size()>0) {
			result = new ArrayList<Map<String,Object>>(predicates.size() + 1);
			
			for (TransitionPredicatePlugin predicate : predicates) {
				if (predicate != null && predicate.isApplicable(tracker)) {
					String label = trackerManager.getText(request, "tracker.transition.predicate." + predicate.getName() + ".label", predicate.getName());
					
					Map<String, Object> predicateDesc = new LinkedHashMap<String, Object>(4);
					predicateDesc.put("name", predicate.getName());
					predicateDesc.put("label", label);
					String title = trackerManager.getText(request, "tracker.transition.predicate." + predicate.getName() + ".tooltip", predicate.getName());
					if (!StringUtils.equals(title, predicate.getName())) {
						predicateDesc.put("title", title);
					}
					
					result.add(predicateDesc);
				}
			}
			
			if (result.size()>0) {
				if (result.size()>1) {
					Collections.sort(result, new Comparator<Map<String, Object>>() {
						private Collator collator = Collator.getInstance(request.getLocale());

						@Override
						public int compare(Map<String, Object> action1, Map<String, Object> action2) {
							return collator.compare(action1.get("label"), action2.get("label"));
						}
					});
				}
				
				// The "None" entry has an empty name and is placed first, after sorting, so it
				// stays on top. It is added only when at least one predicate applies, so the
				// result is empty rather than just "None" when none apply.
				Map<String, Object> predicateNone = new LinkedHashMap<String, Object>(4);
				predicateNone.put("name", "");
				predicateNone.put("label", trackerManager.getText(request, "tracker.action.none", "None"));
				result.add(0, predicateNone);
			}
		}
		
		return result; 
	}
	
	public List<Map<String, Object>> getApplicableWorkflowActions(HttpServletRequest request, UserDto user, TrackerDto tracker) {
		List<Map<String, Object>> result = Collections.emptyList();
		
		Collection<WorkflowActionPlugin> plugins = workflowActionPluginManager.getPlugins();
		if (plugins!=null && plugins.size()>0) {
			Map<String, Object> selfUpdates = null;
			Map<String, Object> refItemUpdates = null;
			Map<String, Object> refItemCreates = null;
			
			result = new ArrayList<Map<String,Object>>(plugins.size());
			
			for (WorkflowActionPlugin plugin : plugins) {
				if (plugin.isApplicable(tracker)) {
					String name = plugin.getName();
					String label = trackerManager.getText(request, "tracker.action." + name + ".label", plugin.getName());
					Map<String, Object> action = new LinkedHashMap<String, Object>(8);
					action.put("name", name);
					action.put("label", label);
					String title = trackerManager.getText(request, "tracker.action." + name + ".tooltip", plugin.getName());
					if (!StringUtils.equals(title, plugin.getName())) {
						action.put("title", title);
					}
					String iconUrl = plugin.getIconUrl();
					if (StringUtils.isNotBlank(iconUrl)) {
						action.put("icon", request.getContextPath() + iconUrl);
					}
					String helpUrl = trackerManager.getText(request, "tracker.action." + name + ".helpUrl", plugin.getHelpUrl());
					if (StringUtils.isNotBlank(helpUrl)) {
						// Help URLs starting with "/" are taken as relative to the web application
						// and get the context path prefixed; others are used as given.
						action.put("helpUrl", StringUtils.startsWith(helpUrl, "/") ? request.getContextPath() + helpUrl : helpUrl);
					}
					
					Map<String, TrackerLayoutLabelDto> parameters = plugin.getParameters();
					if (parameters!=null && parameters.size()>0) {
						List<Map<String, Object>> params = new ArrayList<Map<String,Object>>(parameters.size());
						action.put("params", params);
						
						for (TrackerLayoutLabelDto parameter : parameters.values()) {
							Map<String, Object> param = (Map<String, Object>) ResponseViewHandler.prepare(parameter, "FieldsToInitializeForNewItem", user, request, request.getLocale(), trackerManager.getMessageSource());
							params.add(param);
							
							String prefix = "tracker.action." + name + "." + parameter.getName();
							param.put("label", trackerManager.getText(request, prefix + ".label", parameter.getName()));
							if (!StringUtils.equals((title = trackerManager.getText(request, prefix + ".tooltip", parameter.getName())), parameter.getName())) {
								param.put("title", title);
							}
							String hint = trackerManager.getText(request, prefix + ".hint", "");
							if (StringUtils.isNotBlank(hint)) {
								param.put("hint", hint);
							}
							
							// Association parameters hold their default as a JSON specification
							if (parameter.getInputType() == 93 || parameter.getInputType() == 94) {
								JsonNode dfltAssocSpec = parseJSON(parameter.getDefaultValue());
								if (dfltAssocSpec!=null) {
									param.put("default", dfltAssocSpec);
								}
							} else if (parameter.getDefaultValue()!=null) {
								param.put("default", parameter.getDefaultValue());
							}
							if (parameter.getFormula()!=null) {
								param.put("computeAs", parameter.getFormula());
							}

							// Add options for multiple choice fields
							Map<Object, TrackerChoiceOptionDto> optionMap = (Map<Object, TrackerChoiceOptionDto>) parameter.getAttribute("options");
							if (optionMap!=null && optionMap.size()>0) {
								// The option maps hold each option twice, once keyed by Integer id
								// and once by name, so half the map size is the expected number of
								// id-keyed entries.
								List<Map<String, Object>> options = new ArrayList<Map<String,Object>>(optionMap.size() / 2); // Options keyed with Ids and Names
								param.put("options", options);
								
								for (Map.Entry<Object, TrackerChoiceOptionDto> entry : optionMap.entrySet()) {
									// Only Integer keys are taken, so each option appears once
									// even though the map also holds name keys.
									if (entry.getKey() instanceof Integer) { // We add only Id-keyed objects
										Map<String, Object> option = (Map<String, Object>) ResponseViewHandler.prepare(entry.getValue(), "TrackerChoiceOptionDto", user, request, request.getLocale(), trackerManager.getMessageSource());
										options.add(option);
										
										String optPrfx = prefix + "." + entry.getValue().getName();
										option.put("label", trackerManager.getText(request, optPrfx + ".label", entry.getValue().getName()));
										if (!StringUtils.equals((title = trackerManager.getText(request, optPrfx + ".tooltip", entry.getValue().getName())), entry.getValue().getName())) {
											option.put("title", title);
										}
									}
								}
							}
						}
					}
					
					if (StringUtils.equals(name, "selfUpdates")) {
						selfUpdates = action;
					} else if (StringUtils.equals(name, "referringItemCreator")) {
						refItemCreates = action;
					} else if (StringUtils.equals(name, "referringItemUpdater")) {
						refItemUpdates = action;
					} else {
						result.add(action);
					}
				}
			}
			
			if (result.size() > 1) {
				Collections.sort(result, new Comparator<Map<String, Object>>() {
					private Collator collator = Collator.getInstance(request.getLocale());

					@Override
					public int compare(Map<String, Object> action1, Map<String, Object> action2) {
						return collator.compare(action1.get("label"), action2.get("label"));
					}
				});
			}
			
			// Certain "system" actions must be on top of the list
			if (refItemCreates != null) {
				result.add(0, refItemCreates);
			}
			if (refItemUpdates != null) {
				result.add(0, refItemUpdates);
			}
			if (selfUpdates != null) {
				result.add(0, selfUpdates);
			}
		}
		
		return result;
	}
	
	static public void sortTransitions(List<WorkflowTransitionDto> transitions, String orderBy, boolean reverseSort) {
		ComparatorChain comparatorChain = new ComparatorChain();
		
		if ("to".equals(orderBy)) {
			comparatorChain.addComparator(new WorkflowTransitionDto.TargetStatusComparator());
			comparatorChain.addComparator(new WorkflowTransitionDto.SourceStatusComparator());
			comparatorChain.addComparator(new NamedDto.NameComparator());
		} else if ("label".equals(orderBy)) {
			comparatorChain.addComparator(new NamedDto.NameComparator());
			comparatorChain.addComparator(new WorkflowTransitionDto.SourceStatusComparator());
			comparatorChain.addComparator(new WorkflowTransitionDto.TargetStatusComparator());
		} else { // "from"
			comparatorChain.addComparator(new WorkflowTransitionDto.SourceStatusComparator());
			comparatorChain.addComparator(new WorkflowTransitionDto.TargetStatusComparator());
			comparatorChain.addComparator(new NamedDto.NameComparator());
		}
		
		if (reverseSort) {
			// Every comparator in the chain is reversed, so the whole ordering, tie-breakers
			// included, runs backwards.
			for (int i = 0;  i < comparatorChain.size(); i++) {
				comparatorChain.setReverseSort(i);
			}
		}

		Collections.sort(transitions, comparatorChain);
	}

	public List<TrackerLayoutLabelDto> getFieldsSubset(Locale locale, TrackerLayoutDto layout, Predicate<TrackerLayoutLabelDto> which) {
		return getFieldsSubset(locale, layout, which, false);
	}
	
	public List<TrackerLayoutLabelDto> getFieldsSubset(Locale locale, TrackerLayoutDto layout, Predicate<TrackerLayoutLabelDto> which, boolean plusOptions) {
		List<TrackerLayoutLabelDto> fields = new ArrayList<TrackerLayoutLabelDto>(layout.getFields().size());

		Map<Integer, Map<Object, TrackerChoiceOptionDto>> fieldOptions = null;
		
		if (plusOptions) {
			// Choice values cached on a configuration layout are used first; the tracker manager
			// is asked only when none are present. With plusOptions false, fieldOptions stays
			// null, and it is only read under plusOptions.
			if (layout instanceof TrackerConfigurationDto) { 
				fieldOptions = ((TrackerConfigurationDto)layout).getChoiceFieldValues();
			}
			if (fieldOptions == null) {
				fieldOptions = trackerManager.getTrackerChoiceOptions(layout.getTracker());
			}
		}
		
		for (TrackerLayoutLabelDto field : layout.getFields()) {
			if (which==null || which.apply(field)) {
				// A LinkedLayoutLabelDto overlay is built only when there is something to overlay
				// (a localized label or an option list); otherwise the original field is added
				// unchanged.
				if (locale!=null || (plusOptions && field.isChoiceField())) {
					TrackerLayoutLabelDto overlay = new TrackerLayoutLabelDto();
										
					if (locale!=null) {
						overlay.setLabel(trackerManager.getText(locale, "tracker.field." + field.getLabel() + ".label", field.getLabel()));
					}
					
					if (plusOptions && field.isChoiceField()) {
						List<TrackerChoiceOptionDto> optionList = Collections.emptyList();
						
						Map<Object, TrackerChoiceOptionDto> options = fieldOptions.get(field.getId());
						
						if (options!=null && options.size()>0) {
							// Same dual keying as the action options: half the map size is the
							// id-keyed count, and only those entries are copied before sorting by
							// the options' natural order.
							optionList = new ArrayList<TrackerChoiceOptionDto>(options.size()/2);
							for (Map.Entry<Object, TrackerChoiceOptionDto> option : options.entrySet()) {
								if (option.getKey() instanceof Integer) {
									optionList.add(option.getValue());
								}
							}
							if (optionList.size()>1) {
								Collections.sort(optionList);
							}
						}
						
						overlay.setAttribute("options", optionList);
					}
					
					field = new LinkedLayoutLabelDto(overlay, field);
				}
				
				fields.add(field);
			}
		}
		
		return fields;
	}
	
	public List<TrackerLayoutLabelDto> getUpdateableFields(Locale locale, final TrackerItemDto item, final TrackerLayoutDto layout, final TrackerItemFieldHandler resolver) {
		List<TrackerLayoutLabelDto> fields = Collections.emptyList();
		
		if (item!=null && layout!=null && resolver!=null) {
			final TrackerLayoutDto basicLayout = resolver.getBasicLayout(item.getTracker().getId());
			
			// The anonymous predicate narrows FieldsUpdatableOnTransition further: the field must
			// also pass resolver.hasAccess with the value 3 for this item and layout, and must not
			// be hidden in the tracker's basic layout.
			fields = getFieldsSubset(locale, layout, new FieldsUpdatableOnTransition(false) {
				@Override
				public boolean apply(TrackerLayoutLabelDto field) {
					boolean result = super.apply(field) && resolver.hasAccess(item, layout, field, 3);
					
					if (basicLayout != null) {
						// Assumes the basic layout has an entry for every field id that passed the
						// earlier checks; a missing entry makes getField return null here and the
						// call fails. The && keeps the lookup from running once result is already
						// false.
						result = result && !Boolean.TRUE.equals(basicLayout.getField(field.getId()).getHidden());
					}

					return result;
				}
			});
		}
		
		return fields;
	}
	
	public Map<String, String> getDateOptions(Locale locale, String... additional) {
		List<DateChoice> options = DateChoice.getOptions();
		
		Map<String, String> result = new LinkedHashMap<String, String>((additional != null ? additional.length / 2 : 0) + options.size());
		
		// Extra entries are read as key/value pairs and come before the date choices; an
		// odd-length array is ignored completely. Keys that match a date choice id are replaced by
		// that choice's label.
		if (additional!=null && additional.length % 2 == 0) { // Keyed
			for (int i = 0; i < additional.length; i+=2) {
				result.put(additional[i], additional[i+1]);
			}
		}
		
		for (DateChoice option : options) {
			result.put(option.getId().toString(), trackerManager.getText(locale, "date.choice." + option.getId() + ".label", option.getLabel()));
		}
		
		return result;
	}
	
	public Map<String, String> getBooleanOptions(Locale locale, String... additional) {
		Map<String, String> result = new LinkedHashMap<String, String>(2 + (additional != null ? additional.length / 2 : 0));
		
		// Pairs come before the true/false entries; an odd count drops them all, and keys "true"
		// or "false" are replaced by the localized labels.
		if (additional!=null && additional.length % 2 == 0) { // Keyed
			for (int i = 0; i < additional.length; i+=2) {
				result.put(additional[i], additional[i+1]);
			}
		}
		
		result.put(Boolean.TRUE.toString(), trackerManager.getText(locale, "boolean.true.label", Boolean.TRUE.toString()));
		result.put(Boolean.FALSE.toString(), trackerManager.getText(locale, "boolean.false.label", Boolean.FALSE.toString()));
		
		return result;
	}
}
