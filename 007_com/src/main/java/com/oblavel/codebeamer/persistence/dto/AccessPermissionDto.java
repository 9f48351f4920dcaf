package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;
import com.oblavel.codebeamer.persistence.dto.base.EntityPermission;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;

import java.util.Collection;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Field ACL entry.
 * Define which role has which access on a field.<br>
 * <li>
 * Field bits indicate what access flags apply.
 * </li>
 * <li>
 * If field id is <code>null</code> the roleAcl applies to all fields on items.
 * </li>
 */
public class AccessPermissionDto implements Cloneable, Comparable<Object>, BaseDto {
    /** No access (0) */
    public static final int NONE = 0;
    /** Read flag (0x01) */
    public static final int READ = 1 << 0;
    /** Write flag (0x02) */
    public static final int WRITE = 1 << 1;
    /** Execute flag (0x04) */
    public static final int EXECUTE = 1 << 2;

    public static final int READ_ONLY = READ;
    public static final int READ_WRITE = READ | WRITE;
    public static final int READ_EXECUTE = READ | EXECUTE;
    public static final int READ_WRITE_EXECUTE = READ | WRITE | EXECUTE;

    /** Role id. */
    private Integer roleId;

    /** Field id.<br> If <code>null</code> then used for all fields. */
    private Integer fieldId;

    /** Field bits indicate what access flags apply. */
    private Integer bits;

    /** Access flags. */
    private int access;

    /** Default constructor. */
    public AccessPermissionDto() {
        // empty
    }

    /**
     * Constructor.
     *
     * @param roleId Role id.
     * @param fieldId Field id.
     * @param access Access flags.
     */
    public AccessPermissionDto(final Integer roleId, final Integer fieldId, final int access) {
        this.roleId = roleId;
        this.fieldId = fieldId;
        this.access = access;
    }

    public AccessPermissionDto(final RoleDto role, final int access) {
        this((role != null ? role.getId() : null), null, access);
    }

    /** Copy constructor. */
    public AccessPermissionDto(final AccessPermissionDto permission) {
        if (permission != null) {
            this.roleId = permission.getRoleId();
            this.fieldId = permission.getFieldId();
            // The mask is copied as well, so clone and copy keep the full state, not just the
            // constructor arguments.
            this.bits = permission.getMask();
            this.access = permission.getAccess();
        }
    }

    /* (non-Javadoc)
     * @see java.lang.Object#clone()
     */
    @Override
    public AccessPermissionDto clone() {
        AccessPermissionDto copy = null;
        try {
            // The super.clone() call is a shallow copy, which is enough because every field is an
            // int or an immutable Integer. The copy constructor is only a fallback.
            copy = (AccessPermissionDto) super.clone();
        } catch (CloneNotSupportedException ex) {
            copy = new AccessPermissionDto(this);
        }
        return copy;
    }

    /**
     * Returns the role id.
     *
     * @return Role id.
     */
    public Integer getRoleId() {
        return this.roleId;
    }

    /**
     * Sets the role id.
     *
     * @param roleId Role id.
     */
    public void setRoleId(final Integer roleId) {
        this.roleId = roleId;
    }

    /**
     * Returns the field id.
     * If <code>null</code> then used for all fields.
     *
     * @return <code>null</code> for all fields. Otherwise the field id.
     */
    public Integer getFieldId() {
        return this.fieldId;
    }

    /**
     * Sets the field id.
     *
     * @param fieldId The field id. Null indicates this role acl applies to all fields.
     */
    public void setFieldId(final Integer fieldId) {
        this.fieldId = fieldId;
    }

    /**
     * Returns the mask.
     *
     * @return The mask.
     */
    public Integer getMask() {
        return this.bits;
    }

    /**
     * Sets the mask.
     *
     * @param bits The mask.
     */
    public void setMask(final Integer bits) {
        this.bits = bits;
    }

    /**
     * Returns the access flags.
     *
     * @return Access flags.
     */
    public int getAccess() {
        return this.access;
    }

    /**
     * Sets the access flags.
     *
     * @param access The access flags.
     */
    public void setAccess(final int access) {
        this.access = access;
    }

    /**
     * Check if permission has access for all given bits set.
     *
     * @param mask field bits.
     * @return True if access for all given bits is granted. False otherwise.
     */
    public boolean hasAccess(final int mask) {
        // Every bit in the mask must be granted. For example, access 0x03 with mask 0x05 gives
        // 0x01, which is not 0x05, so the result is false. A mask of 0 always returns true.
        return ((this.access & mask) == mask);
    }

