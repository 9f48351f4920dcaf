/*
 * A comment that also holds a typed reference to the object it belongs to, exposed through
 * ReferenceHolderDto. The copy constructor takes the source's reference as returned by
 * getReference, so both comments point to the same reference instance, and a null source leaves it
 * null.
 */
package com.oblavel.codebeamer.persistence.dto.base;

import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Date;

public class ObjectCommentDto<T extends ReferenceDto> extends AbstractCommentDto implements ReferenceHolderDto<T> {

    private T reference;

    public ObjectCommentDto() {
    }

    protected ObjectCommentDto(T owner) {
        reference = owner;
    }

    public ObjectCommentDto(T owner, Date submittedAt, UserDto submitter, String name, String description, String format) {
        super(submittedAt, submitter, name, description, format);
        reference = owner;
    }

    public ObjectCommentDto(ObjectCommentDto<? extends T> comment) {
        super(comment);
        if (comment != null) {
            this.reference = comment.getReference();
        }
    }

    @Override
    public T getReference() {
        return reference;
    }

    public void setReference(T reference) {
        this.reference = reference;
    }
}
