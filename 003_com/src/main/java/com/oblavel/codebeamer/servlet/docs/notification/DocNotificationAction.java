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
 * Action for changing the notification subscriptions of documents.
 * 
 */
public class DocNotificationAction extends AutowiringAction {

	private static final Logger log = Logger.getLogger(DocNotificationAction.class);

	/**
	 * DAO for fetching and manipulating artifacts.
	 */
	protected ArtifactDao artifactDao;
	
	/**
	 * DAO for fetching and manipulating groups.
	 */
	private GroupDao groupDao;

	private RoleDao roleDao;
		
	/**
	 * Dispatches on the "method" request parameter: "Save" persists the form, "Reset" and "Cancel"
	 * redirect back unchanged, "Filter" (or a POST carrying a user filter) redirects to the filter
	 * view, and anything else loads the form from the database.
	 */
	@Override
	public ActionForward doExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {			
		DocumentPermissionForm permissionForm = (DocumentPermissionForm) form;

		String method = request.getParameter("method");
		if ("Save".equals(method)) {
			// Update the notification settings in the database with the values from the form 
			return save(mapping, form, request, response);
		} else {
			if ("Reset".equals(method) || "Cancel".equals(method)) {
				ActionForward fw = getForwardAndKeepParams("success", mapping, permissionForm);
				return fw;
			} 
				
			// A POST with a non-empty user filter counts as filtering even without a "Filter"
			// method, so submitting the filter field does not fall through to a database reset.
			if ("Filter".equals(method) || ("POST".equalsIgnoreCase(request.getMethod()) && !permissionForm.isUserFilterEmpty())) {
				ActionForward fw = getForwardAndKeepParams("filter", mapping, permissionForm);
				return fw;
			} else { // Initialize the form values from the database	
				return reset(mapping, form, request, response);
			}
		}
	}

	/**
	 * Loads the single document named by doc_id and fills the form from it; doc_id must parse as
	 * an integer or Integer.valueOf throws.
	 */
	protected ActionForward reset(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		DocumentPermissionForm permissionForm = (DocumentPermissionForm) form;

		String docId = permissionForm.getDoc_id();
		
		UserDto user = (UserDto)request.getUserPrincipal();

		ArtifactDto artifact = artifactDao.findById(user, Integer.valueOf(docId));
		List<ArtifactDto> artifacts = PersistenceUtils.createSingleItemList(artifact);
		
		// Initialize the form and the model and put them into the request
		Map<String, Object> model = prepareForm(permissionForm, artifacts, user, permissionForm.getUserFilter());
		RequestUtils.putMapToRequest(model, request);

		ActionForward forw = mapping.findForward("success");

		// doc_id is appended again so the target page still knows which document it shows after a
		// redirect.
		ActionForward newforw = ActionUtils.appendParam(forw, "doc_id", docId, forw.getRedirect());

		return newforw;
	}
	
