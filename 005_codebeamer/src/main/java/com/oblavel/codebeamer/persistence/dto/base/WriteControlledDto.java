package com.oblavel.codebeamer.persistence.dto.base;

/**
 * A DTO that knows whether the current user may change it.
 */
public interface WriteControlledDto extends BaseDto {

    /**
     * The DTO only holds the flag; it is set from outside through setWritable.
     */
    boolean isWritable();

    void setWritable(boolean writable);
}
