/*
 * A versioned reference whose id comes from its target DTO when that target is an IdentifiableDto.
 * Replacing the target keeps the current version.
 */
package com.oblavel.codebeamer.persistence.dto.base;

public class ReferenceAdapter<T extends ReferableDto> extends VersionReferenceDto<T> {

    public ReferenceAdapter() {
    }

    public ReferenceAdapter(Class<? extends NamedDto> type, Integer id, Integer version) {
        super(type, id, version);
    }

    public ReferenceAdapter(Integer typeId, Integer id, Integer version) {
        super(typeId, id, version);
    }

    public ReferenceAdapter(T dto, Integer version) {
        super(dto, version);
    }

    public ReferenceAdapter(ReferenceDto<? extends T> reference, Integer version) {
        super(reference, version);
    }

    public ReferenceAdapter(VersionReferenceDto<? extends T> reference) {
        super(reference);
    }

    @Override
    public Integer getId() {
        T target = getDto();
        return (target instanceof IdentifiableDto) ? (((IdentifiableDto) target).getId()) : (super.getId());
    }

    @Override
    public void setDto(T dto) {
        // The version is read before super.setDto and written back afterwards, so it stays the
        // same whatever super.setDto does to it.
        Integer version = getVersion();
        super.setDto(dto);
        setVersion(version);
    }
}
