/*
 * Shows and saves which users and roles get notifications for one forum, as a Struts action. If
 * the mapping has an "editing" forward, populateForm loads the forum's group members, roles and
 * stored settings into the form and request. Otherwise, on a submit, restrictToSelf trims the
 * posted selection to what the caller may change, and save writes the unsubscribe and subscribe
 * entries. The final forward carries the forum id so the next page stays on the same forum.
 */
package com.oblavel.codebeamer.servlet.forum;

import com.oblavel.codebeamer.persistence.dao.ForumDao;
import com.oblavel.codebeamer.persistence.dao.impl.ForumDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ForumDto;
import com.oblavel.codebeamer.persistence.dto.ForumNotificationDto;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.security.acl.Acl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

public class ForumNotificationAction extends Action {

	private final static Logger log = Logger.getLogger(ForumNotificationAction.class);
	/**
	 * One static DAO instance is shared by every request this action handles.
	 */
	private static final ForumDao forumDao= ForumDaoImpl.getInstance();
	
	public ActionForward execute(ActionMapping mapping, ActionForm frm, HttpServletRequest request, HttpServletResponse response) {
		ActionForward forw= null;		
		DynaActionForm form= (DynaActionForm)frm;
		// forum_id must parse as an integer, otherwise new Integer throws NumberFormatException
		// before any other work.
		Integer forumId= new Integer( form.getString("forum_id") );
		
		if( !isCancelled(request) ) {
			// Whether the mapping defines "editing" decides the mode: display the form, or process
			// a posted one.
			forw= mapping.findForward( "editing" );
			if( forw!=null ) {
				populateForm( request, forumId, form );
			} else {
		        if( request.getParameter("SUBMIT")==null ) {
		        	forw= mapping.getInputForward();
		        } else {
		        	// This must run before save so that save only sees ids the caller is allowed
		        	// to change.
		        	restrictToSelf( request, forumId, form );
		        	save( forumId, form );
		        }
			}
		}
		// A cancel, a completed save or an empty editing setup all end on "success".
		if( forw==null ) forw= mapping.findForward( "success" );
		if( forw.getPath().startsWith("/") ) {
			// For example, path "/forum/notify.do" with forum 7 becomes
			// "/forum/notify.do?forum_id=7", while the original name and redirect flag are kept; a
			// relative path is left unchanged.
			String path= forw.getPath() +"?forum_id="+ forumId;
			forw= new ActionForward( forw.getName(), path, forw.getRedirect() );
		}
		log.info( "Forward - name: "+ forw.getName() +" path: <"+ forw.getPath() +"> redirect: "+ forw.getRedirect() );
		return forw;		
	}

	/**
	 * Enumerates all group members and denotes whether they notification is selected for forum.
	 * 
	 * @param request
	 * @param forumId
	 * @param form
	 */
	private void populateForm( HttpServletRequest request, Integer forumId, DynaActionForm form )
	{
		// 4: forum group
		GroupDto forum= Acl.findGroup( forumId.intValue(), 4 );
		// Without the forum group, the form and request attributes are left unset.
		if( forum==null ) return;

		Collection users= Acl.getGroupUsers( forum );
		List data= forumDao.findNotificationConfig( forumId, false, users );

		List userIds= new ArrayList();
		for( Iterator it= data.iterator(); it.hasNext(); ) {
			ForumNotificationDto notification= (ForumNotificationDto)it.next();
			UserDto user= notification.getUser();
			// Entries with no user or no user id are skipped rather than failing.
			if( user==null || user.getId()==null ) continue;

			if( Boolean.TRUE.equals(notification.getNotified()) ) {
				userIds.add( user.getId().toString() );
			}
		}
		// Preselects the checkboxes of users whose stored setting is notified.
		form.set( "user_id", (String[])userIds.toArray(new String[0]) );
		
		String filter= form.getString( "userFilter" );
		Collection agg= Acl.getGroupUsersRoles( forum, false, filter, null );
		// The TreeSet merges members of all roles, so a user in several roles is listed once,
		// sorted by natural ordering.
		Collection users2= new TreeSet();
		for( Iterator it= agg.iterator(); it.hasNext(); ) {
		    Map map= (Map)it.next();
		    Collection members= (Collection)map.get("members");
		    users2.addAll( members );
		}
		
		request.setAttribute( "roles", agg );
		request.setAttribute( "users", users2 );
		
		data= forumDao.findNotificationRoleConfig(forumId, null);
		List roleIds= new ArrayList();
		for (Iterator iter= data.iterator(); iter.hasNext();) {
			ForumNotificationDto cfg= (ForumNotificationDto) iter.next();
			// A null notified flag counts as not subscribed.
			if (cfg.getNotified() != null && cfg.getNotified().booleanValue()) {
				roleIds.add(cfg.getRole().getId().toString());
			}
		}
		form.set("role_id", (String[])roleIds.toArray(new String[]{}));

		request.setAttribute( "canViewCompany", Boolean.valueOf(request.isUserInRole( "account_company_view" )) );

		PermissionDto subscribeOthers= Acl.findPermission( "forum_subscribe_others" );
		UserDto user= (UserDto)request.getUserPrincipal();
		// This is the same permission check restrictToSelf applies on submit.
		request.setAttribute( "canSubscribeOthers", Boolean.valueOf(Acl.hasUserPermission(user, subscribeOthers, forum)) );
	}

