/*
 * Records one configuration change as an action, an old and a new display string, and a map of
 * extra data, so that a tracker history audit trail can list it. The ChangeAction enum holds the
 * logic for each kind of change. isDifferent compares a before map and an after map of field
 * settings, read under the string keys of TrackerFieldConfig. obtainValue turns a DTO into the
 * text shown for one side of the change. A caller can test each action's isDifferent on the two
 * maps, then call obtainValue on the before and after DTOs to fill oldValue and newValue. The
 * tracker-level constants, the transition constants and FIELD_CREATED answer false and null in
 * both methods, so only the other field constants derive anything here.
 */
package com.oblavel.codebeamer.wiki.plugins.trackerhistoryaudittrail;

import com.oblavel.codebeamer.controller.TrackerController;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.manager.hierarchy.AggregationRule;
import com.oblavel.codebeamer.manager.hierarchy.DistributionRule;
import com.oblavel.codebeamer.manager.hierarchy.RuleEngine;
import com.oblavel.codebeamer.persistence.dto.TrackerFieldDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyNamedDto;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;

/**
 * Generic container for corresponding items which describe a change of the configuration both the state of before and euqivalent
 * after the change.
 *
 */
public class ConfigurationChange implements Serializable {

    /**
     * Fixed serial version, so serialized instances of this class stay readable after compatible
     * edits to the class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Maps each tracker field setting to the string key under which it is stored in the source and
     * target maps that isDifferent receives. These strings must match the keys used by whatever
     * builds those maps. With a mismatched key, get returns null on both sides, and the comparison
     * treats the setting as unset instead of failing.
     */
    private enum TrackerFieldConfig implements Config {
        LABEL("label"),
        TYPE("type"),
        TYPE_NAME("typeName"),
        TYPE_CLASS("typeClass"),
        CLASS("class"),
        HIDDEN("hidden"),
        LISTABLE("listable"),
        TITLE("title"),
        DISPLAY_TITLE("displayTitle"),
        DESCRIPTION("description"),
        DESCRIPTION_FORMAT("descriptionFormat"),
        PROPAGATE_SUSPECTED("propagateSuspected"),
        REVERSED_SUSPECT("reversedSuspect"),
        BIDIRECT_SUSPECT("bidirectionalSuspect"),
        REQUIRED("required"),
        MULTIPLE("multiple"),
        COLS("cols"),
        DEFAULT_REFERENCE_VERSION_TYPE("defaultReferenceVersionType"),
        REF_TYPE("refType"),
        DEPENDS_ON("dependsOn"),
        ACCESS_SAME_AS("accessSameAs"),
        ACCESS_PERMS("accessPerms"),
        ACCESS_CTRL("accessCtrl"),
        FIELD_REFERENCES("fieldReferences"),
        FIELD_OPTIONS("fieldOptions"),
        FORMULA("formula"),
        /**
         * The key strings need not match the constant names: distribution and aggregation rules
         * are looked up under "distribute" and "aggregate".
         */
        FIELD_DISTRIBUTION_RULE("distribute"),
        FIELD_AGGREGATION_RULE("aggregate"),
        FIELD_DELETED("fieldDeleted"),
        PROPAGATE_DEPENDENCIES("propagateDependencies");

        /**
         * The map key returned by getKey. It is set once by the constructor and never reassigned.
         */
        private String key;

        private TrackerFieldConfig(String key) {
            this.key = key;
        }

        @Override
        public String getKey() {
            return this.key;
        }
    }

