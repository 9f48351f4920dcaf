/*
 * Serves AJAX requests that read and edit a single tracker item field in place from a table row.
 * validateField reports a field's type, editability and current value as JSON, plus the option
 * list for single-select choice fields. saveField converts the posted string to the field's type,
 * sets it on the item, updates the item through TrackerItemManager and returns rendered HTML or an
 * error message. The remaining endpoints fill a Spring Model for JSP views: editors for reference,
 * member and color fields, and query-result rows re-run through a CbQL query on one item id. Those
 * reloads take their columns from two fixed one-field lists resolved by getFieldList.
 */
package com.oblavel.codebeamer.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.manager.CbQLManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dto.CbQLResultFieldDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyLayoutDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyTrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;
import com.oblavel.codebeamer.ui.view.PriorityRenderer;
import com.oblavel.codebeamer.ui.view.table.QueriesColumnDecorator;
import com.oblavel.codebeamer.ui.view.table.QueryResultTrackerLayoutDecorator;
import com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator;
import com.oblavel.codebeamer.ui.view.table.renderer.DtoFieldRenderers;
import com.oblavel.codebeamer.utils.DurationFormat;
import com.oblavel.codebeamer.utils.FancyDate;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;
import com.oblavel.codebeamer.wiki.hook.WikiHookUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Inline edit of tracker items in displaytag tables.
 */
@Controller
public class DisplaytagTrackerItemsInlineEditController {

	@Autowired
	private TrackerItemManager trackerItemManager;

	/**
	 * Used both to render the summary link in getDisplayValue and inside the query-result
	 * decorators of the reload endpoints.
	 */
	@Autowired
	private DtoFieldRenderers trackerItemFieldRenderers;

	@Autowired
	private CbQLManager cbQLManager;

	@Autowired
	private MessageSource messageSource;

	/**
	 * Immutable one-entry lists built once and shared by all requests. reloadRelationBox resolves
	 * the first and reloadSprintHistory the second into layout labels; id 31 is also the field
	 * whose history reloadSprintHistory loads.
	 */
	private final List<CbQLResultFieldDto> listForSummaryField = Collections.singletonList(new CbQLResultFieldDto(Integer.valueOf(3)));
	private final List<CbQLResultFieldDto> listForReleaseField = Collections.singletonList(new CbQLResultFieldDto(Integer.valueOf(31)));

	/**
	 * A null itemId or fieldId yields JsonView.FALSE. A field missing from the item's layout
	 * yields only noFieldForItem, and table fields report only their type. Other fields get type,
	 * editable and usually value, where selectedOptionId -1 means nothing is selected.
	 */
	@RequestMapping(value = "/ajax/inlineEdit/validateField.spr", method = RequestMethod.POST)
	public JsonView validateField(HttpServletRequest request, @RequestParam Integer itemId, @RequestParam Integer fieldId) throws JsonProcessingException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ObjectMapper mapper = new ObjectMapper();
		Map<String, Object> result = new HashMap<>();

		if (itemId == null || fieldId == null) {
			return JsonView.FALSE;
		}

