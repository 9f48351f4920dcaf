package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.controller.servicedesk.ServiceDeskField;
import com.oblavel.codebeamer.controller.support.ResponseViewHandler;
import com.oblavel.codebeamer.controller.support.shared.XSSPreventionTools;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.hierarchy.AggregationRule;
import com.oblavel.codebeamer.manager.hierarchy.DistributionRule;
import com.oblavel.codebeamer.manager.hierarchy.RuleEngine;
import com.oblavel.codebeamer.persistence.dao.WorkflowTransitionDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.LinkedLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyNamedDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.ui.view.table.DocumentListDecorator;
import com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
public class TrackerController extends AbstractJsonController implements IReportSelectorController {

    @Autowired
    private TrackerManager trackerManager;

    @Autowired
    private WorkflowTransitionDao workflowTransitionDao;

    @Autowired
    private RuleEngine ruleEngine;

    public Map<String, String> getChoiceOptions(Locale locale, TrackerItemFieldHandler resolver, TrackerDto tracker,
            Integer statusId, TrackerLayoutLabelDto field, String... additional) {
        Map<String, String> result = Collections.emptyMap();

        // A reference-configurable field gets a static option list only when it is not
        // multiple-select. Member and dynamic choices never get one here and fall through to an
        // empty map unless boolean or date rules apply.
        if (field.isChoiceField() && !field.isMemberChoice() && !field.isDynamicChoice()
                && (!field.isReferenceFieldConfigurationAllowed() || !Boolean.TRUE.equals(field.getMultipleSelection()))) {
            List<? extends NamedDto> options = Collections.emptyList();

            // A non-blank filter replaces the tracker's option map entirely as the source of
            // options.
            if (StringUtils.isNotBlank(field.getFilter())) {
                options = resolver.decodeChoiceValues(field, field.getFilter());
            } else {
                Map<Object, TrackerChoiceOptionDto> optionMap = resolver.getFieldChoiceOptions(tracker, field.getId());
                if (optionMap != null && optionMap.size() > 0) {
                    // The capacity is only a sizing hint. For example, 10 options give an initial
                    // capacity of 5, and the list grows as needed.
                    List<TrackerChoiceOptionDto> choiceOptions = new ArrayList<>(optionMap.size() / 2);

                    if (tracker.isUsingWorkflow() && TrackerItemFieldHandler.STATUS_LABEL_ID.equals(field.getId())) {
                        // only the statuses reachable from the given status via a transition
                        List<WorkflowTransitionDto> transitions = workflowTransitionDao.findByTrackerIdAndFromStatusId(tracker.getId(), statusId);
                        if (transitions != null && transitions.size() > 0) {
                            Set<Integer> targetStatusIds = new HashSet<>(transitions.size());
                            for (WorkflowTransitionDto transition : transitions) {
                                // Transitions without a target status contribute nothing. If no
                                // transition starts from the given status, the list stays empty
                                // and only the extra entries would remain, but those are cleared
                                // below.
                                if (transition.getToStatus() != null) {
                                    targetStatusIds.add(transition.getToStatus().getId());
                                }
                            }
                            // HashSet iteration order is arbitrary. The list is sorted later, so
                            // the final order does not depend on it. Target ids missing from the
                            // option map are skipped.
                            for (Integer targetStatusId : targetStatusIds) {
                                TrackerChoiceOptionDto status = optionMap.get(targetStatusId);
                                if (status != null) {
                                    choiceOptions.add(status);
                                }
                            }
                        }
                        // Extra key/value entries are dropped for workflow status fields, so only
                        // the statuses reachable by a transition can be offered.
                        additional = null;
                    } else {
                        for (Map.Entry<Object, TrackerChoiceOptionDto> option : optionMap.entrySet()) {
                            // Only entries with Integer keys are real options. Entries under other
                            // key types are left out of the choice list.
                            if (option.getKey() instanceof Integer) {
                                choiceOptions.add(option.getValue());
                            }
                        }
                    }
                    options = choiceOptions;
                }
            }

            // The capacity counts one slot per key/value pair. For example, 4 options and 6 extra
            // strings give 4 + 3 = 7.
            result = new LinkedHashMap<>(options.size() + (additional != null ? additional.length / 2 : 0));

            // additional entries are given as key/value pairs
            if (additional != null && additional.length % 2 == 0) {
                for (int i = 0; i < additional.length; i += 2) {
                    result.put(additional[i], additional[i + 1]);
                }
            }

            if (options != null && options.size() > 0) {
                // Sorting relies on the natural ordering of the option DTOs and changes the list
                // in place. The labels are inserted in that sorted order into the LinkedHashMap.
                Collections.sort(options);
                for (NamedDto option : options) {
                    // The localized label falls back to the raw option name when no message key
                    // exists.
                    result.put(option.getId().toString(), trackerManager.getText(locale, "tracker.choice." + option.getName() + ".label", option.getName()));
                }
            }
        } else if (field.isBooleanField()) {
            result = getBooleanOptions(locale, additional);
        } else if (field.getInputType() == 3) {
            result = getDateOptions(locale, additional);
        }

        return result;
    }

