/*
 * Orders user DTOs by one property chosen at construction, for sorting user lists. The constructor
 * maps a case-insensitive property name to a numeric key, and compare switches on that key. Text
 * fields use NamedDto's case-insensitive string comparison, while kind and the two dates use their
 * own natural ordering. Ties on any key except the name fall back to a secondary comparison, and
 * the descending flag negates the final result.
 */
package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

import java.util.Comparator;

import org.apache.commons.lang.StringUtils;

public class UserComparator implements Comparator<UserDto> {

    /**
     * Selects the compared property. The value 0 means compare by name; it is the default, and it
     * is also what the no-argument constructor, a blank property and an unrecognized property name
     * leave behind.
     */
    private int compareBy;
    /**
     * When true, compare negates its result, reversing the whole order including tie-breaks.
     */
    private boolean descending;

    /**
     * Sorts ascending by name, since both fields keep their default values.
     */
    public UserComparator() {
    }

    public UserComparator(final String property, final boolean descending) {
        // Matching ignores case, so "LastName" and "lastname" both select 3; a name matching none
        // of the branches leaves compareBy at 0.
        if (StringUtils.isNotBlank(property)) {
            if (property.equalsIgnoreCase("name")) {
                this.compareBy = 0;
            } else if (property.equalsIgnoreCase("title")) {
                this.compareBy = 1;
            } else if (property.equalsIgnoreCase("firstName")) {
                this.compareBy = 2;
            } else if (property.equalsIgnoreCase("lastName")) {
                this.compareBy = 3;
            } else if (property.equalsIgnoreCase("address")) {
                this.compareBy = 4;
            } else if (property.equalsIgnoreCase("zip")) {
                this.compareBy = 5;
            } else if (property.equalsIgnoreCase("city")) {
                this.compareBy = 6;
            } else if (property.equalsIgnoreCase("state")) {
                this.compareBy = 7;
            } else if (property.equalsIgnoreCase("country")) {
                this.compareBy = 8;
            } else if (property.equalsIgnoreCase("company")) {
                this.compareBy = 9;
            } else if (property.equalsIgnoreCase("email")) {
                this.compareBy = 10;
            } else if (property.equalsIgnoreCase("phone")) {
                this.compareBy = 11;
            } else if (property.equalsIgnoreCase("mobile")) {
                this.compareBy = 12;
            } else if (property.equalsIgnoreCase("type")) {
                this.compareBy = 13;
            } else if (property.equalsIgnoreCase("kind")) {
                this.compareBy = 14;
            } else if (property.equalsIgnoreCase("status")) {
                this.compareBy = 15;
            } else if (property.equalsIgnoreCase("registryDate")) {
                this.compareBy = 16;
            } else if (property.equalsIgnoreCase("lastLogin")) {
                this.compareBy = 17;
            }
        }
        this.descending = descending;
    }

    @Override
    public int compare(UserDto user1, UserDto user2) {
        // The same reference, including two nulls, counts as equal without reading any field.
        if (user1 == user2) {
            return 0;
        }

        int result = 0;
        switch (this.compareBy) {
            case 1:
                result = NamedDto.compareStringIgnoreCase(user1.getTitle(), user2.getTitle());
                break;
            case 2:
                result = NamedDto.compareStringIgnoreCase(user1.getFirstName(), user2.getFirstName());
                break;
            case 3:
                result = NamedDto.compareStringIgnoreCase(user1.getLastName(), user2.getLastName());
                break;
            case 4:
                result = NamedDto.compareStringIgnoreCase(user1.getAddress(), user2.getAddress());
                break;
            case 5:
                result = NamedDto.compareStringIgnoreCase(user1.getZip(), user2.getZip());
                break;
            case 6:
                result = NamedDto.compareStringIgnoreCase(user1.getCity(), user2.getCity());
                break;
            case 7:
                result = NamedDto.compareStringIgnoreCase(user1.getState(), user2.getState());
                break;
            case 8:
                result = NamedDto.compareStringIgnoreCase(user1.getCountry(), user2.getCountry());
                break;
            case 9:
                result = NamedDto.compareStringIgnoreCase(user1.getCompany(), user2.getCompany());
                break;
            case 10:
                // Group by mail domain first, then by the full address
                String domain1 = StringUtils.substringAfter(user1.getEmail(), "@");
                String domain2 = StringUtils.substringAfter(user2.getEmail(), "@");
                if ((result = NamedDto.compareStringIgnoreCase(domain1, domain2)) == 0) {
                    result = NamedDto.compareStringIgnoreCase(user1.getEmail(), user2.getEmail());
                }
                break;
            case 11:
                result = NamedDto.compareStringIgnoreCase(user1.getPhone(), user2.getPhone());
                break;
            case 12:
                result = NamedDto.compareStringIgnoreCase(user1.getMobile(), user2.getMobile());
                break;
            case 13:
                result = NamedDto.compareStringIgnoreCase(user1.getType(), user2.getType());
                break;
            case 14:
                // A non-null kind sorts before a null one in ascending order; two nulls tie and go
                // on to the fallback below.
                result = (user1.getKind() != null) ? ((user2.getKind() != null) ? user1.getKind().compareTo(user2.getKind())
                        : -1) : ((user2.getKind() != null) ? 1 : 0);
                break;
            case 15:
                result = NamedDto.compareStringIgnoreCase(user1.getStatus(), user2.getStatus());
                break;
            case 16:
                // Same null rule as kind: users with a registry date come before those without.
                result = (user1.getRegistryDate() != null) ? ((user2.getRegistryDate() != null) ? user1
                    .getRegistryDate().compareTo(user2.getRegistryDate()) : -1)
                        : ((user2.getRegistryDate() != null) ? 1 : 0);
                break;
            case 17:
                // Users with a null last login sort after those who have one when ascending.
                result = (user1.getLastLogin() != null) ? ((user2.getLastLogin() != null) ? user1.getLastLogin()
                        .compareTo(user2.getLastLogin()) : -1) : ((user2.getLastLogin() != null) ? 1 : 0);
                break;
            case 0:
            default:
                result = NamedDto.compareNames(user1, user2);
        }
        // On a tie, fall back to the other part of the person name, or to the user name
        if ((result == 0) && (this.compareBy != 0)) {
            // Last-name ties break on first name and first-name ties on last name; a second tie
            // there stays 0 and skips the name comparison.
            if (this.compareBy == 3) {
                result = NamedDto.compareStringIgnoreCase(user1.getFirstName(), user2.getFirstName());
            } else if (this.compareBy == 2) {
                result = NamedDto.compareStringIgnoreCase(user1.getLastName(), user2.getLastName());
            } else {
                // Every other key, including email after its domain and address steps, ties back
                // to the name order.
                result = NamedDto.compareNames(user1, user2);
            }
        }
        // Negation comes after tie-breaking, so descending also reverses the secondary order.
        return descending ? -result : result;
    }
}