		TrackerItemDto item = trackerItemManager.findById(user, itemId);
		TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
		ReadOnlyLayoutDto layout = fieldHandler.getItemLayout(item);
		TrackerLayoutLabelDto field = layout.getField(fieldId.intValue());
		if (field == null) {
			result.put("noFieldForItem", Boolean.TRUE);
		} else {
			if (field.isTable()) {
				result.put("type", field.getTypeName());
			} else {
				boolean canWriteField = fieldHandler.hasAccess(item, layout, field, 3);
				// Both checks must pass: the item itself must be editable and the layout must
				// grant access to this field.
				boolean editable = fieldHandler.isEditable(item) && canWriteField;

				result.put("type", field.getTypeName());
				result.put("editable", editable);

				Object value = null;

				// Reference and member fields count as choice fields but take the generic value
				// path below instead.
				if (field.isChoiceField() && !field.getTypeName().equals("references") && !field.getTypeName().equals("member")) {
				    // Field id 2 is read from the item's priority directly; a null priority
				    // becomes -1, the same marker as an empty selection, and value stays null.
				    if (field.getId().equals(2)) {
				        Integer priority = item.getPriority();
                        result.put("selectedOptionId", priority == null ? -1 : priority);
                    } else {
                        List<ReadOnlyChoiceOptionDto> selectedOptions = (List<ReadOnlyChoiceOptionDto>) fieldHandler.getItemFieldValueByFieldId(user, item, fieldId);
                        // Multi-select fields skip this block, so they get neither
                        // selectedOptionId nor a value other than null.
                        if (field.getMultipleSelection() == null || field.getMultipleSelection().equals(false)) {
                            if (selectedOptions != null && !selectedOptions.isEmpty()) {
                                // Only the first selected option is reported, since this branch is
                                // limited to single selection.
                                value = selectedOptions.get(0).getName();
                                result.put("selectedOptionId", selectedOptions.get(0).getId());
                            } else {
                                value = null;
                                result.put("selectedOptionId", -1);
                            }
                        }
                    }

					// Only entries keyed by an Integer become options, each sent as an id and name
					// pair for the client's drop-down.
					if (field.getMultipleSelection() == null || field.getMultipleSelection().equals(false)) {
						Map<Object, TrackerChoiceOptionDto> choiceOptions = fieldHandler.getFieldChoiceOptions(item.getTracker(), field);

						List<Map<String, Object>> choiceOptionList = new ArrayList<>();

						for (Map.Entry<Object, TrackerChoiceOptionDto> entry : choiceOptions.entrySet()) {
							if (entry.getKey() instanceof Integer) {
								TrackerChoiceOptionDto option = entry.getValue();

								Map<String, Object> optionProperties = new HashMap<>();
								optionProperties.put("id", option.getId());
								optionProperties.put("name", option.getName());

								choiceOptionList.add(optionProperties);
							}
						}

						result.put("choiceOptions", choiceOptionList);
					}
				} else {
					value = fieldHandler.getItemFieldValueByFieldId(user, item, fieldId);
				}

				// Reference fields never get a value key. Durations are formatted with the request
				// locale so the editor shows the same text the user would type.
				if (!field.getTypeName().equals("references")) {
					if (field.getTypeName().equals("duration") && value != null) {
						DurationFormat durationFormat = new DurationFormat(request.getLocale());
						value = durationFormat.format(value);
					}

					result.put("value", value);
				}

				// Date fields also get a localized label, and messageSource falls back to the raw
				// label when no message key matches.
				if (field.getTypeName() != null && field.getTypeName().equals("date")) {
					result.put("fieldLabel", messageSource.getMessage("tracker.field." + field.getLabel() + ".label", null, field.getLabel(), request.getLocale()));
				}
			}
		}

