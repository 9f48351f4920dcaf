package com.oblavel.codebeamer.manager;
import com.oblavel.codebeamer.manager.workflow.WorkflowAction;
import com.oblavel.codebeamer.persistence.dao.FilterHandler;
import com.oblavel.codebeamer.persistence.dao.FilterPredicate;
import com.oblavel.codebeamer.persistence.dao.TrackerFieldDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.LinkedLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.DependsOnHierarchy;
import com.oblavel.codebeamer.persistence.util.DtoComparator;
import com.oblavel.codebeamer.persistence.util.FieldValueCombinations;
import com.oblavel.codebeamer.persistence.util.NodeHierarchy;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemFilterEL;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;
import com.oblavel.codebeamer.utils.DurationFormat;
import com.oblavel.codebeamer.utils.URLUtils;
import com.oblavel.codebeamer.wiki.WikiUtils;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.util.HtmlUtils;

@WorkflowAction(value = "selfUpdates", iconUrl = "/images/Editor.gif", helpUrl = "https://help.example/wiki/816611")
public class TrackerItemManager extends AbstractEntityManagerImpl implements PropertyChangeListener, ScheduledJobManager.Extension, FilterHandler<TrackerItemDto>
{
	
	private static final Logger log = Logger.getLogger(TrackerItemManager.class);
	
	protected UserManager userManager;
	
	protected TrackerFieldDao trackerFieldDao;
	
	@Autowired
	private EntityReferenceManager entityReferenceManager;
	
