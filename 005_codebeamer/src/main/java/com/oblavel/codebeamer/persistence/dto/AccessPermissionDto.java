package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;
import com.oblavel.codebeamer.persistence.dto.base.EntityPermission;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Access permissions on a <i>dataset</i>.
 * The dataset can be: <br/>
 *   - a project
 *   - a field
 */
public class AccessPermissionDto implements Cloneable, Comparable, BaseDto {
   // ======================================== Constants =======================================

   /**
    * No permissions.
    */
   public static final int NONE    = 0;

   /**
    * Read permission bit.
    */
   public static final int READ    = 0x0001;

   /**
    * Write permission bit.
    */
   public static final int WRITE   = 0x0002;

   /**
    * Execute permission bit.
    */
   public static final int EXECUTE = 0x0004;

   /**
    * Read-only access.
    */
   public static final int READ_ONLY          = READ;

   /**
    * Full access, editable.
    */
   public static final int READ_WRITE         = (READ | WRITE);

   /**
    * Full access, executable.
    */
   public static final int READ_EXECUTE       = (READ | EXECUTE);

   /**
    * Full access.
    */
   public static final int READ_WRITE_EXECUTE = (READ | WRITE | EXECUTE);

   // ======================================== Fields ==========================================

   /**
    * Role Id reference.
    */
   private Integer roleId;

   /**
    * Project Id reference.
    */
   private Integer projectId;

   /**
    * Field Id reference.
    */
   private Integer fieldId;

   /**
    * Bit-mask for <b>EntityPermission</b> selector.
    */
   private Integer bits;

   /**
    * Access right.
    */
   private int access;

   // ======================================== Properties ======================================

   public AccessPermissionDto() {
   }

   /**
    * Leaves projectId and the mask null.
    */
   public AccessPermissionDto(Integer roleId, Integer fieldId, int access) {
      this.roleId    = roleId;
      this.fieldId   = fieldId;
      this.access    = access;
   }

   public AccessPermissionDto(RoleDto role, int access) {
      this(role != null ? role.getId() : null, null, access);
   }

   public AccessPermissionDto(AccessPermissionDto permission) {
      if (permission != null) {
         this.roleId    = permission.getRoleId();
         this.fieldId   = permission.getFieldId();
         this.bits      = permission.getMask();
         this.access    = permission.getAccess();
         this.projectId = permission.getProjectId();
      }
   }

   @Override
   public AccessPermissionDto clone() {
      AccessPermissionDto copy = null;

      try {
         copy = (AccessPermissionDto)super.clone();
      } catch (CloneNotSupportedException ex) {
         // cannot happen
         copy = new AccessPermissionDto(this);
      }

      return copy;
   }

   public Integer getRoleId() {
      return roleId;
   }

   public void setRoleId(Integer roleId) {
      this.roleId = roleId;
   }

   public Integer getFieldId() {
      return fieldId;
   }

   public void setFieldId(Integer fieldId) {
      this.fieldId = fieldId;
   }

   public Integer getMask() {
      return bits;
   }

   public void setMask(Integer bits) {
      this.bits = bits;
   }

   public int getAccess() {
      return access;
   }

   public void setAccess(int access) {
      this.access = access;
   }

   /**
    * True only when every bit in the mask is set; a zero mask always passes.
    */
   public boolean hasAccess(int mask) {
      return ((this.access & mask) == mask);
   }

   public Integer getProjectId() {
      return projectId;
   }

   public void setProjectId(Integer projectId) {
      this.projectId = projectId;
   }

   /**
    * Returns whether at least one permission is granted.
    *
    * @param permission an {@link EntityPermission}
    *
    * @return whether at least one permission is granted
    */
   public boolean isGranted(EntityPermission<?>... permission) {
      // Any one match suffices; null or empty input, or only null entries, yields false.
      if ((permission != null) && (permission.length > 0)) {
         for (EntityPermission<?> check : permission) {
            if (check != null) {
               if (hasAccess(check.bit())) {
                  return true;
               }
            }
         }
      }

      return false;
   }

   /**
    * Retrieves the grant state for each permission.
    *
    * @param includeNotGranteds when <tt>true</tt> then every asked permission will be listed
    *    in the resulting map; when <tt>false</tt> only the currently granted permissions; regardless
    *    of this flag <tt>true</tt> values are <b>always</b> listed in the map
    *
    * @param permission the selected permissions
    *
    * @return the subject permission grant states keyed by permission (never <tt>null</tt>)
    */
   public Map<EntityPermission<?>, Boolean> getGrantedPermissions(boolean includeNotGranteds, EntityPermission<?>... permission) {
      // The sorted result needs EntityPermission to be comparable; a null array throws here,
      // unlike isGranted.
      Map<EntityPermission<?>, Boolean> result = new TreeMap<EntityPermission<?>, Boolean>();

      for (EntityPermission<?> check : permission) {
         boolean isGranted = isGranted(check);

         if (includeNotGranteds || isGranted) {
            result.put(check, isGranted);
         }

      }

      return result;
   }

   /**
    * Allows a permission.
    *
    * @param mask the permission bits to add
    */
   public void grant(int mask) {
      this.access |= mask;
   }

