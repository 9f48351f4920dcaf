package com.oblavel.codebeamer.controller;
import com.fasterxml.jackson.databind.JsonNode;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.dndupload.UploadStorage;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.EntityReferenceManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.hierarchy.AggregationRule;
import com.oblavel.codebeamer.manager.hierarchy.DistributionRule;
import com.oblavel.codebeamer.manager.hierarchy.HierarchyRule;
import com.oblavel.codebeamer.manager.hierarchy.RuleEngine;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.BasicLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.DescribeableDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.NodeHierarchy;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyLabelIdTranslator;
import com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class TrackerController extends AbstractJsonController implements IReportSelectorController {

	public static final Logger logger = Logger.getLogger(TrackerController.class);

	/**
	 * The first 11 entries of ALL_TYPES. getRuleClasses builds one rule list per entry under its
	 * numeric key.
	 */
	public static final List<Integer> SIMPLE_TYPES = Collections.unmodifiableList(TrackerController.ALL_TYPES.subList(0, 11));

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private TrackerDao trackerDao;

    @Autowired
    private EntityReferenceManager entityReferenceManager;

    @Autowired
    private RuleEngine ruleEngine;

    /**
     * @return the status-specific default values and filters of the field.
     */
    protected List<Map<String, Object>> getFieldDefaultsAndFilter(HttpServletRequest request, UserDto user, TrackerDto tracker, TrackerLayoutLabelDto field, Map<Integer, Map<Integer, TrackerLayoutLabelDto>> statusSpecific, TrackerSimpleLayoutDecorator decorator) {
        List<Map<String, Object>> result = Collections.emptyList();
        if (field != null && field.getId() != null && statusSpecific != null) {
            boolean references = TrackerItemFieldHandler.fieldIsReference(field);
            // One map per status that has a default value, filter or flags for this field.
            // Statuses without such settings are left out, and an empty list is returned if the
            // field has no id or there is no status map.
            result = new ArrayList<Map<String, Object>>(statusSpecific.size());
            for (Map.Entry<Integer, Map<Integer, TrackerLayoutLabelDto>> status : statusSpecific.entrySet()) {
                TrackerLayoutLabelDto fieldSpecific = (status.getValue() != null) ? status.getValue().get(field.getId()) : null;
                if (fieldSpecific != null && (fieldSpecific.getDefaultValue() != null || fieldSpecific.getFilter() != null || fieldSpecific.getFlags() != null)) {
                    Map<String, Object> values = new HashMap<String, Object>(8);
                    values.put("status", status.getKey());
                    values.put("flags", fieldSpecific.getFlags());
                    // Reference fields are decoded through the entity reference manager. Other
                    // fields are only re-rendered for input types 1, 2 and 11.
                    if (references) {
                        values.put("defaultValue", entityReferenceManager.decodeReferenceFieldValues(user, request, tracker.getId(), field, fieldSpecific.getDefaultValue(), null));
                        values.put("filter", entityReferenceManager.decodeReferenceFieldValues(user, request, tracker.getId(), field, fieldSpecific.getFilter(), null));
                    } else {
                        values.put("defaultValue", renderFieldValue(field, decorator, fieldSpecific.getDefaultValue()));
                        values.put("filter", renderFieldValue(field, decorator, fieldSpecific.getFilter()));
                    }
                    result.add(values);
                }
            }
        }
        return result;
    }

    /**
     * Sets status-specific default values and filters.
     */
    protected void setFieldDefaultsAndFilter(TrackerLayoutLabelDto field, Map<Integer, Map<Integer, TrackerLayoutLabelDto>> statusSpecific, JsonNode values, TrackerSimpleLayoutDecorator decorator) throws IllegalArgumentException {
        if (field != null && statusSpecific != null && values != null && values.isArray() && values.size() > 0) {
            // Message prefix of the form "<field label>.<Status label>[". The status node and "]."
            // are appended when an error is reported.
            String statusText = decorator.getText("tracker.field." + field.getLabel() + ".label", field.getLabel()) + "." + decorator.getText("issue.status.label", "Status") + "[";
            String errorcode = "tracker.view.advanced.value.not." + TrackerLayoutLabelDto.getTypeName(field.getInputType());
            for (Iterator<JsonNode> it = values.iterator(); it.hasNext();) {
                JsonNode value = it.next();
                if (value != null) {
                    JsonNode status = value.get("status");
                    JsonNode defaultValue = value.get("defaultValue");
                    JsonNode filter = value.get("filter");
                    JsonNode flags = value.get("flags");
                    // An entry is stored only if it has a status and at least one of: positive
                    // flags, a non-empty filter, or a non-empty default value. Entries with
                    // nothing set are skipped and leave any existing status-specific field
                    // untouched.
                    if (status != null && ((flags != null && flags.asInt() > 0) || (filter != null && ((filter.isArray() && filter.size() > 0) || StringUtils.isNotEmpty(filter.asText()))) || (defaultValue != null && ((defaultValue.isArray() && defaultValue.size() > 0) || StringUtils.isNotEmpty(defaultValue.asText()))))) {
                        // set status-specific values
                        TrackerLayoutLabelDto fieldSpecific = getStatusSpecific(statusSpecific, field, getInteger(status, "id"));
                        // Zero or negative flags are stored as null rather than 0.
                        fieldSpecific.setFlags((flags != null && flags.asInt() > 0) ? Integer.valueOf(flags.asInt()) : null);
                        // Any failure while encoding or parsing becomes an
                        // IllegalArgumentException with a localized message naming the field, the
                        // status and the part (filter or default value).
                        try {
                            fieldSpecific.setFilter(parseFieldValue(field, decorator, encodeFieldValue(filter)));
                        } catch (Throwable ex) {
                            throw new IllegalArgumentException(decorator.getText(errorcode, "{0}: Value is illegal.", statusText + status + "]." + decorator.getText("tracker.field.filter.label", "Filter")));
                        }
                        try {
                            fieldSpecific.setDefaultValue(parseFieldValue(field, decorator, encodeFieldValue(defaultValue)));
                        } catch (Throwable ex) {
                            throw new IllegalArgumentException(decorator.getText(errorcode, "{0}: Value is illegal.", statusText + status + "]. " + decorator.getText("tracker.field.defaultValue.label", "Default Value")));
                        }
                    }
                }
            }
        }
    }

    /**
     * @param field a field to check whether it references another field to copy its permissions from.
     * @return <code>null</code> if the field is not referencing any other field,
     *    or a map describing the referenced field.
     */
    protected Map<String, Object> getSameAccessAsField(Locale locale, TrackerLayoutDto layout, TrackerLayoutLabelDto field) {
        Map<String, Object> result = null;
        Integer sameAccessAs = field.getSameAccessAsField();
        if (sameAccessAs != null) {
            result = new LinkedHashMap<String, Object>(8);
            result.put("id", sameAccessAs);
            TrackerLayoutLabelDto aclField = layout.getField(sameAccessAs);
            if (aclField != null) {
                result.put("name", aclField.getName());
                result.put("label", aclField.getLabel());
                result.put("displayLabel", trackerManager.getText(locale, "tracker.field." + aclField.getLabel() + ".label", aclField.getLabel()));
                // check cycles
                Set<Integer> stack = new TreeSet<Integer>();
                stack.add(field.getId());
                // Follows the same-access-as chain starting at the referenced field. The first id
                // that is already in the set (the start field included) marks a cycle; the walk
                // stops when the chain leads to no field in the layout.
                do {
                    if (!stack.add(aclField.getId())) {
                        result.put("cyclic", Boolean.TRUE);
                        return result;
                    }
                } while ((aclField = layout.getField(aclField.getSameAccessAsField())) != null);
            } else {
                result.put("name", TrackerItemPropertyLabelIdTranslator.getInstance().getProperty(sameAccessAs));
                result.put("broken", Boolean.TRUE);
            }
        }
        return result;
    }

    /**
     * @return the field access permissions per status.
     */
    protected List<Map<String, Object>> getFieldAccessPermissions(TrackerLayoutLabelDto field, Map<Integer, Map<Integer, TrackerLayoutLabelDto>> statusSpecific) {
        List<Map<String, Object>> result = Collections.emptyList();
        Map<Integer, List<Map<String, Object>>> permissionsPerStatus = new HashMap<Integer, List<Map<String, Object>>>();
        if (statusSpecific != null) {
            for (Map.Entry<Integer, Map<Integer, TrackerLayoutLabelDto>> status : statusSpecific.entrySet()) {
                TrackerLayoutLabelDto fieldSpecific = (status.getValue() != null) ? status.getValue().get(field.getId()) : null;
                if (fieldSpecific != null && fieldSpecific.getAccessPermissions() != null) {
                    List<Map<String, Object>> permissions = Collections.emptyList();
                    Collection<? extends AccessPermissionDto> accessPerms = fieldSpecific.getAccessPermissions();
                    if (accessPerms != null && accessPerms.size() > 0) {
                        // DEFAULT_PERMS means "use the default permissions". This is reported as
                        // {"default": true} only for a real status; for the null
                        // (status-independent) key it becomes an empty list.
                        if (accessPerms.contains(TrackerLayoutLabelDto.DEFAULT_PERMS)) {
                            if (status.getKey() != null) {
                                permissions = Collections.singletonList(Collections.singletonMap("default", Boolean.TRUE));
                            }
                        } else {
                            permissions = describeAccessPermissions(accessPerms);
                        }
                    }
                    // A status whose permission collection is empty is still listed, with an empty
                    // permission list.
                    permissionsPerStatus.put(status.getKey(), permissions);
                }
            }
        }
        if (permissionsPerStatus.size() > 0) {
            result = new ArrayList<Map<String, Object>>(permissionsPerStatus.size());
            for (Map.Entry<Integer, List<Map<String, Object>>> status : permissionsPerStatus.entrySet()) {
                Map<String, Object> statusPerms = new HashMap<String, Object>(4);
                statusPerms.put("status", status.getKey());
                statusPerms.put("permissions", status.getValue());
                result.add(statusPerms);
            }
        }
        return result;
    }

    /**
     * Sets the field access permissions.
     */
    protected void setFieldAccessPermissions(TrackerLayoutLabelDto field, int accessCtrl, JsonNode permsPerStatus, List<TrackerLayoutLabelDto> fieldPerms) {
        if (field != null && fieldPerms != null && accessCtrl > 0 && permsPerStatus != null && permsPerStatus.isArray() && permsPerStatus.size() > 0) {
            for (Iterator<JsonNode> it = permsPerStatus.iterator(); it.hasNext();) {
                JsonNode statusAndPerms = it.next();
                JsonNode status = statusAndPerms != null ? statusAndPerms.get("status") : null;
                if (status != null) {
                    Integer statusId = status.isNull() ? null : Integer.valueOf(status.asInt());
                    // With accessCtrl 2 every status is stored. Otherwise only the
                    // status-independent entry (null status) is kept and the others are ignored.
                    if (statusId == null || accessCtrl == 2) {
                        List<AccessPermissionDto> accessPerms = Collections.emptyList();
                        JsonNode permissions = statusAndPerms.get("permissions");
                        if (permissions != null && permissions.isArray() && permissions.size() > 0) {
                            accessPerms = new ArrayList<AccessPermissionDto>(permissions.size());
                            for (Iterator<JsonNode> pit = permissions.iterator(); pit.hasNext();) {
                                JsonNode permission = pit.next();
                                if (permission != null) {
                                    // decode default permissions
                                    JsonNode dflt = permission.get("default");
                                    if (dflt != null && dflt.asBoolean()) { // default
                                        // The default marker is kept only for a concrete status.
                                        // For the null status it is dropped, matching how
                                        // getFieldAccessPermissions reports it.
                                        if (statusId != null) {
                                            accessPerms.add(TrackerLayoutLabelDto.DEFAULT_PERMS);
                                        }
                                        continue;
                                    }
                                    // decode role/field/access
                                    JsonNode role = permission.get("role");
                                    JsonNode mfld = permission.get("field");
                                    JsonNode access = permission.get("access");
                                    // A permission needs a role or a field, plus an access value.
                                    // Incomplete entries are silently skipped.
                                    if ((role != null || mfld != null) && access != null) {
                                        accessPerms.add(new AccessPermissionDto((role != null) ? Integer.valueOf(role.asInt()) : null, (mfld != null) ? Integer.valueOf(mfld.asInt()) : null,  access.asInt()));
                                    }
                                }
                            }
                        }
                        // A new per-status entry is appended to fieldPerms each time. Duplicate
                        // status ids in the input yield duplicate entries.
                        TrackerLayoutLabelDto fieldStatusPerms = new TrackerLayoutLabelDto();
                        fieldStatusPerms.setId(field.getId());
                        fieldStatusPerms.setStatusId(statusId);
                        fieldStatusPerms.setAccessCtrl(accessCtrl);
                        fieldStatusPerms.setAccessPermissions(accessPerms);
                        fieldPerms.add(fieldStatusPerms);
                    }
                }
            }
        }
    }

    /**
     * @return a JSON description of the specified rule applied to the field.
     */
    protected Map<String, Object> getRuleInfo(Locale locale, TrackerLayoutLabelDto field, HierarchyRule rule) {
        Map<String, Object> result = new LinkedHashMap<String, Object>(4);
        // The rule class picks the UI rule list: "status" for the status field, "choice" for
        // multi-select non-foreign-key choice fields, and "type" for everything else.
        String ruleClass = "type";
        if (TrackerItemFieldHandler.STATUS_LABEL_ID.equals(field.getId())) {
            ruleClass = "status";
        } else if (field.isChoiceField() && !field.isForeignKey() && Boolean.TRUE.equals(field.getMultipleSelection())) {
            ruleClass = "choice";
        }
        result.put("class", ruleClass);
        // A rule that does not apply to this field is shown as no rule, with a null id and "--".
        if (rule != null && rule.isApplicable(field)) {
            result.put("id", rule.getId());
            result.put("name", trackerManager.getText(locale, "tracker.rule." + rule.getId() + ".label", rule.getName()));
            result.put("tooltip", trackerManager.getText(locale, "tracker.rule." + rule.getId() + ".tooltip", rule.getDescription()));
        } else {
            result.put("id", null);
            result.put("name", "--");
        }
        return result;
    }

    /**
     * @return a map of supporting rules per target key, one for aggregation and one for distribution.
     */
    protected Map<String, Map<String, List<? extends HierarchyRule>>> getRuleClasses(TrackerLayoutLabelDto status, Collection<HierarchyRule> rules) {
        Map<String, List<? extends HierarchyRule>> aggregation = new HashMap<String, List<? extends HierarchyRule>>();
        Map<String, List<? extends HierarchyRule>> distribution = new HashMap<String, List<? extends HierarchyRule>>();
        if (status != null) {
            aggregation.put("status", ruleEngine.findRules(AggregationRule.class, status));
            distribution.put("status", ruleEngine.findRules(DistributionRule.class, status));
        }
        // A representative multi-select choice field (choice field id 0) is used to find the rules
        // that apply to choice fields in general.
        TrackerLayoutLabelDto choice = new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getChoiceFieldId(0));
        choice.setMultipleSelection(Boolean.TRUE);
        aggregation.put("choice", ruleEngine.findRules(AggregationRule.class, choice));
        distribution.put("choice", ruleEngine.findRules(DistributionRule.class, choice));
        // Simple types are matched against the given rules by supports(dataType). Rules that are
        // neither aggregation nor distribution rules are ignored.
        for (Integer dataType : SIMPLE_TYPES) {
            List<AggregationRule> aggregationRules = new ArrayList<AggregationRule>();
            List<DistributionRule> distributionRules = new ArrayList<DistributionRule>();
            for (HierarchyRule rule : rules) {
                if (rule.supports(dataType)) {
                    if (rule instanceof AggregationRule) {
                        aggregationRules.add((AggregationRule) rule);
                    } else if (rule instanceof DistributionRule) {
                        distributionRules.add((DistributionRule) rule);
                    }
                }
            }
            aggregation.put(dataType.toString(), aggregationRules);
            distribution.put(dataType.toString(), distributionRules);
        }
        Map<String, Map<String, List<? extends HierarchyRule>>> ruleClasses = new HashMap<String, Map<String,List<? extends HierarchyRule>>>(4);
        ruleClasses.put("distribution", distribution);
        ruleClasses.put("aggregation", aggregation);
        return ruleClasses;
    }

    protected String renderFieldValue(TrackerLayoutLabelDto field, TrackerSimpleLayoutDecorator decorator, String value) {
        // Blank values become null. Only input types 1, 2 and 11 are converted through the
        // decorator; all others pass through trimmed.
        if ((value = StringUtils.trimToNull(value)) != null && (field.getInputType() == 1 || field.getInputType() == 2 || field.getInputType() == 11)) {
            value = decorator.renderEncodedValue(field, value, false);
        }
        return value;
    }

    protected String parseFieldValue(TrackerLayoutLabelDto field, TrackerSimpleLayoutDecorator decorator, String value) throws ParseException {
        // Inverse of renderFieldValue: decodes the displayed value for input types 1, 2 and 11 and
        // re-encodes it for storage. A parse failure propagates as ParseException.
        if ((value = StringUtils.trimToNull(value)) != null && (field.getInputType() == 1 || field.getInputType() == 2 || field.getInputType() == 11)) {
            value = TrackerLayoutLabelDto.encodeString(decorator.decodeFieldValue(field, value));
        }
        return value;
    }

    /**
     * @return the field access control types with localized names and tooltips.
     */
    protected List<DescribeableDto> getFieldAccessControlTypes(Locale locale) {
        List<DescribeableDto> result = new ArrayList<DescribeableDto>(FIELD_ACL_TYPES.size());
        for (NamedDto type : FIELD_ACL_TYPES) {
            result.add(new DescribeableDto(type.getId(), trackerManager.getText(locale, "tracker.field.permissions." +  type.getName() + ".label", type.getName()), trackerManager.getText(locale, "tracker.field.permissions." +  type.getName() + ".tooltip", ""), ""));
        }
        return result;
    }

    /**
     * @return <code>true</code> if the field is a built-in reference field of the tracker's type.
     */
    protected boolean isBuiltInReferenceField(TrackerDto tracker, TrackerLayoutLabelDto field) {
        if (field != null && field.getProperty() != null) {
            Map<String, String> fieldNames = builtInReferenceFieldNamesByTrackerType.get(tracker.getType());
            if (fieldNames != null && fieldNames.containsKey(field.getProperty())) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return <code>true</code> if editing built-in field names is disabled and the field is
     *      a built-in reference field that still has its built-in name.
     */
    protected boolean isDisabledBuiltInFieldName(TrackerDto tracker, TrackerLayoutLabelDto field) {
        // The built-in name lock applies only when the test management config disables editing
        // built-in field names.
        if (!Config.getTestManagementConfig().isDisableEditingBuiltInFieldsName()) {
            return false;
        }
        if (field != null && field.getProperty() != null) {
            Map<String, String> fieldNames = builtInReferenceFieldNamesByTrackerType.get(tracker.getType());
            if (fieldNames != null && fieldNames.containsKey(field.getProperty())) {
                // Locked only while the field still has its built-in name; after a rename it can
                // be edited.
                return fieldNames.get(field.getProperty()).equals(field.getName());
            }
        }
        return false;
    }

	@Override
	protected Logger getLogger() {
		return logger;
	}

	@RequestMapping(value = "/trackers/ajax/nextCustomFieldId.spr", method = RequestMethod.GET)
	@ResponseBody
	public Integer getNextCustomFieldId(@RequestParam(value = "type") String type, @RequestParam(value = "tracker_id") Integer trackerId) {
		final boolean customField = type.equalsIgnoreCase("customField");
		final boolean customTableField = type.equalsIgnoreCase("customTable");
		final boolean choiceListField = type.equalsIgnoreCase("choiceList");

		// Any other type value is answered with -1 and no lookup is done.
		if (!customField && !customTableField && !choiceListField) {
			return -1;
		}

		int maxId = -1;

		List allTrackerToCheck;
		// The tracker and all its descendants share one id space for new fields, so the maximum is
		// taken over the whole subtree. A tracker missing from the hierarchy is checked on its
		// own.
		NodeHierarchy.Node currentTrackerNode = trackerDao.getTrackerInHierarchy(trackerId);
		if (currentTrackerNode != null) {
			allTrackerToCheck = currentTrackerNode.getDescendants(true);
		} else {
			allTrackerToCheck = new ArrayList<NamedDto>();
			allTrackerToCheck.add(new NamedDto(trackerId));
		}

		for(Object node : allTrackerToCheck) {
			BasicLayoutDto layout = trackerManager.getBasicLayout(((IdentifiableDto) node).getId());
			List<TrackerLayoutLabelDto> fields = layout.getFields();
			for (TrackerLayoutLabelDto field : fields) {
				boolean relatedField = false;
				if (customField) {
					if (field.isUserDefined()) {
						relatedField = true;
					}
				} else if (customTableField) {
					if (field.isTable()) {
						relatedField = true;
					}
				} else {
					if (field.isUserDefinedChoiceField()) {
						relatedField = true;
					}
				}

				if (relatedField && (maxId < field.getId())) {
					maxId = field.getId();
				}
			}
		}

		// No matching field in the tracker or any descendant: start from the base id of the field
		// kind. Otherwise step past the highest id found, table fields by 1000000 so each table
		// keeps its own id block (e.g. 1000000 becomes 2000000).
		if (maxId == -1) {
			// no such field yet: start from the base id of the field kind
			maxId = customField ? 10000 : (customTableField ? 1000000 : 1000);
		} else {
			if (customTableField) {
				maxId += 1000000;
			} else {
				++maxId;
			}
		}

		return maxId;
	}

	private boolean validateTrackerIcon(HttpServletRequest request, UserDto user, String uploadConversationId) {
		UploadStorage storage = UploadStorage.getInstance();
		UploadStorage.UploadConversation uploads = storage.getConversation(user, uploadConversationId, null);

		// Every uploaded file in the conversation must be a readable image no larger than 128x128
		// pixels. The first failure records a localized error and ends the check.
		if (uploads != null && !uploads.isEmpty()) {
			for (Map.Entry<String, File> entry : uploads.getFilesMap().entrySet()) {
				try {
					BufferedImage image = ImageIO.read(entry.getValue());

					// ImageIO.read returns null for unsupported formats. The resulting
					// NullPointerException is caught below and reported as an invalid format.
					if (image.getWidth() > 128 || image.getHeight() > 128) {
						GlobalMessages.getLocalMessages(request).error("tracker.image.too.large.error");
						return false;
					}
				} catch (Exception e) {
					logger.warn("Error while validating tracker icon", e);
					GlobalMessages.getLocalMessages(request).error("tracker.image.invalid.format.error");
					return false;
				}
			}
		}

		return true;
	}
}
