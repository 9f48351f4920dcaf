package com.oblavel.codebeamer.persistence.dto.base;

/**
 * The license a user account uses: the user type combined with the license kind. The id is the
 * value stored for the type.
 */
public enum UserLicenseType {

    /**
     * The ids are the stored values: they must stay unique and stable, because findById returns
     * the first match.
     */
    USER_WITH_NAMED_LICENSE(1, UserType.USER, LicenseKind.NAMED),
    USER_WITH_FLOATING_LICENSE(2, UserType.USER, LicenseKind.FLOATING),
    CUSTOMER_WITH_NAMED_LICENSE(3, UserType.CUSTOMER, LicenseKind.NAMED),
    CUSTOMER_WITH_FLOATING_LICENSE(4, UserType.CUSTOMER, LicenseKind.FLOATING);

    private final Integer id;
    private final UserType user;
    private final LicenseKind license;

    UserLicenseType(int id, UserType user, LicenseKind license) {
        this.id = Integer.valueOf(id);
        this.user = user;
        this.license = license;
    }

    public Integer getId() {
        return id;
    }

    public UserType getUser() {
        return user;
    }

    public LicenseKind getLicense() {
        return license;
    }

    /**
     * @return whether this type is of the given user type or license kind
     */
    public boolean kindOf(Enum<?> kind) {
        // Compares by identity, so kind must be the very UserType or LicenseKind constant; any
        // other enum gives false.
        return kind != null && (kind == user || kind == license);
    }

    /**
     * @return the type for the given user type and license kind, or null if either is null
     */
    public static UserLicenseType get(UserType user, LicenseKind license) {
        // A linear search over the four constants, in which each pair of user type and license
        // kind occurs exactly once.
        for (UserLicenseType type : values()) {
            if (type.user == user && type.license == license) {
                return type;
            }
        }
        return null;
    }

    /**
     * @return the type with the given id, or null if there is none
     */
    public static UserLicenseType findById(Integer id) {
        if (id != null) {
            for (UserLicenseType type : values()) {
                // type.id is set for every constant, so calling equals on it cannot throw.
                if (type.id.equals(id)) {
                    return type;
                }
            }
        }
        return null;
    }
}
