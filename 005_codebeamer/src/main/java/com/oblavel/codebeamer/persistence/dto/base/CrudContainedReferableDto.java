package com.oblavel.codebeamer.persistence.dto.base;

/**
 * A {@link CrudReferableDto} that lives inside a container (e.g. a project).
 */
public interface CrudContainedReferableDto extends CrudReferableDto {

    /** @return the link to create an object within this container, or null */
    String getCreateContainedUrlLink();
}
