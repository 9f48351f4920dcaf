package com.oblavel.codebeamer.persistence.dto.base;

/**
 * A named property value of an entity: the id of the entity, the name and the value of the property.
 */
public class IdentifiablePropertyValueDto extends IdentifiableDto {

    private final String name;

    private final String value;

    /**
     * Name and value cannot change after construction, but setId() still can. Equality ignores
     * name and value.
     */
    public IdentifiablePropertyValueDto(Integer id, String name, String value) {
        super(id);
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
