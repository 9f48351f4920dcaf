package com.oblavel.codebeamer.controller;
import com.fasterxml.jackson.databind.JsonNode;
import com.oblavel.codebeamer.controller.servicedesk.ServiceDeskField;
import com.oblavel.codebeamer.controller.support.ResponseViewHandler;
import com.oblavel.codebeamer.controller.support.branch.BranchNode;
import com.oblavel.codebeamer.controller.support.branch.BranchSupport;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.TrackerViewManager;
import com.oblavel.codebeamer.persistence.dao.TrackerViewDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyNamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyReferenceFilterDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceFilterDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
public class TrackerController extends AbstractJsonController implements IReportSelectorController {

	public static final Logger logger = Logger.getLogger(TrackerController.class);

	@Autowired
	private TrackerViewDao trackerViewDao;
	@Autowired
	private TrackerManager trackerManager;
	@Autowired
	private BranchSupport branchSupport;

	/**
	 * Builds one TrackerLayoutLabelDto from a JSON field description; returns null when the
	 * tracker or config is missing, the config is not an object, it has no "id", or it is a
	 * deleted custom field. Invalid min/max values throw IllegalArgumentException, and table
	 * columns are decoded recursively without service desk settings.
	 */
	protected TrackerLayoutLabelDto decodeFieldConfiguration(UserDto user, Locale locale, TrackerDto tracker, TrackerLayoutDto layout, JsonNode fieldConfig, List<TrackerLayoutLabelDto> fieldPerms, Map<TrackerLayoutLabelDto, List<TrackerChoiceOptionDto>> choiceOptions, Map<TrackerLayoutLabelDto, JsonNode> valueCombis, Map<Integer, Map<Integer, TrackerLayoutLabelDto>> statusSpecific, TrackerSimpleLayoutDecorator decorator, Map<TrackerLayoutLabelDto, ServiceDeskField> serviceDeskFieldSettings) throws IllegalArgumentException {
		TrackerLayoutLabelDto field = null;
		Integer fieldId = null;
		if (tracker != null && fieldConfig != null && fieldConfig.isObject() && (fieldId = getInteger(fieldConfig.get("id"), null)) != null) {
			String title = cleanFieldHtml(getString(fieldConfig.get("title"),null));
			String label = cleanFieldHtml(getString(fieldConfig.get("label"),null));
			// Custom fields have ids of 1000 and above; a missing label on such an id marks a
			// field removed during editing.
			if (label == null && fieldId.intValue() >= 1000) {
				// do not load custom fields that were deleted already
				return null;
			}
			TrackerLayoutLabelDto existing = layout.getField(fieldId);
			if (existing != null) {
				// do persist the i18n string if it was not modified during the edition
				if (label == null || StringUtils.equals(label, trackerManager.getText(locale, "tracker.field." + existing.getLabel() + ".label", existing.getLabel()))) {
					label = existing.getLabel();
				}
				if (title != null && existing.getTitle() != null && StringUtils.equals(title, trackerManager.getText(locale, "tracker.field." + existing.getTitle() + ".label", existing.getTitle()))) {
					title = existing.getTitle();
				}
			}

			field = new TrackerLayoutLabelDto();
			field.setTracker(tracker);
			field.setId(fieldId);
			field.setLabel(label);
			field.setTitle(title);
			field.setDescription(getSafeStringValue(getString(fieldConfig.get("description"),null)));
			field.setListable(getBoolean(fieldConfig.get("listable"),null));
			field.setHidden(getBoolean(fieldConfig.get("hidden"),null));
			field.setOffset(getInteger(fieldConfig.get("offset"), null));
			field.setInputType(getInt(fieldConfig.get("type"), null));
			field.setMemberType(getInteger(fieldConfig.get("memberType"), null));
			field.setFormula(getSafeString(fieldConfig.get("formula"),null));
			// New member choice fields with no flags get the default flag value 14; existing
			// fields keep theirs.
			if (existing == null && field.isMemberChoice() && field.getFlags() == null) {
				field.setFlags(14);
			}

			Integer refType = getInteger(fieldConfig.get("refType"), null);
			
			
			JsonNode refJSON = fieldConfig.get("referenceFilters");
			Collection<ReferenceFilterDto> refFilters = null;
			if (refJSON != null) {
				refFilters = (Collection<ReferenceFilterDto>) getReferenceFilters(locale, tracker, refType, refJSON);
			} else if (refType != null && refType.intValue() > 0 && existing != null && refType.equals(existing.getReferenceType())) {
				// ReferenceType is set but no referenceFilters is present, which means the currentType was the same
				// in such case, referenceFilters => existing.getReferenceFilters();
				refFilters = new ArrayList<>();
				if (existing.getReferenceFilters() != null) {
					for (ReferenceFilterDto refFilter : existing.getReferenceFilters()) {
						ReferenceFilterDto currentFilterToSave = refFilter;
						if (refFilter.getFilter() != null) {
							// the filter view is a TrackerView, make sure that the view still exists
							TrackerViewDto view = trackerViewDao.findByName(null, refFilter.getReference().getId(), refFilter.getFilter().getName(), TrackerViewDto.TRACKER_VIEW_TYPE);
							// The named view no longer exists, so the reference is kept but its
							// view filter is dropped.
							if (view == null) {
								// we need to use a new DTO to save the filterless reference filter
								// just modifying it will remove the filter from the RF linked to the layout
								if (currentFilterToSave instanceof ReadOnlyReferenceFilterDto) {
									currentFilterToSave = refFilter.clone();
								}
								
								currentFilterToSave.setFilter(null);
							}
						}
						refFilters.add(currentFilterToSave);
					}
				}
			}
			field.setReferenceFilters(refFilters);

			if (field.isChoiceField()) {
				JsonNode options = fieldConfig.get("options");
				if (options != null && choiceOptions != null) {
					choiceOptions.put(field, getChoiceOptions(locale, user, tracker, field.getId(), options));
				}
			}

			// width and height
			field.setMultipleSelection(getBoolean(fieldConfig.get("multiple"), null));
			Integer dependsOn = getInteger(fieldConfig.get("dependsOn"), null);
			// The attachments field only records its value combinations; width, height and
			// dependency are not read for it.
			if (TrackerItemFieldHandler.ATTACHMENTS_LABEL_ID.equals(field.getId())) {
				JsonNode combinations = fieldConfig.get("combinations");
				if (combinations != null && valueCombis != null) {
					valueCombis.put(field, combinations);
				}
			} else if (dependsOn == null || dependsOn.intValue() == -1) {
				int width = getInt(fieldConfig.get("width"), null);
				if (width > 0) {
					field.setCols(Math.min(width, 99));
				}
				int height = getInt(fieldConfig.get("height"), null);
				if (height > 1) {
					field.setRows(Math.min(height, 99));
				}
			} else {
				// For dependent fields the cols slot holds the field id it depends on; 0 or less
				// clears it, and combinations and matchAny are read only when a dependency
				// remains.
				field.setCols(dependsOn.intValue() > 0 ? dependsOn : null);
				if (field.getDependsOn() != null) {
					JsonNode combinations = fieldConfig.get("combinations");
					if (combinations != null && valueCombis != null) {
						valueCombis.put(field, combinations);
					}
					field.setBoolean("matchAny", getBoolean(fieldConfig, "matchAny"));
				}
			}

			if (TrackerItemFieldHandler.STATUS_LABEL_ID.equals(fieldId)) {
				// status field is always optional
				field.setRequired(Boolean.FALSE);
			} else {
				// required
				field.setRequired(getBoolean(fieldConfig.get("required"), null));
				// Required-in and status-specific settings are gathered into the shared
				// statusSpecific map keyed by status, which the caller processes later.
				setFieldRequiredIn(field, statusSpecific, fieldConfig.get("requiredIn"));
				setFieldDefaultsAndFilter(field, statusSpecific, fieldConfig.get("statusSpecific"), decorator);
			}

			// treat minValue/maxValue (if defined) as string
			String errorcode = "tracker.view.advanced.value.not." + TrackerLayoutLabelDto.getTypeName(field.getInputType());

			String minValue = getSafeStringValue(getString(fieldConfig.get("minValue"), null));
			try {
				field.setMinValue(parseFieldValue(field, decorator, minValue));
			} catch (Throwable ex) {
				// Any parse failure becomes a localized message of the form "<field label>.<min
				// value is illegal>" so the caller can collect it with other field errors.
				throw new IllegalArgumentException(trackerManager.getText(locale, "tracker.field." + field.getLabel() + ".label", field.getLabel()) + "." + trackerManager.getText(locale, errorcode, "{0}: Value is illegal.", trackerManager.getText(locale, "tracker.field.minValue.label", "min.")));
			}

			String maxValue = getSafeStringValue(getString(fieldConfig.get("maxValue"), null));
			try {
				field.setMaxValue(parseFieldValue(field, decorator, maxValue));
			} catch (Throwable ex) {
				throw new IllegalArgumentException(trackerManager.getText(locale, "tracker.field." + field.getLabel() + ".label", field.getLabel()) + "." + trackerManager.getText(locale, errorcode, "{0}: Value is illegal.", trackerManager.getText(locale, "tracker.field.maxValue.label", "max.")));
			}

			field.setAggregationRuleId(getInteger(fieldConfig.get("aggregate"), "id"));
			field.setDistributionRuleId(getInteger(fieldConfig.get("distribute"), "id"));

			// Colspan is applied only above 1 and capped at 3 columns.
			int colspan = getInt(fieldConfig.get("colspan"), null);
			if (colspan > 1) {
				field.setColspan(Math.min(colspan, 3));
			}

			field.setBreakRow(getBoolean(fieldConfig.get("newline"),null));

			field.setPropagateSuspected(getBoolean(fieldConfig.get("propagateSuspected"),null));
			field.setDefaultReferenceVersionType(TrackerLayoutLabelDto.DefaultReferenceVersionType.safeValueOf(getString(fieldConfig.get("defaultReferenceVersionType"),null)));
			field.setReversedSuspect(getBoolean(fieldConfig.get("reversedSuspect"),null));
			field.setBidirectionalSuspect(getBoolean(fieldConfig.get("bidirectionalSuspect"),null));
			field.setPropagateDependencies(getBoolean(fieldConfig.get("propagateDependencies"),null));
			field.setOmitSuspectedChange(getBoolean(fieldConfig.get("omitSuspectedChange"),null));
			field.setOmitMerge(getBoolean(fieldConfig.get("omitMerge"), null));
			
			// access control
			Integer aclMode = getInteger(fieldConfig.get("accessCtrl"),null);
			// Access mode 3 means the field copies access from another field, so its own mode and
			// permissions are not set.
			if (aclMode != null && aclMode.intValue() == 3) {
				field.setSameAccessAsField(getInteger(fieldConfig.get("accessSameAs"), "id"));
			} else {
				field.setSameAccessAsField(null);
				// Mode 2 and a missing mode are both stored as null; permissions are then decoded
				// as mode 2.
				field.setAccessCtrl(aclMode == null || aclMode.intValue() == 2 ? null : aclMode);
				setFieldAccessPermissions(field, field.getAccessCtrl() != null ? field.getAccessCtrl().intValue() : 2, fieldConfig.get("accessPerms"), fieldPerms);
			}
			if (field.isTable()) {
				List<TrackerLayoutLabelDto> columns = Collections.emptyList();
				JsonNode columnDescs = fieldConfig.get("columns");
				// Every column is decoded even after a failure, so all column errors are reported
				// together in one exception.
				if (columnDescs != null && columnDescs.isArray() && columnDescs.size() > 0) {
					columns = new ArrayList<>(columnDescs.size());
					List<String> errors = new ArrayList<>(columnDescs.size());
					for (Iterator<JsonNode> it = columnDescs.iterator();it.hasNext();) {
						try {
							TrackerLayoutLabelDto column = decodeFieldConfiguration(user, locale, tracker, layout, it.next(), fieldPerms, choiceOptions, valueCombis, statusSpecific, decorator, null);
							if (column != null) {
								columns.add(column);
							}
						} catch (Throwable ex) {
							errors.add(ex.getMessage());
						}
					}
					if (errors.size() > 0) {
						throw new IllegalArgumentException(StringUtils.join(errors, '\n'));
					}
				}
				field.setTableColumns(columns);
			}

			// service desk label
			JsonNode deskLabel = fieldConfig.get("serviceDeskLabel");
			JsonNode deskDescription = fieldConfig.get("serviceDeskDescription");
			// A blank value or the literal text "null" sent by the client is treated as no service
			// desk label or description.
			if (serviceDeskFieldSettings != null && (deskLabel != null || deskDescription != null)) {
				ServiceDeskField serviceDeskField = new ServiceDeskField(field.getId(), deskLabel != null && StringUtils.trimToNull(deskLabel.asText()) != null && !StringUtils.trimToNull(deskLabel.asText()).equals("null")? StringUtils.trimToNull(getSafeStringValue(deskLabel.asText())) :  null,
																          deskDescription != null && StringUtils.trimToNull(deskDescription.asText()) != null && !StringUtils.trimToNull(deskDescription.asText()).equals("null")?  StringUtils.trimToNull(getSafeStringValue(deskDescription.asText())) :  null);
				serviceDeskFieldSettings.put(field, serviceDeskField);
			}
		}
		return field;
	}