	/**
	 * Saves all modified configuration.
	 * 
	 * Collect user ids that are selected i.e. notification is needed.
	 */

	private void save( Integer forumId, DynaActionForm form )
	{
		String[] unsubscribe_user_id = form.getStrings("unsubscribe_user_id");
		String[] unsubscribe_role_id = form.getStrings("unsubscribe_role_id");
		String[] user_id = form.getStrings("user_id");
		String[] role_id = form.getStrings("role_id");

		ForumDto forum = new ForumDto();
		forum.setId(forumId);
		List config = new ArrayList();
		// Entries are listed as user unsubscribes, user subscribes, role unsubscribes, then role
		// subscribes, so an id in both lists appears as FALSE before TRUE.
		setConfigList(forum, config, unsubscribe_user_id, Boolean.FALSE, false);
		setConfigList(forum, config, user_id, Boolean.TRUE, false);
		setConfigList(forum, config, unsubscribe_role_id, Boolean.FALSE, true);
		setConfigList(forum, config, role_id, Boolean.TRUE, true);
		forumDao.setNotificationConfig( config );
   	}

	private void restrictToSelf( HttpServletRequest request, Integer forumId, DynaActionForm form )
	{
		GroupDto forum= Acl.findGroup( forumId.intValue(), 4 );
		UserDto user= (UserDto)request.getUserPrincipal();
		// Callers holding forum_subscribe_others keep their selection unchanged; if the forum
		// group is missing, the restriction always applies.
		if( forum!=null && Acl.hasUserPermission( user, Acl.findPermission( "forum_subscribe_others" ), forum ) ) return;
		// Without a principal id, own is null and every user id is dropped.
		String own= (user!=null && user.getId()!=null) ? user.getId().toString() : null;
		form.set( "user_id", ownOnly( form.getStrings("user_id"), own ) );
		form.set( "unsubscribe_user_id", ownOnly( form.getStrings("unsubscribe_user_id"), own ) );
		// Restricted callers cannot change any role subscriptions.
		form.set( "role_id", new String[0] );
		form.set( "unsubscribe_role_id", new String[0] );
	}

	/**
	 * Keeps only entries equal to own, for example ids {"3","5"} with own "5" gives {"5"}.
	 */
	private String[] ownOnly( String[] ids, String own )
	{
		List kept= new ArrayList();
		for( int i= 0; i < ids.length; i++ ) {
			if( own!=null && own.equals(ids[i]) ) kept.add( ids[i] );
		}
		return (String[])kept.toArray(new String[0]);
	}

	/**
	 * Builds one entry per id, all pointing to the same forum object; isRole chooses a role or a
	 * user id, and a non-numeric id throws NumberFormatException.
	 */
	private void setConfigList(ForumDto forum, List list, String[] users, Boolean value, boolean isRole) {
		for (int i = 0; i < users.length; i++) {
			ForumNotificationDto notification = new ForumNotificationDto();
			notification.setForum( forum );
			if (isRole) {
				RoleDto role= new RoleDto();
		        role.setId(new Integer(users[i]));
		        notification.setRole(role);
			}
			else {
		        UserDto user= new UserDto();
		        user.setId(new Integer(users[i]));
		        notification.setUser(user);
			}
			notification.setNotified(value);
			list.add(notification);
		}
	}
}
