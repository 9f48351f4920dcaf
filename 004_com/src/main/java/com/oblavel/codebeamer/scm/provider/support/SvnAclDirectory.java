package com.oblavel.codebeamer.scm.provider.support;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;

/**
 * Single directory entry in SVN authorization file with list of access permissions.
 */
public class SvnAclDirectory implements Comparable, Serializable, Cloneable {

   /**
    * Path of the repository root; blank paths passed to the constructor or to repository lookups
    * fall back to this value.
    */
   public static final String ROOT = "/";
   
   /** Repository name */
   private String repo;
   
   /** Directory path */
   private String path;
   
   /** List of group permissions for this directory */
   private TreeMap<SvnAclName,SvnAclPermission> perms = new TreeMap<SvnAclName,SvnAclPermission>();

   /** Creates SVN ACL directory object for a given path. */
   public SvnAclDirectory( final String path) {
      this.repo = "";
      // A blank or null path becomes the root, so path is never null after this constructor.
      this.path = StringUtils.isBlank( path) ? ROOT : path;
   }
   
   /**
    * Creates SVN ACL directory object for a given ACL directory and performs 
    * mapping from the old group names to the new group names.
    * 
    * @param dir    Existing ACL directory information to be copied to the new object.
    * @param mapper Map of old Group identifier names to new SVN group names.
    */
   public SvnAclDirectory( final SvnAclDirectory dir, final SvnAclNameMapper mapper) {
      // A null source leaves repo and path null and perms empty; callers are expected to pass a
      // directory with a path.
      if (dir!=null) {
         this.repo = dir.repo;
         this.path = dir.path;
         if (!dir.perms.isEmpty()) {
            Iterator<Map.Entry<SvnAclName,SvnAclPermission>> iter = dir.perms.entrySet().iterator();
            for (Map.Entry<SvnAclName,SvnAclPermission> entry=null; iter.hasNext(); ) {
               entry = iter.next();
               SvnAclName name = entry.getKey();
               // Only group names are remapped; if the mapper has no match it returns null, and
               // setPermission then drops that entry.
               if (name!=null && name.isGroup() && mapper!=null)
                  name = mapper.get( name.getGroup());
               setPermission( name, entry.getValue());
            }
         }
      }
   }

   /**
    * Makes a clone of the configuration to be used later as a template. 
    */
   @SuppressWarnings("unchecked")
   @Override
   public SvnAclDirectory clone() {
      try {
         SvnAclDirectory copy = (SvnAclDirectory) super.clone();
         // The permission map is copied so edits on the clone leave the template untouched; keys
         // and values are shared because they are not changed in place.
         copy.perms = new TreeMap<SvnAclName,SvnAclPermission>( this.perms);
         return copy;
      } catch (CloneNotSupportedException ex) {
         // Cannot happen while the class implements Cloneable; falling back to this would share
         // state with the template.
         return this;
      }
   }
   
   /** Set repository name for this directory configuration */
   protected void setRepo( final String repo) {
      this.repo = repo;
   }

   /** Return repository name */
   public String getRepo() {
      return this.repo;
   }

   /** Return path of this directory configuration */
   public String getPath() {
      return this.path;
   }

   /** Set permission in this directory for the given group */
   public void setPermission( final SvnAclName name, final SvnAclPermission permission) {
      // A null permission removes the entry rather than storing null, so every stored value is
      // non-null.
      if (name!=null) {
         if (permission != null)
            perms.put( name, permission);
         else
            perms.remove( name);
      }
   }

   /** Set permission in this directory for the given group */
   public void setPermission( final String name, final SvnAclPermission permission) {
      if (name!=null)
         setPermission( new SvnAclName( name), permission);
   }

   /** Return permission for the given group */
   public SvnAclPermission getPermission( final SvnAclName name) {
      return perms.get( name);
   }

   /** Return permission for the given group */
   public SvnAclPermission getPermission( final String name) {
      SvnAclPermission perm = null;
      if (name!=null)
         perm = getPermission( new SvnAclName( name));
      return perm;
   }

   /** Return permission for the given group */
   public SvnAclPermission findGroupPermission( final String group) {
      SvnAclPermission perm = null;
      if (group!=null)
         perm =getPermission( new SvnAclName( group, true));
      return perm;
   }

   /** Remove permission for the given group */
   public void removePermission( final SvnAclName name) {
      if (name!=null)
         perms.remove( name);
   }

   /** Remove permission for the given group */
   public void removePermission( final String name) {
      if (name!=null)
         perms.remove( new SvnAclName( name));
   }

