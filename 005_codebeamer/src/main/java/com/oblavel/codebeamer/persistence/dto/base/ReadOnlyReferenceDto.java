/*
 * A ReferenceDto whose setters for the dto, id, type id and name throw
 * UnsupportedOperationException. clone returns a mutable ReferenceDto copy.
 */
package com.oblavel.codebeamer.persistence.dto.base;

/**
 * A read-only version of {@code ReferenceDto}.
 */
public class ReadOnlyReferenceDto<T extends ReferableDto> extends ReferenceDto<T> implements ReadOnlyDto {

    public ReadOnlyReferenceDto(ReferenceDto<? extends T> reference) {
        super(reference);
    }

    public static <T extends ReferableDto> ReadOnlyReferenceDto<T> of(T dto) {
        // Returns the argument unchanged when it is already a ReadOnlyReferenceDto, so no second
        // wrapper is made. Otherwise it wraps a new ReferenceDto built from the argument.
        return dto instanceof ReadOnlyReferenceDto ? (ReadOnlyReferenceDto<T>) dto : new ReadOnlyReferenceDto<T>(ReferenceDto.of(dto));
    }

    @Override
    public ReferenceDto<T> clone() {
        return new ReferenceDto<T>(this);
    }

    @Override
    public void setDto(T dto) {
        throw new UnsupportedOperationException("ReadOnlyReferenceDto.setDto()");
    }

    @Override
    public void setId(Integer id) {
        throw new UnsupportedOperationException("ReadOnlyReferenceDto.setId()");
    }

    @Override
    public void setTypeId(Integer typeId) {
        throw new UnsupportedOperationException("ReadOnlyReferenceDto.setTypeId()");
    }

    @Override
    public void setName(String name) {
        throw new UnsupportedOperationException("ReadOnlyReferenceDto.setName()");
    }
}