    public List<NamedDto> getFlagsList(Locale locale) {
        Set<TrackerItemDto.Flag> flags = EnumSet.allOf(TrackerItemDto.Flag.class);
        List<NamedDto> result = new ArrayList<>(flags.size());

        // These flags are removed from the generic loop and two of them are added back first with
        // fixed positions. The Aggregated flag is never offered.
        flags.remove(TrackerItemDto.Flag.Deleted);
        flags.remove(TrackerItemDto.Flag.Aggregated);
        flags.remove(TrackerItemDto.Flag.InProgress);

        // the deleted flag is shown as "Obsolete"
        result.add(new ReadOnlyNamedDto(Integer.valueOf(TrackerItemDto.Flag.Deleted.bit()), trackerManager.getText(locale, "issue.flag.Obsolete.label", "Obsolete")));
        result.add(new ReadOnlyNamedDto(Integer.valueOf(TrackerItemDto.Flag.InProgress.bit()), trackerManager.getText(locale, "issue.flag." + TrackerItemDto.Flag.InProgress.name() + ".label", TrackerItemDto.Flag.InProgress.name())));

        for (TrackerItemDto.Flag flag : flags) {
            result.add(new ReadOnlyNamedDto(Integer.valueOf(flag.bit()), trackerManager.getText(locale, "issue.flag." + flag.name() + ".label", flag.name())));
        }

        return result;
    }