    /**
     * Each constant fixes its ChangeActionType and overrides both methods. isDifferent receives
     * the before (source) and after (target) configuration maps and reports whether this
     * particular setting changed. obtainValue renders one side of the change as text, using the
     * message resolver when a localized label is needed.
     */
    public enum ChangeAction implements ValueChangeResolver<Map<String, Object>>, ValueResolver<IdentifiableDto> {
        /**
         * The tracker-level constants always return false from isDifferent and null from
         * obtainValue. A comparison of configuration maps therefore never reports them, and they
         * supply no display text from this enum.
         */
        TRACKER_CREATED(ChangeActionType.TRACKER_GENERAL_FIELD_CONFIGURATION) {
            @Override
            public boolean isDifferent(Map<String, Object> source, Map<String, Object> target) {
                return false;
            }

            @Override
            public String obtainValue(IdentifiableDto dto, SimpleMessageResolver messageResolver) {
                return null;
            }
        },
        TRACKER_TEMPLATE_UPDATED(ChangeActionType.TRACKER_GENERAL_FIELD_CONFIGURATION) {
            @Override
            public boolean isDifferent(Map<String, Object> source, Map<String, Object> target) {
                return false;
            }

            @Override
            public String obtainValue(IdentifiableDto dto, SimpleMessageResolver messageResolver) {
                return null;
            }
        },
        TRACKER_NAME_UPDATED(ChangeActionType.TRACKER_GENERAL_FIELD_CONFIGURATION) {
            @Override
            public boolean isDifferent(Map<String, Object> source, Map<String, Object> target) {
                return false;
            }

            @Override
            public String obtainValue(IdentifiableDto dto, SimpleMessageResolver messageResolver) {
                return null;
            }
        },
        TRACKER_KEY_NAME_UPDATED(ChangeActionType.TRACKER_GENERAL_FIELD_CONFIGURATION) {
            @Override
            public boolean isDifferent(Map<String, Object> source, Map<String, Object> target) {
                return false;
            }

            @Override
            public String obtainValue(IdentifiableDto dto, SimpleMessageResolver messageResolver) {
                return null;
            }
        },
        TRACKER_DEFAULT_LAYOUT_UPDATED(ChangeActionType.TRACKER_GENERAL_FIELD_CONFIGURATION) {
            @Override
            public boolean isDifferent(Map<String, Object> source, Map<String, Object> target) {
                return false;
            }

            @Override
            public String obtainValue(IdentifiableDto dto, SimpleMessageResolver messageResolver) {
                return null;
            }
        },
        TRACKER_DESCRIPTION_UPDATED(ChangeActionType.TRACKER_GENERAL_FIELD_CONFIGURATION) {
            @Override
            public boolean isDifferent(Map<String, Object> source, Map<String, Object> target) {
                return false;
            }

            @Override
            public String obtainValue(IdentifiableDto dto, SimpleMessageResolver messageResolver) {
                return null;
            }
        },
        TRACKER_AVAILABLE_AS_TEMPLATE_UPDATED(ChangeActionType.TRACKER_GENERAL_FIELD_CONFIGURATION) {
            @Override
            public boolean isDifferent(Map<String, Object> source, Map<String, Object> target) {
                return false;
            }

            @Override
            public String obtainValue(IdentifiableDto dto, SimpleMessageResolver messageResolver) {
                return null;
            }
        },
        TRACKER_INBOX_UPDATED(ChangeActionType.TRACKER_GENERAL_FIELD_CONFIGURATION) {
            @Override
            public boolean isDifferent(Map<String, Object> source, Map<String, Object> target) {
                return false;
            }

            @Override
            public String obtainValue(IdentifiableDto dto, SimpleMessageResolver messageResolver) {
                return null;
            }
        },
        TRACKER_WORKFLOW_ACTIVE_UPDATED(ChangeActionType.TRACKER_GENERAL_FIELD_CONFIGURATION) {
            @Override
            public boolean isDifferent(Map<String, Object> source, Map<String, Object> target) {
                return false;
            }

            @Override
            public String obtainValue(IdentifiableDto dto, SimpleMessageResolver messageResolver) {
                return null;
            }
        },
        TRACKER_VISIBILITY_UPDATED(ChangeActionType.TRACKER_GENERAL_FIELD_CONFIGURATION) {
            @Override
            public boolean isDifferent(Map<String, Object> source, Map<String, Object> target) {
                return false;
            }

            @Override
            public String obtainValue(IdentifiableDto dto, SimpleMessageResolver messageResolver) {
                return null;
            }
        },

