package com.oblavel.codebeamer.taglib.tracker;

import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.taglibs.standard.tag.common.core.Util;

/**
 * UserTrackers.
 * Loads the trackers of a user.
 */
public class UserTrackers extends TagSupport {
	
	/** The attribute name of the trackers. */
	private String var = null;
	
	/** The id of the user for which we need to load the trackers. */
	private Integer userId = null;
	
	/** Load all trackers or only subscribed once. */ 
	private boolean only_subscribed = false;
	
	/** Boolean flag for the CMDB. */ 
	private boolean cmdb;
	
	/** Thru scope we can limit where this attribute is accesable. */
	private String scope = null;
	
    /**
     * Stores the trackers found by TrackerManager.findByUser under var in the given scope. The
     * cmdb flag is kept on the tag but is not passed to that call.
     */
    @Override
    public int doStartTag() throws JspException {
        HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
        UserDto user = (UserDto)request.getUserPrincipal();
        
        Object trackers = TrackerManager.getInstance().findByUser(user, userId, only_subscribed);
        pageContext.setAttribute(var, trackers, Util.getScope(scope));
    	
        // Attributes are reset after each use so a pooled instance starts clean the next time.
        release();
        
        return super.doStartTag();
    }
    
	/**
	 * @see javax.servlet.jsp.tagext.TagSupport#release()
	 */
	@Override
	public void release() {
		var = null;
		userId = null;
		scope = null;
		cmdb = false;
		only_subscribed = false;
		
		super.release();
	}
	
	/**
	 * @param var the var to set
	 */
	public void setVar(String var) {
		this.var = var;
	}

	/**
	 * A zero or negative id becomes null, the same as leaving user_id unset.
	 */
	public void setUser_id(Integer userId) {
		this.userId = userId;
		if (this.userId != null && userId <= 0) {
			this.userId = null;
		}
	}
	
	public void setOnly_subscribed(boolean only_subscribed) {
		this.only_subscribed = only_subscribed;
	}
		
	/**
	 * @param scope the scope to set
	 */
	public void setScope(String scope) {
		this.scope = scope;
	}

	/**
	 * @return the cmdb
	 */
	public boolean isCmdb() {
		return cmdb;
	}

	/**
	 * @param cmdb the cmdb to set
	 */
	public void setCmdb(boolean cmdb) {
		this.cmdb = cmdb;
	}
}
