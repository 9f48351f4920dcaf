package com.oblavel.codebeamer.controller;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Predicate;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.ResponseViewHandler;
import com.oblavel.codebeamer.manager.EntityReferenceManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.workflow.WorkflowActionPlugin;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.FieldUpdateOp;
import com.oblavel.codebeamer.persistence.dto.ForeignTrackerItemFilterDto;
import com.oblavel.codebeamer.persistence.dto.LinkedLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowActionDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.struts.LabelValueBean;
import com.oblavel.codebeamer.ui.view.table.TrackerItemFieldValueDecorator;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
public class TrackerController extends AbstractJsonController implements IReportSelectorController {

	public static final Logger logger = Logger.getLogger(TrackerController.class);

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private EntityReferenceManager entityReferenceManager;

	@Autowired
	private RoleDao roleDao;
	
	public static class SetableFields extends VisibleFields {
		public SetableFields(boolean excludeStatus) {
			super(excludeStatus);
		}

		@Override
		public boolean apply(TrackerLayoutLabelDto field) {
			boolean result = false;
			
			// Returns false for a null field or a field without id, so callers can pass unresolved
			// layout lookups directly.
			if (field != null && field.getId() != null) {
				switch (field.getId()) {
					// these fields can never be set by an update
					case 4:
					case 6:
					case 11:
					case 12:
					case 18:
					case 29:
					case 74:
					case 75:
					case 76:
						break;
					// this field is always settable
					case 83:
						result = true;
						break;
					default:
						// Any other field falls back to the visibility rule of VisibleFields.
						result = super.apply(field);
				}
			}
			
			return result;
		}
		
	}

	
	/**
	 * Builds, per reference type, the list of target trackers with their status options and
	 * whether the user may create items there; returns an empty immutable list when there are no
	 * reference types.
	 */
	protected List<Map<String, Object>> describeRefTypes(HttpServletRequest request, UserDto user, TrackerDto tracker) {
		List<Map<String, Object>> result = Collections.emptyList();
		
		Map<LabelValueBean, Set<TrackerDto>> refTypes = trackerManager.getReferenceTypes(user, request.getLocale(), tracker.getId(), true, EnumSet.of(TrackerManager.SpecialTrackerFilter.Children, TrackerManager.SpecialTrackerFilter.Invisible), null);
		if (refTypes != null && refTypes.size() > 0) {
			Map<Integer, Object> trackerStatusOptions = new HashMap<>();
			result = new ArrayList<>(refTypes.size());
			for (Map.Entry<LabelValueBean, Set<TrackerDto>> refType: refTypes.entrySet()) {
				Map<String, Object> type = new LinkedHashMap<>(4);
				type.put("value", refType.getKey().getValue());
				type.put("label", refType.getKey().getLabel());
				
				List<Map<String, Object>> trackers;
				type.put("trackers", trackers = new ArrayList<>(refType.getValue().size()));
				result.add(type);
				
				for (TrackerDto target: refType.getValue()) {
					// Status options are looked up and prepared once per target tracker and reused
					// when the same tracker appears under several reference types.
					Object statusOptions = trackerStatusOptions.get(target.getId());
					
					if (statusOptions == null) {
						statusOptions = trackerManager.getStatusChoiceList(target.getId());
						statusOptions = ResponseViewHandler.prepare(statusOptions, "NamedDto", user, request, request.getLocale(), trackerManager.getMessageSource());
						trackerStatusOptions.put(target.getId(), statusOptions);
					}
					
					Map<String, Object> refTracker = new LinkedHashMap<>(8);
					refTracker.put("project", new NamedDto(target.getProject()));
					refTracker.put("scopeName", target.getScopeName());
					refTracker.put("id", target.getId());
					refTracker.put("name", target.getName());
					refTracker.put("usingWorkflow", target.isUsingWorkflow());
					refTracker.put("statusOptions", statusOptions);
					refTracker.put("canAddItems", trackerItemManager.canCreateNewItem(request, user, target));
					trackers.add(refTracker); 
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Describes every FieldUpdateOp by ordinal, so the ids sent to clients depend on the enum's
	 * declaration order; reordering the enum changes the meaning of stored and sent ops.
	 */
	protected List<Map<String, Object>> describeFieldUpdateOps(HttpServletRequest request) {
		FieldUpdateOp [] fieldUpdateOps = FieldUpdateOp.values();
	
		List<Map<String, Object>> result = new ArrayList<>(fieldUpdateOps.length);
		for (FieldUpdateOp op: fieldUpdateOps) {
			Map<String, Object> opDesc = new LinkedHashMap<>(4);
			opDesc.put("id", op.ordinal());
			opDesc.put("name", trackerManager.getText(request, "tracker.field.op." + op.name() + ".label", op.name()));
			opDesc.put("description", trackerManager.getText(request, "tracker.field.op." + op.name() + ".tooltip", op.name()));
			Set<Integer> fieldTypes = op.getApplicableTypes();
			// fieldTypes is omitted for ops that do not restrict field types.
			if (fieldTypes != null) {
				opDesc.put("fieldTypes", fieldTypes);
			}
			result.add(opDesc);
		}
		
		return result;
	}
	
	protected Map<String, Object> describeActionParameters(HttpServletRequest request, UserDto user, TrackerDto tracker, WorkflowActionPlugin plugin, List<TrackerLayoutLabelDto> paramValues, TrackerItemFieldValueDecorator decorator) {
		Map<String, Object> result = Collections.emptyMap();

		// Returns an empty immutable map when there is no plugin, no stored values or the plugin
		// defines no parameters; stored values for names the plugin no longer defines are dropped.
		if (plugin != null && paramValues != null && paramValues.size() > 0) {
			Map<String, TrackerLayoutLabelDto> parameters = plugin.getParameters();
			
			if (parameters != null && parameters.size() > 0) {
				Map<String, List<Map<String, Object>>> valuesPerParam = new LinkedHashMap<>(Math.min(paramValues.size(), parameters.size()));
				
				for (TrackerLayoutLabelDto param: paramValues) {
					if (param != null && param.getName() != null) {
						TrackerLayoutLabelDto parameter = parameters.get(param.getName());
						if (parameter != null) {
							FieldUpdateOp op = FieldUpdateOp.valueOf(param.getFlags());
							Object value = null;
							Integer copyFrom = null;
							String computeAs = null;
							
							if (StringUtils.isNotBlank(param.getDefaultValue())) {
								// Input types 93 and 94 hold their default value as a JSON
								// document, so it is parsed rather than rendered as a field value.
								if (parameter.getInputType() != 93 && parameter.getInputType() != 94) {
									if (TrackerItemFieldHandler.fieldIsReference(parameter)) {
										value = entityReferenceManager.decodeReferenceFieldValues(user, request, tracker.getId(), parameter, param.getDefaultValue(), null);
									} else {
										value = decorator.renderDefaultValueIfNumeric(param);
									}
								} else {
									value = parseJSON(param.getDefaultValue());
								}
							} else if (param.getRows() != null) {
								copyFrom = param.getRows();
							} else if (StringUtils.isNotBlank(param.getFormula())) {
								computeAs = param.getFormula();
							}
							
							Map<String, Object> paramValue = new LinkedHashMap<>(4);
							paramValue.put("op", op.ordinal());
							if (value != null) {
								paramValue.put("value", value);
							} else if (copyFrom != null) {
								paramValue.put("copyFrom", copyFrom);
							} else if (computeAs != null) {
								paramValue.put("computeAs", computeAs);
							}
							if (StringUtils.isNotEmpty(param.getFilter())) {
								paramValue.put("separator", param.getFilter());
							}
							
							List<Map<String, Object>> values = valuesPerParam.get(param.getName());
							if (values == null) {
								valuesPerParam.put(param.getName(), values = new ArrayList<>(4));
							}
							values.add(paramValue);
						}
					}
				}
				
				if (valuesPerParam.size() > 0) {
					result = new LinkedHashMap<>(valuesPerParam.size());

					for (Map.Entry<String, List<Map<String, Object>>> param: valuesPerParam.entrySet()) {
						List<Map<String, Object>> values = param.getValue();
						
						if (values != null && values.size() > 0) {
							Map<String, Object> value = null;
							if (values.size() > 1) {
								value = new LinkedHashMap<>(2);
								value.put("values", values);
							} else {
								value = values.get(0);
							}
							
							result.put(param.getKey(), value);
						}
					}
				}
			}
		}
		
		return result;
	}

	protected TrackerLayoutLabelDto decodeActionParameter(TrackerLayoutLabelDto parameter, JsonNode valueDef, TrackerItemFieldValueDecorator decorator) throws ParseException {
		TrackerLayoutLabelDto result = null;
		
		if (parameter != null && valueDef != null && !valueDef.isNull()) {
			// Unlike field updates, an action parameter keeps only a value, copy source or formula
			// that differs from the parameter's own default; if none remains, null is returned.
			FieldUpdateOp op = FieldUpdateOp.valueOf(getInteger(valueDef.get("op"), "id"));
			String value = null;
			Integer copyFrom = null;
			String computeAs = null;
			String filter = null;
			
			if (parameter.getInputType() == 93 || parameter.getInputType() == 94) {
				JsonNode assocSpec = valueDef.get("value");
				if (assocSpec != null && assocSpec.isObject()) {
					value = toJSONString(assocSpec);
				}
			} else {
				copyFrom = getInteger(valueDef.get("copyFrom"), "id");
				if ((value = decorator.parseDefaultValueIfNumeric(parameter, encodeFieldValue(valueDef.get("value")))) != null && StringUtils.equals(value, parameter.getDefaultValue())) {
					value = null;
				}
				if ((computeAs = getString(valueDef.get("computeAs"), null)) != null && StringUtils.equals(computeAs, parameter.getFormula())) {
					computeAs = null;
				}
				 
				JsonNode separator = valueDef.get("separator");
				if (separator != null && separator.isTextual()) {
					filter = separator.asText();
				}
			}
			
			if (value != null || copyFrom != null || computeAs != null) {
				result = new TrackerLayoutLabelDto();
				result.setName(parameter.getName());
				result.setFlags(op.ordinal());
				if (value != null) {
					result.setDefaultValue(value);
				} else if (copyFrom != null) {
					result.setRows(copyFrom);
				} else {
					result.setFormula(computeAs);
				}
				result.setFilter(filter);
			}
		}
		
		return result;
	}

	protected List<TrackerLayoutLabelDto> decodeActionParameters(HttpServletRequest request, WorkflowActionPlugin plugin, WorkflowActionDto action, JsonNode definition, TrackerItemFieldValueDecorator decorator) {
		List<TrackerLayoutLabelDto> result = null;
		
		// Returns null, not an empty list, when there is no plugin or nothing to decode; callers
		// must handle both.
		if (plugin != null && definition.isObject() && definition.size() > 0) {
			Map<String, TrackerLayoutLabelDto> parameters = plugin.getParameters();
			if (parameters != null && parameters.size() > 0) {
				result = new ArrayList<>(Math.min(parameters.size(), definition.size()));
				for (TrackerLayoutLabelDto parameter: parameters.values()) {
					JsonNode valueDef = definition.get(parameter.getName());
					
					if (valueDef != null && !valueDef.isNull()) {
						try {
							TrackerLayoutLabelDto value = null;
							int offset = 0;
							JsonNode values = valueDef.get("values");
							
							if (values != null && values.isArray()) {
								Iterator<JsonNode> it = values.elements();
								while (it.hasNext()) {
									// Offsets count only the entries that decode to a value, so
									// skipped entries leave no gaps.
									if ((value = decodeActionParameter(parameter, it.next(), decorator)) != null) {
										value.setOffset(offset++);
										result.add(value);
									}
								}
							} else if ((value = decodeActionParameter(parameter, valueDef, decorator)) != null) {
								value.setOffset(offset++);
								result.add(value);
							}
						} catch (ParseException ex) {
							String holder = (action != null && action.getParent() != null) ? action.getParent().toString() : "Mass";
							GlobalMessages.getLocalMessages(request).error("error.tracker.transition.action.parameter.invalid", holder, action != null ? action.toString() : "Edit", parameter.toString(), ex.getMessage());
						}
					}
				}
			}
		}
		
		return result;
	}
	
	protected Map<String, Object> describeFieldUpdates(HttpServletRequest request, UserDto user, TrackerDto tracker, List<TrackerLayoutLabelDto> fieldUpdates, TrackerItemFieldValueDecorator decorator) {
		Map<String, Object> result = Collections.emptyMap();

		if (fieldUpdates != null && fieldUpdates.size() > 0) {
			Map<Integer, List<Map<String, Object>>> updatesPerField = new HashMap<>(fieldUpdates.size());

			for (TrackerLayoutLabelDto field: fieldUpdates) {
				Integer updateId = WorkflowActionDto.fieldUpdateId(field);
				FieldUpdateOp op = FieldUpdateOp.valueOf(field);
				RoleDto role = null;
				Object value = null;
				Integer copyFrom = null;
				String computeAs = null;
				
				// Staff field updates carry their role id in cols; an update whose role no longer
				// exists is dropped with a warning rather than rendered.
				if (TrackerItemFieldHandler.STAFF_LABEL_ID.equals(field.getId())) {
					if ((role = roleDao.findById(field.getCols())) == null) {
						logger.warn("Ingnoring Staff field update with invalid role: " + field.getCols());
						continue;
					}
				}

				// A Clear update never carries a value, copy source or formula, even if the stored
				// field still has one.
				if (op != FieldUpdateOp.Clear) {
					// The first present source wins: a value is preferred over a copy source,
					// which is preferred over a formula; "null" strings and NULL_RULE count as
					// absent.
					if (StringUtils.isNotBlank(field.getDefaultValue()) && !"null".equalsIgnoreCase(field.getDefaultValue())) {
						// Attachments are rendered like plain values even though the field would
						// otherwise count as a reference.
						if (TrackerItemFieldHandler.ATTACHMENTS_LABEL_ID.equals(field.getId()) || !TrackerItemFieldHandler.fieldIsReference(field)) {
							value = decorator.renderDefaultValueIfNumeric(field);
						} else {
							value = entityReferenceManager.decodeReferenceFieldValues(user, request, tracker.getId(), field, field.getDefaultValue(), null);
						}
					} else if (field.getRows() != null && !LinkedLayoutLabelDto.NULL_RULE.equals(field.getRows())) {
						copyFrom = field.getRows();
					} else if (StringUtils.isNotBlank(field.getFormula()) && !"null".equalsIgnoreCase(field.getFormula())) {
						computeAs = field.getFormula();
					}
				}
				
				Map<String, Object> update = new LinkedHashMap<>(4);
				update.put("op", op.ordinal());
				if (role != null) {
					update.put("role", role.getId());
				}
				if (value != null) {
					update.put("value", value);
				} else if (copyFrom != null) {
					update.put("copyFrom", copyFrom);
				} else if (computeAs != null) {
					update.put("computeAs", computeAs);
				}
				if (StringUtils.isNotEmpty(field.getFilter())) {
					update.put("separator", field.getFilter());
				}
				if (field.getRequired() != null) {
					update.put("required", field.getRequired());
				}
				
				List<Map<String, Object>> updates = updatesPerField.get(updateId);
				if (updates == null) {
					updatesPerField.put(updateId, updates = new ArrayList<>(4));
				}
				updates.add(update);
			}

			if (updatesPerField.size() > 0) {
				result = new HashMap<>(updatesPerField.size());

				for (Map.Entry<Integer, List<Map<String, Object>>> fieldUpdate: updatesPerField.entrySet()) {
					Integer updateId = fieldUpdate.getKey();
					List<Map<String, Object>> values = fieldUpdate.getValue();
					
					// One update is emitted as the update object itself; two or more are wrapped
					// as {"values": [...]}. The decode methods accept both shapes.
					if (values != null && values.size() > 0) {
						Map<String, Object> update = values.get(0);
						if (values.size() > 1) {
							update = new LinkedHashMap<>(4);
							// Several updates of one field share a single role, so it is lifted
							// from the first entry to the outer object and removed from each
							// entry; decodeFieldUpdates reads it back from the outer "role".
							Object role = values.get(0).get("role");
							if (role != null) {
								update.put("role", role);
								for (Map<String, Object> value: values) {
									value.remove("role"); 
								}
							}
							update.put("values", values);
						} else {
							update = values.get(0);
						}
						result.put(updateId.toString(), update);
					}
				}
			}
		}
		
		return result;
	}
	
	protected TrackerLayoutLabelDto decodeFieldUpdate(TrackerLayoutLabelDto field, JsonNode update, TrackerItemFieldValueDecorator decorator) throws ParseException {
		TrackerLayoutLabelDto result = null;
		if (field != null && update != null && update.isObject()) {
			FieldUpdateOp op = FieldUpdateOp.valueOf(getInteger(update.get("op"), "id"));
			String value = decorator.parseDefaultValueIfNumeric(field, encodeFieldValue(update.get("value"), true));
			Integer copyFrom = getInteger(update.get("copyFrom"), "id");
			String computeAs = getString(update.get("computeAs"), null);
			JsonNode separator = update.get("separator");
			JsonNode required = update.get("required");
			
			// An update is only produced when it carries a value, a formula, a copy source or is a
			// Clear; an object with just an op yields null.
			if (value != null || StringUtils.isNotEmpty(computeAs) || copyFrom != null || op == FieldUpdateOp.Clear) {
				// A Set op with no copy source, a blank or literal "null" value and no formula is
				// turned into Clear, so an emptied value clears the field instead of setting it to
				// an empty string.
				if (op == FieldUpdateOp.Set && copyFrom == null && ((StringUtils.isBlank(value) || StringUtils.equalsIgnoreCase(value, "null")) && StringUtils.isBlank(computeAs))) {
					op = FieldUpdateOp.Clear;
					value = null;
				}
				
				// A Set whose value equals the field's own default yields no update, since
				// applying it would change nothing; Clear, copy and formula updates are always
				// kept.
				if (op != FieldUpdateOp.Set || value == null || !StringUtils.equals(value, field.getDefaultValue())) {
					result = new TrackerLayoutLabelDto();
					result.setFlags(op.ordinal());
					// Unused slots are stored as NULL_RULE or the string "null" rather than Java
					// null; describeFieldUpdates skips the same "null" markers when rendering, so
					// both sides must agree.
					result.setRows(copyFrom != null ? copyFrom : LinkedLayoutLabelDto.NULL_RULE);
					result.setDefaultValue(StringUtils.defaultString(value, "null"));
					result.setFormula(StringUtils.defaultString(computeAs, "null"));
					result.setFilter(StringUtils.defaultString(separator != null && separator.isTextual() ? separator.asText() : null, "null"));
					// Required defaults to true when the JSON omits it or sends a non-boolean.
					result.setRequired(required != null && required.isBoolean() ? Boolean.valueOf(required.asBoolean()) : Boolean.TRUE);
				}
			}
		}
		
		return result;
	}
	
	protected List<TrackerLayoutLabelDto> decodeFieldUpdates(HttpServletRequest request, UserDto user, TrackerDto tracker, WorkflowActionDto action, JsonNode updates, TrackerItemFieldHandler resolver, TrackerItemFieldValueDecorator decorator) {
		List<TrackerLayoutLabelDto> result = Collections.emptyList();

		if (updates != null && updates.isObject() && updates.size() > 0) {
			TrackerLayoutDto layout = trackerItemManager.getForeignItemLayout(null, user, tracker, action != null ? action.getForeignItemFilter() : null, resolver);
			Predicate<TrackerLayoutLabelDto> check = new SetableFields(false);
			
			result = new ArrayList<>(updates.size());
			
			for (Iterator<Map.Entry<String, JsonNode>> it = updates.fields(); it.hasNext(); ) {
				Map.Entry<String, JsonNode> entry = it.next();
				TrackerLayoutLabelDto field = layout.getField(WorkflowActionDto.updateFieldId(entry.getKey()));
				JsonNode valOp = entry.getValue();
				
				// Fields rejected by SetableFields, including unknown ids that resolve to null,
				// are silently ignored.
				if (check.apply(field) && valOp != null && valOp.isObject()) {
					Integer roleId = getInteger(valOp.get("role"), "id");
					JsonNode values = valOp.get("values");
					TrackerLayoutLabelDto update = null;
					int offset = 0;
					
					// For the Staff field the role must resolve, or the whole entry is skipped;
					// for other fields any role sent by the client is discarded so cols stays
					// NULL_RULE.
					if (TrackerItemFieldHandler.STAFF_LABEL_ID.equals(field.getId())) {
						RoleDto role = roleDao.findById(roleId);
						if (role == null) {
							logger.warn("Ingnoring Staff field update with invalid role: " + roleId);
							continue;
						}
					} else {
						roleId = null;
					}
					
					try {
						if (values != null && values.isArray()) {
							for (Iterator<JsonNode> vit = values.iterator(); vit.hasNext(); ) {
								if ((update = decodeFieldUpdate(field, vit.next(), decorator)) != null) {
									update.setCols(roleId != null ? roleId : LinkedLayoutLabelDto.NULL_RULE);
									// Offsets number the updates of one field from 0 in the order
									// given, so multiple updates to the same field keep their
									// sequence.
									update.setOffset(offset++);
									result.add(new LinkedLayoutLabelDto(update, field));
								}
							}
						} else if ((update = decodeFieldUpdate(field, valOp, decorator)) != null) {
							update.setCols(roleId != null ? roleId : LinkedLayoutLabelDto.NULL_RULE);
							update.setOffset(offset++);
							result.add(new LinkedLayoutLabelDto(update, field));
						}
					} catch (ParseException ex) {
						// Without an action this is a mass edit, hence the "Mass" and "Edit"
						// placeholders in the message.
						String holder = (action != null && action.getParent() != null) ? action.getParent().toString() : "Mass";
						GlobalMessages.getLocalMessages(request).error("error.tracker.transition.action.fieldUpdate.invalid", holder, action != null ? action.toString() : "Edit", field.toString(), ex.getMessage());
					}
				}
			}
		}

		return result;
	}

	protected Map<String, Object> describeReferenceFilter(UserDto user, ForeignTrackerItemFilterDto reference) {
		Map<String, Object> result = null;
		
		if (reference != null && reference.getId() != null) {
			TrackerDto target = EntityCache.getInstance(null).getTracker(reference.getId());
			
			if (target != null) {
				// The reference type key is "<field>|<tracker type id>", with the field id for
				// outgoing references and the field label for incoming ones, matching the type
				// keys offered by the reference type description.
				String refType = (reference.isOutgoing() ? reference.getFieldId().toString() : reference.getField().getLabel()) + '|' +  target.getType().getId();
				result = new LinkedHashMap<>(4);
				
				result.put("refType", refType);
				result.put("tracker", target.getId());
				result.put("status", reference.getStatusId());
			}
			
		}
		
		return result;
	}
	
}
