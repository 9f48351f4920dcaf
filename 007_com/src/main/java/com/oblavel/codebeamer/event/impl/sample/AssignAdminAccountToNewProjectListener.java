/*
 * Once a project has been created, this listener makes the accounts named in the "accountId"
 * property its project admins. It looks up the role named "Project Admin", splits the property
 * into account ids, and finds each user through Acl. It then passes the resulting user-to-role map
 * to the shared ProjectManager, acting as the event's user. Unknown ids and a failed assignment
 * are only logged as warnings, and the event still reaches the superclass handler.
 */
package com.oblavel.codebeamer.event.impl.sample;

import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.impl.DefaultProjectListener;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.persistence.dao.impl.RoleDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.security.acl.Acl;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * Assigns the accounts listed in the "accountId" property (separated by spaces or semicolons)
 * as project admins of newly created projects.
 */
public class AssignAdminAccountToNewProjectListener extends DefaultProjectListener
{
  private static final ProjectManager projectManager = ProjectManager.getInstance();
  
  @Override
  public void projectCreated(BaseEvent<ProjectDto, Void, Void> event)
  {
    // Pre-events return at once, before the project exists, and for them the superclass handler is
    // not called either.
    if (event.isPreEvent())
    {
      return;
    }
    UserDto user       = event.getUser();
    ProjectDto project = event.getSource();
    
    RoleDto projectAdminRole = RoleDaoImpl.getInstance().findByName("Project Admin");

    Set<RoleDto> projectAdminRoles = Collections.singleton(projectAdminRole);
    String accountIds = getProperty("accountId");
    
    if (StringUtils.isNotBlank(accountIds))
    {
      Map<UserDto, Collection<?>> membersAndRoles = new HashMap<UserDto, Collection<?>>();
      
      // Spaces and semicolons are both delimiters and empty tokens are dropped, so "alice; bob"
      // yields "alice" and "bob".
      StringTokenizer st = new StringTokenizer(accountIds, " ;", false);
      
      while (st.hasMoreTokens())
      {
        String accountId = st.nextToken().trim();
        UserDto account = Acl.findUser(accountId);
        
        if (account == null)
        {
          log.warn("Cannot find accountId: " + accountId);
        }
        else
        {
          // A repeated account id only replaces the same map key, so each user is listed once.
          membersAndRoles.put(account, projectAdminRoles);
        }
      }
      try
      {
        // This call runs even when no token resolved to a user, in which case the map is empty.
        projectManager.setProjectMemberRoles(user, project, membersAndRoles, null);
      }
      catch (Exception e)
      {
        log.warn("Assigning project admin failed", e);
      }
    }
    // This line is reached when the property is blank and also when the assignment threw.
    super.projectCreated(event);
  }
}