        /**
         * Like the tracker-level constants, field creation is never reported by isDifferent and
         * yields no value from obtainValue.
         */
        FIELD_CREATED(ChangeActionType.TRACKER_FIELD_CONFIGURATION) {
            @Override
            public boolean isDifferent(Map<String, Object> source, Map<String, Object> target) {
                return false;
            }

            @Override
            public String obtainValue(IdentifiableDto dto, SimpleMessageResolver messageResolver) {
                return null;
            }
        },
        /**
         * This is the common pattern for simple settings. isDifferent casts both map entries to
         * the setting's type and delegates the comparison to DiffUtil.isDifferent, so a value of
         * another type under the key throws ClassCastException. obtainValue reads the same setting
         * from the DTO's configuration.
         */
        FIELD_LABEL_UPDATED(ChangeActionType.TRACKER_FIELD_CONFIGURATION) {
            @Override
            public boolean isDifferent(Map<String, Object> source, Map<String, Object> target) {
                return DiffUtil.isDifferent((String)source.get(TrackerFieldConfig.LABEL.getKey()), (String)target.get(TrackerFieldConfig.LABEL.getKey()));
            }

            @Override
            public String obtainValue(IdentifiableDto dto, SimpleMessageResolver messageResolver) {
                String value = null;
                // supportType is false when the DTO is not a TrackerFieldDto, null included. In
                // that case the method returns its initial null instead of casting. For example,
                // obtainValue(null, resolver) returns null without touching the resolver.
                if (ChangeAction.supportType(ChangeActionType.TRACKER_FIELD_CONFIGURATION, dto)) {
                    // getConfiguration is dereferenced without a check, so a TrackerFieldDto
                    // passed here must carry a configuration, otherwise a NullPointerException is
                    // thrown.
                    value = ((TrackerFieldDto)dto).getConfiguration().getLabel();
                }
                return value;
            }
        },
        /**
         * A type change is detected through the "typeName" entry, not "type", and the displayed
         * value is the type name from the configuration as well.
         */
        FIELD_TYPE_CHANGED(ChangeActionType.TRACKER_FIELD_CONFIGURATION) {
            @Override
            public boolean isDifferent(Map<String, Object> source, Map<String, Object> target) {
                return DiffUtil.isDifferent((String)source.get(TrackerFieldConfig.TYPE_NAME.getKey()), (String)target.get(TrackerFieldConfig.TYPE_NAME.getKey()));
            }

            @Override
            public String obtainValue(IdentifiableDto dto, SimpleMessageResolver messageResolver) {
                String value = null;
                if (ChangeAction.supportType(ChangeActionType.TRACKER_FIELD_CONFIGURATION, dto)) {
                    value = ((TrackerFieldDto)dto).getConfiguration().getTypeName();
                }
                return value;
            }
        },
        /**
         * Boolean settings render through BooleanUtils.toBoolean and String.valueOf, so the text
         * is always "true" or "false". A missing flag shows as "false", which keeps the old and
         * new strings comparable even when one side was never set.
         */
        FIELD_VISIBILITY_UPDATED(ChangeActionType.TRACKER_FIELD_CONFIGURATION) {
            @Override
            public boolean isDifferent(Map<String, Object> source, Map<String, Object> target) {
                return DiffUtil.isDifferent((Boolean)source.get(TrackerFieldConfig.HIDDEN.getKey()), (Boolean)target.get(TrackerFieldConfig.HIDDEN.getKey()));
            }

            @Override
            public String obtainValue(IdentifiableDto dto, SimpleMessageResolver messageResolver) {
                String value = null;
                if (ChangeAction.supportType(ChangeActionType.TRACKER_FIELD_CONFIGURATION, dto)) {
                    // A hidden flag of null prints "false", the same text as an explicit false.
                    value = String.valueOf(BooleanUtils.toBoolean(((TrackerFieldDto)dto).getConfiguration().getHidden()));
                }
                return value;
            }
        },
        /**
         * The listable flag is compared and rendered the same way as the hidden flag.
         */
        FIELD_LISTING_UPDATED(ChangeActionType.TRACKER_FIELD_CONFIGURATION) {
            @Override
            public boolean isDifferent(Map<String, Object> source, Map<String, Object> target) {
                return DiffUtil.isDifferent((Boolean)source.get(TrackerFieldConfig.LISTABLE.getKey()), (Boolean)target.get(TrackerFieldConfig.LISTABLE.getKey()));
            }

            @Override
            public String obtainValue(IdentifiableDto dto, SimpleMessageResolver messageResolver) {
                String value = null;
                if (ChangeAction.supportType(ChangeActionType.TRACKER_FIELD_CONFIGURATION, dto)) {
                    value = String.valueOf(BooleanUtils.toBoolean(((TrackerFieldDto)dto).getConfiguration().getListable()));
                }
                return value;
            }
        },
        /**
         * Title text is returned as stored, so it can be null when the configuration has no title.
         */
        FIELD_TITLE_UPDATED(ChangeActionType.TRACKER_FIELD_CONFIGURATION) {
            @Override
            public boolean isDifferent(Map<String, Object> source, Map<String, Object> target) {
                return DiffUtil.isDifferent((String)source.get(TrackerFieldConfig.TITLE.getKey()), (String)target.get(TrackerFieldConfig.TITLE.getKey()));
            }

            @Override
            public String obtainValue(IdentifiableDto dto, SimpleMessageResolver messageResolver) {
                String value = null;
                if (ChangeAction.supportType(ChangeActionType.TRACKER_FIELD_CONFIGURATION, dto)) {
                    value = ((TrackerFieldDto)dto).getConfiguration().getTitle();
                }
                return value;
            }
        },
        /**
         * The description is returned raw, without any rendering according to its format.
         */
        FIELD_DESCRIPTION_UPDATED(ChangeActionType.TRACKER_FIELD_CONFIGURATION) {
            @Override
            public boolean isDifferent(Map<String, Object> source, Map<String, Object> target) {
                return DiffUtil.isDifferent((String)source.get(TrackerFieldConfig.DESCRIPTION.getKey()), (String)target.get(TrackerFieldConfig.DESCRIPTION.getKey()));
            }

            @Override
            public String obtainValue(IdentifiableDto dto, SimpleMessageResolver messageResolver) {
                String value = null;
                if (ChangeAction.supportType(ChangeActionType.TRACKER_FIELD_CONFIGURATION, dto)) {
                    value = ((TrackerFieldDto)dto).getConfiguration().getDescription();
                }
                return value;
            }
        },
        /**
         * The description format is tracked apart from the description, so a change of format
         * alone still produces its own entry.
         */
        FIELD_DESCRIPTION_FORMAT_UPDATED(ChangeActionType.TRACKER_FIELD_CONFIGURATION) {
            @Override
            public boolean isDifferent(Map<String, Object> source, Map<String, Object> target) {
                return DiffUtil.isDifferent((String)source.get(TrackerFieldConfig.DESCRIPTION_FORMAT.getKey()), (String)target.get(TrackerFieldConfig.DESCRIPTION_FORMAT.getKey()));
            }

            @Override
            public String obtainValue(IdentifiableDto dto, SimpleMessageResolver messageResolver) {
                String value = null;
                if (ChangeAction.supportType(ChangeActionType.TRACKER_FIELD_CONFIGURATION, dto)) {
                    value = ((TrackerFieldDto)dto).getConfiguration().getDescriptionFormat();
                }
                return value;
            }
        },
        /**
         * Compares the "propagateSuspected" flag and prints it as "true" or "false".
         */
        FIELD_PROPAGATION_UPDATED(ChangeActionType.TRACKER_FIELD_CONFIGURATION) {
            @Override
            public boolean isDifferent(Map<String, Object> source, Map<String, Object> target) {
                return DiffUtil.isDifferent((Boolean)source.get(TrackerFieldConfig.PROPAGATE_SUSPECTED.getKey()), (Boolean)target.get(TrackerFieldConfig.PROPAGATE_SUSPECTED.getKey()));
            }

            @Override
            public String obtainValue(IdentifiableDto dto, SimpleMessageResolver messageResolver) {
                String value = null;
                if (ChangeAction.supportType(ChangeActionType.TRACKER_FIELD_CONFIGURATION, dto)) {
                    value = String.valueOf(BooleanUtils.toBoolean(((TrackerFieldDto)dto).getConfiguration().getPropagateSuspected()));
                }
                return value;
            }
        },
        /**
         * Compares the "propagateDependencies" flag, which has its own key apart from suspect
         * propagation.
         */
        FIELD_DEPENDENCY_PROPAGATION_UPDATED(ChangeActionType.TRACKER_FIELD_CONFIGURATION) {
            @Override
            public boolean isDifferent(Map<String, Object> source, Map<String, Object> target) {
                return DiffUtil.isDifferent((Boolean)source.get(TrackerFieldConfig.PROPAGATE_DEPENDENCIES.getKey()), (Boolean)target.get(TrackerFieldConfig.PROPAGATE_DEPENDENCIES.getKey()));
            }

            @Override
            public String obtainValue(IdentifiableDto dto, SimpleMessageResolver messageResolver) {
                String value = null;
                if (ChangeAction.supportType(ChangeActionType.TRACKER_FIELD_CONFIGURATION, dto)) {
                    value = String.valueOf(BooleanUtils.toBoolean(((TrackerFieldDto)dto).getConfiguration().getPropagateDependencies()));
                }
                return value;
            }
        },
        /**
         * The direction of suspect propagation is read from the "reversedSuspect" flag.
         */
        FIELD_PROPAGATION_DIRECTION_UPDATED(ChangeActionType.TRACKER_FIELD_CONFIGURATION) {
            @Override
            public boolean isDifferent(Map<String, Object> source, Map<String, Object> target) {
                return DiffUtil.isDifferent((Boolean)source.get(TrackerFieldConfig.REVERSED_SUSPECT.getKey()), (Boolean)target.get(TrackerFieldConfig.REVERSED_SUSPECT.getKey()));
            }

            @Override
            public String obtainValue(IdentifiableDto dto, SimpleMessageResolver messageResolver) {
                String value = null;
                if (ChangeAction.supportType(ChangeActionType.TRACKER_FIELD_CONFIGURATION, dto)) {
                    value = String.valueOf(BooleanUtils.toBoolean(((TrackerFieldDto)dto).getConfiguration().getReversedSuspect()));
                }
                return value;
            }
        },
        /**
         * The "bidirectionalSuspect" flag is tracked apart from the direction flag, so both
         * entries can report a change at once.
         */
        FIELD_BIDIRECT_SUSPECT_UPDATED(ChangeActionType.TRACKER_FIELD_CONFIGURATION) {
            @Override
            public boolean isDifferent(Map<String, Object> source, Map<String, Object> target) {
                return DiffUtil.isDifferent((Boolean)source.get(TrackerFieldConfig.BIDIRECT_SUSPECT.getKey()), (Boolean)target.get(TrackerFieldConfig.BIDIRECT_SUSPECT.getKey()));
            }

            @Override
            public String obtainValue(IdentifiableDto dto, SimpleMessageResolver messageResolver) {
                String value = null;
                if (ChangeAction.supportType(ChangeActionType.TRACKER_FIELD_CONFIGURATION, dto)) {
                    value = String.valueOf(BooleanUtils.toBoolean(((TrackerFieldDto)dto).getConfiguration().getBidirectionalSuspect()));
                }
                return value;
            }
        },
        /**
         * Mandatory state is stored under the "required" key and rendered through getRequired.
         */
        FIELD_MANDATORY_UPDATED(ChangeActionType.TRACKER_FIELD_CONFIGURATION) {
            @Override
            public boolean isDifferent(Map<String, Object> source, Map<String, Object> target) {
                return DiffUtil.isDifferent((Boolean)source.get(TrackerFieldConfig.REQUIRED.getKey()), (Boolean)target.get(TrackerFieldConfig.REQUIRED.getKey()));
            }

            @Override
            public String obtainValue(IdentifiableDto dto, SimpleMessageResolver messageResolver) {
                String value = null;
                if (ChangeAction.supportType(ChangeActionType.TRACKER_FIELD_CONFIGURATION, dto)) {
                    value = String.valueOf(BooleanUtils.toBoolean(((TrackerFieldDto)dto).getConfiguration().getRequired()));
                }
                return value;
            }
        },
        /**
         * The "multiple" key is shared with FIELD_TABLE_FIELD_ROW_NUMBERS_UPDATED, and the
         * target's "class" entry decides which of the two reports a change. Only the target's
         * class is checked. For example, a target class of "Table" (case ignored) with multiple
         * going from false to true reports a row-number change here, not a multiple-selection
         * change.
         */
        FIELD_MULTIPLE_SELECTION_UPDATED(ChangeActionType.TRACKER_FIELD_CONFIGURATION) {
            @Override
            public boolean isDifferent(Map<String, Object> source, Map<String, Object> target) {
                // equalsIgnoreCase returns false for a null argument, so a target map without a
                // class counts as non-table, and the multiple flag is compared normally.
                return !"table".equalsIgnoreCase((String)target.get(TrackerFieldConfig.CLASS.getKey())) && DiffUtil.isDifferent((Boolean)source.get(TrackerFieldConfig.MULTIPLE.getKey()), (Boolean)target.get(TrackerFieldConfig.MULTIPLE.getKey()));
            }

            @Override
            public String obtainValue(IdentifiableDto dto, SimpleMessageResolver messageResolver) {
                String value = null;
                if (ChangeAction.supportType(ChangeActionType.TRACKER_FIELD_CONFIGURATION, dto)) {
                    value = String.valueOf(BooleanUtils.toBoolean(((TrackerFieldDto)dto).getConfiguration().getMultipleSelection()));
                }
                return value;
            }
        },
        /**
         * Compares the default reference version type as a string under
         * "defaultReferenceVersionType".
         */
        FIELD_DEFAULT_VERSION_UPDATED(ChangeActionType.TRACKER_FIELD_CONFIGURATION) {
            @Override
            public boolean isDifferent(Map<String, Object> source, Map<String, Object> target) {
                return DiffUtil.isDifferent((String)source.get(TrackerFieldConfig.DEFAULT_REFERENCE_VERSION_TYPE.getKey()), (String)target.get(TrackerFieldConfig.DEFAULT_REFERENCE_VERSION_TYPE.getKey()));
            }

            @Override
            public String obtainValue(IdentifiableDto dto, SimpleMessageResolver messageResolver) {
                String value = null;
                if (ChangeAction.supportType(ChangeActionType.TRACKER_FIELD_CONFIGURATION, dto)) {
                    // The enum value comes straight from the layout label configuration, and its
                    // toString text becomes the displayed value.
                    TrackerLayoutLabelDto.DefaultReferenceVersionType type = ((TrackerFieldDto)dto).getConfiguration().getDefaultReferenceVersionType();
                    value = (type == null || type.toString() == "NONE") ? "" : type.toString();
                }
                return value;
            }
        },
        /**
         * Reference type changes cover the numeric type, the field references and the field
         * options together, so any of the three produces this single action.
         */
        FIELD_REFERENCE_TYPE_UPDATED(ChangeActionType.TRACKER_FIELD_CONFIGURATION) {
            // An id-to-name lookup built once, when this constant is initialized, by copying
            // TrackerController.REF_TYPES through an instance initializer of an anonymous HashMap
            // subclass. If two entries share an id, the later one overwrites the earlier.
            private Map<Integer, String> refTypes = new HashMap<Integer, String>() {{
                for (ReadOnlyNamedDto dto : TrackerController.REF_TYPES) {
                    put(dto.getId(), dto.getName());
                }
            }};

            @Override
            public boolean isDifferent(Map<String, Object> source, Map<String, Object> target) {
                boolean changed = false;

                Object sourceReferences = source.get(TrackerFieldConfig.FIELD_REFERENCES.getKey());
                Object targetReferences = target.get(TrackerFieldConfig.FIELD_REFERENCES.getKey());

                Object sourceOptions = source.get(TrackerFieldConfig.FIELD_OPTIONS.getKey());
                Object targetOptions = target.get(TrackerFieldConfig.FIELD_OPTIONS.getKey());

                // Three checks are joined by OR: the reference type differs by DiffUtil, the
                // references differ, or the options differ. For example, a reference type of 5 on
                // both sides, null references on both sides and options [a] against [a, b] gives
                // true through the third check alone.
                if (DiffUtil.isDifferent((Integer)source.get(TrackerFieldConfig.REF_TYPE.getKey()), (Integer)target.get(TrackerFieldConfig.REF_TYPE.getKey())) ||
                        ((sourceReferences != null || targetReferences != null) && (sourceReferences == null || targetReferences == null || !EqualsBuilder.reflectionEquals(sourceReferences, targetReferences))) ||
                        ((sourceOptions != null || targetOptions != null) && (sourceOptions == null || targetOptions == null || !sourceOptions.equals(targetOptions)))) {
                    changed = true;
                }

                return changed;
            }

            @Override
            public String obtainValue(IdentifiableDto dto, SimpleMessageResolver messageResolver) {
                // This starts as an empty string rather than null, so an unsupported DTO yields ""
                // here, unlike the simple settings above.
                String value = "";

                if (ChangeAction.supportType(ChangeActionType.TRACKER_FIELD_CONFIGURATION, dto)) {
                    Integer referenceType = ((TrackerFieldDto)dto).getConfiguration().getReferenceType();
                    // A null or unknown reference type id shows as an empty string instead of a
                    // raw number.
                    if (referenceType != null && refTypes.containsKey(referenceType)) {
                        // The stored type name serves as the message code, with no arguments and
                        // an empty default, so an unresolved code shows as "".
                        value = messageResolver.getMessage(refTypes.get(referenceType), null, "");
                    } else {
                        value = "";
                    }
                }

                return value;
            }
        },
        /**
         * The "dependsOn" entry holds the id of the field this one depends on, compared as an
         * Integer through DiffUtil.
         */
        FIELD_DEPENDS_ON_UPDATED(ChangeActionType.TRACKER_FIELD_CONFIGURATION) {
            @Override
            public boolean isDifferent(Map<String, Object> source, Map<String, Object> target) {
                return DiffUtil.isDifferent((Integer)source.get(TrackerFieldConfig.DEPENDS_ON.getKey()), (Integer)target.get(TrackerFieldConfig.DEPENDS_ON.getKey()));
            }

            @Override
            public String obtainValue(IdentifiableDto dto, SimpleMessageResolver messageResolver) {
                String value = "";
                if (ChangeAction.supportType(ChangeActionType.TRACKER_FIELD_CONFIGURATION, dto)) {
                    Integer dependsOn = ((TrackerFieldDto)dto).getConfiguration().getDependsOn();
                    // Both null and -1 mean no dependency and render as "". Any other id renders
                    // as its decimal text, for example 7 gives "7".
                    if (dependsOn == null || dependsOn == -1) {
                        value = "";
                    } else {
                        value = String.valueOf(dependsOn);
                    }
                }
                return value;
            }
        },
        /**
         * Same-access-as changes count when exactly one side is set, or when both are set and not
         * equal field by field under reflectionEquals. Two nulls count as unchanged.
         */
        FIELD_SAME_ACCESS_AS_FIELD_UPDATED(ChangeActionType.TRACKER_FIELD_CONFIGURATION) {
            @Override
            public boolean isDifferent(Map<String, Object> source, Map<String, Object> target) {
                Object sourceAccessSameAs = source.get(TrackerFieldConfig.ACCESS_SAME_AS.getKey());
                Object targetAccessSameAs = target.get(TrackerFieldConfig.ACCESS_SAME_AS.getKey());

                return ((sourceAccessSameAs != null || targetAccessSameAs != null) && (sourceAccessSameAs == null || targetAccessSameAs == null || !EqualsBuilder.reflectionEquals(sourceAccessSameAs, targetAccessSameAs)));
            }

            @Override
            public String obtainValue(IdentifiableDto dto, SimpleMessageResolver messageResolver) {
                // Null is kept when no same-access field is configured, so an unset side shows as
                // null rather than "".
                String value = null;
                if (ChangeAction.supportType(ChangeActionType.TRACKER_FIELD_CONFIGURATION, dto)) {
                    Integer sameAccessField = ((TrackerFieldDto)dto).getConfiguration().getSameAccessAsField();
                    if (sameAccessField != null) {
                        value = String.valueOf(sameAccessField);
                    }
                }
                return value;
            }
        },
        FIELD_ACCESS_PERMISSION_UPDATED(ChangeActionType.TRACKER_FIELD_CONFIGURATION) {
            // The access control id-to-name lookup, built once from
            // TrackerController.FIELD_ACL_TYPES in the same way as the reference type map.
            private Map<Integer, String> aclTypes = new HashMap<Integer, String>() {{
                for (ReadOnlyNamedDto dto : TrackerController.FIELD_ACL_TYPES) {
                    put(dto.getId(), dto.getName());
                }
            }};

            @Override
            public boolean isDifferent(Map<String, Object> source, Map<String, Object> target) {
                Integer sourceAccessCtrl = (Integer)source.get(TrackerFieldConfig.ACCESS_CTRL.getKey());
                Integer targetAccessCtrl = (Integer)target.get(TrackerFieldConfig.ACCESS_CTRL.getKey());

                // The values are unboxed with intValue so that equal numbers compare equal
                // whatever Integer instances hold them. For example, 3 against 3 gives false, null
                // against 2 gives true, and null against null gives false.
                return ((sourceAccessCtrl != null || targetAccessCtrl != null) && (sourceAccessCtrl == null || targetAccessCtrl == null || sourceAccessCtrl.intValue() != targetAccessCtrl.intValue()));
            }

            @Override
            public String obtainValue(IdentifiableDto dto, SimpleMessageResolver messageResolver) {
                String value = "";
                if (ChangeAction.supportType(ChangeActionType.TRACKER_FIELD_CONFIGURATION, dto)) {
                    Integer accessCtrlType = ((TrackerFieldDto)dto).getConfiguration().getAccessCtrl();
                    if (accessCtrlType == null) {
                        // default access control type when none is configured
                        accessCtrlType = 2;
                    }
                    // The label comes from a message code that embeds the access control name. A
                    // name X resolves the code "tracker.field.permissions.X.label", and an
                    // unresolved code shows as "".
                    value = messageResolver.getMessage(String.format("tracker.field.permissions.%s.label", aclTypes.get(accessCtrlType)), null, "");
                }
                return value;
            }
        },
        /**
         * The formula text is compared and returned as stored, null when the field has no formula.
         */
        FIELD_FORMULA_UPDATED(ChangeActionType.TRACKER_FIELD_CONFIGURATION) {
            @Override
            public boolean isDifferent(Map<String, Object> source, Map<String, Object> target) {
                return DiffUtil.isDifferent((String)source.get(TrackerFieldConfig.FORMULA.getKey()), (String)target.get(TrackerFieldConfig.FORMULA.getKey()));
            }

            @Override
            public String obtainValue(IdentifiableDto dto, SimpleMessageResolver messageResolver) {
                String value = null;
                if (ChangeAction.supportType(ChangeActionType.TRACKER_FIELD_CONFIGURATION, dto)) {
                    value = ((TrackerFieldDto)dto).getConfiguration().getFormula();
                }
                return value;
            }
        },
        FIELD_DISTRIBUTION_UPDATED(ChangeActionType.TRACKER_FIELD_CONFIGURATION) {
            // The rule engine instance is fetched once, when this constant is initialized, and
            // shared by every call to obtainValue.
            private RuleEngine ruleEngine = RuleEngine.getInstance();

            @Override
            public boolean isDifferent(Map<String, Object> source, Map<String, Object> target) {
                boolean changed = false;

                Object sourceDistribution = source.get(TrackerFieldConfig.FIELD_DISTRIBUTION_RULE.getKey());
                Object targetDistribution = target.get(TrackerFieldConfig.FIELD_DISTRIBUTION_RULE.getKey());

                // The distribution entries are compared with equals, after the same null rules as
                // the other object settings: a change when exactly one side is null or the two
                // differ, none when both are null.
                if ((sourceDistribution != null || targetDistribution != null) && (sourceDistribution == null || targetDistribution == null || !sourceDistribution.equals(targetDistribution))) {
                    changed = true;
                }

                return changed;
            }

            @Override
            public String obtainValue(IdentifiableDto dto, SimpleMessageResolver messageResolver) {
                String value = "";
                if (ChangeAction.supportType(ChangeActionType.TRACKER_FIELD_CONFIGURATION, dto)) {
                    // The displayed value is the rule's name, not its id. The id is resolved
                    // through the rule engine, and an unknown rule leaves the value as "".
                    Integer distributionId = ((TrackerFieldDto)dto).getConfiguration().getDistributionRuleId();
                    DistributionRule distribute = ruleEngine.getRule(DistributionRule.class, distributionId);
                    if (distribute != null) {
                        value = distribute.getName();
                    }
                }
                return value;
            }
        },
        FIELD_AGGREGATION_UPDATED(ChangeActionType.TRACKER_FIELD_CONFIGURATION) {
            // The aggregation constant keeps its own rule engine reference, fetched when this
            // constant is initialized.
            private RuleEngine ruleEngine = RuleEngine.getInstance();

            @Override
            public boolean isDifferent(Map<String, Object> source, Map<String, Object> target) {
                boolean changed = false;

                Object sourceAggregation = source.get(TrackerFieldConfig.FIELD_AGGREGATION_RULE.getKey());
                Object targetAggregation = target.get(TrackerFieldConfig.FIELD_AGGREGATION_RULE.getKey());

                // Aggregation entries use the same comparison as distribution entries, with equals
                // and the same null rules.
                if ((sourceAggregation != null || targetAggregation != null) && (sourceAggregation == null || targetAggregation == null || !sourceAggregation.equals(targetAggregation))) {
                    changed = true;
                }

                return changed;
            }

            @Override
            public String obtainValue(IdentifiableDto dto, SimpleMessageResolver messageResolver) {
                String value = "";
                if (ChangeAction.supportType(ChangeActionType.TRACKER_FIELD_CONFIGURATION, dto)) {
                    Integer aggregationRuleId = ((TrackerFieldDto)dto).getConfiguration().getAggregationRuleId();
                    // The aggregation rule id is resolved to a rule, whose name becomes the value,
                    // or "" when no rule is found.
                    AggregationRule aggregate = ruleEngine.getRule(AggregationRule.class, aggregationRuleId);
                    if (aggregate != null) {
                        value = aggregate.getName();
                    }
                }
                return value;
            }
        },
        /**
         * The table-only counterpart of FIELD_MULTIPLE_SELECTION_UPDATED. On a table field the
         * shared "multiple" flag is reported as a row-number setting.
         */
        FIELD_TABLE_FIELD_ROW_NUMBERS_UPDATED(ChangeActionType.TRACKER_FIELD_CONFIGURATION) {
            @Override
            public boolean isDifferent(Map<String, Object> source, Map<String, Object> target) {
                return "table".equalsIgnoreCase((String)target.get(TrackerFieldConfig.CLASS.getKey())) && DiffUtil.isDifferent((Boolean)source.get(TrackerFieldConfig.MULTIPLE.getKey()), (Boolean)target.get(TrackerFieldConfig.MULTIPLE.getKey()));
            }

            @Override
            public String obtainValue(IdentifiableDto dto, SimpleMessageResolver messageResolver) {
                String value = null;
                if (ChangeAction.supportType(ChangeActionType.TRACKER_FIELD_CONFIGURATION, dto)) {
                    // The same multiple-selection getter is reused, so the displayed value is
                    // "true" or "false" exactly as for the non-table action.
                    value = String.valueOf(BooleanUtils.toBoolean(((TrackerFieldDto)dto).getConfiguration().getMultipleSelection()));
                }
                return value;
            }
        },
        FIELD_TABLE_FIELD_COLUMN_PERMISSIONS_UPDATED(ChangeActionType.TRACKER_FIELD_CONFIGURATION) {
            @Override
            public boolean isDifferent(Map<String, Object> source, Map<String, Object> target) {
                // Only table fields are checked, and the column setting is read from the "cols"
                // entry as an Integer.
                return "table".equalsIgnoreCase((String)target.get(TrackerFieldConfig.CLASS.getKey())) && DiffUtil.isDifferent((Integer)source.get(TrackerFieldConfig.COLS.getKey()), (Integer)target.get(TrackerFieldConfig.COLS.getKey()));
            }

            @Override
            public String obtainValue(IdentifiableDto dto, SimpleMessageResolver messageResolver) {
                String value = null;
                if (ChangeAction.supportType(ChangeActionType.TRACKER_FIELD_CONFIGURATION, dto)) {
                    // The displayed value only tells whether cols is set ("true") or not
                    // ("false"); the value itself is not shown.
                    value = String.valueOf(((TrackerFieldDto)dto).getConfiguration().getCols() != null);
                }
                return value;
            }
        },
        /**
         * The change is detected from the "fieldDeleted" flag, but obtainValue returns null, so
         * this method supplies no old or new text for a deletion.
         */
        FIELD_DELETED(ChangeActionType.TRACKER_FIELD_CONFIGURATION) {
            @Override
            public boolean isDifferent(Map<String, Object> source, Map<String, Object> target) {
                return DiffUtil.isDifferent((Boolean)source.get(TrackerFieldConfig.FIELD_DELETED.getKey()), (Boolean)target.get(TrackerFieldConfig.FIELD_DELETED.getKey()));
            }

            @Override
            public String obtainValue(IdentifiableDto dto, SimpleMessageResolver messageResolver) {
                return null;
            }
        },

