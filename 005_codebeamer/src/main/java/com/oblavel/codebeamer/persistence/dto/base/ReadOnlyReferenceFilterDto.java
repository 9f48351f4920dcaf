/*
 * A reference filter whose setters for id, name, type id, reference, filter and flags all throw
 * UnsupportedOperationException. The main constructor wraps the domain reference in a
 * ReadOnlyReferenceDto and the filter in a ReadOnlyNamedDto, unless either is null or already
 * implements ReadOnlyDto. clone copies back into a mutable ReferenceFilterDto.
 */
package com.oblavel.codebeamer.persistence.dto.base;

/**
 * A read-only version of {@code ReferenceFilterDto}.
 */
public class ReadOnlyReferenceFilterDto extends ReferenceFilterDto implements ReadOnlyDto {

    public ReadOnlyReferenceFilterDto(Integer id, String name, Integer typeId, ReferenceDto<?> domain, NamedDto filter, int flags) {
        super(id, name, typeId, (domain != null && !(domain instanceof ReadOnlyDto)) ? new ReadOnlyReferenceDto(domain) : domain,
                (filter != null && !(filter instanceof ReadOnlyDto)) ? new ReadOnlyNamedDto(filter) : filter, flags);
    }

    /**
     * Reads everything through the source's getters, so subclasses with fallback getters pass on
     * their resolved values. A null source gives null for each property and 0 for the flags.
     */
    public ReadOnlyReferenceFilterDto(ReferenceFilterDto referenceFilter) {
        this((referenceFilter != null) ? referenceFilter.getId() : null, (referenceFilter != null) ? referenceFilter.getName() : null,
                (referenceFilter != null) ? referenceFilter.getTypeId() : null, (referenceFilter != null) ? referenceFilter.getReference() : null,
                (referenceFilter != null) ? referenceFilter.getFilter() : null, (referenceFilter != null) ? referenceFilter.getFlags() : 0);
    }

    @Override
    public ReferenceFilterDto clone() {
        ReferenceFilterDto copy = new ReferenceFilterDto(this);
        // The copy holds the same read-only reference, so it is swapped for that reference's
        // clone; for a ReadOnlyReferenceDto this is a mutable ReferenceDto.
        ReferenceDto<?> ref = getReference();
        if (ref != null) {
            copy.setReference((ReferenceDto) ref.clone());
        }
        return copy;
    }

    @Override
    public void setId(Integer id) {
        throw new UnsupportedOperationException("ReadOnlyReferenceFilterDto.setId()");
    }

    @Override
    public void setName(String name) {
        throw new UnsupportedOperationException("ReadOnlyReferenceFilterDto.setName()");
    }

    @Override
    public void setTypeId(Integer typeId) {
        throw new UnsupportedOperationException("ReadOnlyReferenceFilterDto.setTypeId()");
    }

    @Override
    public void setReference(ReferenceDto<?> domain) {
        throw new UnsupportedOperationException("ReadOnlyReferenceFilterDto.setReference()");
    }

    @Override
    public void setFilter(NamedDto filter) {
        throw new UnsupportedOperationException("ReadOnlyReferenceFilterDto.setFilter()");
    }

    @Override
    public void setFlags(int flags) {
        throw new UnsupportedOperationException("ReadOnlyReferenceFilterDto.setFlags()");
    }
}
