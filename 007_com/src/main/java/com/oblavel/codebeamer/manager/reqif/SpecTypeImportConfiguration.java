/*
 * Holds a specification type's attribute import settings keyed by attribute name, kept in
 * insertion order, on top of the base import configuration. The map is created on first use and
 * dropped again when cleared. The copy constructor reuses the same attribute objects, while clone
 * gives the copy its own cloned attributes. apply only merges settings into attributes this
 * instance already has. validate checks each attribute's target and writes error keys into a
 * caller-supplied map.
 */
package com.oblavel.codebeamer.manager.reqif;

import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.base.DescribeableDto;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * fieldMap stays null until a field is added and is set back to null by clearFields, so every
 * reader checks for null first.
 */
public class SpecTypeImportConfiguration<T extends DescribeableDto>
extends ImportConfiguration<T> {

    /**
     * Helper constant for the "ignore this" fields
     */
    public static final String IGNORE = "-IGNORE-";

    /**
     * The attribute fields to be imported
     */
    private Map<String, AttributeImportConfiguration> fieldMap = null;


    public SpecTypeImportConfiguration() {
        // void
    }


    /**
     * @param name
     * @param description
     */
    public SpecTypeImportConfiguration(String name, String description) {
        super(name, description);
    }


    /**
     * @param specification
     */
    public SpecTypeImportConfiguration(TrackerDto specification) {
        super(specification);
    }


    /**
     * @param specification
     * @param fields
     */
    public SpecTypeImportConfiguration(TrackerDto specification,
            Collection<? extends AttributeImportConfiguration> fields) {
        super(specification);

        setFields(fields);
    }


    /**
     * @param base
     */
    public SpecTypeImportConfiguration(SpecTypeImportConfiguration base) {
        super(base);

        if (base != null) {
            // The new instance gets its own map but holds the same AttributeImportConfiguration
            // objects as base, so a change to one of them shows through both.
            setFields(base.getFields());
        }
    }


    /* (non-Javadoc)
     * @see com.oblavel.codebeamer.manager.reqif.ImportConfiguration#clone()
     */
    @Override
    public SpecTypeImportConfiguration clone() {
        final SpecTypeImportConfiguration copy = (SpecTypeImportConfiguration) super.clone();

        // A fresh map is built for the copy and filled with cloned attributes, so the copy owns
        // its own map and attributes.
        if (fieldMap != null) {
            copy.fieldMap = new LinkedHashMap<String, AttributeImportConfiguration>(fieldMap.size());
            if (fieldMap.size() > 0) {
                for (AttributeImportConfiguration field: fieldMap.values()) {
                    copy.addField(field.clone());
                }
            }
        }

        return copy;
    }


    /**
     * Returns the fields to import.
     *
     * @return  current fields
     */
    public Collection<? extends AttributeImportConfiguration> getFields() {
        // Returns the map's live values view, so removals through it reach this configuration;
        // with no fields it returns null, not an empty collection.
        return fieldMap != null
                ? fieldMap.values() : null;
    }


    /**
     * Sets the fields to import.
     *
     * @param   fields  new attribute configurations
     */
    public void setFields(Collection<? extends AttributeImportConfiguration> fields) {
        clearFields();

        // An empty or null collection leaves fieldMap null. Null or nameless entries are skipped,
        // and when two entries share a name the later put wins.
        if (fields != null && fields.size() > 0) {
            fieldMap = new LinkedHashMap<String, AttributeImportConfiguration>(fields.size());

            for (AttributeImportConfiguration field: fields) {
                if (field != null && field.getName() != null)
                    fieldMap.put(field.getName(), field);
            }
        }
    }


    /**
     * Retrieves a field by its name.
     *
     * @param   name    field name
     * @return  field configuration
     */
    public AttributeImportConfiguration getField(String name) {
        return fieldMap != null
                ? fieldMap.get(name) : null;
    }


    /**
     * Adds a new field;
     *
     * @param   field   a new field
     * @return  <code>true</code> if the field was added successfully
     */
    public boolean addField(AttributeImportConfiguration field) {
        // Unlike setFields, a duplicate name is rejected and the first entry stays, returning
        // false.
        if (field != null && field.getName() != null && (fieldMap == null || !fieldMap.containsKey(field.getName()))) {
            if (fieldMap == null) {
                fieldMap = new LinkedHashMap<String, AttributeImportConfiguration>();
            }

            fieldMap.put(field.getName(), field);

            return true;
        }

        return false;
    }


    /**
     * Removes a field.
     *
     * @param   name    name of a field
     * @return  field that was removed, if any
     */
    public AttributeImportConfiguration removeField(String name) {
        return fieldMap != null
                ? fieldMap.remove(name) : null;
    }


    /**
     * Removes multiple fields.
     *
     * @param   names   fields to remove
     */
    public void removeFields(Collection<String> names) {
        // Removing through the key set drops every entry whose name is in names; names not present
        // are ignored.
        if (fieldMap != null && fieldMap.size() > 0 && names != null && names.size() > 0)
            fieldMap.keySet().removeAll(names);
    }


    /**
     * Removes all fields.
     */
    public void clearFields() {
        if (fieldMap != null) {
            fieldMap.clear();
            // Setting the map to null makes getFields and getField return null afterwards.
            fieldMap = null;
        }
    }


    /**
     * Removes all fields.
     */
    public void clear() {
        // Clears only the attribute fields and does not reset the inherited settings.
        clearFields();
    }


    /**
     * Applies a new import configuration.
     *
     * @param   mapping other import configuration to apply
     */
    public void apply(SpecTypeImportConfiguration<T> mapping) {
        if (mapping != null) {
            super.apply(mapping);

            final Collection<? extends AttributeImportConfiguration> fields = mapping.getFields();
            if (fields != null && fields.size() > 0) {
                for (AttributeImportConfiguration field: fields) {
                    // Attributes in mapping with no match here are ignored, so apply never adds
                    // new fields.
                    if (field == null || field.getName() == null) continue;

                    final AttributeImportConfiguration ours = getField(field.getName());
                    if (ours != null) {
                        ours.apply(field);
                    }
                }
            }
        }
    }


    /**
     * Validates the configuration, including attributes.
     *
     * @param   qualifiers  qualifier field IDs
     * @param   errors      validation warnings will come here
     */
    public void validate(Set<Integer> qualifiers, Map<String, String> errors) {
        // An unnamed configuration is not validated at all and adds no errors.
        if (getName() == null) return;

        final Collection<? extends AttributeImportConfiguration> attribs = getFields();
        if (attribs != null && attribs.size() > 0) {
            final Set<Object> targets = new HashSet<Object>(attribs.size());

            for (AttributeImportConfiguration attrib: attribs) {
                if (attrib == null || attrib.getName() == null) continue;

                final TrackerLayoutLabelDto field = attrib.getTarget();
                if (field == null || (field.getId() == null && field.getName() == null)) {
                    // Error keys read "label.attribute", using the label string when present and
                    // the name otherwise, e.g. "Req.Priority".
                    errors.put(StringUtils.defaultString(getString("label"), getName()) + "." + attrib.getName(),
                            "import.attribute.target.missing");
                } else {
                    if (field.getId() != null) {
                        // A target ID of -1 skips every later check, including the attribute's own
                        // validate.
                        if (field.getId() == -1) continue;

                        // A target that is one of the qualifier fields is reported and not
                        // validated further.
                        if (qualifiers != null && qualifiers.contains(field.getId())) {
                            errors.put(StringUtils.defaultString(getString("label"), getName()) + "." + attrib.getName(),
                                    "import.attribute.target.qualifier");
                            continue;
                        }

                        // The first attribute to claim an ID keeps it, and each later attribute
                        // with the same ID is reported as a duplicate.
                        if (!targets.add(field.getId())) {
                            errors.put(StringUtils.defaultString(getString("label"), getName()) + "." + attrib.getName(),
                                    "import.attribute.target.duplicate");
                            continue;
                        }
                    }

                    // Names are compared upper-cased, so "status" after "STATUS" is a duplicate.
                    // IDs and names share one set, but an Integer never equals a String, so they
                    // do not collide.
                    if (field.getName() != null && !targets.add(field.getName().toUpperCase())) {
                        errors.put(StringUtils.defaultString(getString("label"), getName()) + "." + attrib.getName(),
                                "import.attribute.target.duplicate");
                        continue;
                    }

                    // Only attributes that pass every target check reach their own validation.
                    attrib.validate(StringUtils.defaultString(getString("label"), getName()), errors);
                }
            }
        }
    }
}
