/*
 * Describes a member field for the JSON API. The common properties go to AbstractFieldModel, while
 * the accepted member kinds and a multiple-values flag live here. Jackson builds it through the
 * annotated constructor, matching each JSON property by name.
 */
package com.oblavel.codebeamer.controller.rest.v2.model.fields;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(name = "MemberField", description = "Member field")
public class MemberFieldModel extends AbstractFieldModel {

    /**
     * Kinds of member the field accepts, as MemberType constants. The constructor and setter store
     * the list as given, so a null or empty list passes through unchecked.
     */
    @Schema(description = "Supported member type of a member field")
    private List<MemberType> memberTypes;

    @Schema(description = "Multiple values state of a field")
    private Boolean multipleValues;

    @JsonCreator
    public MemberFieldModel(@JsonProperty("id") Integer id, @JsonProperty("title") String title,
            @JsonProperty("name") String name, @JsonProperty("description") String description,
            @JsonProperty("hidden") Boolean hidden, @JsonProperty("multipleValues") Boolean multipleValues, @JsonProperty("memberTypes") List<MemberType> memberTypes) {
        // Fixes the parent's class argument to MemberFieldModel, whatever the caller sends.
        super(MemberFieldModel.class, id, title, name, description, hidden);
        this.multipleValues = multipleValues;
        this.memberTypes = memberTypes;
    }

    public List<MemberType> getMemberTypes() {
        return memberTypes;
    }

    public void setMemberTypes(List<MemberType> memberTypes) {
        this.memberTypes = memberTypes;
    }

    public Boolean getMultipleValues() {
        return multipleValues;
    }

    public void setMultipleValues(Boolean multipleValues) {
        this.multipleValues = multipleValues;
    }
}
