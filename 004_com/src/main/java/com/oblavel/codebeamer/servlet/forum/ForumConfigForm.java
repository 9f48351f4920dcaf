/*
 * Struts validator form holding the fields of the forum configuration page. reset clears the
 * fields and reads forum_id. For a positive id it loads the forum's name, key, description, format
 * and type, and it publishes the forum's inbox, or the unused inboxes when there is none, as
 * request attributes. validate skips everything on delete, runs the declared validator rules, and
 * for new forums adds a duplicate-name error. Description, format and name setters store "" rather
 * than null.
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
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.utils.Common;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.validator.ValidatorForm;

public class ForumConfigForm extends ValidatorForm
{
	private static final Logger log = Logger.getLogger(ForumConfigForm.class);
	private static final ForumDao forumDao = ForumDaoImpl.getInstance();
	private String description;
	private String descriptionFormat;
	private String typeDescription;
	private int forumId; //requested forum id
	private int contentId;
	private String forumName;
	private String forumKeyName;

	public String getTypeDescription() { return typeDescription; }
	public void setTypeDescription( String td) { typeDescription= td; }
	
	public int getForum_id()
	{
		return forumId;
	}

	public void setForum_id( int id )
	{
		forumId = id;
	}
	
	public int getContentId() {
		return contentId;
	}
	public void setContentId( int id ) {
		contentId = id;
	}
	
	public String getDescription() {
		return description;
	}
	public void setDescription(String s) {
		description = StringUtils.trimToEmpty( s );
	}

	/**
	 * @return Returns the descriptionFormat.
	 */
	public String getDescriptionFormat() {
		return descriptionFormat;
	}
	/**
	 * @param s the descriptionFormat
	 */
	public void setDescriptionFormat(String s) {
		descriptionFormat = StringUtils.trimToEmpty(s);
	}

	public void setForum_name( String n ) {
		forumName = StringUtils.trimToEmpty( n );
	}
	public String getForum_name() {
		return forumName;
	}
	
	/**
	 * Validates the form.
	 * 
	 * @param mapping  ActionMapping used to select this instance
	 * @param request  HTTP Request we are processing
	 * @return errors if any, null on delete; for a new forum it is also checked
	 * that there is no forum with the same name in the project
	 */
	@Override
	public ActionErrors validate( ActionMapping mapping, HttpServletRequest request )
	{
		// Returning null on delete means no validation rule can block a delete request.
		if( request.getParameter("DELETE")!=null ) return null;
		ActionErrors errs= super.validate( mapping, request );
		
		// The name check runs only for new forums and only after the declared rules passed, so
		// rule errors and the duplicate-name error are never reported together.
		if( errs.isEmpty() && getForum_id()<=0 ) {
			ProjectDto project= ControllerUtils.getCurrentProject(request);
			ForumDto forum= ForumDaoImpl.getInstance().findByNameAndProjectId(getForum_name(), project.getId());
			if( forum!=null ) {
				String msg= "Forum \""+ getForum_name() +"\" already exists.";
				errs.add( ActionMessages.GLOBAL_MESSAGE, new ActionMessage("errors.message", msg) );
			}
		}
		return errs;
	}

	
	/**
	 * reset() resets all member fields to initial values
	 */
	@Override
	public void reset( ActionMapping mapping, HttpServletRequest request )
	{
		// forumKeyName and descriptionFormat are not cleared here and keep earlier values unless a
		// forum is loaded below.
		description= "";
		typeDescription= "";
		forumName= "";
		// A new forum starts with content type id 1.
		contentId = 1;
		forumId = Common.parseInt( request.getParameter( "forum_id" ) );
		// A forum_id of 0 or less stops here, so new forums get no inbox request attributes.
		if( forumId<=0 ) return;
		
		ForumDto forum= (ForumDto) forumDao.findById(new Integer(forumId));
		if( forum==null ) {
			log.warn( "Forum not found with ID: "+ forumId );
		} else {
			// Loaded values go through the setters, so they are trimmed the same way as submitted
			// ones.
			setForum_name( forum.getName() );
			setForumKeyName(forum.getKeyName());
			setDescription( forum.getDescription() );
			setDescriptionFormat(forum.getDescriptionFormat());
			setContentId( forum.getType().getId().intValue() );
			setTypeDescription( forum.getType().getName() );
		}

		InboxDao inboxDao = InboxDaoImpl.getInstance();
		InboxDto inbox = (InboxDto)inboxDao.findByTarget(ReferenceDto.of(forum));
		request.setAttribute("inbox", inbox);
		// The list of unused inboxes is offered only when the forum has no inbox attached.
		if (inbox == null) {
			List<InboxDto> unusedInboxes = (List<InboxDto>)inboxDao.findAllUnused();
			request.setAttribute("unusedInboxes", unusedInboxes);
		}
	}
	
    public List getAvailableTypes()
    {
        return forumDao.findAllTypes();
    }

	/**
	 * @return Returns the forumKeyName.
	 */
	public String getForumKeyName() {
		return forumKeyName;
	}
	/**
	 * @param forumKeyName The forumKeyName to set.
	 */
	public void setForumKeyName(String forumKeyName) {
		// Unlike the other string setters, trim keeps null, so a missing key name stays null.
		this.forumKeyName = StringUtils.trim(forumKeyName);
	}
}
