package com.oblavel.codebeamer.persistence.dto.base;

/**
 * Marker for DTOs whose setters throw; clone gives a modifiable copy.
 */
public interface ReadOnlyDto extends Cloneable {

    /**
     * Creates a clone of this object, the clone class preferably should not implement {@link ReadOnlyDto} then.
     */
    Object clone();

}
