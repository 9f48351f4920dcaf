package com.oblavel.codebeamer.scm.provider.support;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

/**
 * Single repository entry in SVN authorization file with list of directory configuration.
 */
public class SvnAclRepository implements Comparable, Serializable, Cloneable {

   /** Name of this repository configuration */
   private String name;

   /** List of directories configured for this repository */
   private SortedMap<String,SvnAclDirectory> dirs = new TreeMap<String,SvnAclDirectory>();

   /** Creates empty SVN ACL repository object with a given name. */
   public SvnAclRepository( final String name) {
      this.name = StringUtils.defaultString(name);
   }

   /** Creates SVN ACL repository object with a given name and directory configuration. */
   public SvnAclRepository( final String name, final SvnAclRepository repo, final SvnAclNameMapper mapper) {
      this.name = StringUtils.defaultString(name);
      // Nothing is copied when the source has the same name as this repository.
      copyDirectories( repo, mapper);
   }
   
   /**
    * Makes a clone of the configuration to be used later as a template. 
    */
   @SuppressWarnings("unchecked")
   @Override
   public SvnAclRepository clone() {
      try {
         SvnAclRepository copy = (SvnAclRepository) super.clone();
         copy.dirs = new TreeMap<String,SvnAclDirectory>();
         if (this.dirs.size()>0) {
            Iterator<Map.Entry<String,SvnAclDirectory>> iterator = this.dirs.entrySet().iterator();
            Map.Entry<String,SvnAclDirectory> entry;
            while (iterator.hasNext()) {
               entry = (Map.Entry<String,SvnAclDirectory>) iterator.next();
               // Each directory is cloned so the copy's permission maps are independent of the
               // template's.
               copy.dirs.put( entry.getKey(), ((SvnAclDirectory) entry.getValue()).clone());
            }
         }
         return copy;
      } catch (CloneNotSupportedException ex) {
         return this;
      }
   }
   
   /** Returns the Repository name. */
   public String getName() {
      return this.name;
   }

   /** Set the repository name. */
   public void setName( final String name) {
      this.name = name;
   }

   /**
    * Add a directory to this repository configuration. 
    * If the DirectoryConfiguration is null, nothing is added.
    */
   public void addDirectory( final SvnAclDirectory dir) {
      // A directory bound to another repository is ignored. Its repo is set to this name, and an
      // existing entry with the same path is replaced.
      if (dir!=null && (StringUtils.isBlank(dir.getRepo()) || this.name.equals(dir.getRepo()))) {
         dir.setRepo( name);
         dirs.put( dir.getPath(), dir);
      }
   }
   
   /** Add a copy of all directories from the repository configuration. */
   public void copyDirectories( final SvnAclRepository repo, final SvnAclNameMapper mapper) {
      // Copies are made through the mapper, so group names are translated and unmappable groups
      // are dropped.
      if (repo!=null && repo!=this && !StringUtils.equals(this.name, repo.getName())) {
         for (SvnAclDirectory dir: repo.dirs.values()) {
            if (dir != null && dir.getPath()!=null) {
               dir = new SvnAclDirectory( dir, mapper);
               dir.setRepo(this.name);
               dirs.put( dir.getPath(), dir);
            }
         }
      }
   }

   /** Removes a directory with a given path from this repository. */
   public void removeDirectory( final String path) {
      dirs.remove( path);
   }

   /** Removes a given directory from this repository configuration. */
   public void removeDirectory( final SvnAclDirectory dir) {
      dirs.remove( (dir!=null ? dir.getPath() : null));
   }

   /** Return set of directory paths for this repository configuration. */
   public Set<String> getDirPaths() {
      return Collections.unmodifiableSet( dirs.keySet());
   }

   /** Return set of directories for this repository configuration. */
   public Collection<SvnAclDirectory> getDirectories() {
      return Collections.unmodifiableCollection( dirs.values());
   }

   /** Return directory with a given path from this repository configuration or null. */
   public SvnAclDirectory getDirectory( final String path) {
      SvnAclDirectory dir = dirs.get(path);

      // The root is created on demand, so getDirectory("/") never returns null and the root entry
      // is added as a side effect.
      if (dir==null && SvnAclDirectory.ROOT.equals(path)) {
         dir = new SvnAclDirectory( SvnAclDirectory.ROOT);
         addDirectory(dir);
      }
      
      return dir;
   }

