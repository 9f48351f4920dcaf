/*
 * Struts form backing the forum browse page. reset first finds the forum to show. A thread_id
 * parameter takes precedence and uses the post's tracker; otherwise the forum_id parameter or
 * request attribute is used, and the forum's project id is derived from whichever forum is found.
 * On GET, reset also puts the forum's inbox into the request and fills forumList with a name/id
 * pair for each forum-type tracker in that project. Finally it copies the format, view_filter,
 * forumFilter and pageSize parameters over the current values. The three DAOs are static
 * singletons shared by all instances.
 */
package com.oblavel.codebeamer.servlet.forum;

import com.oblavel.codebeamer.persistence.dao.InboxDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.InboxDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.utils.Common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.util.LabelValueBean;

public class ForumBrowseForm extends ActionForm {
	private static final TrackerItemDao trackerItemDao = TrackerItemDaoImpl.getInstance();
	private static final TrackerDao trackerDao = TrackerDaoImpl.getInstance();
	private static final InboxDao inboxDao = InboxDaoImpl.getInstance();

	private int forumId;
	private String format = "group";
	private int pageSize = 25;
	private String forumFilter = "";
	private String viewFilter = "";

	/**
	 * Assigned only by reset on GET requests; null until then.
	 */
	private List forumList = null;

	public int getForum_id() {
		return forumId;
	}

	public void setForum_id(int id) {
		forumId = id;
	}

	/**
	 * Accepts any object whose string form is an integer. Null leaves forumId unchanged, and a
	 * non-numeric value throws NumberFormatException.
	 */
	public void setForum_id(Object id) {
		if (id != null)
			forumId = Integer.parseInt(id.toString());
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int ps) {
		pageSize = ps;
	}

	/**
	 * Null becomes an empty string, so getForumFilter never returns null.
	 */
	public void setForumFilter(String f) {
		forumFilter = (f == null) ? "" : f;
	}

	public String getForumFilter() {
		return forumFilter;
	}

	public String getView_filter() {
		return viewFilter;
	}

	/**
	 * Trims the value; a null argument throws NullPointerException.
	 */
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
	 * Builds one option per forum-post tracker found for the user and project: the tracker name is
	 * the label and its id, as text, is the value. A project id of -1 is passed through unchanged
	 * when no forum was resolved.
	 */
	protected List<LabelValueBean> createAvailableForumCollection(final UserDto user, final Integer projectId) {
		final List<TrackerDto> forums = trackerDao.findByProjectAndTypes(user, projectId, Collections.singletonList(TrackerTypeDto.FORUM_POST.getId()));

		final List<LabelValueBean> data = new ArrayList<LabelValueBean>(forums.size());
		for (TrackerDto forum : forums) {
			data.add(new LabelValueBean(forum.getName(), forum.getId().toString()));
		}

		return data;
	}

	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		UserDto user = (UserDto) request.getUserPrincipal();

		String par;

		String thread_id = request.getParameter("thread_id");
		String forum_id = request.getParameter("forum_id");
		// The parameter takes precedence over the request attribute. When neither is present,
		// forumId keeps its current value.
		if (forum_id == null) {
			forum_id = (String) request.getAttribute("forum_id");
		}
		if (forum_id != null) {
			forumId = Common.parseInt(forum_id);
		}

		// -1 marks an unresolved id for both. A non-numeric thread_id is ignored and leaves
		// threadId at -1.
		int proj_id = -1, threadId = -1;
		if (thread_id != null) {
			try {
				threadId = Integer.parseInt(thread_id);
			} catch (Exception ex) {
			}
		}

		TrackerDto forum = null;
		// A thread id takes priority: the forum and project come from the post's tracker and
		// overwrite any forumId from the request. If no post is found, forum stays null and
		// proj_id stays -1.
		if (threadId != -1) {
			TrackerItemDto post = trackerItemDao.findById(new Integer(threadId));
			if (post != null) {
				forum = post.getTracker();
				proj_id = forum.getProject().getId();
				forumId = forum.getId();
			}
		} else {
			// If no tracker exists for forumId, forum stays null and proj_id stays -1.
			forum = trackerDao.findById(new Integer(forumId));
			if (forum != null) {
				proj_id = forum.getProject().getId();
			}
		}

		// The inbox and forum list are loaded only for GET, so a POST leaves forumList unchanged.
		if (StringUtils.equalsIgnoreCase("get", request.getMethod())) {
			request.setAttribute("forumInbox", inboxDao.findByTracker(forum));

			forumList = createAvailableForumCollection(user, proj_id);
		}

		// Always applied, so a missing forumFilter parameter resets the filter to empty. By
		// contrast, format, view_filter and pageSize keep their current values when their
		// parameters are absent.
		setForumFilter(request.getParameter("forumFilter"));

		par = request.getParameter("format");
		if (par != null) {
			// Assigned directly, so unlike setFormat the value is not trimmed; view_filter below
			// is handled the same way.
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
