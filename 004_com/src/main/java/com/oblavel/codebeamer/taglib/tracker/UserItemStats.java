package com.oblavel.codebeamer.taglib.tracker;

import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemStatisticsDaoImpl;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserTrackerItemStatsDto;
import com.oblavel.codebeamer.persistence.dto.UserTrackerItemsGroupedByProjectDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.taglibs.standard.tag.common.core.Util;

/**
 * UserItemStats.
 * Loads tracker item statistics of a user.
 */
public class UserItemStats extends TagSupport {

	/** List with the available filtered field ids. */
	private static final List<Integer> fields = Arrays.asList(
			TrackerItemFieldHandler.SUBMITTED_BY_LABEL_ID,
			TrackerItemFieldHandler.ASSIGNED_TO_LABEL_ID,
			TrackerItemFieldHandler.SUPERVISOR_LABEL_ID
	);

	/** The attribute name of the stats. */
	private String var = null;
	
	/** The attribute name of the stats grouped by project. */
	private String varGroupByProjects = null;
	
	/** Thru scope we can limit where this attribute is accesable. */
	private String scope = null;
	
	/** The id of the user for which we need to load the stats. */
	private Integer userId = null;
	
	/** Optional project id. */
	private Integer projectId = null;
	
	/** Boolean flag for the CMDB. */
	private boolean cmdb;
	
	/** Boolean flag for user set fields */
	private boolean onlyDirectUserItems;
	
    /**
     * Publishes item statistics for the three people fields (submitter, assignee, supervisor)
     * under var, and with varGroupByProjects set also a per-project breakdown. All attributes are
     * reset at the end of this method, so every tag use has to set them again.
     */
    @Override
    public int doStartTag() throws JspException {
        HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
        UserDto user = (UserDto)request.getUserPrincipal();
        
        // A null forUser leaves the choice of user to the DAO; only a positive id, as kept by
        // setUser_id, builds a user here.
        UserDto forUser = null;
        if (userId != null) {
        	forUser = new UserDto(); 
        	forUser.setId(userId);
        }
        
        int scopeValue = Util.getScope(scope);
        
        // A positive proj_id narrows the stats to that single project; null applies no project
        // filter.
        List<Integer> projectIds = projectId != null ? Collections.singletonList(projectId) : null;
        
        TrackerItemStatisticsDaoImpl.UserItemStatsByFieldBuilder statsBuilder = new TrackerItemStatisticsDaoImpl.UserItemStatsByFieldBuilder();

        if (varGroupByProjects != null) {
        	TrackerItemStatisticsDaoImpl.UserItemStatsByProjectAndFieldBuilder statsByProjectBuilder = new TrackerItemStatisticsDaoImpl.UserItemStatsByProjectAndFieldBuilder();
        	
        	// The same statsBuilder is filled in this call as well, so var is set on both paths.
        	TrackerItemStatisticsDaoImpl.getInstance().buildUserItemsStats(user, fields, forUser, isOnlyDirectUserItems(), projectIds, null, isCmdb(), null, null, statsBuilder, statsByProjectBuilder);
        	        	
        	pageContext.setAttribute(varGroupByProjects, UserTrackerItemsGroupedByProjectDto.convert(statsByProjectBuilder.getResult()), scopeValue);
        } else {
        	TrackerItemStatisticsDaoImpl.getInstance().buildUserItemsStats(user, fields, forUser, isOnlyDirectUserItems(), projectIds, null, isCmdb(), null, null, statsBuilder);
        }
        
        // This runs on both paths, so var must always be given; only varGroupByProjects is
        // optional.
        pageContext.setAttribute(var, new UserTrackerItemStatsDto(statsBuilder.getResult()), scopeValue);
        
        // Attributes are cleared right after use so a pooled tag instance keeps no values from
        // this use. onlyDirectUserItems is not reset here, so a reused instance can keep its last
        // value.
        release();
        
        return super.doStartTag();
    }
    
	/**
	 * @see javax.servlet.jsp.tagext.TagSupport#release()
	 */
	@Override
	public void release() {
		var = null;
		varGroupByProjects = null;
		scope = null;
		cmdb = false;
		userId = null;
		projectId = null;
		
		super.release();
	}
	
	/**
	 * @param var the var to set
	 */
	public void setVar(String var) {
		this.var = var;
	}

	/**
	 * A zero or negative id is stored as null, so it has the same effect as leaving user_id out.
	 */
	public void setUser_id(Integer userId) {
		this.userId = userId;
		if (this.userId != null && userId <= 0) {
			this.userId = null;
		}
	}
	
	/**
	 * A zero or negative id is stored as null, which means no project filter.
	 */
	public void setProj_id(Integer projectId) {
		this.projectId = projectId;
		if (this.projectId != null && projectId <= 0) {
			this.projectId = null;
		}
	}
	
	public void setVarGroupByProjects(String varGroupByProjects) {
		this.varGroupByProjects = varGroupByProjects;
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

	public boolean isOnlyDirectUserItems() {
		return onlyDirectUserItems;
	}

	public void setOnlyDirectUserItems(boolean onlyDirectUserItems) {
		this.onlyDirectUserItems = onlyDirectUserItems;
	}
}