        /**
         * Every transition constant returns false from isDifferent and null from obtainValue, so
         * none of them is ever detected or rendered through this enum.
         */
        TRANSITION_CREATED(ChangeActionType.TRANSITION_CONFIGURATION) {
            @Override
            public boolean isDifferent(Map<String, Object> source, Map<String, Object> target) {
                return false;
            }

            @Override
            public String obtainValue(IdentifiableDto dto, SimpleMessageResolver messageResolver) {
                return null;
            }
        },
        TRANSITION_NAME_UPDATED(ChangeActionType.TRANSITION_CONFIGURATION) {
            @Override
            public boolean isDifferent(Map<String, Object> source, Map<String, Object> target) {
                return false;
            }

            @Override
            public String obtainValue(IdentifiableDto dto, SimpleMessageResolver messageResolver) {
                return null;
            }
        },
        TRANSITION_TO_STATE_UPDATED(ChangeActionType.TRANSITION_CONFIGURATION) {
            @Override
            public boolean isDifferent(Map<String, Object> source, Map<String, Object> target) {
                return false;
            }

            @Override
            public String obtainValue(IdentifiableDto dto, SimpleMessageResolver messageResolver) {
                return null;
            }
        },
        TRANSITION_FROM_STATE_UPDATED(ChangeActionType.TRANSITION_CONFIGURATION) {
            @Override
            public boolean isDifferent(Map<String, Object> source, Map<String, Object> target) {
                return false;
            }

            @Override
            public String obtainValue(IdentifiableDto dto, SimpleMessageResolver messageResolver) {
                return null;
            }
        },
        TRANSITION_VISIBILITY_UPDATED(ChangeActionType.TRANSITION_CONFIGURATION) {
            @Override
            public boolean isDifferent(Map<String, Object> source, Map<String, Object> target) {
                return false;
            }

            @Override
            public String obtainValue(IdentifiableDto dto, SimpleMessageResolver messageResolver) {
                return null;
            }
        },
        TRANSITION_DESCRIPTION_UPDATED(ChangeActionType.TRANSITION_CONFIGURATION) {
            @Override
            public boolean isDifferent(Map<String, Object> source, Map<String, Object> target) {
                return false;
            }

            @Override
            public String obtainValue(IdentifiableDto dto, SimpleMessageResolver messageResolver) {
                return null;
            }
        },
        TRANSITION_ACCESS_PERMISSIONS_UPDATED(ChangeActionType.TRANSITION_CONFIGURATION) {
            @Override
            public boolean isDifferent(Map<String, Object> source, Map<String, Object> target) {
                return false;
            }

            @Override
            public String obtainValue(IdentifiableDto dto, SimpleMessageResolver messageResolver) {
                return null;
            }
        },
        TRANSITION_CONDITION_UPDATED(ChangeActionType.TRANSITION_CONFIGURATION) {
            @Override
            public boolean isDifferent(Map<String, Object> source, Map<String, Object> target) {
                return false;
            }

            @Override
            public String obtainValue(IdentifiableDto dto, SimpleMessageResolver messageResolver) {
                return null;
            }
        },
        TRANSITION_CONDITION_EXPRESSION_UPDATED(ChangeActionType.TRANSITION_CONFIGURATION) {
            @Override
            public boolean isDifferent(Map<String, Object> source, Map<String, Object> target) {
                return false;
            }

            @Override
            public String obtainValue(IdentifiableDto dto, SimpleMessageResolver messageResolver) {
                return null;
            }
        },
        TRANSITION_GUARD_UPDATED(ChangeActionType.TRANSITION_CONFIGURATION) {
            @Override
            public boolean isDifferent(Map<String, Object> source, Map<String, Object> target) {
                return false;
            }

            @Override
            public String obtainValue(IdentifiableDto dto, SimpleMessageResolver messageResolver) {
                return null;
            }
        },
        TRANSITION_ACTIONS_UPDATED(ChangeActionType.TRANSITION_CONFIGURATION) {
            @Override
            public boolean isDifferent(Map<String, Object> source, Map<String, Object> target) {
                return false;
            }

            @Override
            public String obtainValue(IdentifiableDto dto, SimpleMessageResolver messageResolver) {
                return null;
            }
        },
        TRANSITION_DELETED(ChangeActionType.TRANSITION_CONFIGURATION) {
            @Override
            public boolean isDifferent(Map<String, Object> source, Map<String, Object> target) {
                return false;
            }

            @Override
            public String obtainValue(IdentifiableDto dto, SimpleMessageResolver messageResolver) {
                return null;
            }
        };

