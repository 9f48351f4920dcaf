package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.persistence.dao.PermissionHandler;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;

/**
 * Permission handling for DTOs that are both named and referable. Rights are passed and returned
 * as int values, and getDefaultPermissions takes the current rights and returns the changed set.
 */
public interface EntityPermissionHandler<T extends NamedDto & ReferableDto> extends PermissionHandler<T> {
    
    /**
     * Returns with the permissions for a user if he has the specified role.
     * 
     * @param dto is the object the permissions are computed for
     * @param role is the role in question
     * @param rights is the original set of permissions to be changed
     * @param changes is the permission changes applied to the defaults
     */
    public abstract int getDefaultPermissions(T dto, RoleDto role, int rights, String changes);

    /**
     * Returns with the default administration permissions.
     */
    public abstract int getProjectAdminPermissions();
    
    /**
     * Returns the permission summary for the specified permissions.
     * 
     * @param permissions the permissions to check
     */
    int checkPermissions(int permissions);
}
