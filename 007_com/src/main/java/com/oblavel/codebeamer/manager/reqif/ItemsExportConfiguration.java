package com.oblavel.codebeamer.manager.reqif;

import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerConfigurationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Export mapping of an IF spec items to a tracker.
 * <BR/>Target is the {@link SpecTypeExportConfiguration} representing tracker fields as export attributes.
 *
 */
public class ItemsExportConfiguration {

  public static final Logger logger = Logger.getLogger(ItemsExportConfiguration.class);

  private SpecTypeExportConfiguration target;
  private Map<Integer, AttributeExportConfiguration> fieldMap;
  private Map<String, AttributeExportConfiguration> customMap;
  private Map<Integer, Map<Integer, TrackerChoiceOptionDto>> optionMap;

  public ItemsExportConfiguration(SpecTypeExportConfiguration target) {
    this.target = target;
  }

  public SpecTypeExportConfiguration getTarget() {
    return target;
  }

  /*
   * Maps the passed attributes to defined tracker fields on the target type.
   * @returns {@code this}
   */
  public ItemsExportConfiguration addAttributes(Collection<? extends AttributeImportConfiguration> attributes,
      ItemsImportConfiguration baseType, Map<Integer, TrackerLayoutLabelDto> fields,
      Map<Integer, Map<Object, TrackerChoiceOptionDto>> choiceFieldValues,
      DataTypeRepository dataTypes) {
    // Fields whose names start with "ReqIF.Foreign" are skipped. Fields with an id of zero or more
    // map by id; fields without an id but with a name become custom attributes keyed by name.
    if (attributes != null && attributes.size() > 0) {
      for (AttributeImportConfiguration attribute : attributes) {
        AttributeImportConfiguration baseAttr = (baseType != null && attribute != null ? baseType.getField(attribute.getName()) : null);
        TrackerLayoutLabelDto field = (attribute != null ? attribute.getTarget() : null);
        Map<?, TrackerChoiceOptionDto> options = null;
        if (field != null && !StringUtils.startsWith(attribute.getName(), "ReqIF.Foreign")) {
          if (field.getId() != null && field.getId() >= 0) {
            // A refined type's attribute is resolved through its base type's ReqIF id, so refined
            // and base types share one export attribute.
            AttributeExportConfiguration attribExport = target.getField((baseAttr != null ? baseAttr : attribute).getReqIFId());
            if (attribExport != null) {
              dataTypes.addCommonType(field.getId(), attribExport.getDataType());
              if (Boolean.TRUE.equals((baseAttr != null ? baseAttr : attribute).getBoolean("table"))) {
                // Table columns take their definition and choice options from the table model
                // rather than from the tracker's field map.
                field = DoorsTableExportModel.TABLE_FIELDS.get(field.getId()); // get the field from the table fields
                options = (field != null ? (Map<?, TrackerChoiceOptionDto>)field.getAttribute("options") : null);
              } else if (fields != null) {
                options = (choiceFieldValues != null ? choiceFieldValues.get(field.getId()) : null);
                // Options are looked up by the original id before the field is replaced by its
                // tracker definition; a field missing from the map becomes null and is not mapped.
                field = fields.get(field.getId()); // get the field in its tracker
              }
              if (field != null) {
                if (attribExport.getDataType().isEnumType()) {
                  Map<Integer, TrackerChoiceOptionDto> mapping = getChoiceOptionMapping(attribExport.getDataType(), options, attribute.getOptions(), baseAttr);
                  setOptionMapping(field.getId(), mapping);
                }
                // setAttribute keeps the first mapping for a field id, so a later attribute
                // targeting the same field is ignored.
                setAttribute(field.getId(), attribExport.merge(field));
              }
            } else {
              logger.warn("Export attribute " + attribute + " not found");
            }
          } else if (field.getId() == null && field.getName() != null) {
            AttributeExportConfiguration attribExport = target.getField((baseAttr != null ? baseAttr : attribute).getReqIFId());
            if (attribExport != null) {
              if (customMap == null) {
                // Created lazily and ordered by insertion so custom attributes export in attribute
                // order.
                customMap = new LinkedHashMap<String, AttributeExportConfiguration>(attributes.size());
              }
              customMap.put(field.getName(), attribExport.setUsed());
            }
          }
        }
      }
    }
    return this;
  }