   /**
    * Allows a specified entity permission.
    *
    * @param permission the operation to grant
    */
   public void grant(EntityPermission<?>... permission) {
      if ((permission != null) && (permission.length > 0)) {
         for (EntityPermission<?> grant : permission) {
            if (grant != null) {
               grant(grant.bit());
            }
         }
      }
   }

   /**
    * Denies a permission.
    *
    * @param mask the permission bits to remove
    */
   public void revoke(int mask) {
      // Clears only the given bits, e.g. READ_WRITE_EXECUTE revoked by WRITE leaves READ_EXECUTE
      // (5).
      this.access &= ~mask;
   }

   /**
    * Denies a specified entity operation.
    *
    * @param permission the operation to remove
    */
   public void revoke(EntityPermission<?>... permission) {
      if ((permission != null) && (permission.length > 0)) {
         for (EntityPermission<?> revoke : permission) {
            if (revoke != null) {
               revoke(revoke.bit());
            }
         }
      }
   }

   /**
    * Returns the hash code of the row-primary keys.
    * @see BaseDto
    */
   @Override
   public int hashCode() {
      // Hashes only the key ids, matching equals; access and mask do not count.
      return (
            (roleId    != null ? roleId.hashCode()    : 0) ^
            (fieldId   != null ? fieldId.hashCode()   : 0) ^
            (projectId != null ? projectId.hashCode() : 0)
            );
   }

   /**
    * Compares only by the row-primary keys.
    * @see BaseDto
    */
   @Override
   public boolean equals(Object obj) {
      // Equality means equal role, field and project ids, so two entries differing only in access
      // are equal.
      return (compareTo(obj) == 0);
   }

   /**
    * Compares only by the row-primary keys.
    * @see BaseDto
    */
   @Override
   public int compareTo(Object obj) {
      int result = -1;

      if (obj == this) {
         result = 0;
      } else if (obj instanceof AccessPermissionDto) {
         AccessPermissionDto other = (AccessPermissionDto)obj;

         result = IdentifiableDto.compareInteger(getRoleId(), other.getRoleId());

         if (result == 0) {
            result = IdentifiableDto.compareInteger(getFieldId(), other.getFieldId());

            if (result == 0) {
               result = IdentifiableDto.compareInteger(getProjectId(), other.getProjectId());
            }
         }
      }

      return result;
   }

   /**
    * Returns a 'roleid=&lt;roleid&gt;, fieldId=&lt;field&gt;, projectId=&lt;project&gt;, access=&lt;access&gt;' like string.
    * @see BaseDto
    */
   @Override
   public String toString() {
      StringBuilder buf = new StringBuilder(32);
      if (roleId != null) buf.append("roleid=").append(roleId).append(", ");
      if (fieldId != null) buf.append("fieldId=").append(fieldId).append(", ");
      if (projectId != null) buf.append("projectId=").append(projectId).append(", ");
      buf.append("access=").append(access);
      return buf.toString();
   }

   /**
    * Creates permission lookup map from the specified collection.
    *
    * @param  permissions a set of value objects
    * @return the fast lookup map (i.e.: binary tree)
    */
   public static SortedMap<AccessPermissionDto, AccessPermissionDto> createLookupMap(Collection<? extends AccessPermissionDto> permissions) {
      // Entries with the same key ids collapse into one, the later one replacing the earlier.
      TreeMap<AccessPermissionDto, AccessPermissionDto> result = new TreeMap<AccessPermissionDto, AccessPermissionDto>();

      if ((permissions != null) && (permissions.size() > 0)) {
         for (AccessPermissionDto permission : permissions) {
            if (permission != null) {
               result.put(permission, permission);
            }
         }
      }

      return result;
   }

   /**
    * Compares two sets of access permission entities by keys and values.
    *
    * @param perms1 first set
    * @param perms2 second set
    *
    * @return <tt>true</tt> if the collections have the same elements, <tt>false</tt> otherwise
    */
   public static boolean equalSets(Collection<? extends AccessPermissionDto> perms1, Collection<? extends AccessPermissionDto> perms2) {
      if (perms1 == perms2) {
         return true;
      }

      // Both sides are sorted by key, so pairs are compared in order; duplicates by key are
      // collapsed first.
      Iterator<AccessPermissionDto> it1 = AccessPermissionDto.createLookupMap(perms1).keySet().iterator();
      Iterator<AccessPermissionDto> it2 = AccessPermissionDto.createLookupMap(perms2).keySet().iterator();

      while (it1.hasNext() && it2.hasNext()) {
         AccessPermissionDto perm1 = it1.next();
         AccessPermissionDto perm2 = it2.next();

         // Besides the keys, access and mask must match too.
         if (!perm1.equals(perm2) || (perm1.getAccess() != perm2.getAccess()) ||
             IdentifiableDto.compareInteger(perm1.getMask(), perm2.getMask()) != 0) {
            return false;
         }
      }

      // Differing sizes after the common prefix means the sets differ.
      if (it1.hasNext() != it2.hasNext()) {
         return false;
      }

      return true;
   }
}