   /** Renames given path from old path to new one. */
   public boolean renameDirectory( final String oldName, final String newName) {
      // 1. Lookup all affected directories including children nodes
      List<SvnAclDirectory> dirList = findChildrenDirectories( oldName);
      // findChildrenDirectories matches the directory itself and all paths below it.
      if (dirList.isEmpty())
         return false;

      SvnAclDirectory dir = null;
      // Each entry is removed before renaming and added again afterwards, because the map is keyed
      // by the old path.
      for (Iterator<SvnAclDirectory> iter = dirList.iterator(); iter.hasNext();) {
         dir = iter.next();

         // 2. Removed it from the list
         removeDirectory(dir);

         // 3. Modify it
         dir.rename( oldName, newName);

         // 4. Add the modified directory node --> replaces the original one
         addDirectory(dir);
      }
      return true;
   }

   /**
    * Returns permission for the given group and path.
    * The permissions for a given directory is computed by using the most 
    * optimal directory in the hierarchy.
    * 
    * @return  The permission found or SvnAclPermission#NONE, if the group
    *          has no permission rights on the given path or any parent directory of 
    *          this path.
    */
   public SvnAclPermission findGroupPermission( final String group, final String path) {
      // Search whole hierarchy by going up from the given path
      SvnAclDirectory dir = findDirectory( path);
      SvnAclPermission permission = null;

      // Walks up through ever shorter configured prefixes until some level defines the group.
      while (dir!=null) {
         if ((permission=dir.findGroupPermission( group))!=null)
            return permission;

         // Get parent (next, less specific directory) 
         dir = findParentDirectory( dir.getPath());
      }

      return SvnAclPermission.NONE;
   }

   /**
    * Set permission for the given group and path and propagates the changes to all 
    * sub-directories, if the last argument is set to true.
    */
   public void setGroupPermission( final String group, final String path, final SvnAclPermission perm, final boolean recursive) {
      // A blank path targets the root.
      String dirPath = (StringUtils.isBlank(path) ? SvnAclDirectory.ROOT : path);
      
      // Sets permission for the target directory
      SvnAclDirectory dir = getDirectory(dirPath);
      // Because getDirectory creates the root, dir is never null for "/".
      if (dir!=null || perm!=null) {
         SvnAclName grp = new SvnAclName( group, true);
   
         if (dir==null)
            addDirectory(dir = new SvnAclDirectory(dirPath));
   
         dir.setPermission( grp, perm);
   
         // Propagates changes to children directories
         if (recursive) {
            // The search includes the target directory itself, because its path is a prefix of
            // itself.
            List<SvnAclDirectory> children = findChildrenDirectories( dirPath);
            // Exclude itself
            children.remove( dir);

            SvnAclDirectory child = null;

            // 1. Modify children of the given directory
            for (Iterator<SvnAclDirectory> iter = children.iterator(); iter.hasNext();) {
               child = iter.next();
   
               // 2. Removes changing permission
               child.removePermission( grp);

               // 3. Remove directory, if without any permission(s) or having the same
               //    permission set as parent
               if (!child.hasPermissions() || child.hasSamePermissions( dir))
                  removeDirectory(child);
            }
         }
      }
   }

   /** Return true, if this repository has permissions for any of the given entities */
   public boolean hasPermissions( final Collection<SvnAclName> names) {
      if (dirs.size()>0 && names!=null && names.size()>0) {
         Iterator<SvnAclDirectory> iter = dirs.values().iterator();
         while (iter.hasNext()) {
            if ( ((SvnAclDirectory) iter.next()).hasPermissions( names))
               return true;
         }
      }

      return false;
   }

   /** Return set of permissions of this repository configuration */
   public SortedSet<SvnAclName> getPermitted() {
      SortedSet<SvnAclName> permitted = new TreeSet<SvnAclName>();
      for (SvnAclDirectory dir : dirs.values()) {
         permitted.addAll(dir.getPermitted());
      }

      return permitted;
   }

   /** Return set of names of the groups with permission for this repository configuration */
   public Set<String> getPermittedGroups() {
      // Starts as the immutable empty set and is swapped for the first non-empty mutable set that
      // a directory returns.
      Set<String> groupNames = Collections.emptySet();
      
      for (SvnAclDirectory dir : dirs.values()) {
         if (groupNames.isEmpty())
            groupNames = dir.getPermittedGroups();
         else
            groupNames.addAll(dir.getPermittedGroups());
      }

      return groupNames;
   }

   /**
    * Eliminates unused permission groups and descendant directory entries having 
    * information, that is most likely duplication of the parent directory information. 
    * 
    * @param allGroups  Set of all group names exist within codeBeamer for a given
    *                   repository.
    */
   public void optimize( final Collection<String> allGroups, final Map<String,SvnAclPermission> authorizedGroups) {
       for (Iterator<SvnAclDirectory> iter = dirs.values().iterator(); iter.hasNext();) {
          SvnAclDirectory dir = iter.next();
          // Removes permission entities having group(s) that is/are no longer exist/s
          dir.optimize(allGroups);
          
          // Remove directory, if without any permission(s) or having the same
          // permission set as parent
          if (!dir.hasPermissions() || dir.hasSamePermissions(findParentDirectory( dir.getPath())))
             iter.remove();
       }
       
       // Update root permissions for groups not displayed earlier
       SvnAclDirectory root = getDirectory( SvnAclDirectory.ROOT);
       Set<String> grps = root.getPermittedGroups();
       // authorizedGroups must be non-null; groups missing from the root get their permission
       // there.
       for (String groupName : authorizedGroups.keySet()) {
          if (!grps.contains(groupName)) {
             SvnAclPermission perm = (SvnAclPermission) authorizedGroups.get(groupName);
             root.setPermission( new SvnAclName( groupName, true), perm);
          }
       }
   }

