/*
 * Struts form behind the forum browse page: reset finds the current project, collects the forums
 * the user may see there, and reads the view settings. The project comes from the forum of the
 * requested thread when a thread_id parses, otherwise from forumId. The user's forum groups are
 * asked from Acl, and their object ids are turned into label/value pairs by
 * createAvailableForumCollection. Format, view_filter and pageSize keep their current values when
 * their parameters are absent, while forumFilter falls back to "".
 */
package com.oblavel.codebeamer.servlet.forum;

import com.oblavel.codebeamer.persistence.dao.ForumDao;
import com.oblavel.codebeamer.persistence.dao.ForumPostDao;
import com.oblavel.codebeamer.persistence.dao.impl.ForumDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.ForumPostDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ForumDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.utils.Common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.util.LabelValueBean;

public class ForumBrowseForm extends ActionForm
{
	private static final ForumPostDao	forumPostDao	= ForumPostDaoImpl.getInstance();
	private static final ForumDao forumDao = ForumDaoImpl.getInstance();
	private int forumId;			//requested forum id
	private String format = "group";
	private int pageSize = 25;
	private String  forumFilter = "";
    private String  viewFilter = "";
    private List	forumList= null;

	public int getForum_id()
	{
		return forumId;
	}
	public void setForum_id( int id )
	{
		forumId = id;
	}
	
	/**
	 * Overload for untyped values: null leaves forumId unchanged, anything else is parsed from its
	 * toString(), so a non-numeric value throws NumberFormatException.
	 */
	public void setForum_id( Object id )
	{
		if( id!=null ) forumId= Integer.parseInt( id.toString() );
	}
	
	public int getPageSize() {
		return pageSize;
	}
	public void setPageSize(int ps) {
		pageSize = ps;
	}
	
	public void setForumFilter(String f) {
		// Null is stored as the empty string, so getForumFilter never returns null.
		forumFilter = (f == null) ? "" : f;
	}
	public String getForumFilter() {
		return forumFilter;
	}
	
	public String getView_filter() {
		return viewFilter;
	}
	public void setView_filter(String f) {
		viewFilter = f.trim();
	}
	
	public String getFormat() {
		return format;
	}
	public void setFormat(String f) {
		format = f.trim();
	}

	public List getForumList() {
	    return forumList;
	}

	/**
	 * Creates collection of available forums.
	 * 
	 * @param forumsIds forums ids
	 * @return collection
	 */
	protected List createAvailableForumCollection(List forumsIds)
	{
		// Each loaded forum becomes a LabelValueBean with the name as label and the id as a string
		// value, e.g. forum 7 named "General" gives ("General", "7"); order follows what findById
		// returns.
		List forums= forumDao.findById(forumsIds);
		List data= new ArrayList();
		for( Iterator it= forums.iterator(); it.hasNext(); )
		{
			ForumDto forum= (ForumDto)it.next();
			data.add( new LabelValueBean(forum.getName(), forum.getId().toString()) );
		}
		return data;
	}
	/**
	 * Reads the requested forum/thread and view settings from the request
	 * and loads the forums of the project that are available to the user.
	 */
	@Override
	public void reset( ActionMapping mapping, HttpServletRequest request )
	{
		String thread_id=  request.getParameter( "thread_id" );
		String forum_id=   request.getParameter( "forum_id" );
        if (forum_id == null) {
        	// A forum id set as a request attribute by an earlier step is used only when no
        	// forum_id parameter is given; the parameter wins if both exist.
        	forum_id = (String)request.getAttribute("forum_id");
        }

        if( forum_id!=null )  {
        	// forumId is only overwritten when an id was found, so a value bound earlier survives
        	// a request without forum_id.
        	forumId = Common.parseInt( forum_id );
        }
        
        int proj_id = -1;
        int threadId = -1;
        if (thread_id != null) {
	        // A malformed thread_id is ignored and leaves threadId at -1, so the forum branch
	        // below is taken instead.
	        try {
	        	threadId = Integer.parseInt(thread_id);
	        } catch (Exception ex) {}
        }
        // A thread id takes priority: forumId is replaced by the thread's own forum, so a thread
        // link opens the forum that contains it; if no post is found, proj_id stays -1.
        if (threadId != -1) {
            ForumPostDto post = (ForumPostDto)forumPostDao.findById(new Integer(threadId));
            if (post != null) {
                proj_id = post.getForum().getProject().getId();
                forumId = post.getForum().getId();
            }
        } else {
             ForumDto forum =  (ForumDto)forumDao.findById(new Integer(forumId));
             proj_id = forum.getProject().getId();
        }

        UserDto user = (UserDto) request.getUserPrincipal();
        // 4: forum groups
        Collection usrgroups = Acl.getUserGroups(user, 4, proj_id, null);
        // Each group's object id is taken as a forum id, giving the forums this user may see in
        // the project.
        List forumIds= new ArrayList();
        for( Iterator it= usrgroups.iterator(); it.hasNext(); )
		{
        	GroupDto group= (GroupDto)it.next();
        	forumIds.add( group.getObjectId() );
		}

        forumList= createAvailableForumCollection(forumIds);
        
        // Going through the setter turns a missing parameter into "".
        setForumFilter(request.getParameter("forumFilter"));

        String par = request.getParameter("format");
        if (par != null) {
        	format = par;
        }
        
        par = request.getParameter("view_filter");
        if (par != null) {
        	viewFilter = par;
        }

        par = request.getParameter("pageSize");
        if (par != null) {
        	pageSize = Common.parseInt(par);
        }
	}
	
}
