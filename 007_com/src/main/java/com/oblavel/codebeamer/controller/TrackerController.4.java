package com.oblavel.codebeamer.controller;
import com.fasterxml.jackson.databind.JsonNode;
import com.oblavel.codebeamer.controller.servicedesk.ServiceDeskField;
import com.oblavel.codebeamer.controller.servicedesk.ServiceDeskSupport;
import com.oblavel.codebeamer.controller.servicedesk.TrackerServiceDeskSettings;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dao.TrackerFieldDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.SessionCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerFieldDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerLayoutDaoImpl;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.DependsOnHierarchy;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyLabelIdTranslator;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator;
import com.oblavel.codebeamer.utils.TemplateRenderer;
import com.oblavel.codebeamer.wiki.plugins.trackerhistoryaudittrail.TrackerHistoryAuditService;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.TransactionStatus;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class TrackerController extends AbstractJsonController implements IReportSelectorController {

	public static final Logger logger = Logger.getLogger(TrackerController.class);

	@Autowired
	private ArtifactManager artifactManager;

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private TrackerLayoutDaoImpl trackerLayoutDao;

	@Autowired
	private TrackerFieldDao trackerFieldDao;

	@Autowired
	private ServiceDeskSupport serviceDeskSupport;

	@Autowired
	protected TemplateRenderer templateRenderer;

	@Autowired
	private TrackerHistoryAuditService trackerHistoryAuditService;

	@RequestMapping(value = { "/trackers/ajax/fieldConfiguration.spr" }, method = { RequestMethod.POST })
	@ResponseView
	public void setTrackerLayout(HttpServletRequest request,
			@RequestParam("tracker_id") final Integer trackerId,
			@RequestBody JsonNode fieldConfigs) throws AccessRightsException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		// The returned tracker is the one used for every write below; the call is made with the
		// current user and an id-only TrackerDto.
		final TrackerDto tracker = trackerManager.isUserAdministrator(user, new TrackerDto(trackerId, null));
		final TrackerLayoutDto layout = trackerManager.getBasicLayout(trackerId);

		// Initial capacity only: room for about eight permission entries per decoded field
		// configuration, so a request of 5 fields starts at 40.
		final List<TrackerLayoutLabelDto> fieldPerms = new ArrayList<TrackerLayoutLabelDto>(fieldConfigs.size() * 8);
		final Map<TrackerLayoutLabelDto,List<TrackerChoiceOptionDto>> choiceOptions = new HashMap<TrackerLayoutLabelDto,List<TrackerChoiceOptionDto>>();
		final Map<TrackerLayoutLabelDto,JsonNode> valueCombis = new HashMap<TrackerLayoutLabelDto,JsonNode>();
		final Map<Integer,Map<Integer,TrackerLayoutLabelDto>> statusSpecific = new HashMap<Integer,Map<Integer,TrackerLayoutLabelDto>>();
		final Map<TrackerLayoutLabelDto,ServiceDeskField> serviceDeskFieldSettings = new HashMap<TrackerLayoutLabelDto,ServiceDeskField>();
		final List<TrackerLayoutLabelDto> fields = decodeFieldConfigurations(request, user, tracker, layout, fieldConfigs, fieldPerms, choiceOptions, valueCombis, statusSpecific, serviceDeskFieldSettings);
		if (fields.size() > 0) {
			for (TrackerLayoutLabelDto field: layout.getFields()) {
				// Hidden fields are not part of the request, so they are carried over from the
				// current layout; without this they would be missing from the new layout built
				// from this list.
				if (isHidden(field)) {
					fields.add(field);
				}
			}

			try {
				// Read before the transaction so it still holds the choice options as they were.
				// It is used to find new status options, to update items after option changes, and
				// afterwards to report options that became deleted.
				final Map<Integer,Map<Object,TrackerChoiceOptionDto>> oldChoiceMap = trackerLayoutDao.getTrackerChoiceOptions(tracker);
				trackerManager.doInTransaction(new TransactionCallback<Void>() {
					@Override
					public Void doInTransaction(TransactionStatus transaction) throws Exception {
						TrackerLayoutDto newLayout = new TrackerLayoutDto(tracker, fields);

						List<TrackerLayoutLabelDto> defaults = null;
						if (statusSpecific.size() > 0) {
							// Capacity is one slot per field for each status, e.g. 3 statuses and
							// 20 fields gives 60; defaults stays null when there are no
							// status-specific values.
							defaults = new ArrayList<TrackerLayoutLabelDto>(statusSpecific.size() * fields.size());
							for (Map<Integer,TrackerLayoutLabelDto> perStatus: statusSpecific.values()) {
								defaults.addAll(perStatus.values());
							}
						}

						// options of the status field (id 7) that are new in this request
						final Map<Integer,TrackerChoiceOptionDto> newOptions = new HashMap<Integer,TrackerChoiceOptionDto>();
						for (Map.Entry<TrackerLayoutLabelDto,List<TrackerChoiceOptionDto>> choiceField: choiceOptions.entrySet()) {
							if (choiceField.getKey().getId().intValue() == 7) {
								for (TrackerChoiceOptionDto choiceOptionDto: choiceField.getValue()) {
									newOptions.put(choiceOptionDto.getId(), choiceOptionDto);
								}
							}
						}
						// Removing every option id already stored for field 7 leaves only ids that
						// first appear in this request.
						if (oldChoiceMap != null) {
							for (Map.Entry<Integer,Map<Object,TrackerChoiceOptionDto>> entry: oldChoiceMap.entrySet()) {
								if (entry.getKey().intValue() == 7) {
									for (TrackerChoiceOptionDto trackerChoiceOptionDto: entry.getValue().values()) {
										newOptions.remove(trackerChoiceOptionDto.getId());
									}
								}
							}
						}
						if (fieldPerms != null) {
							Map<Integer,List<Integer>> necessaryToAdd = new HashMap<Integer, List<Integer>>();
							for (TrackerLayoutLabelDto fieldPerm: fieldPerms) {
								// Only entries with access control 2 get per-status handling. Each
								// field id is seeded once with all new status ids, and ids that
								// already have an entry are struck off below.
								if (fieldPerm.getAccessCtrl().intValue() == 2) {
									if (!necessaryToAdd.containsKey(fieldPerm.getId())) {
										necessaryToAdd.put(fieldPerm.getId(), new ArrayList<Integer>(newOptions.keySet()));
									}
									if (newOptions.keySet().contains(fieldPerm.getStatusId())) {
										if (fieldPerm.getAccessPermissions() == null) {
											// The permissions are copied into a fresh ArrayList so
											// that the add below works on a list of this entry's
											// own, even if the original was read-only or shared.
											fieldPerm.setAccessPermissions(new ArrayList<AccessPermissionDto>());
										} else {
											fieldPerm.setAccessPermissions(new ArrayList<AccessPermissionDto>(fieldPerm.getAccessPermissions()));
										}
										if (fieldPerm.getAccessPermissions().isEmpty()) {
											Collection<AccessPermissionDto> currentPerms = (Collection<AccessPermissionDto>) fieldPerm.getAccessPermissions();
											// An entry for a new status that has no permissions
											// gets a single default permission (null, -1, 3), so
											// the status does not start with an empty permission
											// list.
											currentPerms.add(new AccessPermissionDto(null, Integer.valueOf(-1), 3));
										}
										// remove(Object) is chosen because getStatusId() returns
										// an Integer, so it removes by value and not by index.
										necessaryToAdd.get(fieldPerm.getId()).remove(fieldPerm.getStatusId());
									}
								}
							}
							// Any new status still left for a field has no entry in the request,
							// so a holder entry with the same default permission (null, -1, 3) is
							// added for it.
							for (Map.Entry<Integer, List<Integer>> entry : necessaryToAdd.entrySet()) {
								if (!entry.getValue().isEmpty()) {
									for (Integer currentStatus : entry.getValue()) {
										TrackerLayoutLabelDto statusPermHolder = new TrackerLayoutLabelDto(entry.getKey().intValue());
										statusPermHolder.setStatusId(currentStatus);
										statusPermHolder.setAccessCtrl(2);
										statusPermHolder.setAccessPermissions(Collections.singletonList(new AccessPermissionDto(null, Integer.valueOf(-1), 3)));
										fieldPerms.add(statusPermHolder);
									}
								}
							}
						}

						Date now = new Date();
						trackerLayoutDao.update(user, now, newLayout);
						trackerLayoutDao.setPermissions(transaction, user, tracker, fieldPerms);
						trackerLayoutDao.setDefaultValues(transaction, user, tracker, newLayout, defaults);
						// Items are updated against the layout as it was before the change, which
						// is passed as the old layout.
						trackerItemManager.updateTrackerItemsAfterTrackerLayoutChange(user, now, tracker, layout, null);

						if (choiceOptions.size() > 0) {
							for (Map.Entry<TrackerLayoutLabelDto,List<TrackerChoiceOptionDto>> choiceField: choiceOptions.entrySet()) {
								trackerLayoutDao.setTrackerFieldChoices(user, choiceField.getKey(), choiceField.getValue());
							}
							// Only choice fields that were part of this request are passed. The
							// map read before the transaction lets the item update compare old and
							// new options.
							trackerItemManager.updateTrackerItemsAfterChoiceOptionChange(user, tracker, PersistenceUtils.grabIdSet(choiceOptions.keySet()), oldChoiceMap);
						}

						if (valueCombis.size() > 0) {
							DependsOnHierarchy dependencies = new DependsOnHierarchy(newLayout);
							for (Map.Entry<TrackerLayoutLabelDto,JsonNode> combinedField: valueCombis.entrySet()) {
								List<Integer> combinedFieldIds = dependencies.getDependencyChain(combinedField.getKey().getId(), true);
								// A chain of only one field has nothing to combine with, so its
								// value combinations are not written.
								if (combinedFieldIds != null && combinedFieldIds.size() > 1) {
									List<Map<Integer,String>> combinations = getFieldValueCombinations(combinedFieldIds, combinedField.getValue());
									trackerFieldDao.setValueCombinations(user, newLayout, combinedFieldIds, combinations);
								}
							}
						}

						if (serviceDeskFieldSettings.size() > 0) {
							// The settings are loaded and saved through a clone, so the tracker
							// object used by the rest of this transaction is not changed by the
							// service desk code.
							TrackerDto clone = (TrackerDto) tracker.clone();
							TrackerServiceDeskSettings settings = serviceDeskSupport.loadSettings(user, clone);
							List<ServiceDeskField> configuredFields = new ArrayList<ServiceDeskField>();
							for (ServiceDeskField fieldSetting : serviceDeskFieldSettings.values()) {
								// Fields with neither a label nor a description are left out, and
								// the saved list replaces the whole previous one.
								if (StringUtils.isNotEmpty(fieldSetting.getDescription()) || StringUtils.isNotEmpty(fieldSetting.getLabel())) {
									configuredFields.add(fieldSetting);
								}
							}
							settings.setFields(configuredFields);
							serviceDeskSupport.saveTrackerSettings(user, clone, settings);
						}

						// Cleared inside the transaction, after all writes, so that the next audit
						// read sees the new layout.
						trackerHistoryAuditService.clearCache(tracker.getId());

						return null;
					}
				});

				// Runs after the commit. For every option whose flags changed from not deleted to
				// Deleted, an info message is shown naming the option that has become obsolete.
				Map<Integer,Map<Object,TrackerChoiceOptionDto>> modifiedChoiceMap = trackerLayoutDao.getTrackerChoiceOptions(tracker);
				for (Map.Entry<Integer,Map<Object,TrackerChoiceOptionDto>> modifiedChoiceMapEntry : modifiedChoiceMap.entrySet()) {
					Map<Object, TrackerChoiceOptionDto> oldChoiceMapEntry = oldChoiceMap.get(modifiedChoiceMapEntry.getKey());
					if (modifiedChoiceMapEntry.getValue() != null) {
						for (Map.Entry<Object, TrackerChoiceOptionDto> currentModifiedChoice : modifiedChoiceMapEntry.getValue().entrySet()) {
							if (oldChoiceMapEntry != null) {
								TrackerChoiceOptionDto oldChoice = oldChoiceMapEntry.get(currentModifiedChoice.getKey());
								if (oldChoice != null && oldChoice.getFlags() != currentModifiedChoice.getValue().getFlags()
										&& !TrackerItemDto.Flag.Deleted.check(oldChoice.getFlags())
										&& TrackerItemDto.Flag.Deleted.check(currentModifiedChoice.getValue().getFlags())) {
									GlobalMessages.getInstance(request).info("tracker.choice.option.obsolete.info", oldChoice.getName());
								}
							}
						}
					}
				}

			} catch (Throwable ex) {
				logger.warn("setTrackerLayout(" + trackerId + ") failed", ex);
				// Any failure, including one in the post-commit check, resets the session cache so
				// that entities from the failed save are not reused. It is then turned into an
				// IllegalArgumentException with a localized message.
				SessionCache.reset();
				throw new IllegalArgumentException(trackerManager.getText(request, "errors.tracker.save.properties", ex.getMessage()));
			}
		} else {
			logger.warn("setTrackerLayout(" + trackerId + "): field list was empty");
			throw new IllegalArgumentException(trackerManager.getText(request, "errors.tracker.save.properties", "field list was empty"));
		}
	}

	@RequestMapping(value = { "/proj/tracker/configuration.spr" }, method = { RequestMethod.POST })
	public String setTrackerConfiguration(HttpServletRequest request,
			@RequestParam("tracker_id") final Integer trackerId,
			Model model) throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerDto tracker = trackerManager.findById(user, trackerId);
		// The Cancel button of the form posts here as well. Any other post just shows the
		// configuration page again.
		if (request.getParameter("_cancel") != null)
			return cancelTrackerConfiguration(tracker, request);
		else
			return getTrackerConfiguration(request, trackerId, null, model);
	}

	@RequestMapping(value = { "/proj/tracker/configuration.spr" }, method = { RequestMethod.GET })
	public String getTrackerConfiguration(
			HttpServletRequest request,
			@RequestParam("tracker_id") Integer trackerId,
			@RequestParam(value="revision", required=false) Integer revision,
			Model model)
			throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ArtifactRevision tracker = artifactManager.findRevision(user, trackerId, revision);
		// A missing revision, or an artifact that is not a tracker, gets the same access-denied
		// error, so the two cases cannot be told apart.
		if (tracker == null || !(tracker.getDto() instanceof TrackerDto)) {
			throw new AccessRightsException(trackerManager.getText(request, "error.access.to.entity.denied",
					"User \"{0}\" has no permission to access {1} with id = {2}", (user != null) ? user.getName() : "null",
					trackerManager.getText(request, "tracker.label", "Tracker"), trackerId));
		}

		TrackerLayoutLabelDto field = trackerManager.getBasicLayout(tracker.getId())
				.getField(TrackerItemFieldHandler.STATUS_LABEL_ID);
		List<TrackerChoiceOptionDto> options = Collections.emptyList();
		if (field != null) {
			Map<Object, TrackerChoiceOptionDto> existing = trackerManager.getFieldChoiceOptions(tracker, field.getId());
			if (existing != null && existing.size() > 0) {
				// Only Integer keys are taken as options, so each option is counted once. The
				// capacity of half the map size suggests each option is also stored under a second
				// kind of key.
				options = new ArrayList<TrackerChoiceOptionDto>(existing.size() / 2);
				for (Map.Entry<Object,TrackerChoiceOptionDto> entry: existing.entrySet()) {
					if (entry.getKey() instanceof Integer) {
						options.add(entry.getValue());
					}
				}
			}
			// Sorting relies on TrackerChoiceOptionDto's natural order. Options left empty because
			// the status field has none are still shown, just without obsolete statuses.
			Collections.sort(options);
		} else {
			logger.warn(String.format("Status field is not found, trackerId: %s", tracker.getId()));
		}

		List<String> obsoleteStatusList = new ArrayList<String>();
		for (TrackerChoiceOptionDto option : options) {
			// Status options that are not visible are handed to the view as the names of obsolete
			// statuses.
			if (!option.isVisible()) {
				obsoleteStatusList.add(option.getName());
			}
		}
		model.addAttribute("obsoleteStatusList", obsoleteStatusList);

		return showTrackerConfiguration(request, user, tracker, model);
	}

	@RequestMapping(value = { "/proj/cmdb/configuration.spr" }, method = { RequestMethod.GET })
	public String getCMDBConfiguration(
			HttpServletRequest request,
			@RequestParam("tracker_id") Integer trackerId,
			@RequestParam(value="revision", required=false) Integer revision,
			Model model)
			throws AccessRightsException {
		return getTrackerConfiguration(request, trackerId, revision, model);
	}

	@ResponseView
	@RequestMapping(value={ "/trackers/ajax/cleanFieldHtml.spr" }, method={ RequestMethod.GET })
	public String cleanFieldHtml(@RequestParam("unsafe") String html) {
		return TrackerFieldDaoImpl.cleanHtml(html);
	}

	@ResponseView
	@RequestMapping(value={ "/trackers/ajax/validateEmailTemplates.spr" }, method={ RequestMethod.GET })
	public List<String> validateEmailTemplates(@RequestParam("templates[]") List<String> templates){
		List<String> result = new ArrayList<>();
		for(String template : templates){
			// Returns the names of templates under "email/" that cannot be read; an empty list
			// means all of them were found.
			if(!templateRenderer.getTemplateFile("email/" + template).canRead()){
				result.add(template);
			}
		}
		return result;
	}

	@ResponseView
	@RequestMapping(value={ "/trackers/ajax/validateFieldConfiguration.spr" }, method={ RequestMethod.POST })
	public Map<String, String> validateTrackerFieldConfiguration(HttpServletRequest request,
																 @RequestParam("tracker_id") Integer trackerId,
																 @RequestBody JsonNode fieldConfig) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerDto tracker = trackerManager.findById(user, trackerId);
		TrackerLayoutDto layout = trackerManager.getBasicLayout(trackerId);
		TrackerSimpleLayoutDecorator decorator = new TrackerSimpleLayoutDecorator(request);
		// Decodes a single field without storing it; only the service desk map is given, and it is
		// thrown away afterwards.
		TrackerLayoutLabelDto field = decodeFieldConfiguration(user, request.getLocale(), tracker, layout, fieldConfig, null, null, null, new HashMap<TrackerLayoutLabelDto,ServiceDeskField>(2), decorator, null);
		boolean isParam = getBoolean(fieldConfig, "actionParam");
		String name = isParam ? getString(fieldConfig, "name") : TrackerItemFieldHandler.getRestFieldName(field);
		Map<String,String> result = new HashMap<String, String>(8);
		if (field != null) {
			if (!isParam) {
				Integer fldId = TrackerItemPropertyLabelIdTranslator.getInstance().getLabelId(name);
				// A field other than a predefined one may not take a REST name that is reserved
				// for a predefined field. Action parameters are not checked.
				if (fldId != null && !fldId.equals(field.getId())) {
					throw new IllegalArgumentException(trackerManager.getText(request, "tracker.field.property.duplicate", "The name \"{0}\" is reserved for a predefined field", name));
				}
			}
			try {
				TrackerLayoutDaoImpl.checkFieldFormula(layout, field);
			} catch (IllegalArgumentException e) {
				IllegalArgumentException ex = e;
				// A formula that fails for the attachments field is checked again as if it were
				// field 80. Only when that check fails as well is an error raised, and it then
				// carries the message of the second failure.
				if (TrackerItemFieldHandler.ATTACHMENTS_LABEL_ID.equals(field.getId())) {
					// secondly, try if this could be a Comment field
					TrackerLayoutLabelDto comment = new TrackerLayoutLabelDto(80);
					comment.setName(field.getName());
					comment.setFormula(field.getFormula());
					try {
						TrackerLayoutDaoImpl.checkFieldFormula(layout, comment);
						ex = null;
					} catch (IllegalArgumentException cex) {
						ex = cex;
					}
				}

				if (ex != null) {
					// ex.getCause() is assumed to be set on the exceptions thrown by
					// checkFieldFormula.
					throw new IllegalArgumentException(trackerManager.getText(request, "tracker.field.formula.error", "Compiling \"{0}\" to compute {1} failed: {2}", field.getFormula(), field.getLabel(), ex.getCause().getMessage()));
				}
			}
		}

		result.put("name", name);
		result.put("label", field != null ? field.getLabel() : null);
		result.put("title", field != null ? field.getTitle() : null);
		// The display texts are looked up under "tracker.field.<label>.label" and fall back to the
		// raw label or title.
		result.put("displayLabel", (field != null && field.getLabel() != null) ? trackerManager.getText(request, "tracker.field." + field.getLabel() + ".label", field.getLabel()) : null);
		result.put("displayTitle", (field != null && field.getTitle() != null) ? trackerManager.getText(request, "tracker.field." + field.getTitle() + ".label", field.getTitle()) : null);
		if (field != null) {
			result.put("minValue", renderFieldValue(field, decorator, field.getMinValue()));
			result.put("maxValue", renderFieldValue(field, decorator, field.getMaxValue()));
		}
		return result;
	}

	/**
	 * Resolves each posted field id against the tracker's basic layout, in request order. Blank or
	 * non-numeric ids become 0.
	 */
	protected List<TrackerLayoutLabelDto> addChainInfo(HttpServletRequest request, EntityCache cache,
			TrackerDto tracker, String[] fieldId, String[] fieldType) {

		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(cache);
		TrackerLayoutDto layout = resolver.getBasicLayout(tracker.getId());
		List<TrackerLayoutLabelDto> fields = new ArrayList<TrackerLayoutLabelDto>(fieldId.length);

		for (int i = 0; i < fieldId.length; i++) {
			int id = NumberUtils.toInt(StringUtils.trimToNull(fieldId[i]));
			int type = (fieldType != null && fieldType.length > i) ? NumberUtils
					.toInt(StringUtils.trimToNull(fieldType[i])) : 0;

			TrackerLayoutLabelDto field = layout.getField(id);
			if (field != null) {
				// A positive posted type that differs from the stored one is applied to a clone,
				// so the layout's own field object is not changed. Ids that are not in the layout
				// get a new field with the posted type.
				if (type > 0 && type != field.getInputType()) {
					field = field.clone();
					field.setInputType(type);
				}
			} else {
				field = new TrackerLayoutLabelDto(id);
				field.setInputType(type);
			}
			fields.add(field);
		}
		return fields;
	}
}
