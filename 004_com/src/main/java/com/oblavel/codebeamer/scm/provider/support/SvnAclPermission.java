package com.oblavel.codebeamer.scm.provider.support;

import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

import java.io.Serializable;

/**
 * Permission to access Subversion corresponding to specific right(s).   
 */
public class SvnAclPermission implements Serializable, Comparable<SvnAclPermission> {
   
   /** Permission for no access */
   public static final SvnAclPermission NONE = new SvnAclPermission("");
   
   /** Permission for read only access */
   public static final SvnAclPermission READ = new SvnAclPermission("r");
   
   /** Permission for read/write access */
   public static final SvnAclPermission WRITE = new SvnAclPermission("rw");
   
   /** Rights defined by this permission */
   private String rights;
   
   private SvnAclPermission( final String rights) {
      this.rights = rights;
   }

   /**
    * Return permission object for given rights.
    * @see SvnAclPermission#READ
    * @see SvnAclPermission#WRITE
    * @see SvnAclPermission#NONE
    * @throws IllegalArgumentException  The rights are null.
    */
   public static SvnAclPermission getInstance( final String rights) {
         
      if (rights==null)
         throw new IllegalArgumentException( "wrong permissions");
      
      String r = rights.trim().toLowerCase();
      // Any 'w' means write even without 'r', e.g. "w" or "WR" both give WRITE; text with neither
      // letter gives NONE.
      if (r.indexOf('w')!=-1)
         return WRITE;
      else if (r.indexOf('r')!=-1)
         return READ;
      else
         return NONE;
   }

   /** Return text representation of this permission */
   public String toString() {
      return rights;
   }
   
   /**
    * Return true, if this permission corresponds to the given SVN ACL object.
    * @return True, if the rights are the same.
    */
   @Override
   public boolean equals( final Object obj) {
      if (obj==this)
         return true;
      else if (obj==null || !(obj instanceof SvnAclPermission))
         return false;
      else
         return ((SvnAclPermission) obj).toString().equals( this.toString());
   }

   /** Return NamedDto#compareStringIgnoreCase */
   public int compareTo( final SvnAclPermission other) {
      // A null argument is compared as NONE, i.e. as the empty string.
      return NamedDto.compareStringIgnoreCase( this.rights, (other!=null ? other : SvnAclPermission.NONE).toString());
   }
}