	/**
	 * Only the first artifact supplies the group, type and notification rows, so for a
	 * multi-selection the form shows the settings of the first item. An empty list yields an empty
	 * model and leaves the form untouched.
	 */
	protected Map<String, Object> prepareForm(DocumentPermissionForm permissionForm, List<ArtifactDto> artifacts, UserDto user, String userFilter) {
		Map<String, Object> model = new HashMap<String, Object>();
		
		if(!artifacts.isEmpty()) {
			ArtifactDto artifact = artifacts.get(0);
	
			// Group type 5 is the group tied to this artifact's id; it may be null, in which case
			// getDocumentNotifications does nothing.
			GroupDto group = groupDao.findByTypeAndObjectId(Integer.valueOf(5), artifact.getId());
	
			permissionForm.setArtifactType(artifact.getTypeId());
	
			getDocumentNotifications(permissionForm, artifact, group, user, userFilter);
			
	        // getting all roles and users participating in the artifact, and place them in the model
			Collection groupUsersRoles = Acl.getGroupUsersRoles(group, false, null, null);
	        model.put("groupUsersRoles", groupUsersRoles);
			permissionForm.setSelectedAttributes(artifacts);
		}

		return model;
	}


	
	/**
	 * Fills the appropriate fields of permission form model.
	 * 
	 * @param permissionForm
	 *            the form model
	 * @param doc
	 *            the document
	 * @param document
	 *            the group of the document
	 * @param user
	 *            the current user
	 * @param userFilter
	 *            filter for the listed users
	 */
	private void getDocumentNotifications(DocumentPermissionForm permissionForm, 
										  ArtifactDto doc, 
										  GroupDto document, 
										  UserDto user, String userFilter) {
		if(document == null) {
			return;
		}
		
		// Without a project id the user list stays empty, so no per-user rows are shown, though
		// role settings are still loaded below.
		List<UserDto> users = Collections.emptyList();
		if(document.getProjectId() != null){
			// Type 2 builds a project group from the project id alone, used only for the
			// permission check and member lookup.
			GroupDto project = new GroupDto(null, 2, document.getProjectId());

			List<PermissionDto> permissions = new ArrayList<PermissionDto>(2);
			permissions.add(Acl.findPermission("document_subscribe_others"));
			permissions.add(Acl.findPermission("document_subscribers_view"));
			
			// check the users that are in the project if the current user has appropriate permission
			if (Acl.hasUserPermission(user, permissions, project)) {
				users = Acl.getGroupUsers(project);
			} else {
				users = PersistenceUtils.createSingleItemList(user);
			}
		}
		
		// initialise a hashmap for the notification users. 
		// It will be easy to get the notification based on user-id
		Map<Integer, ArtifactNotificationConfigDto> notificationUserTable = new HashMap<Integer, ArtifactNotificationConfigDto>();
		// get all notifications for this document
		List<ArtifactNotificationConfigDto> result = artifactDao.findNotificationConfigByArtifact(doc, null);
		// Role-based configs carry no user and are skipped here; if several configs share a user
		// id, the last one wins.
		for(ArtifactNotificationConfigDto notifDto : result) {
			if(notifDto.getUser() != null) {
				notificationUserTable.put(notifDto.getUser().getId(), notifDto);
			}
		}
		
		// form a list of models for the notification. will be easy to display them for the user.
		List<NotificationBean> notifications = new ArrayList<NotificationBean>(); 
		for (UserDto usr : users) {
			// look the user only if it matches the filter specified
			if (usr.matches(userFilter)) {
				NotificationBean notification = new NotificationBean();
				notification.setUser(usr);
				
				// try to see for this user, if there is a notification. 
				// if exists, set the data to the notification
				ArtifactNotificationConfigDto notifDto = notificationUserTable.get(usr.getId());
				// Users with no stored config keep the bean's default read and write flags.
				if (notifDto != null) {
					notification.setReadNotif(notifDto.getReadNotification());
					notification.setWriteNotif(notifDto.getWriteNotification());
				}
				
				notifications.add(notification);
			}
		}
		
		permissionForm.setNotifications(notifications);
		
		// Update the table  
		permissionForm.clearRoleNotifications();
		// only if the group exists for the document
		result = artifactDao.findNotificationRoleConfigByArtifact(doc, null);
		// Any stored value greater than zero counts as subscribed; null or zero leaves the role
		// unchecked, since the map was cleared just before.
		for (ArtifactNotificationConfigDto notif : result) {
			if(notif.getReadNotification()!= null && notif.getReadNotification()>0)
				permissionForm.setRoleReadNotification(notif.getRole().getId().toString(), "true");
			if(notif.getWriteNotification()!= null && notif.getWriteNotification()>0)
				permissionForm.setRoleWriteNotification(notif.getRole().getId().toString(), "true");
		}
	}	

   /**
    * Updates the notification settings of the selected artifacts with the  
    * values retrieved from a form.
    * 
    * @param mapping
    *            a mapping
    * @param form
    *            a form
    * @param request
    *            a request
    * @param response
    *            a response
    * @return forward action
    */
	public ActionForward save(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		DocumentPermissionForm permissionForm = (DocumentPermissionForm) form;
		
		updateNotifications(permissionForm, (UserDto) request.getUserPrincipal());
		
		return getForwardAndKeepParams("success", mapping, permissionForm);
	}


	/**
	 * Builds the redirect back to the listing. A doc_id that is missing, unparsable or not
	 * positive falls back to the first selected artifact: its parent id as doc_id, else its
	 * project id as proj_id, else -1 is sent as doc_id.
	 */
	private ActionForward getForwardAndKeepParams(String forwardName, ActionMapping mapping, DocumentPermissionForm permissionForm) {
		ActionForward forw = mapping.findForward(forwardName);
		String parameterName = "doc_id";
		int parameterValue = NumberUtils.toInt(permissionForm.getDoc_id(), -1);
		if(parameterValue <= 0) {
			Integer[] artifactIds = permissionForm.getArtifactIds();
			if(artifactIds != null && artifactIds.length > 0) {
				
				ArtifactDto artifact = artifactDao.findById(artifactIds[0]);
				if (artifact != null) {
					if (artifact.getParent() != null && artifact.getParent().getId() != null) {
						parameterValue = artifact.getParent().getId();
					} else if (artifact.getProject() != null && artifact.getProject().getId() != null) {
						parameterName = "proj_id";
						parameterValue = artifact.getProject().getId();
					}
				}
				
			}
		}
		
		ActionForward newforw = ActionUtils.appendParam(forw, parameterName, Integer.toString(parameterValue), forw.getRedirect());
		// The user filter is carried along so the filtered view survives the redirect.
		newforw = ActionUtils.appendParam(newforw, "userFilter", permissionForm.getUserFilter(), forw.getRedirect());
		
		return newforw;
	}

