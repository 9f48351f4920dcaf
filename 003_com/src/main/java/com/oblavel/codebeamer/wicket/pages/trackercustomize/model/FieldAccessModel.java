package com.oblavel.codebeamer.wicket.pages.trackercustomize.model;

import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.wicket.utils.events.EventDispatcher;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;

/** This class keeps Permission to be defined for a Role
 * for example:
 * someField read-access will be forbidden for some roles
 * someField edit-access will be allowed for some roles
 */
public class FieldAccessModel implements Serializable, Cloneable {
    private static final Logger logger = Logger.getLogger(FieldAccessModel.class);
    public enum Permission {
        READ,
        EDIT,
    }
    /**
     * A role with no entry and a role with an empty set both mean no permissions; hasPermission
     * and isEmpty treat them alike.
     */
    private Map<RoleDto, Set<Permission>>    rolesPermissions = new HashMap<RoleDto, Set<Permission>>();
    private EventDispatcher<TrackerCustomizationModel.PermissionsChangeEvent> eventDispatcher;

    /** Whether Role has the specified permission. */
    public boolean hasPermission(RoleDto role, Permission perm) {
        Set<Permission> perms = rolesPermissions.get(role);
        return perms != null && perms.contains(perm);
    }
    /** Sets permission for a role
     * @return true, when internal data has been modified, false otherwise.
     */
    public boolean setPermission(RoleDto role, Permission perm, boolean allow) {
        boolean changed = setPermissionSilent(role, perm, allow);
        if (changed) {
            fireChangeEvents();
        }
        return changed;
    }
    /** @see {@link #setPermission(RoleDto, Permission, boolean)} */
    private boolean setPermissionSilent(RoleDto role, Permission perm, boolean allow) {
        boolean changed;
        Set<Permission> perms = getPermissionsSet(role);
        if (allow) {
            changed = perms.add(perm);
        }
        else {
            changed = perms.remove(perm);
        }
        // Granting EDIT also grants READ. This goes through the public setPermission, so it may
        // fire its own event even from the silent path. Revoking EDIT leaves READ alone, and
        // revoking READ leaves EDIT set.
        if (perm == Permission.EDIT && allow) {
            setPermission(role, Permission.READ, true);
        }
        return changed;
    }
    /** @return rolePermissionSet for a role - guaranteed to be not-null. */
    private Set<Permission> getPermissionsSet(RoleDto role) {
        Set<Permission> perms = rolesPermissions.get(role);
        if (perms == null) {
            perms = new HashSet<Permission>();
            rolesPermissions.put(role, perms);
        }
        return perms;
    }
    /** Sets permission for all roles defined in roles list */
    public boolean setAllRolesPermission(List<RoleDto> roles, Permission perm, boolean allow) {
        boolean changed = false;
        for (RoleDto role : roles) {
            // Non-short-circuit OR, so every role is updated even after one reports a change.
            changed |= setPermissionSilent(role, perm, allow);
        }
        if (changed) {
            fireChangeEvents();
        }
        return changed;
    }

    private void fireChangeEvents() {
        if (eventDispatcher != null) {
            eventDispatcher.fireEvent(new TrackerCustomizationModel.PermissionsChangeEvent(this));
        }
    }

    @SuppressWarnings("unchecked")
	@Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this);
    }
    @Override
    protected FieldAccessModel clone() {
        FieldAccessModel clone = new FieldAccessModel();
        for (RoleDto role : rolesPermissions.keySet()) {
            Set<Permission> perms = clone.getPermissionsSet(role);
            for (Permission perm : rolesPermissions.get(role)) {
                perms.add(perm);
            }
        }
        clone.eventDispatcher = this.eventDispatcher;
        return clone;
    }

    /** @return true, when this model has no values - all false */
    public boolean isEmpty() {
        for (Map.Entry<RoleDto, Set<Permission>> entry : rolesPermissions.entrySet()) {
            if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** @return true, when this model has the same permissions for each role in roles. */
    public boolean equalPermissions(List<RoleDto> roles, FieldAccessModel other) {
        // Only the roles passed in are compared; extra roles held by either model are ignored.
        for (Permission perm : Permission.values()) {
            for (RoleDto role : roles) {
                if (this.hasPermission(role, perm) != other.hasPermission(role, perm)) {
                    return false;
                }
            }
        }
        return true;
    }

    EventDispatcher<TrackerCustomizationModel.PermissionsChangeEvent> getEventDispatcher() {
        return eventDispatcher;
    }

    public void setEventDispatcher(EventDispatcher<TrackerCustomizationModel.PermissionsChangeEvent> eventDispatcher) {
        if (logger.isDebugEnabled()) {
            logger.debug("Setting eventDispatcher to: " + eventDispatcher);
        }
        this.eventDispatcher = eventDispatcher;
    }
}