	/**
	 * Decodes all field descriptions of a layout and skips nulls; errors from every field are
	 * joined with newlines and thrown together after the loop, so the caller gets either all
	 * fields or one combined failure.
	 */
	protected List<TrackerLayoutLabelDto> decodeFieldConfigurations(HttpServletRequest request, UserDto user, TrackerDto tracker, TrackerLayoutDto layout, JsonNode fieldConfigs, List<TrackerLayoutLabelDto> fieldPerms, Map<TrackerLayoutLabelDto, List<TrackerChoiceOptionDto>> choiceOptions, Map<TrackerLayoutLabelDto, JsonNode> valueCombis, Map<Integer, Map<Integer, TrackerLayoutLabelDto>> statusSpecific, Map<TrackerLayoutLabelDto, ServiceDeskField> serviceDeskFieldSettings) {
		List<TrackerLayoutLabelDto> fields = Collections.emptyList();
		if (tracker != null && fieldConfigs != null && fieldConfigs.isArray() && fieldConfigs.size() > 0) {
			Locale locale = request.getLocale();
			TrackerSimpleLayoutDecorator decorator = new TrackerSimpleLayoutDecorator(request);

			List<String> errors = new ArrayList<>(fieldConfigs.size());
			fields = new ArrayList<TrackerLayoutLabelDto>(fieldConfigs.size());
			for (Iterator<JsonNode> it = fieldConfigs.iterator();it.hasNext();) {
				try {
					TrackerLayoutLabelDto field = decodeFieldConfiguration(user, locale, tracker, layout, it.next(), fieldPerms, choiceOptions, valueCombis, statusSpecific, decorator, serviceDeskFieldSettings);
					if (field != null) {
						fields.add(field);
					}
				} catch (Throwable ex) {
					errors.add(ex.getMessage());
				}
			}
			if (errors.size() > 0) {
				throw new IllegalArgumentException(StringUtils.join(errors, '\n'));
			}
		}
		return fields;
	}

