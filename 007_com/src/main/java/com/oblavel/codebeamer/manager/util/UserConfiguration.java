/*
 * Holds the settings to apply to a user account: a UserDto with the wanted values, an optional
 * photo, a list of groups and a map of licence types keyed by string. The constructor fills the
 * first three, and the licence map stays null until setLicenses is called. The update method
 * copies the held user's non-blank text fields onto a target UserDto. It returns whether anything
 * changed, so a caller can skip saving when nothing did. The name is copied only when the caller
 * asks for it; every other field is copied whenever it is non-blank and different.
 */
package com.oblavel.codebeamer.manager.util;

import com.oblavel.codebeamer.manager.UserGroup;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.UserLicenseType;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class UserConfiguration {

    /**
     * Source of the values that update copies; when it is null, update changes nothing and returns
     * false.
     */
    private UserDto user;

    private BinaryStreamDto photo;

    private List<UserGroup> groups;

    /**
     * The constructor does not set this, so getLicenses returns null until setLicenses is called.
     */
    private Map<String, UserLicenseType> licenses;

    public UserConfiguration(UserDto user, BinaryStreamDto photo, List<UserGroup> groups) {
        super();
        this.user = user;
        this.photo = photo;
        this.groups = groups;
    }

    public UserDto getUser() {
        return user;
    }

    public void setUser(UserDto user) {
        this.user = user;
    }

    /**
     * Updates the given UserDto 'target' with this UserConfiguration values,
     * where a non-blank User value exist. The updateName denotes whether this
     * User configuration's User name value is updated over any existing name or
     * not.
     *
     * @param target
     *            UserDto to update.
     * @param updateName whether the user's name should be overwritten.
     * @return true if the specified 'target' was updated or false otherwise.
     */
    public boolean update(UserDto target, boolean updateName) {
        // Turns true once any field is written. It stays false when either user is null, or when
        // every source field is blank or already equal to the target's.
        boolean updated = false;
        if (user != null && target != null) {

            // The name is also guarded by updateName. Example: source name "jdoe", target name
            // "john" and updateName false leave "john" in place and do not set updated.
            if (updateName && StringUtils.isNotBlank(user.getName())
                    && !StringUtils.equals(user.getName(), target.getName())) {
                target.setName(user.getName());
                updated = true;
            }

            // Each remaining block keeps the same rule: a blank source value (null, empty or
            // whitespace) never clears the target, and an equal value is not counted as a change.
            // Example: source title " " with target "Dr" keeps "Dr"; source "Dr" with target "Dr"
            // leaves updated false.
            if (StringUtils.isNotBlank(user.getTitle()) && !StringUtils.equals(user.getTitle(), target.getTitle())) {
                target.setTitle(user.getTitle());
                updated = true;
            }

            if (StringUtils.isNotBlank(user.getFirstName())
                    && !StringUtils.equals(user.getFirstName(), target.getFirstName())) {
                target.setFirstName(user.getFirstName());
                updated = true;
            }

            if (StringUtils.isNotBlank(user.getLastName())
                    && !StringUtils.equals(user.getLastName(), target.getLastName())) {
                target.setLastName(user.getLastName());
                updated = true;
            }

            if (StringUtils.isNotBlank(user.getCompany()) && !StringUtils.equals(user.getCompany(), target.getCompany())) {
                target.setCompany(user.getCompany());
                updated = true;
            }

            if (StringUtils.isNotBlank(user.getAddress()) && !StringUtils.equals(user.getAddress(), target.getAddress())) {
                target.setAddress(user.getAddress());
                updated = true;
            }

            if (StringUtils.isNotBlank(user.getZip()) && !StringUtils.equals(user.getZip(), target.getZip())) {
                target.setZip(user.getZip());
                updated = true;
            }

            if (StringUtils.isNotBlank(user.getCity()) && !StringUtils.equals(user.getCity(), target.getCity())) {
                target.setCity(user.getCity());
                updated = true;
            }

            if (StringUtils.isNotBlank(user.getCountry()) && !StringUtils.equals(user.getCountry(), target.getCountry())) {
                target.setCountry(user.getCountry());
                updated = true;
            }

            if (StringUtils.isNotBlank(user.getLanguage()) && !StringUtils.equals(user.getLanguage(), target.getLanguage())) {
                target.setLanguage(user.getLanguage());
                updated = true;
            }

            if (StringUtils.isNotBlank(user.getPhone()) && !StringUtils.equals(user.getPhone(), target.getPhone())) {
                target.setPhone(user.getPhone());
                updated = true;
            }

            if (StringUtils.isNotBlank(user.getMobile()) && !StringUtils.equals(user.getMobile(), target.getMobile())) {
                target.setMobile(user.getMobile());
                updated = true;
            }

            if (StringUtils.isNotBlank(user.getEmail()) && !StringUtils.equals(user.getEmail(), target.getEmail())) {
                target.setEmail(user.getEmail());
                updated = true;
            }

            // The comparison is exact and case-sensitive, so two patterns that differ only in
            // letter case count as a change and are copied.
            if (StringUtils.isNotBlank(user.getTimeZonePattern())
                    && !StringUtils.equals(user.getTimeZonePattern(), target.getTimeZonePattern())) {
                target.setTimeZonePattern(user.getTimeZonePattern());
                updated = true;
            }

        }
        // True when at least one field of target was overwritten.
        return updated;
    }

    public BinaryStreamDto getPhoto() {
        return photo;
    }

    public void setPhoto(BinaryStreamDto photo) {
        this.photo = photo;
    }

    public List<UserGroup> getGroups() {
        return groups;
    }

    public void setGroups(List<UserGroup> groups) {
        this.groups = groups;
    }

    public Map<String, UserLicenseType> getLicenses() {
        return this.licenses;
    }

    public void setLicenses(Map<String, UserLicenseType> licenses) {
        this.licenses = licenses;
    }

}
