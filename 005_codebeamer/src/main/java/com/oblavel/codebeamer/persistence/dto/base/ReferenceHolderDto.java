package com.oblavel.codebeamer.persistence.dto.base;

/**
 * A DTO that holds a reference to another object.
 */
public interface ReferenceHolderDto<T extends ReferenceDto> extends BaseDto {

    T getReference();

    /**
     * Accessor of the reference of any holder; a null holder gives null.
     */
    ReferenceAccessor<ReferenceDto<?>, ReferenceHolderDto<?>> Accessor = new ReferenceAccessor<ReferenceDto<?>, ReferenceHolderDto<?>>() {

        @Override
        public ReferenceDto<?> getReference(ReferenceHolderDto<?> holder) {
            // Lets callers map holders to references without checking for a null holder
            // themselves.
            return holder != null ? holder.getReference() : null;
        }
    };
}
