/*
 * Gets a reference out of a holder of type H; isResolved is false when there is no reference.
 */
package com.oblavel.codebeamer.persistence.dto.base;

public interface ReferenceAccessor<T extends ReferenceDto, H> {
    T getReference(H holder);

    default boolean isResolved(H holder) {
        T reference = this.getReference(holder);
        return reference != null && reference.isResolved();
    }
}
