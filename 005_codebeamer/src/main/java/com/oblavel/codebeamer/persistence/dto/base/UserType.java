package com.oblavel.codebeamer.persistence.dto.base;

/**
 * The kind of account a user license is for.
 */
public enum UserType {

    /**
     * A third constant would change other(), which maps every constant except USER to USER.
     */
    USER,
    CUSTOMER;

    /**
     * There are exactly two user types, so this always returns the opposite one.
     */
    public UserType other() {
        return this == USER ? CUSTOMER : USER;
    }
}
