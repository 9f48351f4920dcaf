package com.oblavel.codebeamer.persistence.dto.base;

/**
 * A DTO whose access is controlled: it knows whether the current user may read it.
 */
public interface AccessControlledDto extends BaseDto {

    /**
     * True if the current user may read this object.
     */
    boolean isReadable();

    void setReadable(boolean readable);
}
