/*
 * A NamedDto whose setId and setName always throw UnsupportedOperationException. clone returns a
 * mutable NamedDto with the same id and name.
 */
package com.oblavel.codebeamer.persistence.dto.base;

/**
 * A read-only version of {@code NamedDto}.
 */
public class ReadOnlyNamedDto extends NamedDto implements ReadOnlyDto {

    public ReadOnlyNamedDto(Integer id, String name) {
        super(id, name);
    }

    public ReadOnlyNamedDto(NamedDto dto) {
        super(dto);
    }

    @Override
    public Object clone() {
        return new NamedDto(this);
    }

    @Override
    public void setId(Integer id) {
        throw new UnsupportedOperationException("ReadOnlyNamedDto.setId() not allowed");
    }

    @Override
    public void setName(String name) {
        throw new UnsupportedOperationException("ReadOnlyNamedDto.setName() not allowed");
    }

}
