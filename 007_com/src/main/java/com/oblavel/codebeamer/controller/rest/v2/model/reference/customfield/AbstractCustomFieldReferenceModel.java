/*
 * Common base for custom field references. It holds a field id, a uri, a name and a "type"
 * discriminator that the schema uses to tell the listed subtypes apart. Each subclass passes its
 * own class, and the type is derived from that class through DiscriminatorTypeUtil. The uri is
 * built as "/tracker/{trackerId}/field/{fieldId}", either from explicit ids or from ids parsed out
 * of an incoming uri. Equality, hashing and text form read fields by reflection, so fields added
 * by subclasses take part without extra code.
 */
package com.oblavel.codebeamer.controller.rest.v2.model.reference.customfield;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.oblavel.codebeamer.controller.rest.DiscriminatorTypeUtil;

import io.swagger.v3.oas.annotations.media.Schema;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.springframework.util.Assert;

@JsonPropertyOrder({"fieldId", "uri", "name", "type"})
@Schema(
    name = "AbstractCustomFieldReference",
    description = "Reference to a custom field of a tracker",
    discriminatorProperty = "type",
    subTypes = {
        BoolCustomFieldReferenceModel.class,
        ColorCustomFieldReferenceModel.class,
        CountryCustomFieldReferenceModel.class,
        DateCustomFieldReferenceModel.class,
        DecimalCustomFieldReferenceModel.class,
        DurationCustomFieldReferenceModel.class,
        IntegerCustomFieldReferenceModel.class,
        LanguageCustomFieldReferenceModel.class,
        TextCustomFieldReferenceModel.class,
        WikiTextCustomFieldReferenceModel.class
    }
)
public abstract class AbstractCustomFieldReferenceModel {

    @Schema(description = "Reference to a custom field")
    private Integer fieldId;

    // The tracker id lives only inside this uri; no separate field stores it.
    @Schema(description = "Reference to a custom field")
    private String uri;

    @Schema(description = "Name of a custom field")
    private String name;

    @Schema(description = "Discriminator type of a custom field")
    private String type;

    // Parses the uri into its two ids and then rebuilds the uri from them. For example
    // "/tracker/8/field/1000/" becomes tracker 8 and field 1000, and is stored as
    // "/tracker/8/field/1000".
    public AbstractCustomFieldReferenceModel(Class<? extends AbstractCustomFieldReferenceModel> clazz, String uri, String name) {
        this(
            clazz,
            getTrackerIdFromUri(uri),
            getFieldIdFromUri(uri),
            name
        );
    }

    public AbstractCustomFieldReferenceModel(Class<? extends AbstractCustomFieldReferenceModel> clazz,
                                             Integer trackerId, Integer fieldId, String name) {
        // A null id is not rejected here; it appears as "null" inside the uri.
        this.uri = String.format("/tracker/%s/field/%s", trackerId, fieldId);
        this.fieldId = fieldId;
        this.name = name;
        // The type comes from the class argument, not from input, so a subclass must pass its own
        // class to get the right discriminator.
        this.type = DiscriminatorTypeUtil.getDiscriminatorType(clazz);
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public Integer getFieldId() {
        return fieldId;
    }

    public void setFieldId(Integer fieldId) {
        this.fieldId = fieldId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    private static Integer getTrackerIdFromUri(String uriValue) {
        return Integer.valueOf(getUriPaths(uriValue)[1]);
    }

    private static Integer getFieldIdFromUri(String uriValue) {
        return Integer.valueOf(getUriPaths(uriValue)[3]);
    }

    // Splits a uri of the form /tracker/{id}/field/{id}
    private static String[] getUriPaths(String uriValue) {
        String[] paths = StringUtils.split(uriValue, "/");
        // Exactly four non-empty segments are required, otherwise IllegalArgumentException is
        // thrown. A non-numeric id segment fails afterwards in Integer.valueOf with
        // NumberFormatException.
        Assert.isTrue(paths.length == 4, "uri is not valid");
        return paths;
    }

    @Override
    public int hashCode() {
        // Reflection-based, so the hash stays consistent with equals as fields change.
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public boolean equals(Object obj) {
        return EqualsBuilder.reflectionEquals(this, obj);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