	/**
	 * Returns non-abstract tracker types with localized names, sorted by name; only repository
	 * types when typeId is the repository type, otherwise only non-repository types.
	 */
	protected List<NamedDto> getTrackerTypes(Locale locale, Integer typeId, Collection<TrackerTypeDto> types) {
		List<NamedDto> result = Collections.emptyList();
		if (types != null && types.size() > 0) {
			result = new ArrayList<>(types.size());
			for (TrackerTypeDto type : types) {
				if (matches(type, typeId)) {
					result.add(new ReadOnlyNamedDto(type.getId(), trackerManager.getText(locale, "tracker.type." + type.getName(), type.getName())));
				}
			}
			if (result.size() > 1) {
				Collections.sort(result, new NamedDto.NameComparator(locale, false));
			}
		}
		return result;
	}

	/**
	 * Groups matching trackers by scope name, both levels sorted with a locale collator, and
	 * returns one section per path with an "index" per tracker giving its position inside that
	 * section.
	 */
	protected List<Map<String, Object>> getTrackersPerPath(UserDto user, HttpServletRequest request, Locale locale, Integer typeId, Collection<TrackerDto> trackers, Map<TrackerDto, NamedDto> trackerViews) {
		Collator collator = Collator.getInstance(locale);

		// remove repositories or other tracker types if "typeId" is specified
		TreeMap<String, TreeMap<String, Map<String, Object>>> trackersPerPath = new TreeMap<String, TreeMap<String, Map<String, Object>>>(collator);
		if (trackers.size() > 0) {
			// For item trackers with no view chosen, the first default tracker view is offered as
			// the filter.
			ReadOnlyNamedDto defaultFilter = EntityCache.TRACKER_ITEM_TYPE.equals(typeId) ? TrackerViewManager.DEFAULT_TRACKER_VIEWS.get(0) : null;
			// Branches for all trackers are preloaded in one call before the per-tracker hierarchy
			// lookups in the loop.
			branchSupport.preloadTrackerBranches(user, PersistenceUtils.grabIds(trackers));
			for (TrackerDto tracker : trackers) {
				if (matches(tracker, typeId)) {
					NamedDto trackerView = trackerViews != null ? trackerViews.get(tracker) : null;
					NamedDto filter = trackerView != null ? trackerView : defaultFilter;
					// The tracker variable is replaced by its localized copy, so the scope name
					// and name used for grouping below are localized.
					Map<String, Object> trackerInfo = (Map<String, Object>) ResponseViewHandler.prepare(tracker = trackerManager.localize(locale, tracker), "TrackerInfo", user, request, locale, trackerManager.getMessageSource());
					trackerInfo.put("selected", trackerView != null);
					trackerInfo.put("visible", tracker.getVisible());
					if (filter != null) {
						trackerInfo.put("filter", new ReadOnlyNamedDto(filter.getId(), trackerManager.getText(locale, "tracker.view." + filter.getName() + ".label", filter.getName())));
					}

					trackerInfo.put("isBranch", tracker.isBranch() ? Boolean.TRUE : Boolean.FALSE);
					// Branch lists are only built for non-branch trackers and only when the user
					// may view branches in the project.
					if (!tracker.isBranch() && EntityCache.getInstance(user).hasPermission(tracker.getProject(), ProjectPermission.branch_view)) {

						try {
							List<BranchNode> branchNodes = branchSupport.getBranchHierarchy(user, tracker, null);
							branchNodes = BranchNode.flatten(branchNodes);
							List<Map<String, Object>> branchList = new ArrayList<Map<String, Object>>();

							if (branchNodes != null && !branchNodes.isEmpty()) {

								for (BranchNode branchNode : branchNodes) {
									BranchDto branch = branchNode.getBranch();
									Map<String, Object> branchProperties = new HashMap<String, Object>();
									branchProperties.put("id", branch.getId());
									branchProperties.put("name", StringEscapeUtils.escapeHtml(branch.getName()));
									branchProperties.put("level", branchNode.getLevel());
									branchProperties.put("visible", branch.getVisible());

									branchList.add(branchProperties);

								}
								trackerInfo.put("branchList", branchList);
							}
						} catch (AccessRightsException e) {
							logger.warn(e.getMessage());
						}

					}

					TreeMap<String,Map<String, Object>> domain = trackersPerPath.get(tracker.getScopeName());
					if (domain == null) {
						trackersPerPath.put(tracker.getScopeName(), domain = new TreeMap<String, Map<String, Object>>(collator));
					}
					// The id is appended so trackers sharing a name in one scope do not overwrite
					// each other in the map.
					String key = tracker.getName() + "-" + tracker.getId();
					domain.put(key, trackerInfo);
				}
			}
		}

		List<Map<String, Object>> result = Collections.emptyList();
		if (trackersPerPath.size() > 0) {
			result = new ArrayList<Map<String,Object>>(trackersPerPath.size());
			for (Map.Entry<String,TreeMap<String, Map<String, Object>>> entry : trackersPerPath.entrySet()) {
				List<Map<String, Object>> trackerList = new ArrayList<>(entry.getValue().values());
				ListIterator<Map<String, Object>> it = trackerList.listIterator();
				while (it.hasNext()) {
					// previousIndex() after next() is the zero-based position of the element just
					// returned.
					it.next().put("index", Integer.valueOf(it.previousIndex()));
				}
				Map<String, Object> section = new HashMap<>(4);
				section.put("path", entry.getKey());
				section.put("trackers", trackerList);
				result.add(section);
			}
		}
		return result;
	}


	protected boolean matches(TrackerTypeDto type, Integer typeId) {
		if (EntityCache.REPOSITORY_TYPE.equals(typeId)) {
			return TrackerTypeDto.isRepositoryType(type) && !TrackerTypeDto.isAbstract(type);
		}
		return !TrackerTypeDto.isAbstract(type) && !TrackerTypeDto.isRepositoryType(type);
	}

	protected boolean matches(TrackerDto tracker, Integer typeId) {
		if (EntityCache.REPOSITORY_TYPE.equals(typeId)) {
			return tracker instanceof ScmRepositoryDto;
		}
		
		// Review trackers are never offered outside the repository case.
		if (tracker.isA(Arrays.asList(TrackerTypeDto.REVIEW))) {
			return false;
		}
		
		return !(tracker instanceof ScmRepositoryDto);
	}
}