    /**
     * Returns true if any one of the given permissions is fully granted. Null entries are skipped,
     * and a null or empty array gives false.
     */
    public boolean isGranted(final EntityPermission<?>... permission) {
        if ((permission == null) || (permission.length <= 0)) {
            return false;
        }

        for (EntityPermission<?> check: permission) {
            if ((check != null) && hasAccess(check.bit())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Grant access on a field.
     *
     * @param mask Bits to grant.
     */
    public void grant(final int mask) {
        this.access |= mask;
    }

    /**
     * Null entries are skipped. Each remaining bit is ORed into access.
     */
    public void grant(final EntityPermission<?>... permission) {
        if ((permission == null) || (permission.length <= 0)) {
            return;
        }

        for (EntityPermission<?> grant: permission) {
            if (grant != null) {
                grant(grant.bit());
            }
        }
    }

    /**
     * Revoke access from field.
     *
     * @param mask Bits to revoke.
     */
    public void revoke(final int mask) {
        // Clears only the given bits. For example, access 0x07 revoked with 0x02 gives 0x05.
        this.access &= ~mask;
    }

    public void revoke(final EntityPermission<?>... permission) {
        if ((permission == null) || (permission.length <= 0)) {
            return;
        }

        for (EntityPermission<?> revoke: permission) {
            if (revoke != null) {
                revoke(revoke.bit());
            }
        }
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Only roleId and fieldId are hashed, which matches equals and compareTo. Access and mask
        // do not take part in identity.
        final int result = (this.roleId != null ? this.roleId.hashCode() : 0) ^ (this.fieldId != null ? this.fieldId.hashCode() : 0);
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(final Object obj) {
        // Two entries are equal when they have the same role and field, even if their access flags
        // differ.
        return compareTo(obj) == 0;
    }

    /* (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(final Object obj) {
        // Any object that is not an AccessPermissionDto, including null, compares as less (-1).
        // This ordering is therefore not symmetric for mixed types.
        int result = -1;
        if (obj == this) {
            result = 0;
        } else if (obj instanceof AccessPermissionDto) {
            final AccessPermissionDto other = (AccessPermissionDto)obj;
            if ((result = IdentifiableDto.compareInteger(this.getRoleId(), other.getRoleId())) == 0) {
                result = IdentifiableDto.compareInteger(this.getFieldId(), other.getFieldId());
            }
        }
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        final StringBuilder buf = new StringBuilder(32);
        if (this.roleId != null) {
            buf.append("roleid=").append(this.roleId).append(", ");
        }
        if (this.fieldId != null) {
            buf.append("fieldId=").append(this.fieldId).append(", ");
        }
        buf.append("access=").append(this.access);
        return buf.toString();
    }

    /**
     * Creates associative container sorted according to role and field id.
     *
     * @param permissions input
     * @return sorted map
     */
    public static SortedMap<AccessPermissionDto, AccessPermissionDto> createLookupMap(final Collection<? extends AccessPermissionDto> permissions) {
        // Entries are keyed by role and field. A later duplicate replaces the earlier one, and
        // null entries are dropped.
        final TreeMap<AccessPermissionDto, AccessPermissionDto> result = new TreeMap<AccessPermissionDto, AccessPermissionDto>();

        if ((permissions != null) && (permissions.size() > 0)) {
            for (AccessPermissionDto permission: permissions) {
                if (permission != null) {
                    result.put(permission, permission);
                }
            }
        }
        return result;
    }

    /**
     * Compares the two collections as sets keyed by role and field, and also checks access and
     * mask for each pair. Duplicates collapse, so the collection sizes may differ and still count
     * as equal.
     */
    public static boolean equalSets(final Collection<? extends AccessPermissionDto> perms1,
            final Collection<? extends AccessPermissionDto> perms2) {
        if (perms1 == perms2) { /* same objects */
            return true;
        }

        final Iterator<AccessPermissionDto> it1 = createLookupMap(perms1).keySet().iterator();
        final Iterator<AccessPermissionDto> it2 = createLookupMap(perms2).keySet().iterator();

        // Both iterators walk in the same sorted key order, so matching positions hold the same
        // role and field when the sets are equal.
        while (it1.hasNext() && it2.hasNext()) {
            final AccessPermissionDto perm1 = it1.next();
            final AccessPermissionDto perm2 = it2.next();
            if (! perm1.equals(perm2) || (perm1.getAccess() != perm2.getAccess()) || (IdentifiableDto.compareInteger(perm1.getMask(), perm2.getMask()) != 0)) {
                return false;
            }
        }

        // Equal only if both iterators ran out together. An extra entry on either side gives
        // false.
        return it1.hasNext() == it2.hasNext();
    }
}