    public Map<String, Object> getFieldConfig(HttpServletRequest request, UserDto user, TrackerDto tracker,
            TrackerLayoutDto layout, TrackerLayoutLabelDto field, TrackerSimpleLayoutDecorator decorator,
            DocumentListDecorator docListDecorator, ServiceDeskField serviceDeskField) {

        Locale locale = request.getLocale();

        // A table overrides the field's own input type. Reference configuration overrides both
        // just below.
        int type = field.isTable() ? 12 : field.getInputType(); // tables got a special input type
        String typeName = null;
        String typeClass = "fixedType";

        boolean referenceConfig = field.isReferenceFieldConfigurationAllowed();
        if (referenceConfig) {
            type = 6;
        }

        boolean listable = isListable(field);
        boolean computable = isComputable(field);
        boolean userDefined = field.isUserDefined() || field.isTableColumn();
        boolean limitable = userDefined && (type == 1 || type == 2 || type == 11 || type == 0 || type == 10);
        boolean formatable = userDefined && (type == 1 || type == 2);
        // Resizing starts out tied to the limit rule, and the branches below may change either one
        // independently.
        boolean resizeable = limitable;
        boolean combinable = referenceConfig || field.isCountryField() || field.isLanguageField() || field.isBooleanField();
        boolean demandable = true;
        boolean accessControl = true;
        boolean aggregation = false;
        boolean distribution = false;
        boolean removable = false;
        boolean multiValue = false;
        boolean multiColumn = false;

        switch (field.getId()) {
        // The default branch covers every field id not listed in the cases below, and it is where
        // custom fields and table columns are handled.
        default:
            if (field.isTableColumn()) {
                typeClass = "allTypes";
                removable = true;
                if (field.getFormula() != null) {
                    limitable = false;
                } else {
                    // Multi-value is only offered when the column has no formula and its type
                    // falls in the range 5 to 9 inclusive.
                    multiValue = type >= 5 && type <= 9;
                }
                TrackerLayoutLabelDto table = layout.getField(TrackerLayoutLabelDto.getTableId(TrackerLayoutLabelDto.getTableIndex(field.getId())));
                // Columns of a table with no column count are excluded from access control.
                if (table != null && (table.getCols() == null || table.getCols() == 0)) {
                    accessControl = false;
                }
            } else if (field.isUserDefined() || field.isChoiceField()) {
                aggregation = true;
                distribution = true;
                if (field.isUserDefined()) {
                    typeClass = "simpleTypes";
                    removable = true;
                    multiValue = field.isCountryField() || field.isLanguageField();
                    multiColumn = multiValue || resizeable;
                } else if (!TrackerLayoutLabelDto.isUserReferenceField(field.getId()) && !field.isForeignKey()) {
                    typeClass = "choiceTypes";
                    // Only choice fields with a non-negative choice index can be removed.
                    removable = TrackerLayoutLabelDto.getChoiceFieldIndex(field.getId()) >= 0;
                    multiValue = true;
                    multiColumn = true;
                }

                // A formula or boolean type undoes the capabilities granted above. Formula fields
                // lose aggregation and distribution as well.
                if (field.getFormula() != null) {
                    limitable = false;
                    aggregation = false;
                    distribution = false;
                    multiValue = false;
                } else if (field.isBooleanField()) {
                    limitable = false;
                    resizeable = false;
                    multiValue = false;
                    multiColumn = false;
                }

            } else if (field.isTable()) {
                multiColumn = true;
                removable = true;
            }
            break;
        case 0:
            demandable = false;
            break;
        case 1:
            type = 7;
            typeName = getTypeName(locale, tracker);
            accessControl = false;
            demandable = false;
            break;
        // There is no break here on purpose. This id also gets every setting of the next case.
        case 7:
            demandable = false;
        case 2:
            type = 6;
            combinable = true;
            distribution = true;
            aggregation = true;
            break;
        case 4:
        case 29:
            demandable = false;
            break;
        case 5:
        case 32:
            referenceConfig = false;
            multiValue = true;
            multiColumn = true;
            distribution = true;
            aggregation = true;
            break;
        case 6:
        case 75:
            typeName = trackerManager.getText(locale, "user.label", "User");
            referenceConfig = false;
            demandable = false;
            break;

        case 9:
        case 8:
            aggregation = true;
            distribution = true;
            break;

        case 10:
        case 11:
        case 19:
            limitable = true;
            aggregation = true;
            distribution = true;
            break;
        // There is no break here on purpose. This id shares the next case's type and label but is
        // also not demandable.
        case 76:
            demandable = false;
        case 82:
            type = 7;
            typeName = trackerManager.getText(locale, "tracker.type." + tracker.getItemName(), tracker.getItemName());
            combinable = false;
            break;
        case 74:
        case 81:
            demandable = false;
            break;
        case 79:
            type = 7;
            typeName = trackerManager.getText(locale, "tracker.type." + tracker.getItemName() + ".plural", tracker.getItemName() + "s");
            accessControl = false;
            demandable = false;
            break;
        case 80:
            type = 10;
            break;
        case 83:
            type = 5;
            referenceConfig = false;
            demandable = false;
            break;
        case 88:
            referenceConfig = false;
            demandable = false;
            accessControl = false;
            break;
        }

        // Only ids whose case sets no label get the generic localized name of their value type.
        if (typeName == null) {
            typeName = TrackerLayoutLabelDto.getTypeName(type);
            typeName = trackerManager.getText(locale, "tracker.field.valueType." + typeName + ".label", typeName);
        }

        // linked field cannot be removed from here
        if (field instanceof LinkedLayoutLabelDto) {
            removable = false;
        }

        Map<String, Object> config = new LinkedHashMap<>(32);

        config.put("id", field.getId());

        config.put("class", field.isTable() ? "table" : field.isTableColumn() ? "tableColumn" : "trackerField");

        config.put("offset", field.getOffset());
        config.put("property", StringUtils.defaultString(field.getProperty(), "--"));
        config.put("type", type);
        config.put("typeName", typeName);
        config.put("typeClass", typeClass);
        config.put("name", TrackerItemFieldHandler.getRestFieldName(field));

        config.put("label", field.getLabel());
        config.put("title", field.getTitle());

        // inject I18N
        config.put("displayLabel", trackerManager.getText(locale, "tracker.field." + field.getLabel() + ".label", field.getLabel()));
        config.put("displayTitle", field.getTitle() != null ? trackerManager.getText(locale, "tracker.field." + field.getTitle() + ".label", field.getTitle()) : null);

        config.put("description", field.getDescription());

        config.put("formatable", formatable);
        config.put("multiValue", multiValue);
        // The multiple-selection flag is exposed only where it applies, and is null otherwise.
        config.put("multiple", (formatable || multiValue || field.isTable()) ? field.getMultipleSelection() : null);
        config.put("choosable", field.isChoiceField() && !field.isUserReferenceField());
        config.put("referenceConfig", referenceConfig);
        config.put("refType", field.getReferenceType());
        config.put("memberType", field.getMemberType());
        config.put("combinable", combinable);
        config.put("dependsOn", field.getDependsOn());
        config.put("matchAny", field.getBoolean("matchAny"));

        config.put("demandable", demandable);
        config.put("hidden", field.getHidden() != null ? field.getHidden() : Boolean.FALSE);
        config.put("required", field.getRequired());
        // For fields that are not demandable, both the status-dependent required rules and the
        // defaults are null rather than computed.
        config.put("requiredIn", demandable ? getFieldRequiredIn(field, layout.getDefaultsPerStatusAndField()) : null);
        config.put("statusSpecific", demandable ? getFieldDefaultsAndFilter(request, user, tracker, field, layout.getDefaultsPerStatusAndField(), decorator) : null);

        config.put("computable", computable);
        config.put("formula", field.getFormula());

        config.put("resizeable", resizeable);
        boolean multiLine = type == 0 || type == 10;
        config.put("multiLine", multiLine);
        // Rows and colspan are never reported below 1. Null or 0 both give 1.
        config.put("rows", (field.getRows() != null && field.getRows() > 1) ? field.getRows() : 1);
        config.put("cols", field.getCols());

        config.put("multiColumn", multiColumn);
        config.put("colspan", (field.getColspan() != null && field.getColspan() > 1) ? field.getColspan() : 1);

        config.put("limitable", limitable);
        config.put("minValue", renderFieldValue(field, decorator, field.getMinValue()));
        config.put("maxValue", renderFieldValue(field, decorator, field.getMaxValue()));

        // A field counted as never listable stays unlisted whatever its own setting. Otherwise
        // only an explicit FALSE hides it.
        config.put("listable", listable && !Boolean.FALSE.equals(field.getListable()));
        config.put("neverListable", !listable);
        config.put("accessControl", accessControl);
        // Without its own setting, the field reports access mode 2.
        config.put("accessCtrl", field.getAccessCtrl() != null ? field.getAccessCtrl() : Integer.valueOf(2));
        config.put("accessSameAs", getSameAccessAsField(locale, layout, field));
        config.put("accessPerms", getFieldAccessPermissions(field, layout.getDefaultsPerStatusAndField()));
        config.put("editableAtAll", TrackerLayoutLabelDto.isEditableAtAll(field.getId()));
        config.put("removable", removable);

        // break row flag make no sense for any table column
        config.put("newline", field.isTableColumn() ? null : field.getBreakRow());

        config.put("propagateSuspected", field.getPropagateSuspected());
        config.put("reversedSuspect", field.getReversedSuspect());
        config.put("bidirectionalSuspect", field.getBidirectionalSuspect());

        config.put("propagateDependencies", field.getPropagateDependencies());

        config.put("defaultReferenceVersionType", field.getDefaultReferenceVersionType() != null ? field.getDefaultReferenceVersionType().name() : TrackerLayoutLabelDto.DefaultReferenceVersionType.NONE.name());
        config.put("builtInReferenceField", isBuiltInReferenceField(tracker, field));
        config.put("disableEditingFieldName", isDisabledBuiltInFieldName(tracker, field));

        config.put("omitSuspectedChange", field.getOmitSuspectedChange());
        config.put("omitMerge", field.getOmitMerge());

        // The rule entries are present only when the switch above enabled them. Otherwise the keys
        // are missing, not null.
        if (aggregation) {
            config.put("aggregate", getRuleInfo(locale, field, ruleEngine.getRule(AggregationRule.class, field.getAggregationRuleId())));
        }
        if (distribution) {
            config.put("distribute", getRuleInfo(locale, field, ruleEngine.getRule(DistributionRule.class, field.getDistributionRuleId())));
        }

        //service desk fields
        if (serviceDeskField != null) {
            config.put("serviceDeskLabel", serviceDeskField.getLabel());
            config.put("serviceDeskDescription", serviceDeskField.getDescription());
        }

        // field admin info
        Map<String, Object> info = null;
        ArtifactDto adminInfo = field.getAdminInfo();
        if (adminInfo != null) {
            // The decorator must be initialized with the admin info row before its comment is
            // read.
            docListDecorator.initRow(adminInfo, 0, 0);
            // The cast assumes the prepared view is a mutable map, since a comment entry is added
            // to it.
            info = (Map<String, Object>) ResponseViewHandler.prepare(adminInfo, "ObjectAdminInfo", user, request, locale, trackerManager.getMessageSource());
            info.put("comment", docListDecorator.getComment());
        }
        config.put("info", info);

        return config;
    }

    /**
     * Null and empty strings are returned unchanged. Only non-empty text is stripped of script
     * code and HTML-encoded.
     */
    private String getSafeStringValue(String value) {
        String result = value;
        if (StringUtils.isNotEmpty(result)) {
            result = XSSPreventionTools.removeXSSCodeAndHtmlEncode(result);
        }
        return result;
    }

}
