/*
 * Handles the submit of the page for adding users to a project. Unless the request is cancelled,
 * exec turns the selected user and role id strings from NewProjectUserForm into DTOs holding only
 * the id. It passes them, with the acting user and the current project id, to
 * ProjectManager.addUser. An UnsupportedOperationException from that path becomes a global error
 * message and returns to the input page. Otherwise the forward is "add", or "add_and_add" when the
 * ADD_AND_ADD parameter is present. projectManager must be injected through its setter before the
 * action runs.
 */
package com.oblavel.codebeamer.servlet.admin;

import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.security.ProjectRequestWrapper;
import com.oblavel.codebeamer.struts.AutowiringAction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Adds the selected users with the selected roles to the current project
 */
public class NewProjectUserAction extends AutowiringAction
{

    private static final Logger log = Logger.getLogger( NewProjectUserAction.class );

    /**
     * Injected through setProjectManager; exec uses it for the actual membership change.
     */
    private ProjectManager projectManager;


    public ActionForward doExecute( ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response )
    {

        ActionForward forw = null;
        if ( isCancelled( request ) )
        {

            forw = mapping.findForward( "cancel" );
        }
        else
        {
            try
            {
                exec( request, (NewProjectUserForm) form );
            }
            catch ( UnsupportedOperationException ex )
            {
                // The exception's message is shown through the "errors.message" key, and the input
                // forward redisplays the form instead of going on to a success forward.
                ActionMessages errors = new ActionMessages();
                errors.add( ActionMessages.GLOBAL_MESSAGE, new ActionMessage( "errors.message", ex.getMessage() ) );
                saveErrors( request, errors );
                return mapping.getInputForward();
            }

            String forwarder = "add";
            // Only the presence of the ADD_AND_ADD parameter matters, not its value.
            if ( request.getParameter( "ADD_AND_ADD" ) != null )
            {
                forwarder = "add_and_add";
            }
            forw = mapping.findForward( forwarder );
        }
        log.debug( "Forward " + forw.getName() + " path: <" + forw.getPath()
                + "> " );

        return forw;
    }

    /**
     * Adds the users selected in the form to the current project with the selected roles
     * @param request
     * @param form
     */
    private void exec(HttpServletRequest request, NewProjectUserForm form)
    {
		// The request must be a ProjectRequestWrapper and the principal a UserDto; otherwise these
		// casts throw ClassCastException.
		ProjectDto project = ((ProjectRequestWrapper) request).getCurrentProject();
		UserDto user = (UserDto) request.getUserPrincipal();

		projectManager.addUser(user, project.getId(), getUsersFromIds(form.getUsers()), getRolesFromIds(form.getRole_id()));
	}

    /**
     * Returns a list of RoleDtos based upon an id string array
     * @param id
     * @return
     */
    private Collection<RoleDto> getRolesFromIds( String []id )
    {
        List<RoleDto> roles = new ArrayList<RoleDto>();
        // A null id array gives an empty list instead of an exception.
        int len = ( id == null ) ? 0 : id.length;
        for ( int i = 0; i < len; i++ ) {
            // Only the id is set on each RoleDto; no other role data is loaded here.
            RoleDto role = new RoleDto();
            // A non-numeric id throws NumberFormatException, which doExecute does not catch.
            role.setId(new Integer( id[i] ));
            roles.add(role);
        }
        return roles;
    }
    /**
     * Returns a list of UserDtos based upon an id string array
     * @param id
     * @return
     */
    private Collection<UserDto> getUsersFromIds( String []id )
    {
        List<UserDto> users = new ArrayList<UserDto>();
        int len = ( id == null ) ? 0 : id.length;
        for ( int i = 0; i < len; i++ ) {
        	// As with roles, each UserDto carries only its id.
        	UserDto user = new UserDto();
            user.setId(new Integer( id[i] ));
            users.add(user);
        }
        return users;
    }

    public void setProjectManager( ProjectManager projectManager ) {
		this.projectManager = projectManager;
	}

}