  /**
   * Adds the specified field to the export mapping, if the field is usable.
   * <BR/>Sets "used" flag on the target export attribute, if the field can be exported.
   * @param tracker the tracker providing the field's default value.
   *        <BR/>Can be {@code null} if the default value does not count.
   * @param field the tracker field to export
   * @param options the field values
   */
  public void addField(TrackerConfigurationDto tracker, TrackerLayoutLabelDto field, Map<?, TrackerChoiceOptionDto> options, DataTypeRepository dataTypes) {
    if (field != null && field.getId() != null) {
      AttributeExportConfiguration attribute = getAttribute(field.getId());
      // An existing mapping wins; otherwise the target type is asked for a matching export
      // attribute, which is then recorded.
      if (attribute == null && (attribute = target.getField(tracker != null ? tracker.getTracker() : null, field, options, dataTypes)) != null) {
        setAttribute(field.getId(), attribute);
      }
      if (attribute != null) {
        Map<Integer, TrackerChoiceOptionDto> optionMapping = getOptionMapping(field.getId());
        if (attribute.getDataType().isEnumType()) {
          // Adds mappings only for options not yet mapped, so mappings from imported attributes
          // keep precedence.
          setOptionMapping(field.getId(), optionMapping = addChoiceOptionMappings(options, attribute.getDataType(), optionMapping));
        }
        // A default value is computed only once per attribute; the first field that supplies it
        // wins.
        if (attribute.getDefaultValue() == null) {
          Object defaultValue = TrackerItemFieldHandler.getInstance().decodeFieldValue(field, tracker != null ? tracker.getFieldDefaultValue(field, null) : field.getDefaultValue());
          if (defaultValue != null) {
            if (attribute.getDataType().isEnumType()) {
              if (defaultValue instanceof Collection) {
                attribute.setDefaultValues((Collection)defaultValue, optionMapping);
              } else if (defaultValue instanceof NamedDto) {
                attribute.setDefaultValues(Collections.singletonList((NamedDto)defaultValue), optionMapping);
              }
            } else {
              if (field.isWikiTextField()) {
                try {
                  // Wiki defaults are rendered to HTML; any failure is logged and the raw text is
                  // exported instead. This path reads the tracker, so a null tracker also lands in
                  // the catch.
                  defaultValue = WikiMarkupProcessor.getInstance().transformToHtml(null, defaultValue.toString(), "W", false, false,
                    tracker.getTracker().getProject(), tracker.getTracker(), null);
                } catch (Throwable ex) {
                  logger.warn("Could not convert Wiki field " + field + " default value '" + field.getDefaultValue() + "' to HTML", ex);
                }
              }
              attribute.setDefaultValue(ReqIFImportExport.encodeFieldValue(field, defaultValue));
            }
          }
        }
        attribute.setUsed();
      }
    }
  }

  public Set<Integer> getFieldIds() {
    return fieldMap != null ? fieldMap.keySet() : Collections.EMPTY_SET;
  }

  /**
   * First mapping wins: returns false and keeps the old value if the id is already mapped or
   * either argument is null.
   */
  public boolean setAttribute(Integer fieldId, AttributeExportConfiguration attribute) {
    if (fieldId != null && attribute != null && ((fieldMap == null || !fieldMap.containsKey(fieldId)))) {
      if (fieldMap == null) {
        fieldMap = new HashMap<Integer, AttributeExportConfiguration>();
      }
      fieldMap.put(fieldId, attribute);
      return true;
    }
    return false;
  }

  public AttributeExportConfiguration getAttribute(Integer fieldId) {
    return fieldMap != null && fieldId != null ? fieldMap.get(fieldId) : null;
  }

  public AttributeExportConfiguration getAttributeByName(String name) {
    if (name != null && fieldMap != null && fieldMap.size() > 0) {
      for (AttributeExportConfiguration attribute : fieldMap.values()) {
        if (StringUtils.equals(attribute.getName(), name)) {
          return attribute;
        }
      }
    }
    return null;
  }

  public Set<String> getCustomAttributeNames() {
    return customMap != null ? customMap.keySet() : Collections.EMPTY_SET;
  }

  public AttributeExportConfiguration getCustomAttribute(String name) {
    return customMap != null && name != null ? customMap.get(name) : null;
  }

  public Map<Integer, TrackerChoiceOptionDto> getOptionMapping(Integer fieldId) {
    return(optionMap != null && fieldId != null ? optionMap.get(fieldId) : null);
  }

  /**
   * Same first-wins rule as setAttribute; a null mapping is never stored.
   */
  public boolean setOptionMapping(Integer fieldId, Map<Integer, TrackerChoiceOptionDto> mapping) {
    if (fieldId != null && mapping != null && ((optionMap == null || !optionMap.containsKey(fieldId)))) {
      if (optionMap == null) {
        optionMap = new HashMap<Integer, Map<Integer, TrackerChoiceOptionDto>>();
      }
      optionMap.put(fieldId, mapping);
      return true;
    }
    return false;
  }

