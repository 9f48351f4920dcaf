/*
 * Struts action that creates, updates or deletes a project forum from a ForumConfigForm and then
 * picks the next page. doExecute chooses the forward and calls exec. On delete, exec hands over to
 * deleteForum; otherwise it copies the form onto a new or cloned ForumDto and saves it through
 * ForumManager. When the description format is a wiki format, the description goes through wiki
 * pre-processing before the save and post-processing after it. Failures become global
 * "errors.message" messages, and any message sends the user back to the input page. The manager,
 * post DAO and wiki processor come in through setters and must be set before a request is handled.
 */
package com.oblavel.codebeamer.servlet.forum;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ForumManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.navigation.History;
import com.oblavel.codebeamer.persistence.dao.ForumPostDao;
import com.oblavel.codebeamer.persistence.dto.ForumDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.ForumTypeDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.struts.AutowiringAction;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class ForumConfigAction extends AutowiringAction {

	private static final Logger log = Logger.getLogger(ForumConfigAction.class);

	private ForumManager forumManager;
	private ForumPostDao forumPostDao;
	private WikiMarkupProcessor wikiMarkupProcessor;

	/**
	 * The users action depends on the given parameters:
	 * <ul>
	 * <li>forum_id - the forum to display/update</li>
	 * </ul>
	 * Possible action buttons:
	 * <ul>
	 * <li>DELETE - delete forum.</li>
	 * <li>SUBMIT - update/set forum properties.</li>
	 * <li>"cancelled"</li>	
	 * </ul>
	 */
	@Override
	public ActionForward doExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		ActionForward forw=null;

		// A cancelled submit skips exec entirely, so nothing is saved or deleted.
		if (isCancelled(request)) {
			forw= mapping.findForward("cancel");
		}
		else {
			ForumConfigForm tform= (ForumConfigForm)form;

			// New forums (id 0 or below) and deletes go to the list page, and an existing forum
			// falls through to "success" at the end. Any error collected by exec replaces either
			// choice with the input page.
			if (tform.getForum_id() <= 0 || request.getParameter("DELETE") != null) {
				forw= mapping.findForward( "list" );
			}
			ActionMessages errors = new ActionMessages();
			exec(request, tform, errors);
			if( !errors.isEmpty() ) {
				saveErrors( request, errors );
				forw= mapping.getInputForward();
			}
		}
		if( forw==null ) forw= mapping.findForward( "success" );
		log.info("Forward - name: "+ forw.getName() +" path: <"+ forw.getPath() +">" );
		return forw;
	}

	/**
	 * Creates, updates or deletes a {@link ForumDto}.
	 *
	 * @param request
	 * @param form
	 * @param errors
	 */
	protected void exec( HttpServletRequest request, ForumConfigForm form, ActionMessages errors )
	{
		ProjectDto project= ControllerUtils.getCurrentProject(request);

		if( request.getParameter("DELETE")!=null ) {
			// Without the forum_admin role the delete is skipped and no error is added; either way
			// the method returns before any form values are applied.
			if( request.isUserInRole("forum_admin") ) {
				try {
					deleteForum( request, Integer.toString(form.getForum_id()) );
				} catch( Exception ex ) {
					errors.add( ActionMessages.GLOBAL_MESSAGE, new ActionMessage("errors.message", ex.getMessage()) );
				}
			}
			return;
		}
		UserDto user = (UserDto) request.getUserPrincipal();

		ForumDto forum= null;
		// A found forum is cloned, so the form values are written onto a copy and not onto the
		// instance the manager returned. When no forum matches, a fresh ForumDto with a null id is
		// used, which sends the save down the create branch.
		if( form.getForum_id() > 0 ) forum= forumManager.findById( user, new Integer(form.getForum_id()) );
		if( forum==null ) {
			forum= new ForumDto();
		} else {
			forum= (ForumDto)forum.clone();
		}
		forum.setProject( project );
		String description = form.getDescription();
		// trimToNull turns a blank format into null, and that null is both stored and passed to
		// isWikiFormat.
		String descriptionFormat = StringUtils.trimToNull(form.getDescriptionFormat());
		CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(request, project, forum, user);
		// Wiki descriptions are processed here and again after create or update with the same
		// context, and the stored description is the processed text.
		if (wikiMarkupProcessor.isWikiFormat(descriptionFormat)) {
			description = wikiMarkupProcessor.processBeforeSaving(request, description, wikiContext);
		}
		forum.setName( form.getForum_name() );
		forum.setKeyName(form.getForumKeyName());
		forum.setDescription(description);
		forum.setDescriptionFormat(descriptionFormat);
		ForumTypeDto forumType = new ForumTypeDto();
		forumType.setId(new Integer(form.getContentId()));
		forum.setType(forumType);

		final ActionData actionData = new ActionData(request);

		try {
			if (forum.getId()==null) {
				forum.setCreatedBy(user);
				forumManager.create( user, forum, actionData);
				if (wikiMarkupProcessor.isWikiFormat(descriptionFormat)) {
					wikiMarkupProcessor.processAfterSaving(request, 80,
							description, wikiContext);
				}
			}
			else {
				// Re-applying the submitted id keys the update to the forum named in the form.
				forum.setId( new Integer(form.getForum_id()) );
				forumManager.update( user, forum, actionData );
				if (wikiMarkupProcessor.isWikiFormat(descriptionFormat)) {
					wikiMarkupProcessor.processAfterSaving(request, 80,
							description, wikiContext);
				}
			}
		} catch( Exception ex ) {
			String msg= ex.getMessage();
			// An exception message containing "dupli" in any case is replaced by an "already
			// exists" text naming the forum; other messages, including null, are passed on
			// unchanged.
			if( msg!=null && msg.toLowerCase().indexOf("dupli")!=-1 ) msg= "Forum \""+ form.getForum_name() +"\" already exists";
			errors.add( ActionMessages.GLOBAL_MESSAGE, new ActionMessage("errors.message", msg) );
		}
	}

	/**
	 * Deletes a forum together with the history entries of the forum and its threads.
	 * @param request
	 * @param forum_id
	 * @throws NumberFormatException
	 * @throws AccessRightsException
	 * @throws ChangeVetoedException
	 */
	private void deleteForum( HttpServletRequest request, String forum_id ) throws NumberFormatException, AccessRightsException, ChangeVetoedException
	{
		String sql= "Deleting forum id: <"+ forum_id +">";
		log.info( sql );

		// Thread ids are gathered in a TreeSet, so duplicates collapse and they are joined in
		// ascending order, e.g. posts in threads 12, 5, 12 give "5,12".
		List<ForumPostDto> posts = forumPostDao.findAllByForum(null, new Integer(forum_id));	//find all thread IDs
		if (!posts.isEmpty()) {
			Set thread_ids = new TreeSet();
			for (ForumPostDto post: posts) {
				thread_ids.add(post.getThreadId());
			}
			History.delete(11, StringUtils.join(thread_ids.iterator(), ',')); //delete threads
		}
		// History entries for the threads and for the forum are removed before the manager delete
		// runs.
		History.delete(4, forum_id); //delete forum

		UserDto user = (UserDto) request.getUserPrincipal();

		final ActionData actionData = new ActionData(request);

		forumManager.delete(user, new Integer(forum_id), actionData);
	}
	
	/**
	 * @param forumManager The forumManager to set.
	 */
	public void setForumManager(ForumManager forumManager) {
		this.forumManager = forumManager;
	}

	/**
	 * @param forumPostDao The forumPostDao to set.
	 */
	public void setForumPostDao(ForumPostDao forumPostDao) {
		this.forumPostDao = forumPostDao;
	}

	/**
	 * @param wikiMarkupProcessor The wikiMarkupProcessor to set.
	 */
	public void setWikiMarkupProcessor(WikiMarkupProcessor wikiMarkupProcessor) {
		this.wikiMarkupProcessor = wikiMarkupProcessor;
	}
}
