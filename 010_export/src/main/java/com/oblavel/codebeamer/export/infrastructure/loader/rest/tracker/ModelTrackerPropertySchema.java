/*
 * Plain holder for one property's schema as read from a tracker schema. It has no setters and no
 * constructor arguments, so every field stays null unless something writes the fields directly.
 * Nested schemas of the same type make the structure recursive, through both the properties map
 * and the anyOf list.
 */
package com.oblavel.codebeamer.export.infrastructure.loader.rest.tracker;

import com.google.common.base.MoreObjects;

import java.util.List;
import java.util.Map;

public class ModelTrackerPropertySchema {
    private String title;
    private String plural;
    private String type;
    private String format;
    private Integer minimum;
    private Integer maxLength;
    /**
     * Property name mapped to its own schema, so objects can nest to any depth.
     */
    private Map<String, ModelTrackerPropertySchema> properties;
    private List<String> required;
    /**
     * Typed as Object, so callers must check the runtime type before reading it.
     */
    private Object items;
    /**
     * Alternative schemas of the same type, each of which can nest further.
     */
    private List<ModelTrackerPropertySchema> anyOf;

    public String getTitle() {
        return title;
    }

    public String getPlural() {
        return plural;
    }

    public String getType() {
        return type;
    }

    public String getFormat() {
        return format;
    }

    public Integer getMinimum() {
        return minimum;
    }

    public Integer getMaxLength() {
        return maxLength;
    }

    public Map<String, ModelTrackerPropertySchema> getProperties() {
        return properties;
    }

    public List<String> getRequired() {
        return required;
    }

    public Object getItems() {
        return items;
    }

    public List<ModelTrackerPropertySchema> getAnyOf() {
        return anyOf;
    }

    @Override
    public String toString() {
        // Lists all ten fields through Guava's helper. Nested schemas print through their own
        // toString, so deep schemas give long output.
        return MoreObjects.toStringHelper(this)
                .add("title", title)
                .add("plural", plural)
                .add("type", type)
                .add("format", format)
                .add("minimum", minimum)
                .add("maxLength", maxLength)
                .add("properties", properties)
                .add("required", required)
                .add("items", items)
                .add("anyOf", anyOf)
                .toString();
    }
}