	/**
	 * Writes one config per artifact for each submitted user, plus one per project role when
	 * allowed. Users checked in neither box are written as NOT_SUBSCRIBED, which clears earlier
	 * subscriptions.
	 */
	private void updateNotifications(DocumentPermissionForm permissionForm, UserDto executor) {
		List<ArtifactDto> artifacts = artifactDao.findById(executor, Arrays.asList(permissionForm.getArtifactIds()));
		if(artifacts == null || artifacts.isEmpty()){
			log.info("No notifications to save!");
			return;
		}
		
		ArtifactDto firstArtifact = artifacts.get(0);
		
		// Permissions are decided once from the first artifact's project and applied to every
		// selected artifact.
		ProjectDto project = firstArtifact.getProject();
		
		List<RoleDto> roles = Collections.emptyList();
		boolean canSubscribeOthers = false;
		if (project != null) {
			Integer projId = project.getId();
			GroupDto projectGroup = new GroupDto(project.getGroupId(), 2, projId);
			// Roles are loaded only with the subscribe-others permission, so role rows are never
			// written without it.
			canSubscribeOthers = Acl.hasUserPermission(executor, "document_subscribe_others", projectGroup);
			if (canSubscribeOthers) {
				roles = roleDao.findByProjectId(projId);
			}
		} else {
			// Outside a project, write access to the first artifact stands in for permission to
			// subscribe other users.
			canSubscribeOthers = firstArtifact.isWritable();
		}		
		
		// get the notification users from the form
		Set<Integer> modifiedUserIds = new HashSet<Integer>(Arrays.asList(permissionForm.getUsers_notification()));
		
		// get the checkbox fields for the read & write flag for each user
		Set<Integer> readNotifications = new HashSet<Integer>(Arrays.asList(permissionForm.getUsers_readNotif()));
		Set<Integer> writeNotifications = new HashSet<Integer>(Arrays.asList(permissionForm.getUsers_writeNotif()));
		List<ArtifactNotificationConfigDto> notifList = new ArrayList<ArtifactNotificationConfigDto>();
		for (ArtifactDto artifact : artifacts) {
			// Without permission only the executor's own id passes, so ids of other users posted
			// in the form are silently dropped.
			for (Integer userId : modifiedUserIds) {
				// only add if the logged in user is able to modify it
				if ( canSubscribeOthers || userId.equals(executor.getId()) ) {					
					ArtifactNotificationConfigDto notification = new ArtifactNotificationConfigDto();
					notification.setArtifact(artifact);
					notification.setUser(new UserDto(userId));
					notification.setReadNotification(readNotifications.contains(userId) ? ArtifactNotificationConfigDto.SUBSCRIBED : ArtifactNotificationConfigDto.NOT_SUBSCRIBED);
					notification.setWriteNotification(writeNotifications.contains(userId) ? ArtifactNotificationConfigDto.SUBSCRIBED : ArtifactNotificationConfigDto.NOT_SUBSCRIBED);
					
					notifList.add(notification);					
				}
			}			
			
			if(canSubscribeOthers && !roles.isEmpty()) {
				for (RoleDto role : roles) {
					Object read = permissionForm.getRoleReadNotification(role.getId().toString());
					Object write = permissionForm.getRoleWriteNotification(role.getId().toString());
					
					// Boolean.valueOf gives true only for the text "true" (any case); a missing or
					// other value means not subscribed.
					Boolean readNotif = Boolean.valueOf(read != null ? read.toString() : null);
					Boolean writeNotif = Boolean.valueOf(write != null ? write.toString() : null);
					
					ArtifactNotificationConfigDto notification = new ArtifactNotificationConfigDto();
					notification.setArtifact(artifact);
					notification.setRole(role);
					notification.setReadNotification(readNotif ? ArtifactNotificationConfigDto.SUBSCRIBED : ArtifactNotificationConfigDto.NOT_SUBSCRIBED);
					notification.setWriteNotification(writeNotif ? ArtifactNotificationConfigDto.SUBSCRIBED : ArtifactNotificationConfigDto.NOT_SUBSCRIBED);
	
					notifList.add(notification);
				}
			}
		}
		// All configs are handed over in one call after the loops, so nothing is written if
		// building the list fails part way.
		artifactDao.setNotificationConfig(notifList);
	}

	public void setArtifactDao(ArtifactDao artifactDao) {
		this.artifactDao = artifactDao;
	}

	public void setGroupDao(GroupDao groupDao) {
		this.groupDao = groupDao;
	}

	public void setRoleDao(RoleDao roleDao) {
		this.roleDao = roleDao;
	}
}