		return new JsonView(mapper.writeValueAsString(result));
	}

	@RequestMapping(value = "/ajax/inlineEdit/renderReferenceAndMemberFieldEditor.spr", method = RequestMethod.POST)
	public String renderReferenceAndMemberFieldEditor(HttpServletRequest request, @RequestParam Integer itemId, @RequestParam Integer fieldId, Model model) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerItemDto item = this.trackerItemManager.findById(user, itemId);

		// The itemId check only guards filling the model; the same view name is returned either
		// way.
		if (itemId != null) {
			TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
			TrackerLayoutLabelDto field = resolver.getItemLayout(item).getField(fieldId);

			String ids;

            // Country and language fields store their value as a String used directly as the id
            // text. Other fields hold a list of named DTOs that ReferenceHandlerSupport turns into
            // an id string.
            if (!field.isCountryField() && !field.isLanguageField()) {
                List<? extends NamedDto> currentValue = (List<? extends NamedDto>) field.getValue(item);

                ids = ReferenceHandlerSupport.getReferenceIds(currentValue);
            } else {
                ids = (String) field.getValue(item);
            }

			model.addAttribute("item", item);
			model.addAttribute("fieldLayout", field);
			model.addAttribute("ids", ids);
		}

		return "/bugs/inlineEdit/referenceAndMemberFieldEditor.jsp";
	}

	@RequestMapping(value = "/ajax/inlineEdit/renderColorField.spr", method = RequestMethod.POST)
	public String renderColorField(HttpServletRequest request, @RequestParam Integer itemId, @RequestParam Integer fieldId, Model model) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerItemDto item = this.trackerItemManager.findById(user, itemId);

		if (itemId != null) {
			TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
			TrackerLayoutLabelDto field = resolver.getItemLayout(item).getField(fieldId);

			// The editor view receives the field's current value under the name "existing".
			model.addAttribute("existing", field.getValue(item));
		}

		return "/bugs/inlineEdit/colorFieldEditor.jsp";
	}

	@RequestMapping(value = "/ajax/inlineEdit/reloadRelationBox.spr", method = RequestMethod.POST)
    public String reloadRelationBox(HttpServletRequest request, @RequestParam Integer itemId, Model model) {
        UserDto user = ControllerUtils.getCurrentUser(request);

        // Builds a one-id query, e.g. itemId 42 gives "item.id IN (42)", so the result is
        // re-rendered with only the summary column.
        String cbql = "item.id IN (" + itemId + ")";
        QueriesResult result = this.cbQLManager.runQuery(request, cbql, true);
        QueryResultTrackerLayoutDecorator decorator = new QueryResultTrackerLayoutDecorator(this.trackerItemFieldRenderers, result, null, request, true);

        model.addAttribute("columnDecorator", new QueriesColumnDecorator(request.getLocale(), null));
		model.addAttribute("decorator", decorator);
		model.addAttribute("layoutList", getFieldList(listForSummaryField, request, user, request.getLocale()));
        model.addAttribute("items", result.getTrackerItems());

        return "/queries/queryResult.jsp";
    }

	@RequestMapping(value = "/ajax/inlineEdit/reloadSprintHistory.spr", method = RequestMethod.POST)
	public String reloadSprintHistory(HttpServletRequest request, @RequestParam Integer itemId, Model model) {
		UserDto user = ControllerUtils.getCurrentUser(request);

		String cbql = "item.id IN (" + itemId + ")";
		QueriesResult result = this.cbQLManager.runQuery(request, cbql, true);
		QueryResultTrackerLayoutDecorator decorator = new QueryResultTrackerLayoutDecorator(this.trackerItemFieldRenderers, result, null, request, true);

		// History is loaded only when the query returned items; otherwise the decorator renders
		// without release values or sprint-history mode.
		if (result.getTrackerItems() != null && CollectionUtils.isNotEmpty(result.getTrackerItems().getList())) {
			List<Integer> itemIds = PersistenceUtils.grabIds(new Collection[] {result.getTrackerItems().getList()});
			Map<Integer, List<VersionReferenceDto>> releaseFieldValues = this.trackerItemManager.getReferenceFieldHistory(user, itemIds, 31, true);
			decorator.setReleaseFieldValues(releaseFieldValues);
			decorator.setSprintHistory(true);
		}

		model.addAttribute("columnDecorator", new QueriesColumnDecorator(request.getLocale(), null));
		model.addAttribute("decorator", decorator);
		model.addAttribute("layoutList", getFieldList(listForReleaseField, request, user, request.getLocale()));
		model.addAttribute("items", result.getTrackerItems());

		return "/queries/queryResult.jsp";
	}

	/**
	 * @param valueToUpdate Old value to be replaced
	 * @return JSONView with properties:
	 *      "value" - the value of the saved field,
	 *      "type" - the type of field,
	 *      "error" - the error text
	 */
	@RequestMapping(value = "/ajax/inlineEdit/saveField.spr", method = RequestMethod.POST)
	public JsonView saveField(HttpServletRequest request, @RequestParam Integer itemId, @RequestParam Integer fieldId, @RequestParam Object value, @RequestParam(required = false) Object valueToUpdate)
			throws JsonProcessingException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		Locale locale = request.getLocale();
		ObjectMapper mapper = new ObjectMapper();
		Map<String, Object> result = new HashMap<>();

		// A missing item sets only the error key, with no value or type.
		TrackerItemDto item = this.trackerItemManager.findById(user, itemId);

		if (item == null) {
			result.put("error", messageSource.getMessage("displaytag.tracker.items.inline.edit.no.tracker.item", null, locale));
		} else {
			if (item instanceof  ReadOnlyTrackerItemDto) {
				// A read-only item is cloned so the new value is set and saved on a modifiable
				// copy.
				item = item.clone();
			}

			TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
			TrackerLayoutLabelDto field = resolver.getItemField(user, item, fieldId, null);

			if (field == null) {
				result.put("error", messageSource.getMessage("displaytag.tracker.items.inline.edit.no.field", null, locale));
			} else {
				// The original value is kept so the catch block can re-render what the field held
				// before.
				Object originalValue = field.getValue(item);

				try {
					Object valueToSave = value;

					// Dynamic-choice and member fields post a reference string that
					// getReferenceFieldValue resolves and, when valueToUpdate is given, merges
					// into the existing list.
					if (field.isDynamicChoice() || field.isMemberChoice()) {
						valueToSave = getReferenceFieldValue(user, item.getTracker().getId(), fieldId, originalValue, value, valueToUpdate);
					} else {
						if (field.isDateField()) {
							// FancyDate returns null for unparseable text; throwing
							// NumberFormatException routes that into the catch block as a
							// localized error.
							valueToSave = FancyDate.getInstance((String) value, user, request.getLocale(), false);

							if (valueToSave == null) {
								throw new NumberFormatException(messageSource.getMessage("displaytag.tracker.items.inline.edit.not.date", null, locale));
							}
						} else if (field.isChoiceField()) {
						    // Multi-select choice fields are saved like references, through the
						    // same merge logic.
						    if (field.getMultipleSelection() != null && field.getMultipleSelection().equals(true)) {
                                valueToSave = getReferenceFieldValue(user, item.getTracker().getId(), fieldId, originalValue, value, valueToUpdate);
                            } else {
                                // For single selection the posted string is an option id matched
                                // against Integer keys, e.g. "5" matches key 5. No match, or a
                                // non-String value, leaves an empty list. Non-numeric text throws
                                // NumberFormatException, reported by the catch block.
                                Map<Object, TrackerChoiceOptionDto> choiceOptions = resolver.getFieldChoiceOptions(item.getTracker(), field);
                                List<TrackerChoiceOptionDto> choiceOptionToSave = new ArrayList<>();

                                if (value instanceof String) {
                                    for (Map.Entry<Object, TrackerChoiceOptionDto> entry : choiceOptions.entrySet()) {
                                        if (entry.getKey() instanceof Integer) {
                                            if (Integer.valueOf((String) value).equals(entry.getKey())) {
                                                choiceOptionToSave.add(entry.getValue());
                                            }
                                        }
                                    }
                                }

                                valueToSave = choiceOptionToSave;
                            }
						} else if (field.isBooleanField()) {
							// Null or "none" clears the field; any other text goes through
							// Boolean.valueOf, so only "true" in any letter case becomes true.
							if (value == null || ((String)value).equals("none")) {
								valueToSave = null;
							} else {
								valueToSave = Boolean.valueOf((String)value);
							}
						} else if (field.isWikiTextField()) {
							valueToSave = WikiHookUtils.fixLineEndings((String) value);
							// blank wiki text is stored as an empty string
							if(StringUtils.isBlank((String) valueToSave)) {
								valueToSave = "";
							}
						} else if (field.isNumericField()) {
							// An empty string clears the field. Text that NumberUtils does not
							// accept as a number is rejected before any type-specific parsing.
							if(StringUtils.isEmpty((String) valueToSave)) {
								valueToSave = null;
							}
							if (valueToSave != null && !NumberUtils.isNumber((String) valueToSave)) {
								throw new NumberFormatException(messageSource.getMessage("displaytag.tracker.items.inline.edit.not.number", null, locale));
							}

							if (valueToSave != null && field.getTypeName().equals("integer")) {
								try {
									// Text such as "1.5" passes isNumber but fails createInteger,
									// and the rethrow turns that into the integer-specific
									// message.
									valueToSave = NumberUtils.createInteger((String) valueToSave);

									// For field id 19 a negative integer is stored as null, and
									// value is reset too.
									if (field.getId().equals(19) && valueToSave != null && (Integer) valueToSave < 0) {
										valueToSave = value = null;
									}
								} catch (NumberFormatException e) {
									throw new NumberFormatException(messageSource.getMessage("displaytag.tracker.items.inline.edit.not.integer", null, locale));
								}
							}
						}
					}

					// This runs after the type branches on whatever valueToSave they left. Blank
					// text clears the field, and other text is parsed with the request locale,
					// mirroring the formatting in validateField.
					if (field.getTypeName().equals("duration")) {
						if (StringUtils.trimToNull((String) valueToSave) == null) {
							valueToSave = null;
						} else {
							DurationFormat durationFormat = new DurationFormat(locale);
							valueToSave = durationFormat.parse((String) valueToSave);
						}
					}

					// Priority holds one option, so a list from the choice branch is reduced to
					// its first element, or null when empty.
					if (field.getId().equals(2) && valueToSave instanceof ArrayList) {
					    ArrayList valueToSaveArray = (ArrayList) valueToSave;

					    valueToSave = valueToSaveArray != null && !valueToSaveArray.isEmpty() ? valueToSaveArray.get(0) : null;
                    }

					// The value is set on the item before update; getDisplayValue relies on this,
					// since the priority renderer reads the item rather than valueToSave.
					field.setValue(item, valueToSave);

					this.trackerItemManager.update(user, item, new ActionData(request));

					result.put("value", getDisplayValue(request, field, item, valueToSave));

					// A blank color would otherwise show whatever the table-cell renderer
					// produced, so "--" is forced here.
					if (field.isColorField() && StringUtils.isBlank((String) valueToSave)) {
						result.put("value", "--");
					}

					result.put("type", field.getTypeName());
				} catch (Throwable e) {
					result.put("error", e.getMessage());
					result.put("value", getDisplayValue(request, field, item, originalValue));
				}
			}
		}

		return new JsonView(mapper.writeValueAsString(result));
	}

	/**
	 * Resolves the posted reference text into a list. Without valueToUpdate, or when nothing
	 * resolves, that list is returned unchanged; otherwise entries are merged into the list passed
	 * as originalValue, which is mutated.
	 */
	private Object getReferenceFieldValue(UserDto user, Integer trackerId, Integer fieldId, Object originalValue, Object value, Object valueToUpdate) {
		Object result = ReferenceHandlerSupport.resolveReferencesToIdentifiables(user, trackerId, fieldId, (String) value);

		//update value
		if (valueToUpdate != null && result != null && !((List) result).isEmpty()) {
			try {
				List<? extends IdentifiableDto> original = (List<? extends IdentifiableDto>) originalValue;
				List<? extends IdentifiableDto> valueToUpdateList = ReferenceHandlerSupport.resolveReferencesToIdentifiables(user, trackerId, fieldId, (String) valueToUpdate);
				// Single old entry replaced by a single new one: with original [A,B], replacing A
				// by C gives [C,B]. Replacing A by B, which is already present, falls through to
				// removal and gives [B], avoiding a duplicate.
				if (valueToUpdateList != null && valueToUpdateList.size() == 1 && original != null && !original.isEmpty() && result != null && ((List) result).size() == 1) {
					valueToUpdate = valueToUpdateList.get(0);
					Object newValue = ((List) result).get(0);

					if (!original.contains(newValue)) {
						Collections.replaceAll((List) original, valueToUpdate, newValue);
						return original;
					}

					original.remove(valueToUpdate);

					return original;
				} else {
					// With no original list, the resolved result is returned as is. Otherwise
					// the resolved valueToUpdate entries are replaced by the new entries.
					if (original == null || original.isEmpty()) {
						return result;
					}
					// Example: original [A,B,C], old [A,B], new [D,C]: removing A and B leaves
					// [C], then only D is appended, giving [C,D].
					if (valueToUpdateList != null) {
						original.removeAll(valueToUpdateList);
					}
					for (Object entry : (List) result) {
						if (!original.contains(entry)) {
							((List) original).add(entry);
						}
					}

					return original;
				}
			} catch (Exception e) {
				// Any failure while merging, such as originalValue not being a list, falls back to
				// the freshly resolved list.
				return result;
			}
		}

		return result;
	}

	private String getDisplayValue(HttpServletRequest request, TrackerLayoutLabelDto field, TrackerItemDto item, Object valueToSave) {
		String value;

		// Field id 3 is rendered as a wiki link from the new text, and field id 2 through
		// PriorityRenderer from the item. Wiki text becomes HTML, and all others use the simple
		// layout decorator's table cell.
		if (Integer.valueOf(3).equals(field.getId())) {
			String summary = valueToSave.toString();
			value = trackerItemFieldRenderers.renderWikiLink(item, request, summary);
		} else if (Integer.valueOf(2).equals(field.getId())) {
            PriorityRenderer priorityRenderer = new PriorityRenderer(request);
            value = priorityRenderer.render(item);
        } else if (field.isWikiTextField()) {
			WikiMarkupProcessor wikiMarkupProcessor = WikiMarkupProcessor.getInstance();
			value = wikiMarkupProcessor.transformToHtml(request, (String) valueToSave, "W");
		} else {
			TrackerSimpleLayoutDecorator decorator = new TrackerSimpleLayoutDecorator(request);
			decorator.initForTrackerItem(item);
			value = decorator.renderTableCell(field, field, valueToSave);
		}

		// Blank output is replaced by "--" so the table cell never ends up empty.
		return StringUtils.isNotBlank(value) ? value : "--";
	}

	public List<TrackerLayoutLabelDto> getFieldList(List<CbQLResultFieldDto> fieldList, HttpServletRequest request, UserDto user, Locale locale) {
    	List<TrackerLayoutLabelDto> layoutList = new ArrayList<>();

    	for (CbQLResultFieldDto field : fieldList) {
			// Labels that cannot be resolved are dropped, so the result can be shorter than the
			// input list.
			TrackerLayoutLabelDto label = cbQLManager.getLabelForFieldId(request, null, field.getLayoutFieldId(), user, locale);
			if (label != null) {
				layoutList.add(label);
			}
		}

		return layoutList;
	}
}
