/*
 * Configures which users and roles of a project get commit notifications, as a CRUD dispatch
 * action over NotificationsForm. populate loads the project group's users and roles and the stored
 * notification entries, marking the configured user and role ids in the form. search reloads the
 * group's users and narrows them by the user filter. update deletes entries for ids listed in
 * userID or roleID but absent from userIDs or roleIDs, then writes one entry for each selected
 * user and role id. create and delete return null, while update and cancel forward to a local
 * referrer when the form has one, else to "sources".
 */
package com.oblavel.codebeamer.servlet.sources;

import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.persistence.dao.ScmChangeSetDao;
import com.oblavel.codebeamer.persistence.dao.impl.ScmChangeSetDaoImpl;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetNotificationDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.struts.CrudDispatchAction;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * An action to configure commit notifications
 *
 */
public class NotificationsAction extends CrudDispatchAction {

    private static final Logger logger = Logger.getLogger(NotificationsAction.class);

    /**
     * One DAO instance held statically and shared by every request.
     */
    private static final ScmChangeSetDao scmChangeSetDao = ScmChangeSetDaoImpl.getInstance();

    @Override
	public ActionForward populate(ActionMapping mapping, ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response) {
		if (logger.isDebugEnabled()) {
			logger.debug("Prepare Scc Commits Notifications form.");
		}
		NotificationsForm form = (NotificationsForm)actionForm;
		// A non-numeric proj_id becomes 0 here, whereas search and update parse it with new
		// Integer, which throws NumberFormatException instead.
		Integer projectId = new Integer(NumberUtils.toInt(form.getProj_id()));
		GroupDto group = Acl.findGroup(projectId.intValue(), 2);
		
		// Reads the id straight off the result, so findGroup must return a group for this project.
		request.setAttribute("projectGroupId", group.getId());
		
		Collection users = Acl.getGroupUsers(group);
		Collection roles = Acl.getGroupRoles(group);
		if (logger.isDebugEnabled()) {
			logger.debug("Found Roles: " + roles);
			logger.debug("Found Users: " + users);
		}
		List notifications = scmChangeSetDao.getNotificationConfig(null, projectId);

		// Both arrays start null; ArrayUtils.add on a null array builds a new one-element array,
		// so with no stored entries both stay null on the form.
		String[] userIDs = null;
		String[] roleIDs = null;
		
		// An entry with both a user and a role id adds to both arrays.
		for (Iterator iter = notifications.iterator(); iter.hasNext();) {
			ScmChangeSetNotificationDto dto = (ScmChangeSetNotificationDto)iter.next();
			if (dto.getUser() != null) {
				userIDs = (String[])ArrayUtils.add(userIDs, dto.getUser().getId().toString());
			}
			if (dto.getRoleId() != null) {
				roleIDs = (String[])ArrayUtils.add(roleIDs, dto.getRoleId().toString());
			}
		}
		form.setUserIDs(userIDs);
		form.setRoleIDs(roleIDs);
		// The filter runs after userIDs is set, so users already configured stay listed whatever
		// the filter text.
		form.setUsers(applyFilter(new ArrayList(users), form));
		form.setRoles(new ArrayList(roles));
		
		ActionForward forw = mapping.findForward("success");
		logger.info("Forwarding to " + forw.getPath() + " redirect: " + forw.getRedirect());
		return forw;
	}

    @Override
	public ActionForward search(ActionMapping mapping, ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (logger.isDebugEnabled()) {
			logger.debug("Apply user filter.");
		}
		NotificationsForm form = (NotificationsForm)actionForm;
		Integer projectId = new Integer(form.getProj_id());
		GroupDto group = Acl.findGroup(projectId.intValue(), 2);
		
		request.setAttribute("projectGroupId", group.getId());
		
		// Copies the group's users so that removals made by applyFilter touch only this list.
		List users = new ArrayList(Acl.getGroupUsers(group));
		form.setUsers(applyFilter(users, form));

		ActionForward forw = mapping.findForward("success");
		logger.info("Forwarding to " + forw.getPath() + " redirect: " + forw.getRedirect());
		return forw;
    }
    
    /**
     * Removes, in place, each user that neither matches the filter text nor has its id in the
     * form's userIDs, and returns the same list; a blank filter leaves it unchanged. For example,
     * with filter "ann", users ann, bob and carl, and bob's id selected, ann and bob remain.
     */
    private List applyFilter(List users, NotificationsForm form) {
		if (StringUtils.isNotBlank(form.getUserFilter())) {
			String userFilter = form.getUserFilter();

	    	// Iterates over a copy so removing from users does not break this loop's iterator.
	    	List list = new ArrayList(users);
	    	for (Iterator iter = list.iterator(); iter.hasNext();) {
				UserDto usr = (UserDto)iter.next();
				boolean match = usr.matches(userFilter) || ArrayUtils.contains(form.getUserIDs(), usr.getId().toString());
				if (!match) {
					// user does not match 
					users.remove(usr);
					if (log.isDebugEnabled()) {
						log.debug("User " + usr + " filtered out");
					}
				}
	    	}
		}
		return users;
    }
    
