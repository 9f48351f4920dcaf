package com.oblavel.codebeamer.persistence.dto.base;

/**
 * A permission on entities of type T, stored as one bit of a permission mask.
 */
public interface EntityPermission<T> {

    /**
     * These match Enum.name() and Enum.ordinal(), so an enum implements both without extra code.
     */
    String name();

    int ordinal();

    /** @return the bit of this permission in a mask */
    int bit();

    /** @return the mask with this permission set */
    int set(int bitmask);

    /** @return the mask with this permission cleared */
    int clear(int bitmask);

    /** @return the mask with this permission set or cleared */
    int set(int bitmask, boolean isSet);

    /** @return whether the mask holds this permission */
    boolean check(int bitmask);
}
