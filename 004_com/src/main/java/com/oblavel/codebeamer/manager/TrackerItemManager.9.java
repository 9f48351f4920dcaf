package com.oblavel.codebeamer.manager;
import com.oblavel.codebeamer.manager.hierarchy.AggregationRule;
import com.oblavel.codebeamer.manager.hierarchy.DistributionRule;
import com.oblavel.codebeamer.manager.hierarchy.RuleEngine;
import com.oblavel.codebeamer.persistence.dao.FilterHandler;
import com.oblavel.codebeamer.persistence.dao.TrackerItemHistoryDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.DtoComparator;
import com.oblavel.codebeamer.persistence.util.RoleMapper;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyComparator;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class TrackerItemManager extends AbstractEntityManagerImpl implements PropertyChangeListener, FilterHandler<TrackerItemDto> {

	private static final Logger log = Logger.getLogger(TrackerItemManager.class);

	protected TrackerItemHistoryDao trackerItemHistoryDao;

	protected RuleEngine ruleEngine;

	private List<TrackerItemHistoryEntryDto> verifyModifications(HttpServletRequest request, UserDto user, List<TrackerItemHistoryEntryDto> changes,
            TrackerItemFieldHandler resolver, TrackerItemDto item, TrackerItemDto oldItem, TrackerLayoutDto layout, WorkflowTransitionDto transition,
            boolean skipPermissionCheck) throws AccessRightsException {
		// One extra slot because a default-value entry may be added for a field the caller did not
		// change.
		List<TrackerItemHistoryEntryDto> accepted = new ArrayList<TrackerItemHistoryEntryDto>(changes.size()+1);

		for (TrackerLayoutLabelDto field : layout.getFields()) {
			TrackerItemHistoryEntryDto defaultValueChange = restoreDefaultValue(layout, field, item, oldItem, transition, resolver, skipPermissionCheck);
			if (defaultValueChange != null) {
				// A default-value entry replaces any user change to the same field, so the user's
				// entry must not also be checked and accepted below.
				if (changes.size() > 0) {
					changes.remove(defaultValueChange);
				}
				// Only record the default-value entry when the field really differs from the old
				// item; otherwise resetting to an unchanged default would produce an empty history
				// entry.
				if (DtoComparator.CaseSensitive.compare(field.getValue(item), field.getValue(oldItem), true) != 0) {
					accepted.add(defaultValueChange);
				}
			}
		}

		if (skipPermissionCheck) {
			accepted.addAll(changes);
		} else {
			List<String> errors = new ArrayList<String>();
			// Stays null unless the status changes; only then does the second loop re-check fields
			// that were not modified, because min, max and filter rules may depend on the new
			// status.
			Set<Integer>  checked = null;
			if (!IdentifiableDto.equals(item.getStatus(), oldItem.getStatus())) {
				// status has changed - thus we should check all fields
				checked = new HashSet<Integer>(changes.size());
			}
			// check modified fields and update result collection
			for (TrackerItemHistoryEntryDto modification : changes) {
				TrackerLayoutLabelDto field = modification.getField();
				// A rejected change is not an error: the field is silently restored to its old
				// value and the entry is left out of the result.
				if (rejectFieldUpdate(oldItem, layout, field, transition, resolver)) {
					// reject any modification to inaccessible field
					log.warn("Rejecting modification of field <" + field + "> from <" + modification.getOldValue() + "> to <" + modification.getNewValue() + "> on item-id: " + item.getId());
					try {
						// reset inaccessible field to old state
						field.setValue(item, field.getValue(oldItem));
					} catch (Exception ex) {
						log.error("Unable to revert change on inaccessible field: " + field, ex);
					}
				} else {
					// Closing an item outside a workflow transition needs the tracker's
					// "issue_close" permission; this aborts the whole update with an exception
					// instead of collecting an error message.
					if (field!=null && TrackerItemFieldHandler.STATUS_LABEL_ID.equals(field.getId()) && item.isClosed() && transition==null
							&& resolver.getUser()!=null && !resolver.getEntityCache().getUserPermissions(EntityCache.TRACKER_TYPE, item.getTracker().getId()).contains("issue_close")) {
						throw new AccessRightsException(getText(request, "issue.close.permission.denied", "User {0} has no permission to close {1}", resolver.getUser().getName(), item));
					}
					checkFieldValue(request, user, item, oldItem, field, transition, errors);
					accepted.add(modification);
				}
				if (checked!=null && field!=null && field.getId()!=null) {
					// remember to skip this field in next check - otherwise we'll check it again below
					checked.add(field.getId());
				}
			}

			// check mandatory fields, and on status change all fields not checked above
			for (TrackerLayoutLabelDto field : layout.getFields()) {
				if (TrackerItemPropertyComparator.doCompare(field)) {
					// Required fields are checked for every field the comparator covers, modified
					// or not, so an untouched but empty mandatory field still fails the update.
					if (Boolean.TRUE.equals(field.getRequired()) && DtoComparator.CaseSensitive.compare(field.getValue(item), null)==0) {
						errors.add(getText(request, "issue.mandatory.field.missing", "Mandatory {0} value is missing", getText(request, "tracker.field."+field.getLabel()+".label", field.getLabelWithoutBR())));
					}
					if (checked!=null && !checked.contains(field.getId())) {
						checkFieldValue(request, user, item, oldItem, field, transition, errors);
					}
				}
			}

			// All messages are collected first and raised together, joined with HTML line breaks,
			// so the user sees every problem at once.
			if (errors.size()>0) {
				throw new IllegalArgumentException(StringUtils.join(errors.toArray(), "<br/>"));
			}
		}
		return accepted;
	}

	private TrackerItemHistoryEntryDto restoreDefaultValue(TrackerLayoutDto layout, TrackerLayoutLabelDto field, TrackerItemDto item, TrackerItemDto oldItem,
            WorkflowTransitionDto transition, TrackerItemFieldHandler resolver, boolean skipPermissionCheck) {
		TrackerItemHistoryEntryDto diff = null;
		if (TrackerItemFieldHandler.doCheck(field, false)
				  && isUpdateable(oldItem, field)
				  && StringUtils.isNotBlank(field.getDefaultValue())) {
			Object currentValue = field.getValue(item);
			boolean valueIsNull = DtoComparator.CaseSensitive.compare(currentValue, null)==0;
			// Two independent triggers: an empty value that is required or not editable by the
			// user, or a new item (no old item) whose field the user may not set even if a value
			// was supplied.
			if (valueIsNull && (Boolean.TRUE.equals(field.getRequired()) || (!skipPermissionCheck && !resolver.hasAccess(item, layout, field, 2)))
				|| (oldItem==null && !skipPermissionCheck && rejectFieldUpdate(item, layout, field, transition, resolver))) {
				// set the default value for empty fields that are required or not editable by the user,
				// and on new items (no old item) for fields the user may not set
				try {
					Object defaultValue = getDefaultValue(item, field, resolver);
					if (DtoComparator.CaseSensitive.compare(currentValue, defaultValue, true)!=0) {
						field.setValue(item, defaultValue);
						if (log.isDebugEnabled()) {
							log.debug("Changed " + item + " field <" + field + "> value from <" + currentValue + "> to default value <" + defaultValue + ">");
						}
					}
					// The history entry is built even when the value already equals the default,
					// so the caller can drop the matching user change; its version is the old
					// item's version plus one, or 1 for a new item.
					diff = new TrackerItemHistoryEntryDto(item, (oldItem!=null ? oldItem.getVersion() : 0)+1, field,
							StringUtils.trimToNull(TrackerItemPropertyComparator.toString(field, field.getValue(oldItem))),
							StringUtils.trimToNull(TrackerItemPropertyComparator.toString(field, defaultValue)));
				} catch (Throwable ex) {
					log.error("Unable to (re-)set default value for field: " + field, ex);
				}
			}
		}
		return diff;
	}

	public Object getLastFieldValueInPreviousStatus(TrackerItemDto item, TrackerLayoutLabelDto field, WorkflowTransitionDto transition,
			TrackerItemFieldHandler resolver) {
		Object result = null;
		if (item != null && field != null) {
			if (transition == null) {
				// The string "null" is passed as the fallback and compared afterwards, so a
				// missing history value can be told apart from a real one.
				String lastHistoricValue = trackerItemHistoryDao.findLastFieldValueInPreviousStatus(item.getId(), field.getId(), "null");
				if ("null".equals(lastHistoricValue)) {
					// no historic value found, return the current value
					result = field.getValue(item);
				} else {
					// historic value found, return the decoded value
					result = resolver.decodeFieldValue(field, lastHistoricValue);
				}
			} else {
				/* this is a transition submit - return current (original value) */
				result = field.getValue(item);
			}
		}
		return result;
	}

	public Object getDefaultValue(TrackerItemDto item, TrackerLayoutLabelDto field, TrackerItemFieldHandler resolver) {
		Object defaultValue = null;
		if (item!=null && field!=null && resolver!=null) {
			defaultValue = resolver.getDefaultValue(field);
			// Roles in a default value are remapped through the item's project, so the tracker
			// must belong to a project here.
			if (item.getTracker()!=null && containsRoles(defaultValue)) {
				defaultValue = checkRoles(new RoleMapper(item.getTracker().getProject().getId()), defaultValue);
			}
		}
		return defaultValue;
	}

	public void setDefaultValue(TrackerItemDto item, TrackerLayoutLabelDto field, boolean force, TrackerItemFieldHandler resolver) {
		Object defaultValue = getDefaultValue(item, field, resolver);
		if (force || defaultValue!=null) {
			try {
				// User-defined fields store their values as strings; dates (input type 3) are
				// formatted as GMT, other types use toString().
				if (defaultValue!=null && field.isUserDefined() && !(defaultValue instanceof String)) {
					if (field.getInputType()==3) {
						defaultValue = TrackerLayoutLabelDto.getGMTDateTimeFormat().format((Date)defaultValue);
					} else {
						defaultValue = defaultValue.toString();
					}
				}
				field.setValue(item, defaultValue);
			} catch (Throwable ex) {
				log.error("Setting <" + field + "> default value <" + defaultValue + "> failed", ex);
			}
		}
	}

	public boolean containsRoles(Object tocheck) {
		if (tocheck != null) {
			if (tocheck instanceof RoleDto) {
				return true;
			}
			if (tocheck instanceof Collection) {
				for (Iterator it = ((Collection) tocheck).iterator(); it.hasNext();) {
					if (containsRoles(it.next())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public Object checkRoles(RoleMapper mapper, Object tocheck) {
		if (mapper!=null && tocheck!=null) {
			if (tocheck instanceof RoleDto) {
				return mapper.getRole((RoleDto)tocheck);
			} else if (tocheck instanceof List) {
				// Elements are replaced in place, and entries the mapper cannot resolve are
				// removed, so the passed list itself is changed.
				for (ListIterator it=((List)tocheck).listIterator(); it.hasNext(); ) {
					Object checked = checkRoles(mapper, it.next());
					if (checked!=null) {
						it.set(checked);
					} else {
						it.remove();
					}
				}
			}
		}
		return tocheck;
	}

	/**
	 * Returns true only when the user lacks edit access and none of the exceptions below apply;
	 * without a field it never rejects.
	 */
	protected boolean rejectFieldUpdate(TrackerItemDto item, TrackerLayoutDto layout, TrackerLayoutLabelDto field, WorkflowTransitionDto transition, TrackerItemFieldHandler resolver) {
		if (field!=null) {
			if (!resolver.hasAccess(item, layout, field, 2)) {
				// user has no edit access to this field
				if (isUpdateable(item, field)) {
					if (transition!=null) {
						// ignore rejection of fields allowed to be updated in current workflow transition
						if (TrackerItemFieldHandler.STATUS_LABEL_ID.equals(field.getId())) {
							return false;
						}
						if (transition.getFieldUpdates()!=null && transition.getFieldUpdates().contains(field)) {
							return false;
						}
					}
					// accept distributed fields whose value equals the value distributed from the parent
					if (item.getParent()!=null && !TrackerItemFieldHandler.STATUS_LABEL_ID.equals(field.getId()) && field.getDistributionRuleId()!=null) {
						DistributionRule rule = ruleEngine.getRule(DistributionRule.class, field.getDistributionRuleId());
						if (rule!=null) {
							try {
								TrackerItemDto check = new TrackerItemDto();
								rule.distribute(item.getParentItem(), field, Collections.singletonList(check));
								if (DtoComparator.CaseSensitive.compare(field.getValue(item), field.getValue(check))==0) {
									return false;
								}
							} catch (Throwable ex) {
								// distribution failed - fall through to rejection check
							}
						}
					}
				}
				return TrackerItemFieldHandler.doCheck(field, true);
			}
		}
		return false;
	}

	protected void checkFieldValue(HttpServletRequest request, UserDto user, TrackerItemDto item, TrackerItemDto oldValue, TrackerLayoutLabelDto field,
			WorkflowTransitionDto transition, List<String> errors) {
		// Formula fields and aggregated items hold computed values, so min, max and filter limits
		// are not applied to them.
		if (field!=null && field.getFormula()==null && !item.isAggregated()) {
			Object value = field.getValue(item);
			if (DtoComparator.CaseSensitive.compare(value, null)!=0) {
				if (StringUtils.isNotBlank(field.getMinValue())) {
					try {
						Comparable minValue = TrackerLayoutLabelDto.decodeString(user, field.getMinValue(), field.getInputType());
						// Limits are decoded with the field's input type for the given user; a
						// limit that cannot be decoded is logged and skipped instead of failing
						// the update.
						if (minValue.compareTo(value)>0) {
							errors.add(getText(request, "issue.field.value.too.small", "{0} value is smaller than required minimum {1}", getText(request, "tracker.field."+field.getLabel()+".label", field.getLabelWithoutBR()), field.getMinValue()));
						}
					} catch (Throwable ex) {
						log.warn("Field <" + field + "> has invalid minimum value <" + field.getMinValue() + ">", ex);
					}
				}
				if (StringUtils.isNotBlank(field.getMaxValue())) {
					try {
						Comparable maxValue = TrackerLayoutLabelDto.decodeString(user, field.getMaxValue(), field.getInputType());
						if (maxValue.compareTo(value)<0) {
							errors.add(getText(request, "issue.field.value.too.large", "{0} value is larger than allowed maximum {1}", getText(request, "tracker.field."+field.getLabel()+".label", field.getLabelWithoutBR()), field.getMaxValue()));
						}
					} catch (Throwable ex) {
						log.warn("Field <" + field + "> has invalid maximum value <" + field.getMaxValue() + ">", ex);
					}
				}
				// Any positive flag value turns on the two-man rule for this field.
				boolean exclusive = field.getFlags()!=null && field.getFlags()>0;
				if (StringUtils.isNotBlank(field.getFilter()) || exclusive) {
					TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance();
					List<String> violations = new ArrayList<String>(4);
					if (StringUtils.isNotBlank(field.getFilter())) {
						try {
							if (field.isChoiceField()) {
								List<? extends NamedDto> subset = resolver.decodeChoiceValues(field, field.getFilter());
								if (subset!=null) {
									if (item.getTracker()!=null && containsRoles(subset)) {
										subset = (List)checkRoles(new RoleMapper(item.getTracker().getProject().getId()), subset);
									}
									if (field.isUserReferenceField()) {
										if (value instanceof UserDto) {
											UserDto member = (UserDto)value;
											if (!resolver.isUserInList(member, item, subset)) {
												violations.add(
														getText(request, "issue.member.not.in.list", "User {0} is not in ({1})",
																member, getNames(request, subset, true)));
											}
										} else if (value instanceof RoleDto) {
											// roles are not allowed under the 2-man-rule
											RoleDto role = (RoleDto)value;
											// Under the two-man rule a role is rejected even when
											// it is in the filter list, because a role cannot be
											// compared with the previous status's person.
											if (exclusive) {
												violations.add(getText(request, "issue.2-man-rule.role.not.allowed", "Role {0} is an illegal value for 2-man-rule",
														getText(request, "role."+role.getName()+".label", role.getDescription())));
											} else if (!subset.contains(value)) {
												violations.add(getText(request, "issue.role.not.in.list", "Role {0} is not in ({1})",
														getText(request, "role."+role.getName()+".label", role.getDescription()), getNames(request, subset, true)));
											}
										} else if (value instanceof List) {
											for (NamedDto principal : (List<NamedDto>)value) {
												if (principal instanceof RoleDto) {
													// roles are not allowed under the 2-man-rule
													RoleDto role = (RoleDto)principal;
													if (exclusive) {
														violations.add(getText(request, "issue.2-man-rule.role.not.allowed", "Role {0} is an illegal value for 2-man-rule",
																getText(request, "role."+role.getName()+".label", role.getDescription())));
													} else if (!subset.contains(principal)) {
														violations.add(getText(request, "issue.role.not.in.list", "Role {0} is not in ({1})",
																getText(request, "role."+role.getName()+".label", role.getDescription()), getNames(request, subset, true)));
													}
												} else if (principal instanceof UserDto) {
													UserDto member = (UserDto)principal;
													if (!resolver.isUserInList(member, item, subset)) {
														violations.add(
																getText(request, "issue.member.not.in.list", "User {0} is not in ({1})",
																		member, getNames(request, subset, true)));
													}
												} else {
													violations.add(getText(request, "issue.invalid.member", "{0} is not a user or role", principal));
												}
											}
										} else {
											violations.add(getText(request, "issue.invalid.member", "{0} is not a user or role", value));
										}
									} else if (field.isForeignKey()) {
										if (!subset.contains(value)) {
											violations.add(getText(request, "issue.value.not.in.list", "{0} is not in ({1})", value, getNames(request, subset, true)));
										}
									} else {
										List<? extends NamedDto> values = (List)value;
										if (values!=null && values.size()>0) {
											List<NamedDto> invalid = new ArrayList<NamedDto>(values.size());
											for (NamedDto check : values) {
												if (check!=null && !subset.contains(check)) {
													invalid.add(check);
												}
											}
											if (invalid.size()>0) {
												violations.add(getText(request, "issue.values.not.in.list", "({0}) not in ({1})",
														getNames(request, invalid, true), getNames(request, subset, true)));
											}
										}
									}
								}
							}
						} catch (Throwable ex) {
							log.warn("Field <" + field + "> has invalid filter <" + field.getFilter() + ">", ex);
						}
					}
					// The two-man rule is only checked when the filter found nothing, so one field
					// does not report both kinds of error.
					if (violations.isEmpty() && exclusive) {
						// two man rule
						Object excluded = getLastFieldValueInPreviousStatus(oldValue, field, transition, resolver);
						if (excluded!=null) {
							if (field.isForeignKey()) {
								if (excluded.equals(value)) {
									violations.add(getText(request, "issue.2-man-rule.value.must.change", "According to Tow-man rule, the value must change"));
								}
							} else if (field.isChoiceField()) {
								List<? extends NamedDto> excludedList = (List)excluded;
								if (excludedList.size()>0) {
									List<NamedDto> invalid = new ArrayList<NamedDto>(excludedList.size());
									for (NamedDto check : (List<NamedDto>)value) {
										if (check!=null) {
											if (field.isUserReferenceField()) {
												if (check instanceof RoleDto) {
													RoleDto role = (RoleDto)check;
													violations.add(getText(request, "issue.2-man-rule.role.not.allowed", "Role {0} is an illegal value for 2-man-rule",
															getText(request, "role."+role.getName()+".label", role.getDescription())));
												} else if (check instanceof UserDto) {
													UserDto member = (UserDto)check;
													if (resolver.isUserInList(member, item, excludedList)) {
														invalid.add(check);
													}
												} else {
													violations.add(getText(request, "issue.invalid.member", "{0} is not a user or role", check));
												}
											} else if (excludedList.contains(check)) {
												invalid.add(check);
											}
										}
									}
									if (invalid.size()>0) {
										violations.add(getText(request,
												(invalid.size()==1 ? "issue.2-man-rule.value.invalid.member" : "issue.2-man-rule.value.invalid.members"),
												"According to Tow-man rule, the members ({0}) are not longer allowed", getNames(request, invalid, true)));
									}
								}
							}
						}
					}
					// All violations of one field are joined into a single error line that starts
					// with the field's label.
					if (violations.size()>0) {
						errors.add(getText(request, "tracker.field."+field.getLabel()+".label", field.getLabelWithoutBR()) + ": " + StringUtils.join(violations, ", "));
						violations.clear();
					}
				}
			}
		}
	}

	public String getNames(HttpServletRequest request, Collection<? extends NamedDto> objs, boolean enclose) {
		if (objs!=null && objs.size()>0) {
			// The initial capacity assumes about 40 characters per name; null objects and null
			// names are skipped without leaving a separator.
			StringBuilder buf = new StringBuilder(objs.size()*40);
			boolean first = true;
			for (NamedDto obj : objs) {
				if (obj!=null && obj.getName()!=null) {
					String name = obj.getName();
					if (obj instanceof RoleDto) {
						RoleDto role = (RoleDto)obj;
						name = getText(request, "role."+role.getName()+".label", role.getDescription());
					}
					if (first) {
						first = false;
					} else {
						buf.append(", ");
					}
					if (enclose) {
						buf.append('\'').append(name).append('\'');
					} else {
						buf.append(name);
					}
				}
			}
			return buf.toString();
		}
		return "";
	}

	public boolean isUpdateable(TrackerItemDto item, TrackerLayoutLabelDto field) {
		// A field is updatable unless it has a formula, or its value is aggregated from existing
		// children under an existing rule; a distribution rule, a new item or an item without
		// children keeps it editable.
		return field!=null && field.getFormula()==null && (field.getAggregationRuleId()==null || field.getDistributionRuleId()!=null || item==null || item.getId()==null || item.getChildren()==null || item.getChildren().size()<=0 || ruleEngine.getRule(AggregationRule.class, field.getAggregationRuleId())==null);
	}

	public TrackerItemDto applyPropertyLevelSecurity(UserDto user, TrackerItemDto item) {
		if (user!=null && item!=null) {
			item = TrackerItemFieldHandler.getInstance(user).applyPropertyLevelSecurity(item);
		}
		return item;
	}

	public List<TrackerItemDto> applyPropertyLevelSecurity(UserDto user, List<TrackerItemDto> items) {
		if (user!=null && items!=null && items.size()>0) {
			items = TrackerItemFieldHandler.getInstance(user).applyPropertyLevelSecurity(items);
		}
		return items;
	}

	public void applyPropertyLevelSecurity(UserDto user, Collection<? extends ReferenceDto<? extends TrackerItemDto>> itemRefs) {
		if (user!=null && itemRefs!=null && itemRefs.size()>0) {
			TrackerItemFieldHandler.getInstance(user).applyPropertyLevelSecurity(itemRefs);
		}
	}
}
