package com.oblavel.codebeamer.persistence.dto.base;

import java.io.Serializable;

/**
 * Marker of all data transfer objects: they are serializable.
 */
public interface BaseDto extends Serializable {
}