   /** 
    * Finds all children of a given directory. 
    * @param path  Path of the last directory node for whose children to be searched
    * @return      List of all children
    */
   private List<SvnAclDirectory> findChildrenDirectories( String path) {
      List<SvnAclDirectory> result = new ArrayList<SvnAclDirectory>( dirs.size());
      
      String searchPath = (StringUtils.isBlank(path) ? SvnAclDirectory.ROOT : path);

      Iterator<Map.Entry<String, SvnAclDirectory>> iter = dirs.entrySet().iterator();
      Map.Entry<String, SvnAclDirectory> dir = null;
      String p = null;
      while (iter.hasNext()) {
         dir = iter.next();
         p = (String) dir.getKey();

         // Matches the directory itself and paths below it, but not siblings sharing a prefix.
         if (isSameOrBelow(searchPath, p))
            result.add((SvnAclDirectory) dir.getValue());
      }

      return result;
  }

   /** Return true, if path equals parent or lies below it in the directory hierarchy. */
   private static boolean isSameOrBelow( String parent, String path) {
      return path.equals(parent) || path.startsWith(parent.endsWith("/") ? parent : parent + "/");
   }

   /**
    * Finds the directory for a given path or its nearest existing parent node in the configuration tree.
    * @param  path The path
    * @return      The most optimal (with the longest matching path) configuration
    */
   private SvnAclDirectory findDirectory( String path) {
      if (StringUtils.isBlank(path))
         path = SvnAclDirectory.ROOT;

      // Lookups for "/" always succeed here because getDirectory adds the root.
      SvnAclDirectory dir = getDirectory( path);

      if (dir == null)
         dir = findParentDirectory( path);

      return dir;
   }

   /** Return parent directory of a given directory for this repository */ 
   private SvnAclDirectory findParentDirectory( String path) {
      SvnAclDirectory parent = null;
      if (StringUtils.isBlank(path))
         path = SvnAclDirectory.ROOT;
      
      // The root has no parent.
      if (!path.equals(SvnAclDirectory.ROOT)) { 
         int len = 0;
         Iterator<Map.Entry<String,SvnAclDirectory>> iter = dirs.entrySet().iterator();
         Map.Entry<String,SvnAclDirectory> dir = null;
         while (iter.hasNext()) {
            dir = iter.next();
            // The longest configured strict prefix wins, e.g. for "/a/b/c" the key "/a/b" beats
            // "/"; ">=" keeps the later of keys with equal length.
            if (!path.equals(dir.getKey()) && isSameOrBelow(dir.getKey(), path) &&
                  dir.getKey().length()>=len) {
               len = dir.getKey().length();
               parent = dir.getValue();
            }
         }
      }
      
      return parent;
   }

   /**
    * Serializes all information and directory objects into text format
    */
   public void write( final Writer out) throws IOException {
      for (SvnAclDirectory dir : dirs.values()) {
         // Directories with no permissions are not written, so they produce no empty sections.
         if (dir!=null && dir.hasPermissions()) {
            out.write(SvnAclCache.LINE_SEPARATOR);
            dir.write(out);
         }
      }
   }

   /** Return text representation of this SVN repository configuration */
   @Override
   public String toString() {
      StringWriter out = new StringWriter(120);
      try {
         write( out);
      } catch (IOException ex) {
         // this will never happen
      }

      return out.toString();
   }
   
   /**
    * Return true, if this configuration has the given name/identifier.
    * @param obj Another repository configuration or an object whose text is the repository name.  
    */
   @Override
   public boolean equals( final Object obj) {
      return (compareTo(obj)==0);
   }

   public int compareTo( final Object obj) {
      int result = -1;
      if (obj==this)
         result = 0;
      else if (obj instanceof SvnAclRepository)
         result = getName().compareTo( ((SvnAclRepository) obj).getName());
      else if (obj!=null) {
         // Comparing against toString lets a String with the same text equal a repository by name.
         result = getName().compareTo( obj.toString());
      }

      return result;
   }
   
   @Override
   public int hashCode() {
      // A null name passed to setName would make hashCode throw.
      return this.name.hashCode();
   }
}
