/*
 * Looks up build logs through the buildLogDao bean of the web application context and stores the
 * result as a page attribute under var. A given build_id takes priority over repositoryId. Without
 * it, recent chooses between the recent logs and all logs of the repository.
 */
package com.oblavel.codebeamer.taglib.build;

import com.oblavel.codebeamer.persistence.dao.BuildLogDao;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

import org.springframework.web.servlet.tags.RequestContextAwareTag;

/**
 * Gets all <tt>BuildLogDto</tt> for the specified build or the last finished builds for
 * the specified repository.
 */
public class BuildLogList extends RequestContextAwareTag {

	private String var = null;
	
	private Integer repositoryId = null;
	
	private Integer build_id = null;
	
	private boolean recent = false;
	
	@Override
	public int doStartTagInternal() throws JspException {
		UserDto user = (UserDto)((HttpServletRequest)this.pageContext.getRequest()).getUserPrincipal();
		
		BuildLogDao buildLogDao = (BuildLogDao) this.getRequestContext().getWebApplicationContext().getBean("buildLogDao");
		
		Object logs = null;
		if (build_id != null) {
			logs = buildLogDao.findByBuild(user, build_id);
		} else {
			if (recent) {
				logs = buildLogDao.findRecentByRepositoryId(user, repositoryId);
			} else {
				logs = buildLogDao.findByRepositoryId(user, repositoryId);	
			}
		}
		
		this.pageContext.setAttribute(this.var, logs);
		
        // Resets all four attributes, so recent reverts to false unless it is set again on the
        // next use.
        release();
		
        // The body is never evaluated; the tag only publishes the attribute.
        return SKIP_BODY;
	}
	
	public void setVar(String v) {
		this.var = v;
    }	
	
	public void setRepositoryId(Integer v) {
		this.repositoryId = v;
	}	
	
	public void setBuild_id(Integer build_id) {
		this.build_id = build_id;
	}

	public void setRecent(boolean recent) {
		this.recent = recent;
	}

	/** @see RequestContextAwareTag */
	@Override
	public void release() {
		super.release();
		
		this.var = null;		
		this.repositoryId = null;
		this.build_id = null;
		this.recent = false;
	}

}