	/**
	 * Get the list of the strings allowed for the given field regarding the field 
	 * {@code dependsOn} and the field value combinations of the given {@code tracker}.
	 */
	protected Set<String> getPossibleValues(TrackerItemFieldHandler resolver, TrackerDto tracker, TrackerLayoutDto layout, 
			TrackerLayoutLabelDto field, TrackerLayoutLabelDto dependsOn, DependsOnHierarchy hierarchy,
			Map<Integer/* field-id */, String> context) {
		// Stays the shared immutable empty set when the hierarchy has no chains for the field, so
		// callers must not add to the returned set.
		Set<String> result = Collections.emptySet();
		
		Map<Integer, List<Integer>> dependencyChains = hierarchy.getDependencyChains(field.getId());
		
		if (dependencyChains != null && dependencyChains.size()>0){
			
			boolean matchAny = Boolean.TRUE.equals(field.getBoolean("matchAny"));
			
			DynamicFieldValueCombinationMatcher dynamic = null;
			
			// A dynamic matcher is used only when both this field and the field it depends on
			// reference tracker items; otherwise matching is purely against stored combinations.
			if (field!=null && EntityCache.TRACKER_ITEM_TYPE.equals(field.getReferenceType()) &&
					dependsOn!=null && EntityCache.TRACKER_ITEM_TYPE.equals(dependsOn.getReferenceType())){
				
				dynamic = new DynamicFieldValueCombinationMatcher(resolver, field, dependsOn);
			}

			result = new HashSet<String>();
			
			for (List<Integer> fieldIds : dependencyChains.values()){
				
				// One combinations lookup per dependency chain; the result is the union over all
				// chains.
				FieldValueCombinations allowed = trackerFieldDao.getFieldValueCombinations(tracker.getId(), fieldIds);
				
				result.addAll(allowed.getPossibleValues(field.getId(), context, dynamic, matchAny));
			}

			if (dynamic!=null){

				// Values from the chains are first narrowed by the dynamic matcher; only
				// afterwards are values found solely through the dynamic matcher added back, and
				// those are not filtered again.
				CollectionUtils.filter(result, dynamic);

				// This branch runs only when the field has no chain keyed by its own id. The chain
				// from getDependencyChain(field, true) is then queried twice, with and without the
				// matcher, and only the values the matcher adds are kept.
				if (dependencyChains.get(field.getId())==null){
					
					FieldValueCombinations allowed = trackerFieldDao.getFieldValueCombinations(tracker.getId(), hierarchy.getDependencyChain(field.getId(), true));
					
					Set<String> additional = allowed.getPossibleValues(field.getId(), context, dynamic, matchAny);
					
					if (additional.size()>0){
						
						additional.removeAll(allowed.getPossibleValues(field.getId(), context, null, matchAny));
						
						if (additional.size()>0){
							
							result.addAll(additional);
						}
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Check whether the field's value needs to be checked.
	 */
	protected boolean doCheckFieldValue(TrackerItemDto item, TrackerLayoutLabelDto field) {
		// Fields with a formula or without an id are never validated; fields 10 and 11 are skipped
		// on aggregated items, and field 36 is always skipped.
		if (item == null || field == null || field.getId() == null || field.getFormula() != null) {
			return false;
		}
		switch (field.getId()) {
		case 10:
		case 11: return !item.isAggregated();
		case 36: return false;
		default: return true;
		}
	}
	
	/**
	 * Check a single field's value.
	 */
	protected void checkFieldValue(HttpServletRequest request, UserDto user, TrackerItemDto item, TrackerItemDto oldValue, TrackerLayoutDto layout, TrackerLayoutLabelDto field, DependsOnHierarchy dependencies, 
			WorkflowTransitionDto transition, TrackerItemFieldHandler resolver, Set<String> errors, boolean validateReferences) {
		if (doCheckFieldValue(item, field)) {
			String fieldNameEscaped = HtmlUtils.htmlEscape(getName(request, field));
			if (field.isTable()) {
				// The minimum row count is clamped to 0..9999 and an unparsable value means 0; the
				// maximum is capped at 9999 and defaults to it. For example, a minimum of "-5"
				// becomes 0 and a maximum of "20000" becomes 9999.
				int min = Math.min(Math.max(NumberUtils.toInt(field.getMinValue(), 0), 0), 9999);
				int max = Math.min(NumberUtils.toInt(field.getMaxValue(), 9999), 9999);
				int rows = item.getTableRowCount(field.getTableIndex());
				if (rows < min) {
					errors.add(getText(request, "tracker.table.too.few.rows", "{0}: Table has fewer rows than required ({1} < {2})", fieldNameEscaped, rows, min));
				} else if (rows > max && max >= min) {
					errors.add(getText(request, "tracker.table.too.many.rows", "{0}: Table has more rows than allowed ({1} > {2})", fieldNameEscaped, rows, max));
				} else if (rows > 0) {
					// self check of table cells
					int tblIdx = field.getTableIndex();
					String tblName = getName(request, field);
					List<TrackerLayoutLabelDto> columns = field.getTableColumns();
					if (columns != null && columns.size() > 0) {
						// A single cell descriptor is reused for every cell. This works because
						// each recursive call finishes before the id and label are changed for the
						// next cell.
						TrackerLayoutLabelDto cell = new TrackerLayoutLabelDto();

						for (TrackerLayoutLabelDto column : columns) {
							int colIdx = column.getTableColumnIndex();
							String colName = getText(request, "tracker.field." + column.getLabel() + ".label", column.getLabel());
							for (int rowIdx = 0; rowIdx < rows; rowIdx++) {
								cell.setId(TrackerLayoutLabelDto.getTableCellId(tblIdx, rowIdx, colIdx));
								// Row numbers in messages are 1-based. For example, row index 0 of
								// table "Tasks" with column "Owner" is shown as "Tasks[1].Owner".
								cell.setLabel(tblName + "[" + (rowIdx + 1) + "]." + colName);
								checkFieldValue(request, user, item, oldValue, layout, new LinkedLayoutLabelDto(cell, column), dependencies, transition, resolver, errors, validateReferences);
							}
						}
					}
				}
			} else if (field.isTableColumn()) {
				// Table columns are validated only through their table, one cell at a time, never
				// directly.
				log.warn("checkFieldValue(" + field + "): TableColumn unexpected!");
			} else {
				Object value = TrackerLayoutLabelDto.getValue(item, field.getId());
				// some of the field values can only be defined via their String representation (e.g. users, keywords, version numbers etc.)
				if (value instanceof String && (field.isUserDefined() || field.isTableCell())) {
					try {
						// Any failure while decoding the string ends the check of this field after
						// one error, so min, max and combination checks never see an undecoded
						// string.
						value = resolver.decodeString(field, (String) value);
					} catch (Throwable ex) {
						errors.add(getText(request, "errors.invalid.field.value", "{0}: \"{1}\" is not a valid value", fieldNameEscaped, value));
						return;
					}
				}
				// The remaining checks apply only to values that do not compare equal to null; a
				// null or empty value reaches the required check instead.
				if (DtoComparator.CaseSensitive.compare(value, null) != 0) {
					if (StringUtils.isNotBlank(field.getMinValue())) {
						// For scalar values the bound is decoded with the field's input type and
						// compared directly. For strings and collections the bound is read as a
						// minimum length or item count instead.
						if (!(value instanceof String) && !(value instanceof Collection<?>)) {
							try {
								@SuppressWarnings({ "rawtypes" })
								Comparable minValue = TrackerLayoutLabelDto.decodeString(user, field.getMinValue(), field.getInputType());
								if (minValue.compareTo(value) > 0) {
									String minValueString = field.getMinValue();
									if (minValue instanceof Number && field.getInputType() == 11) {
										minValueString = new DurationFormat(request!=null?request.getLocale():Locale.US).format(minValue);
									}
									errors.add(getText(request, "issue.field.value.too.small", "{0} value is smaller than required minimum {1}", fieldNameEscaped, minValueString));
								}
							} catch(Throwable ex) {
								log.warn("Field <" + field + "> has invalid minimum value <" + field.getMinValue() + ">", ex);
							}
						} else {
							int minLength = NumberUtils.toInt(field.getMinValue(), 0);
							if (TrackerItemFilterEL.length(value) < minLength) {
								errors.add(getText(request, "issue.field.value.too.small", "{0} value is smaller than required minimum {1}", fieldNameEscaped, field.getMinValue()));
							}
						}
					}
					if (StringUtils.isNotBlank(field.getMaxValue())) {
						if (!(value instanceof String) && !(value instanceof Collection<?>)) {
							try {
								@SuppressWarnings({ "rawtypes", "unchecked" })
								Comparable maxValue = TrackerLayoutLabelDto.decodeString(user, field.getMaxValue(), field.getInputType());
								if (maxValue.compareTo(value) < 0) {
									String maxValueString = field.getMaxValue();
									if (maxValue instanceof Number && field.getInputType() == 11) {
										maxValueString = new DurationFormat(request!=null?request.getLocale():Locale.US).format(maxValue);
									}
									errors.add(getText(request, "issue.field.value.too.large", "{0} value is larger than allowed maximum {1}", fieldNameEscaped, maxValueString));
								}
							} catch(Throwable ex) {
								log.warn("Field <" + field + "> has invalid maximum value <" + field.getMaxValue() + ">", ex);
							}
						} else {
							// A non-numeric maximum means no length limit.
							int maxLength = NumberUtils.toInt(field.getMaxValue(), Integer.MAX_VALUE);
							if (TrackerItemFilterEL.length(value) > maxLength) {
								errors.add(getText(request, "issue.field.value.too.large", "{0} value is larger than allowed maximum {1}", fieldNameEscaped, field.getMaxValue()));
							}
						}
					}
					NodeHierarchy.Node node = dependencies.getNode(field);
					// Combination checks apply only below the top level of the dependency tree.
					// The context maps every ancestor field id to the encoded current value of
					// that ancestor in the item.
					if (node != null && node.getLevel()>1) {
						Map<Integer, String> context = new HashMap<Integer, String>(node.getLevel());
						for (NodeHierarchy.Node other = node.getParent(); other != null; other = other.getParent()) {
							TrackerLayoutLabelDto otherField = layout.getField(other.getId());
							if (otherField != null) {
								context.put(otherField.getId(), ReferenceHandlerSupport.encode(otherField.getValue(item)));
							}
						}
						// 1) collections
						Collection<?> values = Collections.emptyList();
						// Comma-separated strings are split into trimmed, non-blank tokens. For
						// example, "a, ,b" yields [a, b].
						if (value instanceof String) {
							List<String> tokens = new ArrayList<String>();
							StringTokenizer parser = new StringTokenizer((String) value, ",");
							while (parser.hasMoreTokens()) {
								String token = StringUtils.trimToNull(parser.nextToken());
								if (token != null) {
									tokens.add(token);
								}
							}
							values = tokens;
						} else if (value instanceof Collection<?>) {
							values = (Collection<?>)value;
						} else {
							values = Collections.singletonList(value);
						}
						Set<String> allowed = getPossibleValues(resolver, item.getTracker(), layout, field, layout.getField(node.getParent().getId()), dependencies, context);

						List<String> invalid = new ArrayList<String>(values.size());
						for (Object object : values) {
							if (object instanceof NamedDto) {
								NamedDto check = (NamedDto)object;
								// An allowed set containing "*" accepts any entity value. Plain
								// string values get no such wildcard handling.
								if (!allowed.contains("*") && !allowed.contains(FieldValueCombinations.stripReference(ReferenceHandlerSupport.getReferenceId(check)))) {
									if (check instanceof ReferableDto) {
										// request.getLocale() is called here and in the other
										// message branches without a null check, so they require a
										// request.
										invalid.add(entityReferenceManager.getDescription(user, (ReferableDto) check, request.getLocale()));
									} else {
										invalid.add(getText(request, "tracker.choice." + check.getName() + ".label", check.getName()));
									}
								}
							} else if (object instanceof String) {
								String strval = (String) object;
								if (!allowed.contains(FieldValueCombinations.stripReference(strval))) {
									// 2) non-entities as choices
									if (field.isLanguageField()) {
										invalid.add(userManager.getLanguageName(strval, request.getLocale()));
									} else if (field.isCountryField()) {
										invalid.add(userManager.getCountryName(strval, request.getLocale()));
									} else {
										invalid.add(strval);
									}
								}
							}
						}
						if (invalid.size() > 0) {
							List<String> contextFields = new ArrayList<String>(node.getLevel());
							for (NodeHierarchy.Node other = node.getParent(); other != null; other = other.getParent()) {
								TrackerLayoutLabelDto otherField = layout.getField(other.getId());
								if (otherField != null) {
									contextFields.add(getText(request, "tracker.field." + otherField.getLabel() + ".label", otherField.getLabelWithoutBR()));
								}
							}
							errors.add(getText(request, "issue.field.value.combination.invalid", "{0} {1} is not allowed in combination with {2}", fieldNameEscaped, HtmlUtils.htmlEscape(joinNames(request.getLocale(), invalid, true)), HtmlUtils.htmlEscape(joinNames(request.getLocale(), contextFields, true))));
							// The lists are cleared after use, although they are not used again.
							invalid.clear();
						}
					}
					if (node != null && node.hasChildren()) {
						for (NodeHierarchy.Node child : node.getChildren()) {
							// Child fields in the dependency tree are checked from here. This
							// recursion happens only when this field has a non-empty value, so
							// children of an empty parent are not visited through this path.
							checkFieldValue(request, user, item, oldValue, layout, layout.getField(child.getId()), dependencies, transition, resolver, errors, validateReferences);
						}
					}
					
					Integer referenceType = field.getReferenceType();
					if (validateReferences && referenceType != null) {
						checkTargetOfReferences(field, value, errors, request);
						
						FilterHandler<? extends NamedDto> handler = entityReferenceManager.getFilterHandler(referenceType);
						FilterPredicate<?> predicate = (handler != null) ? handler.getPredicate(field.getReferenceFilters()) : null;
						if (predicate != null) {
							Object oldFieldValue = TrackerLayoutLabelDto.getValue(oldValue, field.getId());
							if (value instanceof Collection) {
								for (Object object : (Collection<?>)value) {
									if (!((FilterPredicate) predicate).evaluate(object)) {
										// An unchanged reference that fails the filter and was
										// already present in the old value is only logged, not
										// reported. Such a reference may point to an item the user
										// cannot see and therefore cannot remove.
										if (object instanceof NamedDto && oldFieldValue != null && oldFieldValue instanceof Collection && ((Collection<?>)oldFieldValue).contains(object)) {
											/*
											 * There was already an invalid reference to a non-visible item in the field value.
											 * It could not be changed now (because it was not visible but also not changeable), so this check is ignored now.
											 */
											log.warn("Invisible invalid reference: " + getText(request, "errors.invalid.reference.field.value", "{0}: \"{1}\" is not a valid reference value", getName(request, field), getName(request, (NamedDto)object)));
										} else {
											errors.add(getText(request, "errors.invalid.reference.field.value", "{0}: \"{1}\" is not a valid reference value", getName(request, field), HtmlUtils.htmlEscape(getName(request, (NamedDto) object))));
										}
									}
								}
							} else {
								if (!((FilterPredicate) predicate).evaluate(value)) {
									if (value instanceof NamedDto && oldFieldValue != null && oldFieldValue instanceof NamedDto && value.equals(oldFieldValue)) {
										/*
										 * There was already an invalid reference to a non-visible item in the field value.
										 * It could not be changed now (because it was not visible but also not changeable), so this check is ignored now.
										 */
										log.warn("Invisible invalid reference: " + getText(request, "errors.invalid.reference.field.value", "{0}: \"{1}\" is not a valid reference value", getName(request, field), getName(request, (NamedDto)value)));
									} else {
										errors.add(getText(request, "errors.invalid.reference.field.value", "{0}: \"{1}\" is not a valid reference value", fieldNameEscaped, HtmlUtils.htmlEscape(getName(request, (NamedDto) value))));
									}
								}
							}
						}
					}
					
					if (field.isUserReferenceField() || (field.isChoiceField() && StringUtils.isNotBlank(field.getFilter()))) {
						checkTargetOfReferences(field, value, errors, request);
						
						// Flag 1 turns on the two-man rule. That rule is checked only when the
						// value passed all earlier reference checks, which is why the violation
						// list must still be empty.
						final boolean exclusive = field.checkFlags(1);
						List<String> violations = new ArrayList<String>(4);
						Map<Integer, Map<Integer, Set<ReferenceDto<?>>>> projRoleMembers = new HashMap<Integer, Map<Integer, Set<ReferenceDto<?>>>>(2);
						List<? extends NamedDto> subset = null;
						try {
							// An empty filter result is treated like no filter, so an empty subset
							// never rejects every value.
							if ((subset = resolver.decodeChoiceValues(field, field.getFilter())) != null && subset.isEmpty()) {
								subset = null;
							}
						} catch(Throwable ex) {
							log.warn("Field <" + field + "> has invalid filter <" + field.getFilter() + ">", ex);
						}
						if (value instanceof Collection) {
							Collection<?> objects = (Collection<?>) value;
							List<NamedDto> invalid = new ArrayList<NamedDto>(objects.size());
							for (Object object : objects) {
								// For collections, invalid entries are gathered and reported in a
								// single message; a single value reports through the violations
								// list directly.
								checkFieldValue(request, item, field, object, subset, exclusive, resolver, projRoleMembers, violations, invalid);
							}
							if (invalid.size() > 0) {
								violations.add(getText(request, "issue.values.not.in.list", "({0}) not in ({1})", getNames(request, invalid, true), getNames(request, subset, true)));
								invalid.clear();
							}
						} else {
							checkFieldValue(request, item, field, value, subset, exclusive, resolver, projRoleMembers, violations, null);
						}
						
						if (violations.isEmpty() && exclusive) {
							// The value set in the previous status must differ from the new value.
							// For choice fields, no selected member may be in the earlier list.
							Object excluded = getLastFieldValueInPreviousStatus(oldValue, field, transition, resolver);
							if (excluded != null) {
								if (field.isForeignKey()) {
									if (excluded.equals(value)) {
										violations.add(getText(request, "issue.2-man-rule.value.must.change", "According to Tow-man rule, the value must change"));
									}
								} else if( field.isChoiceField()) {
									// This branch casts both the old and the new value to List, so
									// choice fields with the two-man rule must hold lists.
									List<? extends NamedDto> excludedList = (List<NamedDto>) excluded;
									if (excludedList.size() > 0) {
										List<NamedDto> invalid = new ArrayList<NamedDto>(excludedList.size());
										for (NamedDto check : (List<NamedDto>)value) {
											if (check != null) {
												if (field.isUserReferenceField()) {
													// Roles and groups can never satisfy the rule
													// because individual people cannot be told apart
													// through them; only users are compared against the
													// earlier list.
													if (check instanceof RoleDto) {
														violations.add(getText(request, "issue.2-man-rule.role.not.allowed", "Role {0} is an illegal value for 2-man-rule", getName(request, check)));
													} else if (check instanceof ArtifactDto && ((ArtifactDto)check).isA(18)) {
														violations.add(getText(request, "issue.2-man-rule.group.not.allowed", "Group {0} is an illegal value for 2-man-rule", getName(request, check)));
													} else if (check instanceof UserDto) {
														UserDto member = (UserDto) check;
														if(resolver.isUserInList(member, item, excludedList)) {
															invalid.add(check);
														}
													} else {
														violations.add(getText(request, "issue.invalid.member", "{0} is not a user or role", check));
													}
												} else {
													if (excludedList.contains(check)) {
														invalid.add(check);
													}
										      	}
											}
										}
										if (invalid.size() > 0) {
											violations.add(getText(request, (invalid.size()==1) ? "issue.2-man-rule.value.invalid.member" : "issue.2-man-rule.value.invalid.members", "According to Tow-man rule, the members ({0}) are not longer allowed", getNames(request, invalid, true)));
										}
									}
								}
							}
						}
						if (violations.size() > 0) {
							// All violations for the field are joined into one error entry,
							// prefixed with the field name.
							errors.add(getName(request, field) + ": " + StringUtils.join(violations, ", "));
							violations.clear();
						}

					}
					if (field.getInputType() == 14 && value instanceof String) {
						boolean valid = false;
						// The value is valid if it is either an absolute URL or a wiki link that
						// can be resolved for this item.
						if (URLUtils.isValidURL((String)value, true) || WikiUtils.isWikiLink((String)value, request, user, item)) {
							valid = true;
						}
						
						if (!valid) {
							errors.add(getText(request, "errors.url", "{0} must be wiki link or URL.", fieldNameEscaped));
						}
					}
				} else if (Boolean.TRUE.equals(field.getRequired())) {
					boolean emptyRow = false;
					if (field.isTableCell()) {
						int tableIdx =  TrackerLayoutLabelDto.getTableIndex(field.getId());
						int rowIdx = TrackerLayoutLabelDto.getTableRowIndex(field.getId());
						TrackerLayoutLabelDto tableField = layout.getField(TrackerLayoutLabelDto.getTableId(tableIdx));
						if (tableField != null) {
							if(tableField.getTableColumns() != null) {
								List<TrackerLayoutLabelDto> columns = tableField.getTableColumns();
								boolean hasValueInRow = false;
								for (TrackerLayoutLabelDto column : columns) {
									String cellValue = item.getTableCell(tableIdx, rowIdx, TrackerLayoutLabelDto.getTableColumnIndex(column.getId()));
									if(cellValue != null) {
										hasValueInRow = true;
										break;
									}
								}
								// The flag is true when some other cell in the same row holds a
								// value, so a required cell in a completely empty row raises no
								// error, while one in a partly filled row does.
								emptyRow = hasValueInRow;
							}
						} 
					}
					// Outside tables a missing required value always yields the mandatory error.
					if(emptyRow || !field.isTableCell()) { 
						errors.add(getText(request, "issue.mandatory.field.missing", "Mandatory {0} value is missing", fieldNameEscaped));
					}
				}
			}
		}
	}
}
