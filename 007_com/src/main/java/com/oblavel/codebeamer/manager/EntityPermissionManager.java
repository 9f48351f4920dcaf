/*
 * Declares checks on whether a user holds permissions on an entity, taking the permissions either
 * as varargs or as a collection.
 */
package com.oblavel.codebeamer.manager;

import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.EntityPermission;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;

import java.util.Collection;

/**
 * T must extend both NamedDto and ReferableDto, and each permission passed in is typed to that
 * same T.
 */
public interface EntityPermissionManager<T extends NamedDto & ReferableDto> {

    boolean hasUserPermission(UserDto user, T entity, EntityPermission<T>... permissions);

    boolean hasUserPermission(UserDto user, T entity, Collection<? extends EntityPermission<T>> permissions);

}