        /**
         * The change category of this constant, fixed at declaration and read through
         * getChangeActionType.
         */
        private ChangeActionType changeActionType;

        ChangeAction(ChangeActionType changeActionType) {
            this.changeActionType = changeActionType;
        }

        public ChangeActionType getChangeActionType() {
            return changeActionType;
        }

        /**
         * Checks that a DTO fits the given category before any cast. Only
         * TRACKER_FIELD_CONFIGURATION is checked, and it requires a TrackerFieldDto, so a null or
         * other DTO gives false. Every other category gives true, even for a null DTO.
         */
        private static boolean supportType(ChangeActionType changeActionType, IdentifiableDto dto) {
            boolean result = true;
            switch (changeActionType) {
                case TRACKER_FIELD_CONFIGURATION: if (!(dto instanceof TrackerFieldDto)) { result = false; } break;
                default: break;
            }
            return result;
        }
    }

    /**
     * The action is set only by the constructor and has no setter, while the two values and the
     * data map can be replaced later.
     */
    private ChangeAction action;
    private String newValue;
    private String oldValue;
    private Map<String, Object> data;

    /**
     * The parameters come in the order old value, then new value. Swapping the arguments would
     * silently reverse the change.
     */
    public ConfigurationChange(ChangeAction action, String oldValue, String newValue, Map<String, Object> data) {
        this.action = action;
        this.newValue = newValue;
        this.oldValue = oldValue;
        // The map is stored as given, without a copy, so later changes to it by the caller show
        // through getData.
        this.data = data;
    }

    public ChangeAction getAction() {
        return action;
    }

    /**
     * Lets the new value be replaced after construction, for example once it has been resolved
     * into display text.
     */
    public void setNewValue(String newValue) {
        this.newValue = newValue;
    }

    public String getNewValue() {
        return newValue;
    }

    /**
     * Lets the old value be replaced after construction, in the same way as the new value.
     */
    public void setOldValue(String oldValue) {
        this.oldValue = oldValue;
    }

    public String getOldValue() {
        return oldValue;
    }

    /**
     * Returns the stored map itself, so changes made by the caller affect this change record.
     */
    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    /**
     * The contract of TrackerFieldConfig: each constant supplies the key used to read its setting
     * from a configuration map.
     */
    private interface Config {
        public String getKey();
    }
}
