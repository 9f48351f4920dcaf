/*
 * Serves the AJAX endpoints behind inline editing of tracker item fields in a table. validateField
 * reports, as JSON, a field's type, current value, whether it can be edited and its choice
 * options. The render endpoints fill a Spring model for the JSP editors, and the reload endpoints
 * rerun a CbQL query for one item and render it as a query-result table. saveField converts the
 * posted text into the field's typed value, attaches any drag-and-drop uploads, updates the item
 * and returns the rendered cell HTML. On failure it returns an error together with the rendering
 * of the value that was there before. saveField relies on the getReferenceFieldValue and
 * getDisplayValue helpers to merge reference lists and to render values.
 */
package com.oblavel.codebeamer.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.controller.dndupload.UploadStorage;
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
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;
import com.oblavel.codebeamer.wiki.hook.WikiHookUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class DisplaytagTrackerItemsInlineEditController {
	/**
	 * Display text for a blank cell. getDisplayValue returns it whenever the rendered value is
	 * blank, and saveField returns it for a color field whose saved value is blank.
	 */
	private static final String UNSET_VALUE = "--";

	@Autowired
	private TrackerItemManager trackerItemManager;
	
	@Autowired
	private DtoFieldRenderers trackerItemFieldRenderers;

	@Autowired
	private CbQLManager cbQLManager;
	
	@Autowired
	private MessageSource messageSource;
	
	/**
	 * Single-column list shared by every request, which reloadRelationBox passes to getFieldList.
	 * Because it is a singleton list it cannot be changed.
	 */
	private final List<CbQLResultFieldDto> listForSummaryField = Collections.singletonList(new CbQLResultFieldDto(Integer.valueOf(3)));
	
	/**
	 * Single-column list used by reloadSprintHistory. Its field id 31 is the same id that method
	 * passes to getReferenceFieldHistory.
	 */
	private final List<CbQLResultFieldDto> listForReleaseField = Collections.singletonList(new CbQLResultFieldDto(Integer.valueOf(31)));

	/**
	 * Resolve a Tracker field for inline editing.
	 * 
	 * @param request
	 * @param itemId to resolve field for.
	 * @param fieldId to resolve
	 * @return the field type, value and editing information
	 * @throws JsonProcessingException
	 */
	@RequestMapping(value = "/ajax/inlineEdit/validateField.spr", method = RequestMethod.POST)
	public JsonView validateField(HttpServletRequest request, @RequestParam Integer itemId, @RequestParam Integer fieldId) throws JsonProcessingException {
		UserDto currentUser = ControllerUtils.getCurrentUser(request);
		
		ObjectMapper mapper = new ObjectMapper();
		Map<String, Object> result = new HashMap<String, Object>();

		// Missing ids return JsonView.FALSE instead of a JSON map. This check runs before the item
		// lookup, so findById never sees a null id.
		if (itemId == null || fieldId == null) {
			return JsonView.FALSE;
		}

		final TrackerItemDto item = this.trackerItemManager.findById(currentUser, itemId);
		final TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(currentUser);
		final ReadOnlyLayoutDto layout = fieldHandler.getItemLayout(item);
		
		// The layout returns null when this item's layout has no such field, and the response then
		// carries only the noFieldForItem flag.
		final TrackerLayoutLabelDto field = layout.getField(fieldId.intValue());

		if (field == null) {
			result.put("noFieldForItem", Boolean.TRUE);
		} else if (field.isTable()) { // Table field
			// Table fields get only their type, with no value and no editable flag.
			result.put("type", field.getTypeName());
		} else {
			// A field is reported editable only when the item itself is editable and this access
			// check on the field also passes.
			final boolean canWriteField = fieldHandler.hasAccess(item, layout, field, 3);
			final boolean editable = fieldHandler.isEditable(item) && canWriteField;
			
			result.put("type", field.getTypeName());
			result.put("editable", editable);

			// value stays null for the priority field and for multi-selection choice fields, so
			// for those the JSON carries a null value.
			Object value = null;
			// choice field
			if (field.isChoiceField() && !(field.getTypeName().equals("references") || field.getTypeName().equals("member"))) {
				// priority is defined differently as all other choice fields
				if (field.getId().equals(2)) {
					// A null priority is sent as -1, the same marker that single-select fields use
					// when nothing is selected.
					Integer priority = item.getPriority();
					result.put("selectedOptionId", priority == null ? Integer.valueOf(-1) : priority);
				} else {
					@SuppressWarnings("unchecked")
					final List<ReadOnlyChoiceOptionDto> selectedOptions = (List<ReadOnlyChoiceOptionDto>) fieldHandler.getItemFieldValueByFieldId(currentUser, item, fieldId);

					// Only single-selection fields, where the flag is null or false, get a value
					// and a selectedOptionId. For those fields the first selected option is taken.
					if (field.getMultipleSelection() == null || field.getMultipleSelection().equals(Boolean.FALSE)) {
						if (selectedOptions != null && !selectedOptions.isEmpty()) {
							value = selectedOptions.get(0).getName();
							result.put("selectedOptionId", selectedOptions.get(0).getId());
						} else {
							value = null; // No selected option
							result.put("selectedOptionId", -1);
						}
					}
				}
				if (field.getMultipleSelection() == null || field.getMultipleSelection().equals(Boolean.FALSE)) {
					// The option list is built only for single-selection fields. Entries whose map
					// key is not an Integer are left out of choiceOptions.
					Map<Object, TrackerChoiceOptionDto> choiceOptions = fieldHandler.getFieldChoiceOptions(item.getTracker(), field);
					List<Map<String, Object>> choiceOptionList = new ArrayList<Map<String, Object>>();

					for (Map.Entry<Object, TrackerChoiceOptionDto> entry : choiceOptions.entrySet()) {
						if (entry.getKey() instanceof Integer) {
							TrackerChoiceOptionDto option = entry.getValue();

							Map<String, Object> optionProperties = new HashMap<String, Object>();
							optionProperties.put("id", option.getId());
							optionProperties.put("name", option.getName());

							choiceOptionList.add(optionProperties);
						}
					}

					result.put("choiceOptions", choiceOptionList);
				}
			}
			else {
				// Fields that are not choice fields, and choice fields of type references or
				// member, return the handler's raw value.
				value = fieldHandler.getItemFieldValueByFieldId(currentUser, item, fieldId);
			}
			
			// Fields of type references never get a value key. Duration values are formatted using
			// the request's locale.
			if (!field.getTypeName().equals("references")) {
				if (field.getTypeName().equals("duration") && value != null) {
					DurationFormat durationFormat = new DurationFormat(request.getLocale());
					value = durationFormat.format(value);
				}
				result.put("value", value);
			}
			
			if (field.getTypeName() != null && field.getTypeName().equals("date")) {
				// Date fields get a localized label looked up under the key "tracker.field." +
				// label + ".label", falling back to the raw label. For example, label Start Date
				// gives the key tracker.field.Start Date.label.
				result.put("fieldLabel", this.messageSource.getMessage("tracker.field." + field.getLabel() + ".label", null, field.getLabel(), request.getLocale()));
			}

			if (editable && field.isWikiTextField()) {
				// For item 42 this gives uploadForIssue-42. saveField reads the same parameter
				// back through getActionDataForSave to collect the uploaded files.
				result.put("uploadConversationId", "uploadForIssue-" + itemId); // Allow drag-and-drop upload for this item
			}
		}

		return new JsonView(mapper.writeValueAsString(result));
	}

	@RequestMapping(value = "/ajax/inlineEdit/renderReferenceAndMemberFieldEditor.spr", method = RequestMethod.POST)
	public String renderReferenceAndMemberFieldEditor(HttpServletRequest request, @RequestParam Integer itemId, @RequestParam Integer fieldId, Model model) {
		UserDto currentUser = ControllerUtils.getCurrentUser(request);
		TrackerItemDto item = this.trackerItemManager.findById(currentUser, itemId);
		
		if (itemId != null) {
			final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(currentUser);
			
			final TrackerLayoutLabelDto field = resolver.getItemLayout(item).getField(fieldId);
			String ids;
			// Country and language fields hold their ids as a String. Other fields hold a list of
			// named DTOs, which is turned into an id string here.
			if (field.isCountryField() || field.isLanguageField()) {
				ids = (String) field.getValue(item);
			} else {
				final List<? extends NamedDto> currentValue = (List<? extends NamedDto>) field.getValue(item);
				ids = ReferenceHandlerSupport.getReferenceIds(currentValue);
			}
			
			model.addAttribute("item", item);
			model.addAttribute("fieldLayout", field);
			model.addAttribute("ids", ids);
		}

		// The editor view is returned even when itemId is null, and in that case no model
		// attributes are set.
		return "/bugs/inlineEdit/referenceAndMemberFieldEditor.jsp";
	}
	
	@RequestMapping(value = "/ajax/inlineEdit/renderColorField.spr", method = RequestMethod.POST)
	public String renderColorField(HttpServletRequest request, @RequestParam Integer itemId, @RequestParam Integer fieldId, Model model) {
		UserDto currentUser = ControllerUtils.getCurrentUser(request);
		TrackerItemDto item = this.trackerItemManager.findById(currentUser, itemId);
		
		if (itemId != null) {
			final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(currentUser);
			
			final TrackerLayoutLabelDto field = resolver.getItemLayout(item).getField(fieldId);
			// The field's current raw value is exposed to the color editor view as existing.
			model.addAttribute("existing", field.getValue(item));
		}
		
		return "/bugs/inlineEdit/colorFieldEditor.jsp";
	}
	
	@RequestMapping(value = "/ajax/inlineEdit/reloadRelationBox.spr", method = RequestMethod.POST)
	public String reloadRelationBox(HttpServletRequest request, @RequestParam Integer itemId, Model model) {
		UserDto currentUser = ControllerUtils.getCurrentUser(request);
		
		// Query the item based on its ID:
		QueriesResult result = cbQLManager.runQuery(request, "item.id IN (" + itemId + ")", true);
		
		// The query built above selects exactly this item; for example, itemId 42 gives item.id IN
		// (42). Its result feeds both the decorator and the items attribute.
		QueryResultTrackerLayoutDecorator decorator = new QueryResultTrackerLayoutDecorator(this.trackerItemFieldRenderers, result, null, request, true);
		model.addAttribute("columnDecorator", new QueriesColumnDecorator(request.getLocale(), null));
		model.addAttribute("decorator", decorator);
		model.addAttribute("layoutList", getFieldList(listForSummaryField, request, currentUser, request.getLocale()));
		model.addAttribute("items", result.getTrackerItems());

		return "/queries/queryResult.jsp";
	}
	
	@RequestMapping(value = "/ajax/inlineEdit/reloadSprintHistory.spr", method = RequestMethod.POST)
	public String reloadSprintHistory(HttpServletRequest request, @RequestParam Integer itemId, Model model) {
		UserDto currentUser = ControllerUtils.getCurrentUser(request);
		
		// Query the item based on its ID:
		QueriesResult result = cbQLManager.runQuery(request, "item.id IN (" + itemId + ")", true);
		
		QueryResultTrackerLayoutDecorator decorator = new QueryResultTrackerLayoutDecorator(this.trackerItemFieldRenderers, result, null, request, true);
		// Release history is fetched only when the query found items. The ids are collected, the
		// history for field 31 is loaded, and the decorator is switched into sprint-history mode.
		// Otherwise the table renders without history.
		if (result.getTrackerItems() != null && CollectionUtils.isNotEmpty(result.getTrackerItems().getList())) {
			List<Integer> itemIds = PersistenceUtils.grabIds(result.getTrackerItems().getList());
			Map<Integer, List<VersionReferenceDto>> releaseFieldValues = this.trackerItemManager.getReferenceFieldHistory(currentUser, itemIds, 31, true);
			decorator.setReleaseFieldValues(releaseFieldValues);
			decorator.setSprintHistory(true);
		}

		model.addAttribute("columnDecorator", new QueriesColumnDecorator(request.getLocale(), null));
		model.addAttribute("decorator", decorator);
		model.addAttribute("layoutList", getFieldList(listForReleaseField, request, currentUser, request.getLocale()));
		model.addAttribute("items", result.getTrackerItems());

		return "/queries/queryResult.jsp";
	}

	/**
	 * Pull the upload data to save into an ActionData.
	 */
	private ActionData getActionDataForSave(UserDto user, HttpServletRequest request) {
		// ActionData is always returned, and it carries uploads only when a non-blank conversation
		// id resolves to a conversation. A null conversation leaves the uploads unset.
		ActionData actionData = new ActionData(request);

		String uploadConversationId = request.getParameter("uploadConversationId"); // may have file attachments to save

		if (StringUtils.isNotBlank(uploadConversationId)) {
			UploadStorage uploadStorage = UploadStorage.getInstance();
			UploadStorage.UploadConversation uploaded = uploadStorage.getConversation(user, uploadConversationId, request);

			if (uploaded != null) {
				actionData.setUploads(uploaded.getFilesMap());
			}
		}

		return actionData;
	}

	/**
	 * Saves the given field value and returns its display value.
	 */
	@RequestMapping(value = "/ajax/inlineEdit/saveField.spr", method = RequestMethod.POST)
	public JsonView saveField(HttpServletRequest request, @RequestParam Integer itemId, @RequestParam Integer fieldId, @RequestParam Object value, @RequestParam(required=false) Object valueToUpdate, @RequestParam(required=false) boolean renderAssignedAt) throws JsonProcessingException {
		UserDto currentUser = ControllerUtils.getCurrentUser(request);
		Locale locale = request.getLocale();

		ObjectMapper mapper = new ObjectMapper();
		Map<String, Object> result = new HashMap<String, Object>();

		TrackerItemDto item = this.trackerItemManager.findById(currentUser, itemId);

		// An unknown item yields only an error message, with no value or type in the response.
		if (item == null) {
			result.put("error", this.messageSource.getMessage("displaytag.tracker.items.inline.edit.no.tracker.item", null, locale));
		} else {
			// A read-only item is cloned so that field.setValue can change it before the update.
			if (item instanceof ReadOnlyTrackerItemDto) {
				item = (TrackerItemDto) item.clone();
			}
			
			final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(currentUser);
			final TrackerLayoutLabelDto field = resolver.getItemField(currentUser, item, fieldId, null);
			
			if (field == null) {
				result.put("error", this.messageSource.getMessage("displaytag.tracker.items.inline.edit.no.field", null, locale));
			} else {
				// The value is captured before any conversion. It serves as the merge base for
				// reference fields and as the value shown again if the save fails.
				final Object originalValue = field.getValue(item);
				
				try {
					Object valueToSave = value;
					// Dynamic choice and member fields receive a reference string, which
					// getReferenceFieldValue resolves and possibly merges into the existing list.
					if (field.isDynamicChoice() || field.isMemberChoice()) {
						valueToSave = getReferenceFieldValue(currentUser, item.getTracker().getId(), fieldId, originalValue, value, valueToUpdate);
					} else	if (field.isDateField()) {
						// An unparseable date gives null, and it is turned into a localized
						// NumberFormatException that the catch block below reports as the error.
						valueToSave = FancyDate.getInstance((String) value, currentUser, request.getLocale(), false);
						if (valueToSave == null) {
							throw new NumberFormatException(this.messageSource.getMessage("displaytag.tracker.items.inline.edit.not.date", null, locale));
						}
					} else if (field.isChoiceField()) {
						if (field.getMultipleSelection() != null && field.getMultipleSelection().equals(Boolean.TRUE)) {
							valueToSave = getReferenceFieldValue(currentUser, item.getTracker().getId(), fieldId, originalValue, value, valueToUpdate);
						} else {
							// For single selection, the posted string is parsed as an option id
							// and matched against the Integer keys. Map keys are unique, so the
							// list holds at most one option. For example, value "4" keeps only the
							// option keyed 4. A non-numeric string throws NumberFormatException,
							// and a value that is not a String leaves the list empty.
							Map<Object, TrackerChoiceOptionDto> choiceOptions = resolver.getFieldChoiceOptions(item.getTracker(), field);
	
							List<TrackerChoiceOptionDto> choiceOptionToSave = new ArrayList<TrackerChoiceOptionDto>();
							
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
						// null or "none" clears the value. Boolean.valueOf maps "true", in any
						// letter case, to true and any other string to false.
						if (value == null || ((String) value).equals("none")) {
							valueToSave = null;
						} else {
							valueToSave = Boolean.valueOf((String) value);
						}
					} else if (field.isWikiTextField()) {
						// Line endings are normalized first, and a blank result is stored as an
						// empty string rather than null.
						valueToSave = WikiHookUtils.fixLineEndings((String) value);
						if (StringUtils.isBlank((String) valueToSave)) {
							valueToSave = "";
						}
					} else if (field.isNumericField()) {
						// valueToSave still equals the posted value at this point. An empty string
						// clears the field, and any non-null value must pass NumberUtils.isNumber.
						if(StringUtils.isEmpty((String) valueToSave)) {
							valueToSave = null;
						}
						if (valueToSave != null && !NumberUtils.isNumber((String) valueToSave)) {
							throw new NumberFormatException(this.messageSource.getMessage("displaytag.tracker.items.inline.edit.not.number", null, locale));
						}
						if (valueToSave != null && field.getTypeName().equals("integer")) {
							try {
								valueToSave = NumberUtils.createInteger((String)valueToSave);
								
								// a negative value means not set for this integer field
								if (field.getId().equals(19) && valueToSave != null && ((Integer)valueToSave).intValue() < 0) {
									valueToSave = null;
									value = null;
								}
							} catch (NumberFormatException e) {
								// A string that passes isNumber but is not an integer, such as
								// "1.5", is reported with the localized not-integer message.
								throw new NumberFormatException(this.messageSource.getMessage("displaytag.tracker.items.inline.edit.not.integer", null, locale));
							}
						}
					}
					
					// This runs after the type branches for any field of type duration.
					// Whitespace-only input clears the value, and other text is parsed using the
					// request locale.
					if (field.getTypeName().equals("duration")) {
						if (StringUtils.trimToNull((String) valueToSave) == null) {
							valueToSave = null;
						} else {
							DurationFormat durationFormat = new DurationFormat(locale);
							valueToSave = durationFormat.parse((String) valueToSave);
						}
					}
					// For field id 2, a list produced by the choice branch is reduced to its first
					// element, or to null when it is empty. For example, [option 4] becomes option
					// 4.
					if(field.getId().equals(2)) {
						if(valueToSave instanceof ArrayList) {
							final ArrayList valueToSaveArray = (ArrayList)valueToSave;
							valueToSave = valueToSaveArray != null && !valueToSaveArray.isEmpty() ? valueToSaveArray.get(0) : null;
						}
						
					}

					// The value must be set on the item before the update, because the update
					// persists the item as it is then.
					field.setValue(item, valueToSave);
					
					final ActionData actionData = getActionDataForSave(currentUser, request);
									
					this.trackerItemManager.update(currentUser, item, actionData);

					if (MapUtils.isNotEmpty(actionData.getUploads())) { // re-read the saved value after the uploads were processed
						valueToSave = field.getValue(item);
					}

					// The response value is HTML rendered from the saved value, not the raw input.
					result.put("value", getDisplayValue(currentUser, request, field, item, valueToSave, renderAssignedAt));

					// Blank color values override the rendered cell with the unset marker.
					if (field.isColorField() && StringUtils.isBlank((String)valueToSave)) {
						result.put("value", UNSET_VALUE);
					}

					result.put("type", field.getTypeName());
				} catch (Throwable e) {
					// Any failure, including the localized NumberFormatExceptions above, returns
					// its message. The value shown is rendered from originalValue, and no type is
					// returned.
					result.put("error", e.getMessage());
					result.put("value", getDisplayValue(currentUser, request, field, item, originalValue, renderAssignedAt));
				}
			}
		}

		return new JsonView(mapper.writeValueAsString(result));
	}

	/**
	 * Resolve a new value for a multi Tracker, user reference or relation field.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})               // The caller only knows the Object type
	private Object getReferenceFieldValue(UserDto currentUser, Integer trackerId, Integer fieldId, Object originalValue, Object value, Object valueToUpdate) {
		// The posted string is resolved into a list of identifiables. Merging happens only when
		// valueToUpdate is given and this resolution is non-empty; otherwise this result is
		// returned as is.
		Object result = ReferenceHandlerSupport.resolveReferencesToIdentifiables(currentUser, trackerId, fieldId, (String) value);

		if (valueToUpdate != null && result != null && !((List) result).isEmpty()) {
			try {
				List<? extends IdentifiableDto> original = (List) originalValue;
				List<? extends IdentifiableDto> valueToUpdateList = ReferenceHandlerSupport.resolveReferencesToIdentifiables(currentUser, trackerId, fieldId, (String) valueToUpdate);
				// Replacement rule, which applies when exactly one reference is replaced by
				// exactly one new reference in a non-empty list. With original [A,B],
				// valueToUpdate B and new C, the result is [A,C]. If C is already present, as in
				// [A,B,C], B is just removed, giving [A,C]. The original list object itself is
				// changed and returned.
				if (valueToUpdateList != null && valueToUpdateList.size() == 1 && original != null && !original.isEmpty() && result != null && ((List) result).size() == 1) {
					valueToUpdate = valueToUpdateList.get(0);
					Object newValue = ((List) result).get(0);
					if (!original.contains(newValue)) {
						Collections.replaceAll((List) original, valueToUpdate, newValue);
					} else {
						original.remove(valueToUpdate);
					}

					return original;
				}

				// When the replacement rule does not apply, an empty original yields the new
				// references. Otherwise the resolved valueToUpdate references are removed from
				// original and the newly resolved references not yet present are added.
				if (original == null || original.isEmpty()) {
					return result;
				} else {
					// Example: with original [A,B,C], valueToUpdate resolving to [B,C] and result
					// [D], the replacement rule is skipped because the size is 2, giving [A,D].
					if (valueToUpdateList != null) {
						original.removeAll(valueToUpdateList);
					}
					for (Object newValue : (List) result) {
						if (!original.contains(newValue)) {
							((List) original).add(newValue);
						}
					}
					return original;
				}
			} catch (Exception e) {
				// A ClassCastException, for example when originalValue is not a List, or any other
				// exception ends the merge, and the plain resolved list is used.
				return result; // fall back to the newly resolved references
			}
		}

		return result;
	}

	/**
	 * Return the display value of Tracker item from valueToSave value, so the table cell can display it.
	 */
	private String getDisplayValue(UserDto currentUser, HttpServletRequest request, TrackerLayoutLabelDto field, TrackerItemDto item, Object valueToSave, boolean renderAssignedAt) {
		String value;

		// Field id 3 is rendered as a wiki link from the value's toString.
		if (Integer.valueOf(3).equals(field.getId())) {
			String summary = valueToSave.toString();
			value = this.trackerItemFieldRenderers.renderWikiLink(item, request, summary);
		} else if (Integer.valueOf(2).equals(field.getId())) {
			// Field id 2 is rendered from the item itself, so valueToSave is not used here.
			PriorityRenderer priorityRenderer = new PriorityRenderer(request);

			value = priorityRenderer.render(item);
		} else if (field.isWikiTextField()) {
			// Wiki text is pre-processed for previewing and then transformed to HTML in the item's
			// project and user context.
			WikiMarkupProcessor wikiMarkupProcessor = WikiMarkupProcessor.getInstance();		
			CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(request, item.getProject(), item, currentUser);
			
			value = wikiMarkupProcessor.processBeforePreviewing(request, (String) valueToSave, wikiContext);
			value = wikiMarkupProcessor.transformToHtml(value, "W", false, false, wikiContext);
		} else {
			// All other fields are rendered by a simple layout decorator bound to this item.
			TrackerSimpleLayoutDecorator decorator = new TrackerSimpleLayoutDecorator(request);
			decorator.initForTrackerItem(item);
			value = decorator.renderTableCell(field, field, valueToSave);
			
			// For field id 5, when the caller asks for it, the item's formatted assignedAt date is
			// appended after a space. This happens only if the cell is not the unset marker and
			// the date exists and formats to a non-null value.
			if (Integer.valueOf(5).equals(field.getId()) && renderAssignedAt && !UNSET_VALUE.equals(value) && item.getAssignedAt() != null) {
				Object assignedAt = decorator.formatDate(item.getAssignedAt());
				if (assignedAt != null) {
					value += " " + assignedAt; 
				}
			}
		}

		// Blank or null rendering falls back to the unset marker, so the cell is never left empty.
		return (StringUtils.isNotBlank(value) ? value : UNSET_VALUE);
	}
	
	/**
	 * 
	 * @param fieldList
	 * @return List of Layout items from the given list of {@link CbQLResultFieldDto}
	 */
	public List<TrackerLayoutLabelDto> getFieldList(List<CbQLResultFieldDto> fieldList, HttpServletRequest request, UserDto user, Locale locale) {
		// Each requested column is resolved to its layout label, and columns that resolve to null
		// are skipped. The result can therefore be shorter than the input, and an empty input
		// gives an empty list.
		List<TrackerLayoutLabelDto> layoutList = new ArrayList<TrackerLayoutLabelDto>();
		for (CbQLResultFieldDto field : fieldList) {
			TrackerLayoutLabelDto label = cbQLManager.getLabelForFieldId(request, null, field.getLayoutFieldId(), user, locale);
			if (label != null) {
				layoutList.add(label);
			}
		}
		
		return layoutList;
	}
}
