/*
 * Top-level tracker schema with its title, plural, description and a name-keyed map of property
 * schemas. Like the property schema, it has no setters, so its fields are null until written
 * directly.
 */
package com.oblavel.codebeamer.export.infrastructure.loader.rest.tracker;

import com.google.common.base.MoreObjects;

import java.util.Map;

public class ModelTrackerSchema {
    private String title;
    private String plural;
    private String description;
    /**
     * Entry point into the recursive property schemas, keyed by property name.
     */
    private Map<String, ModelTrackerPropertySchema> properties;

    public String getTitle() {
        return title;
    }

    public String getPlural() {
        return plural;
    }

    public String getDescription() {
        return description;
    }

    public Map<String, ModelTrackerPropertySchema> getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        // Includes the whole properties map, so each nested schema is printed too.
        return MoreObjects.toStringHelper(this)
                .add("title", title)
                .add("plural", plural)
                .add("description", description)
                .add("properties", properties)
                .toString();
    }
}