  /**
   * Gets the mapped enumeration attribute value for the specfied choice option.
   * @param fieldId the field ID, which owns the option - required
   * @param option a choice option value - optional
   * @return the mapped enumeration attribute value.
   */
  public TrackerChoiceOptionDto getEnumValue(Integer fieldId, IdentifiableDto option) {
    Map<Integer, TrackerChoiceOptionDto> mapping = getOptionMapping(fieldId);
    return mapping != null && option != null && option.getId() != null ? mapping.get(option.getId()) : null;
  }

  /**
   * Builds the choice option mapping between the choice options of the specified field and the corresponding export items.
   * @param enumType the data type from the export chain
   * @param options the real tracker field values - required
   * @param imported the import item describing tracker choice option to export item mapping - mandatory
   * @param baseAttr the optional base type attribute, if the attribute comes from a refined data type
   * @return a map of field choice option id ⇒ item choice option
   */
  protected Map<Integer, TrackerChoiceOptionDto> getChoiceOptionMapping(DataTypeExportConfiguration enumType,
      Map<?, TrackerChoiceOptionDto> options, Collection<? extends ImportConfiguration<TrackerChoiceOptionDto>> imported, AttributeImportConfiguration baseAttr) {
    Map<Integer, TrackerChoiceOptionDto> result = null;
    if (enumType != null && enumType.isEnumType() && options != null && options.size() > 0) {
      // Returns null, not an empty map, when the type is not an enumeration or there are no
      // options; callers then store nothing.
      result = new HashMap<Integer, TrackerChoiceOptionDto>(1 + (options.size() / 2));
      if (imported != null && imported.size() > 0) {
        for (ImportConfiguration<TrackerChoiceOptionDto> origin : imported) {
          if (origin.getTarget() != null) {
            // The options map is keyed by id for targets with an id and by lower-case name
            // otherwise, so a name lookup needs lower case.
            TrackerChoiceOptionDto option = origin.getTarget().getId() != null
                                            ? options.get(origin.getTarget().getId())
                                            // without an id, look the option up by its lower case name
                                            : (origin.getTarget().getName() != null ? options.get(origin.getTarget().getName().toLowerCase()) : null)
                        ;
            if (option != null) {
              ImportConfiguration<TrackerChoiceOptionDto> baseOption = baseAttr != null ? baseAttr.getOption(origin.getName()) : null;
              TrackerChoiceOptionDto enumValue = enumType.getEnumValue((baseOption != null ? baseOption : origin).getReqIFId());
              if (enumValue != null) {
                result.put(option.getId(), enumValue);
              } else {
                logger.warn("Could not find enum value for option " + option);
              }
            }
          }
        }
      }
    }
    return result;
  }

  /**
   * Adds the export mapping as choice option values for the specified (unmapped) option values of a choice field.
   */
  protected Map<Integer, TrackerChoiceOptionDto> addChoiceOptionMappings(Map<?, TrackerChoiceOptionDto> options,
      DataTypeExportConfiguration enumType, Map<Integer, TrackerChoiceOptionDto> result) {
    if (options != null && options.size() > 0 && enumType != null && enumType.isEnumType()) {
      if (result == null) {
        result = new HashMap<Integer, TrackerChoiceOptionDto>(1 + (options.size() / 2));
      }
      for (Map.Entry<?, TrackerChoiceOptionDto> entry : options.entrySet()) {
        // Only Integer keys are mapped; name-keyed entries in the same map are skipped. The stored
        // value may be null if the type has no matching enum value.
        if (entry.getKey() instanceof Integer && !result.containsKey(entry.getKey())) {
          result.put((Integer)entry.getKey(), enumType.getEnumValue(entry.getValue()));
        }
      }
    }
    return result;
  }

  /**
   * Updates export attribute mappings with target field information.
   *
   * @param attributes the attribute mappings - optional
   * @param fields the list of available target fields - may contain extra, non-import fields
   * @return the first parameter (for chain calls)
   */
  public static Collection<? extends AttributeImportConfiguration> mapTargetFields(Collection<? extends AttributeImportConfiguration> attributes, Collection<TrackerLayoutLabelDto> fields) {
    if (attributes != null && attributes.size() > 0) {
      Map<String, TrackerLayoutLabelDto> fieldByName = NamedDto.createLookupMap(fields);
      for (AttributeImportConfiguration attribute : attributes) {
        TrackerLayoutLabelDto target;
        // Only name-only targets are resolved; targets that already have an id, or whose name is
        // not among the fields, stay unchanged.
        if (attribute != null && (target = attribute.getTarget()) != null && target.getId() == null && target.getName() != null && (target = fieldByName.get(target.getName())) != null) {
          attribute.setTarget(target);
        }
      }
    }
    return attributes;
  }

}
