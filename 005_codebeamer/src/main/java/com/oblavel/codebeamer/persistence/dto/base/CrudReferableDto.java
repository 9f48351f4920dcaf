package com.oblavel.codebeamer.persistence.dto.base;

/**
 * A referable DTO that can be created, read, updated and deleted on its own.
 */
public interface CrudReferableDto extends ReferableDto {
}
