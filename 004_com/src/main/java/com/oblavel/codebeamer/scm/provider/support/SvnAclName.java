package com.oblavel.codebeamer.scm.provider.support;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

/**
 * Name entry (user or group) in SVN authorization file.
 */
public class SvnAclName implements Comparable, Serializable {
   
   public static final String GROUP_PREFIX = "@";
   
   /** Name of the user or group */
   private String qname = "";
   
   /** Name of the group or null, if the qualified name is not a group */
   private String group = null;

   /** Creates SVN ACL name object for a given user/group name. */
   public SvnAclName( final String name) {
      setName(name);
   }

   /** Creates SVN ACL name object for a given user/group name. */
   public SvnAclName( final String name, final boolean group) {
      this(name);
      // The prefix is added only once, and only when the name is not already a group, e.g. "dev"
      // becomes "@dev" with group "dev".
      if (group && !isGroup()) {
         qname = GROUP_PREFIX + getName();
         this.group = qname.substring(1);
      }
   }

   /** Creates SVN ACL name object for a given user/group name. */
   public SvnAclName( final SvnAclName other) {
      setAclName(other);
   }

   protected void setName( final String name) {
      if (StringUtils.isBlank(name)) {
         this.qname = "";
         this.group = null;
      } else {
         // A group is recognised by a leading "@"; its group part is trimmed again, so "@ dev"
         // yields the group "dev".
         this.qname = name.trim();
         
         // Check, if it is group name
         if (this.qname.startsWith(GROUP_PREFIX))
            this.group = this.qname.substring(1).trim();
         else
            this.group = null;
      }
   }

   public String getName() {
      return this.qname;
   }

   /** Return name of the group or null, if the qualified name is not a group */
   public String getGroup() {
      return this.group;
   }

   public boolean isGroup() {
      return (this.group!=null);
   }

   protected void setAclName( final SvnAclName other) {
      if (other!=null) {
         this.qname = other.getName();
         this.group = other.getGroup();
      }
   }

   /** Return text representation of this ACL name */
   @Override
   public String toString() {
      return getName(); 
   }

   /**
    * Return true, if the other object's text representation is the same name.
    */
   @Override
   public boolean equals( final Object obj) {
      return (compareTo( obj)==0);
   }

   public int compareTo( Object obj) {
      int result = -1;
      if (obj==this)
         result = 0;
      else if (obj!=null) {
         // Compares by text, so an SvnAclName equals a String or any object whose toString is the
         // same qualified name.
         result = getName().compareTo( obj.toString());
      }

      return result;
   }
   
   @Override
   public int hashCode() {
      // Hashes the qualified name so hashing stays consistent with text-based equality.
      return getName().hashCode();
   }
}
