/*
 * A read-only reference filter that falls back to a template for its id, name and filter whenever
 * its own value is null.
 */
package com.oblavel.codebeamer.persistence.dto.base;

/**
 * A linked version of {@code ReferenceFilterDto}.
 */
public class LinkedReferenceFilterDto extends ReadOnlyReferenceFilterDto {

    private ReferenceFilterDto template;

    public LinkedReferenceFilterDto(ReferenceFilterDto reference, ReferenceFilterDto template) {
        super(reference);
        this.template = template;
    }

    public ReferenceFilterDto getTemplate() {
        return template;
    }

    /**
     * When serialized, the object is replaced by a ReadOnlyReferenceFilterDto built through the
     * overridden getters below, so the values it took from the template are written and the
     * template link itself is not.
     */
    protected Object writeReplace() {
        return new ReadOnlyReferenceFilterDto(this);
    }

    @Override
    public Integer getId() {
        Integer result = super.getId();
        if (result == null && template != null) {
            result = template.getId();
        }
        return result;
    }

    @Override
    public String getName() {
        String result = super.getName();
        if (result == null && template != null) {
            result = template.getName();
        }
        return result;
    }

    @Override
    public NamedDto getFilter() {
        NamedDto result = super.getFilter();
        // A set 4 bit in the flags turns off the fallback to the template's filter, so a null
        // filter stays null.
        if (result == null && (getFlags() & 4) == 0 && template != null) {
            result = template.getFilter();
        }
        return result;
    }
}
