/*
 * Records the outcome of a user import by keeping the UserDto objects themselves in three lists:
 * imported, updated and deleted. Each list is created on the first add to it, so its count getter
 * returns 0 and its list getter returns null until then. The overridden add methods with no
 * argument or with a count do nothing and return 0. Counts therefore change only through the add
 * methods that take a UserDto.
 */
package com.oblavel.codebeamer.manager.util;

import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.ArrayList;
import java.util.List;

/**
 * It tells which users were imported, updated and deleted.
 *
 */
public class UserNumbers extends Numbers {

    private List<UserDto> importedUsers;

    private List<UserDto> updatedUsers;

    private List<UserDto> deletedUsers;

    @Override
    public int getImported() {
        // The count comes from the list size, so it always matches getImportedUsers.
        return importedUsers != null ? importedUsers.size() : 0;
    }

    /**
     * This function is not supported.
     *
     * @deprecated
     */
    @Override
    @Deprecated
    public int addImported() {
        return 0;
    }

    public void addImported(UserDto user) {
        // A null user is ignored and never counted.
        if (user != null) {
            if (importedUsers == null) {
                importedUsers = new ArrayList<>();
            }
            // Duplicates are not checked, so adding the same user twice counts it twice.
            importedUsers.add(user);
        }
    }

    public List<UserDto> getImportedUsers() {
        // Returns the list held by this object, or null when no user was added.
        return importedUsers;
    }

    @Override
    public int getUpdated() {
        // Derived from the updated list, as with the imported count.
        return updatedUsers != null ? updatedUsers.size() : 0;
    }

    /**
     * This function is not supported.
     *
     * @deprecated
     */
    @Override
    @Deprecated
    public int addUpdated() {
        return 0;
    }

    public void addUpdated(UserDto user) {
        if (user != null) {
            if (updatedUsers == null) {
                updatedUsers = new ArrayList<>();
            }
            updatedUsers.add(user);
        }
    }

    public List<UserDto> getUpdatedUsers() {
        return updatedUsers;
    }

    @Override
    public int getDeleted() {
        // Derived from the deleted list, as with the imported count.
        return deletedUsers != null ? deletedUsers.size() : 0;
    }

    /**
     * This function is not supported.
     *
     * @deprecated
     */
    @Deprecated
    @Override
    public int addDeleted() {
        return 0;
    }

    /**
     * This function is not supported.
     *
     * @deprecated
     */
    @Override
    @Deprecated
    public int addDeleted(int count) {
        return 0;
    }

    public void addDeleted(UserDto user) {
        if (user != null) {
            if (deletedUsers == null) {
                deletedUsers = new ArrayList<>();
            }
            deletedUsers.add(user);
        }
    }

    public List<UserDto> getDeletedUsers() {
        return deletedUsers;
    }

}
