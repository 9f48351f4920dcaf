/*
 * Struts form behind the forum add and edit page. reset clears the fields, and when the request
 * carries a positive forum_id it fills them from the stored forum and puts that forum's inbox, or
 * the unused inboxes, into request attributes. validate skips everything for delete requests,
 * otherwise runs the framework's declared checks, and for a new forum rejects a name already used
 * in the current project. The setters trim their input.
 */
package com.oblavel.codebeamer.servlet.forum;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dao.ForumDao;
import com.oblavel.codebeamer.persistence.dao.InboxDao;
import com.oblavel.codebeamer.persistence.dao.impl.ForumDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.InboxDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ForumDto;
import com.oblavel.codebeamer.persistence.dto.InboxDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.utils.Common;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.validator.ValidatorForm;

public class ForumConfigForm extends ValidatorForm {
	private static final Logger log = Logger.getLogger(ForumConfigForm.class);

	/**
	 * Shared DAO used by reset and getAvailableTypes.
	 */
	private static final ForumDao forumDao = ForumDaoImpl.getInstance();

	private String description;
	private String descriptionFormat;
	private String typeDescription;
	/**
	 * A value of 0 or below means a new forum, both here and in ForumConfigAction.
	 */
	private int forumId;
	private int contentId;
	private String forumName;
	private String forumKeyName;

	public ForumConfigForm() {
	}

	public String getTypeDescription() {
		return typeDescription;
	}

	public void setTypeDescription(String td) {
		this.typeDescription = td;
	}

	public int getForum_id() {
		return forumId;
	}

	public void setForum_id(int id) {
		forumId = id;
	}

	public int getContentId() {
		return contentId;
	}

	public void setContentId(int id) {
		contentId = id;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Trims surrounding whitespace and turns null into "", so "  text " becomes "text".
	 */
	public void setDescription(String s) {
		this.description = StringUtils.trimToEmpty(s);
	}

	public String getDescriptionFormat() {
		return descriptionFormat;
	}

	public void setDescriptionFormat(String s) {
		this.descriptionFormat = StringUtils.trimToEmpty(s);
	}

	/**
	 * Like the description setters, this maps null to "" and trims, so the name never holds null
	 * once set.
	 */
	public void setForum_name(String n) {
		forumName = StringUtils.trimToEmpty(n);
	}

	public String getForum_name() {
		return forumName;
	}

	@Override
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
		// Delete requests skip all validation, and returning null tells Struts there are no
		// errors.
		if (request.getParameter("DELETE") != null) {
			return null;
		}

		ActionErrors errors = super.validate(mapping, request);

		// check for new forum, but name already exists

		if (errors.isEmpty() && getForum_id() <= 0) {
			ProjectDto project = ControllerUtils.getCurrentProject(request);
			ForumDto forum = ForumDaoImpl.getInstance().findByNameAndProjectId(getForum_name(), project.getId());

			if (forum != null) {
				String msg = "Forum \"" + getForum_name() + "\" already exists.";

				errors.add(ActionErrors.GLOBAL_MESSAGE,
						new ActionMessage("errors.message", msg));
			}
		}

		return errors;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		description = "";
		typeDescription = "";
		forumName = "";
		contentId = 1;
		// The forum ID comes straight from the request parameter, and 0 or below ends reset with
		// the cleared defaults and content ID 1.
		forumId = Common.parseInt(request.getParameter("forum_id"));
		if (forumId <= 0) {
			return;
		}

		ForumDto forum = forumDao.findById(new Integer(forumId));
		if (forum == null) {
			// A missing forum is only logged, and the inbox lookup below still runs with the
			// requested ID.
			log.warn("Forum not found with ID: " + forumId);
		} else {
			// Values pass through the trimming setters, so a stored null name or description
			// becomes "", while a null key name stays null.
			setForum_name(forum.getName());
			setForumKeyName(forum.getKeyName());
			setDescription(forum.getDescription());
			setDescriptionFormat(forum.getDescriptionFormat());
			setContentId(forum.getType().getId());
			setTypeDescription(forum.getType().getName());
		}

		InboxDao inboxDao = InboxDaoImpl.getInstance();
		InboxDto inbox = inboxDao.findByForumId(new Integer(forumId));

		// The inbox attribute is set even when it is null, and only in that case is the list of
		// unused inboxes added.
		request.setAttribute("inbox", inbox);

		if (inbox == null) {
			List unusedInboxes = inboxDao.findAllUnused();
			request.setAttribute("unusedInboxes", unusedInboxes);
		}
	}

	@SuppressWarnings("unchecked")
	public List getAvailableTypes() {
		return forumDao.findAllTypes();
	}

	public String getForumKeyName() {
		return forumKeyName;
	}

	public void setForumKeyName(String forumKeyName) {
		this.forumKeyName = StringUtils.trim(forumKeyName);
	}
}