   /** Return true, if any permission is defined for this directory */
   public boolean hasPermissions() {
      return !perms.isEmpty();
   }

   /** Return true, if this directory has permissions for any of the given entities */
   public boolean hasPermissions( final Collection<SvnAclName> names) {
      // Returns false at once when either side is empty, so a null collection is accepted.
      if (perms.size()>0 && names!=null && names.size()>0) {
         Iterator<SvnAclName> iter = names.iterator();
         while (iter.hasNext()) {
            if (perms.containsKey(iter.next()))
               return true;
         }
      }

      return false;
   }

   /** Return true, if this directory has the same permissions, as a given directory configuration */ 
   public boolean hasSamePermissions( final SvnAclDirectory dir) {
      // Compares entries only, not repo or path; TreeMap equality checks keys and values pairwise.
      return  (dir!=null && perms.equals( dir.perms));
   }
   
   /** Return set of permissions of this directory configuration */
   public Set<SvnAclName> getPermitted() {
      return Collections.unmodifiableSet( perms.keySet());
   }

   /** Return set of names of the groups with permission for this directory configuration */
   public Set<String> getPermittedGroups() {
      // Returns a new mutable set that callers may extend, as the repository-level merge does.
      final Set<String> groupNames = new HashSet<String>( perms.size());
      
      for (SvnAclName name : perms.keySet()) {
         if (name.isGroup())
            groupNames.add( name.getGroup());
      }
      
      return groupNames;
   }

   /** Modifies the path of this directory configuration */
   public void rename( final String oldPath, final String newPath) {
      // Only the leading oldPath is substituted, and only when it is the whole path or is followed
      // by a separator; e.g. renaming "/a" to "/b" turns "/a/x/a" into "/b/x/a" and leaves "/ab".
      if (path.equals( oldPath) || path.startsWith( oldPath.endsWith( "/") ? oldPath : oldPath + "/"))
         path = newPath + this.path.substring( oldPath.length());
   }
   
   /** Removes permission for groups with names not contained in the given set of names */
   public void optimize( final Collection<String> allGroups) {
      // The removal goes through the iterator so the TreeMap is not changed while it is being
      // iterated.
      for (Iterator<SvnAclName> iter = perms.keySet().iterator(); iter.hasNext();) {
         SvnAclName entry = iter.next();
         // allGroups must be non-null; user entries are never removed.
         if (entry.isGroup() && !allGroups.contains( entry.getGroup()))
            iter.remove();
      }
   }
   
   /** Serialize content of this directory as a text block */
   public void write( final Writer out) throws IOException {
      // Writes an SVN authz section header such as "[repo:/trunk]" followed by "name = rights"
      // lines, sorted by name.
      out.write('[');
      out.write(repo);
      out.write(':');
      out.write( path);
      out.write(']'); out.write( SvnAclCache.LINE_SEPARATOR);

      Iterator<Map.Entry<SvnAclName,SvnAclPermission>> iter = perms.entrySet().iterator();
      for (Map.Entry<SvnAclName,SvnAclPermission> perm=null; iter.hasNext(); ) {
         perm = iter.next();
         out.write(perm.getKey().toString());
         out.write(" = ");
         out.write(perm.getValue().toString());
         out.write(SvnAclCache.LINE_SEPARATOR);
      }
   }

   /** Return text representation of this directory configuration */
   @Override
   public String toString() {
      StringWriter out = new StringWriter(240);
      try {
         write( out);
      } catch (IOException ex) {
         // this will never happen
      }

      return out.toString();
   }

   /**
    * Return true, if the other directory has the same repository and path.
    */
   @Override
   public boolean equals( final Object obj) {
      // Equality uses repo and path only and ignores permissions, so it stays consistent with
      // compareTo.
      return (compareTo(obj)==0);
   }

   public int compareTo(Object obj) {
      // Any non-directory, including null, compares as less and is never equal.
      int result = -1;
      if (obj==this)
         result = 0;
      else if (obj instanceof SvnAclDirectory) {
         SvnAclDirectory other = (SvnAclDirectory) obj;

         // Compare repositories
         if ((result=this.getRepo().compareTo( other.getRepo()))==0)
            result = this.getPath().compareTo( other.getPath());
      }

      return result;
   }
   
   @Override
   public int hashCode() {
      // Hashes the path only. This is consistent with equals, because equal objects also share the
      // same path.
      return this.path.hashCode();
   }
}
