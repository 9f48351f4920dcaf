/*
 * Holds the fields that every indexed resource shares and fixes their JSON keys, with the shape,
 * modification time and field values written in snake case. All fields are final and set once by
 * the constructor, which stores what it gets without checks.
 */
package ai.tordevel.integration.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.Map;

public abstract class BaseResource {

    @JsonProperty("id")
    private final String id;

    @JsonProperty("text")
    private final String text;

    @JsonProperty("title")
    private final String title;

    @JsonProperty("resource_shape")
    private final ResourceShape resourceShape;

    @JsonProperty("modified_on")
    private final Date modifiedOn;

    /**
     * This map has no getter, so it is serialized only because Jackson reads annotated private
     * fields; its values are arbitrary objects, so the mapper decides how each one is rendered.
     */
    @JsonProperty("field_values")
    private final Map<String, Object> fieldValues;

    public BaseResource(
            final String id,
            final String text,
            final String title,
            final ResourceShape resourceShape,
            final Date modifiedOn,
            final Map<String, Object> fieldValues
    ) {
        this.id = id;
        this.text = text;
        this.title = title;
        this.resourceShape = resourceShape;
        this.modifiedOn = modifiedOn;
        this.fieldValues = fieldValues;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getTitle() {
        return title;
    }

    public ResourceShape getResourceShape() {
        return resourceShape;
    }

    public Date getModifiedOn() {
        return modifiedOn;
    }

}