    @Override
	public ActionForward update(ActionMapping mapping, ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response) {
		if (logger.isDebugEnabled()) {
			logger.debug("Update Scc Commits Notifications.");
		}
		UserDto user = (UserDto)request.getUserPrincipal();

		
		NotificationsForm form = (NotificationsForm)actionForm;
		// Loaded with the current user; every entry deleted or written below refers to this
		// project.
		ProjectDto proj = ProjectManager.getInstance().findById(user, new Integer(form.getProj_id()));
		
		// Null arrays become empty lists so the loops need no null checks.
		List userID = Arrays.asList(form.getUserID() == null ? new Object[0] : form.getUserID());
		List userIDs = Arrays.asList(form.getUserIDs() == null ? new Object[0] : form.getUserIDs());
		List roleID = Arrays.asList(form.getRoleID() == null ? new Object[0] : form.getRoleID());
		List roleIDs = Arrays.asList(form.getRoleIDs() == null ? new Object[0] : form.getRoleIDs());
		
		List deleteNotifications = new ArrayList();

		for (Iterator iter = userID.iterator(); iter.hasNext();) {
			String id = iter.next().toString();
			// Ids are compared as strings; e.g. userID [3, 5] with userIDs [5] queues a delete for
			// user 3, built from just the project and the user id.
			if (!userIDs.contains(id)) {
				// remove notification
				UserDto toUser = new UserDto();
				toUser.setId(new Integer(id));
				ScmChangeSetNotificationDto dto = new ScmChangeSetNotificationDto();
				dto.setProject(proj);
				dto.setUser(toUser);
				deleteNotifications.add(dto);
			}
		}
		
		for (Iterator iter = roleID.iterator(); iter.hasNext();) {
			String id = iter.next().toString();
			if (!roleIDs.contains(id)) {
				// remove notification
				ScmChangeSetNotificationDto dto = new ScmChangeSetNotificationDto();
				dto.setProject(proj);
				dto.setRoleId(new Integer(id));
				deleteNotifications.add(dto);
			}
		}
		// The delete call is made only when at least one entry is queued.
		if (!deleteNotifications.isEmpty()) {
			scmChangeSetDao.deleteNotificationConfig(deleteNotifications);
		}
		
		
		if (logger.isDebugEnabled()) {
			logger.debug("Selected Roles: " + roleIDs);
			logger.debug("Selected Users: " + userIDs);
		}
		
		// Every selected user and role is written again, whether or not it was already stored, so
		// setNotificationConfig always receives the full selection.
		List notifications = new ArrayList();
		
		for (Iterator iter = userIDs.iterator(); iter.hasNext();) {
			UserDto toUser = new UserDto();
			// A non-numeric id throws NumberFormatException here, after the deletes above have
			// run.
			toUser.setId(new Integer(iter.next().toString()));
			ScmChangeSetNotificationDto dto = new ScmChangeSetNotificationDto();
			dto.setProject(proj);
			dto.setUser(toUser);
			notifications.add(dto);
		}
		for (Iterator iter = roleIDs.iterator(); iter.hasNext();) {
			ScmChangeSetNotificationDto dto = new ScmChangeSetNotificationDto();
			dto.setProject(proj);
			dto.setRoleId(new Integer(iter.next().toString()));
			notifications.add(dto);
		}
		scmChangeSetDao.setNotificationConfig(notifications);

		ActionForward forw = getForward(mapping, form);
		logger.info("Forwarding to " + forw.getPath() + " redirect: " + forw.getRedirect());
		return forw;
    }

    @Override
	public ActionForward create(ActionMapping mapping, ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response) {
		// create and delete return null, so Struts gets no forward from them.
		return null;
    }

    @Override
	public ActionForward delete(ActionMapping mapping, ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response) {
		return null;
    }

	@Override
	protected ActionForward cancelled(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// A cancel goes to the same place as a finished update.
		return getForward(mapping, (NotificationsForm)form);
	}

	/**
	 * Defaults to the "sources" forward and switches to a redirect to the referrer only when
	 * isLocalPath accepts it.
	 */
	private ActionForward getForward(ActionMapping mapping, NotificationsForm form) {
    	ActionForward fwd = mapping.findForward("sources");
    	if (form.getReferrer() != null && isLocalPath(form.getReferrer())) {
			fwd = new ActionForward("referrer", form.getReferrer(), true);
    	}
		if (log.isDebugEnabled()) {
			log.debug("Forward: " + fwd);
		}
		return fwd;
	}

	private static boolean isLocalPath(String path) {
		try {
			URI uri = new URI(path);
			return uri.getScheme() == null && uri.getRawAuthority() == null && !path.startsWith("//");
		} catch (URISyntaxException ex) {
			return false;
		}
	}
}
