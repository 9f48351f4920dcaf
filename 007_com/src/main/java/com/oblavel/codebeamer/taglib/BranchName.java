/*
 * JSP tag that prints a tracker's branch name, optionally prefixed with its project name, or
 * stores it in a page attribute. The tracker is looked up by id through the current user's
 * EntityCache. A tracker the cache does not return is treated as inaccessible: a warning is logged
 * and nothing is output. The body is always skipped.
 */
package com.oblavel.codebeamer.taglib;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.KeyAndIdUtils;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Tag for rendering the branch name of a tracker.
 *
 */
@SuppressWarnings("serial")
public class BranchName extends TagSupport {
	
	private static final Logger logger = Logger.getLogger(BranchName.class);
	
	private Integer trackerId;
	private boolean prependProjectName;

	private String var;

	@Override
	public int doStartTag() throws JspException {
		// A missing trackerId fails with IllegalArgumentException rather than JspException.
		if (trackerId == null) {
			throw new IllegalArgumentException("Tracker id should not be null");
		}
		
		HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerDto tracker = EntityCache.getInstance(user).getTracker(trackerId);
		// Only a warning is logged here; the page goes on without output and, when var is given,
		// without setting that attribute.
		if (tracker == null) {
			logger.warn("User <" + user + "> has no permission for accessing the tracker with id " + trackerId);
			return SKIP_BODY;
		}
		
		// The prepend flag defaults to false, giving the branch name without the project name
		// unless the attribute asks for it.
		String result = KeyAndIdUtils.getBranchNameWithTrackerName(request, user, tracker, isPrependProjectName());

		JspWriter writer = pageContext.getOut();
		try {
			// With a non-empty var the text only goes into page scope; otherwise it is written
			// directly to the page.
			if (!StringUtils.isEmpty(var)) {
				pageContext.setAttribute(var, result);
			} else {
				writer.print(result);
			}
		} catch (IOException e) {
			this.var = null;
			throw new JspException("Error: " + e.getMessage());
		}

		return SKIP_BODY;
	}

	/**
	 * @return the prependProjectName
	 */
	public boolean isPrependProjectName() {
		return prependProjectName;
	}

	/**
	 * @param prependProjectName
	 *            the prependProjectName to set
	 */
	public void setPrependProjectName(boolean prependProjectName) {
		this.prependProjectName = prependProjectName;
	}

	/**
	 * @return the var
	 */
	public String getVar() {
		return var;
	}

	/**
	 * @param var
	 *            the var to set
	 */
	public void setVar(String var) {
		this.var = var;
	}

	public Integer getTrackerId() {
		return trackerId;
	}

	public void setTrackerId(Integer trackerId) {
		this.trackerId = trackerId;
	}

}
