/*
 * Shows and saves per-user and per-role read and write notification settings for documents through
 * a DocumentPermissionForm. doExecute picks a branch from the request parameters: saving goes
 * through updateNotifications, reset, cancel and filter requests redirect through
 * getForwardAndKeepParams, and any other request loads the page through reset and prepareForm.
 * prepareForm uses the first artifact's group to fill user rows from stored user configs and role
 * flags from stored role configs. When saving, each artifact is checked for whether the executor
 * may subscribe others, and that limits which users and roles are written.
 */
package com.oblavel.codebeamer.servlet.docs.notification;

import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.GroupDao;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactNotificationConfigDto;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.servlet.docs.permission.DocumentPermissionForm;
import com.oblavel.codebeamer.struts.ActionUtils;
import com.oblavel.codebeamer.struts.AutowiringAction;
import com.oblavel.codebeamer.struts.RequestUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Document notifications action
 *
 */
public class DocNotificationAction extends AutowiringAction {

	private static final Logger log = Logger.getLogger(DocNotificationAction.class);

	/**
	 * Protected, unlike the other two DAOs; all three are set through the setters at the end.
	 */
	protected ArtifactDao artifactDao;	
	private GroupDao groupDao;
	private RoleDao roleDao;	
	
	@Override
	public ActionForward doExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		DocumentPermissionForm permissionForm = (DocumentPermissionForm) form;
		// The order of the branches matters: _save wins over the others, and a POST with a
		// non-empty user filter counts as a filter request even without _filter.
		if (request.getParameter("_save")!=null) {
    		return save(mapping, form, request, response);
    	} else if (request.getParameter("_reset")!=null || request.getParameter("_cancel")!=null) {
    		return getForwardAndKeepParams("success", mapping, permissionForm);
    	} else if (request.getParameter("_filter")!=null || ("POST".equalsIgnoreCase(request.getMethod()) && !permissionForm.isUserFilterEmpty())) {
    		ActionForward fw = getForwardAndKeepParams("filter", mapping, permissionForm);
    		return fw;
    	} else {
			return reset(mapping, form, request, response);
    	}	
    }	

	/**
	 * Reset all and return back corresponding page.
	 */
	protected ActionForward reset(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
    	DocumentPermissionForm permissionForm = (DocumentPermissionForm) form;
    	String docId = permissionForm.getDoc_id();
    	// The form's doc_id takes precedence and the docId parameter is the fallback; if both are
    	// missing, Integer.valueOf below throws NumberFormatException.
    	if (docId==null) {
    		docId = request.getParameter("docId");
    	}

    	// The request principal is cast to UserDto, so the container must supply that type.
    	UserDto user = (UserDto)request.getUserPrincipal();
    	
    	ArtifactDto artifact = artifactDao.findById(user, Integer.valueOf(docId));
    	// Wrapped in a one-item list because prepareForm accepts several artifacts but reads the
    	// group and notifications only from the first.
    	List<ArtifactDto> artifacts = PersistenceUtils.createSingleItemList(artifact);
		Map<String, Object> model = prepareForm(permissionForm, artifacts, user);
		// Each model entry becomes a request attribute for the success page.
		RequestUtils.putMapToRequest(model, request);
		ActionForward forw = mapping.findForward("success");						
    	
    	// doc_id is appended to the success forward, so the page shows the same document again.
    	ActionForward newforw = ActionUtils.appendParam(forw, "doc_id", docId, forw.getRedirect());
    	return newforw;		
	}
	
    /**
     * Returns an empty model and leaves the form untouched when no artifacts are given. Otherwise
     * the first artifact alone drives the group lookup, the artifact type and the notification
     * lists, while all artifacts are passed to setSelectedAttributes.
     */
    public Map<String, Object> prepareForm(DocumentPermissionForm permissionForm, List<? extends ArtifactDto> artifacts, UserDto user) {
    	Map<String, Object> model = new HashMap<String, Object>();

    	if (!artifacts.isEmpty()) {
    		ArtifactDto artifact = artifacts.get(0);
    		// The group is looked up by the numeric type 5 and the artifact id; if it is null,
    		// getDocumentNotifications changes nothing.
    		GroupDto group = groupDao.findByTypeAndObjectId(Integer.valueOf(5), artifact.getId());
    		permissionForm.setArtifactType(artifact.getTypeId());       
			getDocumentNotifications(permissionForm, artifact, group, user);
			
	    	@SuppressWarnings("rawtypes")
	    	Collection groupUsersRoles = Acl.getGroupUsersRoles(group, false, null, null);
	    	model.put("groupUsersRoles", groupUsersRoles);
	    	
	    	permissionForm.setSelectedAttributes(artifacts);
    	}
    	
    	return model;
    }
    
    /* fills the user and role notifications of the document into the form */
    private void getDocumentNotifications(DocumentPermissionForm permissionForm, ArtifactDto doc, GroupDto document, UserDto user) {
		// A null group means nothing is filled, so the form keeps any user and role notifications
		// it already had.
		if(document == null) {
			return;
		}
              
        // The user list stays empty when the group has no project id. Otherwise the executor sees
        // every user of the project group only if Acl.hasUserPermission grants the two permissions
        // below, and sees only their own row if not.
        List<UserDto> users = Collections.emptyList();
        if(document.getProjectId() != null) {
            GroupDto project = new GroupDto(null, 2, document.getProjectId());
            List<PermissionDto> permissions = new ArrayList<PermissionDto>(2);
            permissions.add(Acl.findPermission("document_subscribe_others"));
            permissions.add(Acl.findPermission("document_subscribers_view"));
            if(Acl.hasUserPermission(user, permissions, project)) {
            	users = Acl.getGroupUsers(project);				
            } else{
                users = PersistenceUtils.createSingleItemList(user);
            }
        }
        
        // Stored user configs are indexed by user id so each listed user gets their own flags;
        // configs without a user are skipped, and a later config for the same user replaces an
        // earlier one.
        Map<Integer, ArtifactNotificationConfigDto> notificationUserTable = new HashMap<Integer, ArtifactNotificationConfigDto>();        
        List<ArtifactNotificationConfigDto>  result = artifactDao.findNotificationConfigByArtifact(doc, null);
        for (ArtifactNotificationConfigDto notifDto : result) {
                if (notifDto.getUser() != null) {
                	notificationUserTable.put(notifDto.getUser().getId(), notifDto);
                }
        }
                
        String userFilter = permissionForm.getUserFilter();        
        List<NotificationBean> notifications = new ArrayList<NotificationBean>();
        // Only users matching the form's filter get a row, and a user with no stored config keeps
        // null read and write values.
        for(UserDto usr : users) {
        	if (usr.matches(userFilter)) {
	            NotificationBean notification = new NotificationBean();
	           	notification.setUser(usr);
	        	
	            ArtifactNotificationConfigDto notifDto = notificationUserTable.get( usr.getId());
	            if (notifDto!=null) {
	            	notification.setReadNotif(notifDto.getReadNotification());
	            	notification.setWriteNotif(notifDto.getWriteNotification());
	            }
	            notifications.add(notification);
        	}
        }
        
        permissionForm.setNotifications(notifications);
           
        {
	    	// Role flags are cleared first, so a role without a positive read or write value shows
	    	// as unset; each positive value is stored as the string "true" under the role id.
	    	permissionForm.clearRoleNotifications();
	    	// Get the roles which have read or write notification
	    	result = artifactDao.findNotificationRoleConfigByArtifact(doc, null);	    	
	    	for (ArtifactNotificationConfigDto notif : result) {	    			
	    		if (notif.getReadNotification() != null && notif.getReadNotification() > 0) {	    				
	    			permissionForm.setRoleReadNotification(notif.getRole().getId().toString(), "true");
	    		}
	    		if (notif.getWriteNotification() != null && notif.getWriteNotification() > 0) {
	    			permissionForm.setRoleWriteNotification(notif.getRole().getId().toString(), "true");
	    		}
	
	    	}        	
        }        
    }    	
	
    /** action save */
    public ActionForward save(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        // The notifications are stored before the redirect, and the redirect keeps the doc id and
        // the user filter.
        DocumentPermissionForm permissionForm = (DocumentPermissionForm) form;     
        // update notifications
        updateNotifications(permissionForm, (UserDto)request.getUserPrincipal());
        // go back and keep filter
        return getForwardAndKeepParams("success", mapping, permissionForm);
    }    	
        	
	/** Adds current parameters to the action - branches */
	private ActionForward getForwardAndKeepParams(String forwardName, ActionMapping mapping, DocumentPermissionForm permissionForm) {
		// Builds the redirect target from the form's doc_id if it is positive, else from the
		// parent id of the first selected artifact, else from its project id under proj_id. E.g.
		// with no doc_id, artifact 7 with parent 3 gives doc_id=3, and with no parent but project
		// 9 it gives proj_id=9.
		ActionForward forw = mapping.findForward(forwardName);	
		String parameterName = "doc_id";
		
		// A missing or non-numeric doc_id parses to -1, which starts the fallback.
		int parameterValue = NumberUtils.toInt(permissionForm.getDoc_id(), -1);
		// if doc_id is not set (filter action)
		if (parameterValue<=0) {
			Integer[] artifactIds = permissionForm.getArtifactIds();
			if (artifactIds!=null && artifactIds.length>0) {
				ArtifactDto artifact = artifactDao.findById(artifactIds[0]);
				if (artifact!=null) {
					if (artifact.getParent()!=null && artifact.getParent().getId()!=null) {
						// use the parent ID
						parameterValue = artifact.getParent().getId();
					} else if (artifact.getProject()!=null && artifact.getProject().getId()!=null) {
						// use the project ID if no parent
						parameterName = "proj_id";
						parameterValue = artifact.getProject().getId();
					}
				}
			}
		}
		// If no fallback applies, doc_id is appended with the value parsed from the form, which
		// may be -1 or 0.
		ActionForward newforw = ActionUtils.appendParam(forw, parameterName, Integer.toString(parameterValue), forw.getRedirect());
		// The user filter is appended as well, so the filtered list shows again after the
		// redirect.
		newforw = ActionUtils.appendParam(newforw, "userFilter", permissionForm.getUserFilter(), forw.getRedirect());
		return newforw;
	}	

	/** Saves the user and role notification settings of the selected artifacts */
	private void updateNotifications(DocumentPermissionForm permissionForm, UserDto executor) {
        // The form must carry artifact ids, because Arrays.asList throws NullPointerException on a
        // null array.
        List<ArtifactDto> artifacts = artifactDao.findById(executor, Arrays.asList(permissionForm.getArtifactIds()));

		if (artifacts==null || artifacts.isEmpty()) {
			log.info("No notifications to save!");
			return;
		}

		// Only users listed in users_notification get a config. Their membership in the read and
		// write sets then decides SUBSCRIBED or NOT_SUBSCRIBED, so a listed user found in neither
		// set is written as unsubscribed for both.
		Set<Integer> modifiedUserIds = new HashSet<Integer>(Arrays.asList(permissionForm.getUsers_notification()));
        Set<Integer> readNotifications = new HashSet<Integer>(Arrays.asList(permissionForm.getUsers_readNotif()));
        Set<Integer> writeNotifications = new HashSet<Integer>(Arrays.asList(permissionForm.getUsers_writeNotif()));  

        List<ArtifactNotificationConfigDto> notificationList = new ArrayList<ArtifactNotificationConfigDto>();

        for (ArtifactDto artifact : artifacts) {
			ProjectDto project = artifact.getProject();

			List<RoleDto> roles = Collections.emptyList();
			boolean canSubscribeOthers = false;
			if (project!=null) {
				// With a project, the right to subscribe others comes from the
				// document_subscribe_others permission on the project group, and the project's
				// roles are loaded only when that right is granted.
				GroupDto projectGroup = new GroupDto(project.getGroupId(), 2, project.getId());
				if (Acl.hasUserPermission(executor, "document_subscribe_others", projectGroup)) {
					canSubscribeOthers = true;
					roles = roleDao.findByProjectId(project.getId());
				}
			} else {
				// a non-project setting is only good for my own subscriptions when has the document write permission
				canSubscribeOthers = artifact.isWritable();
			}
        
			for (Integer userId : modifiedUserIds) {
				
				// Without that right, every user id except the executor's is skipped, e.g. ids {4,
				// 8} saved by executor 4 write only user 4.
				if (!canSubscribeOthers) {
					
					if (!userId.equals(executor.getId())) {
						continue;
					}
				}
				
                ArtifactNotificationConfigDto notificationConfig = new ArtifactNotificationConfigDto();
                notificationConfig.setArtifact(artifact);                
                notificationConfig.setUser(new UserDto(userId));          
                
                notificationConfig.setReadNotification(readNotifications.contains(userId) ? ArtifactNotificationConfigDto.SUBSCRIBED : ArtifactNotificationConfigDto.NOT_SUBSCRIBED);
                notificationConfig.setWriteNotification(writeNotifications.contains(userId) ? ArtifactNotificationConfigDto.SUBSCRIBED : ArtifactNotificationConfigDto.NOT_SUBSCRIBED);
					
				notificationList.add(notificationConfig);					
			}
			
            // save role notifications            
            if (canSubscribeOthers && !roles.isEmpty()) 
            {
            	for (RoleDto role : roles) {
            		Object read = permissionForm.getRoleReadNotification(role.getId().toString());
            		Object write = permissionForm.getRoleWriteNotification(role.getId().toString());
                                        
            		// Boolean.valueOf(String) is true only for "true" in any letter case, so null
            		// or any other value means not subscribed.
            		Boolean readNotif =  Boolean.valueOf(read!=null ? read.toString() : null);
            		Boolean writeNotif =  Boolean.valueOf(write!=null ? write.toString() : null);
                    ArtifactNotificationConfigDto notificationConfig = new ArtifactNotificationConfigDto();
                    notificationConfig.setArtifact(artifact);
                    notificationConfig.setRole(role);
                    
                    notificationConfig.setReadNotification( readNotif.booleanValue() ? ArtifactNotificationConfigDto.SUBSCRIBED : ArtifactNotificationConfigDto.NOT_SUBSCRIBED);
                    notificationConfig.setWriteNotification( writeNotif.booleanValue() ? ArtifactNotificationConfigDto.SUBSCRIBED : ArtifactNotificationConfigDto.NOT_SUBSCRIBED);

	                notificationList.add(notificationConfig);
	            }
            }
        }
        
		// The configs for all artifacts go to the DAO in one call, even when the list is empty.
		artifactDao.setNotificationConfig(notificationList);
	}
	
	public void setArtifactDao(ArtifactDao artifactDao) {
		this.artifactDao = artifactDao;
	}
	
    /**
     * Spring injected setter of GroupDao.
     * @param groupDao - GroupDao
     */
    public void setGroupDao(GroupDao groupDao) {
    	this.groupDao = groupDao;
    }
    
    public void setRoleDao(RoleDao roleDao) {
		this.roleDao = roleDao;
	}    
}
