package com.oblavel.codebeamer.scm.provider.support;

import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.util.RoleMapper;

import java.util.HashMap;
import java.util.Map;

/**
 * Mapper from old SVN group names to new SVN group names.
 */
public class SvnAclNameMapper extends HashMap<String,SvnAclName> {

   /** Map of SVN groups for a given repository */
   private Map<String,SvnAclGroup> groups;
   
   /** Map from codeBeamer roles to SVN groups */
   private RoleMapper mapper;
   
   /**
    * Creates mapper from old Group identifier names to new SVN group names.
    * 
    * @param groups  Map of SVN groups for a given repository
    * @param mapper  Map of codeBeamer roles to SVN groups
    */
   public SvnAclNameMapper( final Map<String,SvnAclGroup> groups, final RoleMapper mapper) {
      super();
      
      this.groups = groups; 
      this.mapper = mapper;
   }

   /**
    * Get formatted SVN ACL name for a given old Group identifier name.
    * @return The new SVN group name or null, if the old group name cannot be converted.
    */
   @Override
   public SvnAclName get( final Object key) {
      SvnAclName result = super.get(key);
      // A stored null result is cached too; containsKey stops the same unresolvable key from being
      // looked up again.
      if (result==null && key!=null && !this.containsKey(key) && groups!=null) {
         // We have to try to re-generate the group name
         String name = key.toString();

         // Try the simplest case that name is the group ID too
         SvnAclGroup group = groups.get(name);

         if (group!=null) {
            // With a RoleMapper, the old group's role name is resolved to a role, and the group
            // "role<id>" is used; an unresolved role gives null.
            if (mapper!=null) {
               // Possibly name is an old group name of codeBeamer --> 
               // try to resolve group by role
               RoleDto role = mapper.getRole( group.getRole());
               if (role!=null)
                  group = groups.get(SvnAclGroup.ROLE_PREFIX + role.getId());
               else
                  group = null;
            }
         }

         // Generate SVN ACL group name
         if (group!=null)
            result = new SvnAclName( group.getName(), true);

         // Keep new group name for next calls.
         put( name, result);
      }
      return result;
   }
}
