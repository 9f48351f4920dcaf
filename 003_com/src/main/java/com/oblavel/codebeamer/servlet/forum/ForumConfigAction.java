/*
 * Struts action that creates, updates or deletes a project forum from a ForumConfigForm. doExecute
 * chooses the forward and hands the work to exec. exec either deletes the forum or copies the form
 * fields onto a new or cloned ForumDto and saves it through ForumManager, with wiki-format
 * descriptions passed through WikiMarkupProcessor before and after saving. Failures become global
 * "errors.message" messages, which send the user back to the input page. The three collaborators
 * arrive through setters and must be set before a request is handled.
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
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Action used to add or edit forum.
 */
public class ForumConfigAction extends AutowiringAction {
	private static final Logger log = Logger.getLogger(ForumConfigAction.class);

	private ForumManager forumManager;
	private ForumPostDao forumPostDao;
	private WikiMarkupProcessor wikiMarkupProcessor;

	public ForumConfigAction() {
	}

	/**
	 * The forward is chosen in layers: cancel wins outright; a forum ID of 0 or below, or a DELETE
	 * parameter, presets "list"; any error collected by exec replaces that with the input page.
	 * Otherwise "success" is used, which happens only for a positive ID, no DELETE and no errors.
	 */
	@Override
	public ActionForward doExecute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response) {

		ActionForward forw = null;

		if (isCancelled(request)) {
			forw = mapping.findForward("cancel");
		} else {
			ForumConfigForm tform = (ForumConfigForm) form;
			if (tform.getForum_id() <= 0 || request.getParameter("DELETE") != null) {
				forw = mapping.findForward("list");
			}

			ActionMessages errors = new ActionMessages();
			exec(request, tform, errors);

			if (!errors.isEmpty()) {
				saveErrors(request, errors);
				forw = mapping.getInputForward();
			}
		}
		if (forw == null) {
			forw = mapping.findForward("success");
		}
		log.info("Forward - name: " + forw.getName() + " path: <" + forw.getPath() + ">");
		return forw;
	}

	protected void exec(HttpServletRequest request, ForumConfigForm form, ActionMessages errors) {
		ProjectDto project = ControllerUtils.getCurrentProject(request);
		// A delete runs only for users in the forum_admin role; for anyone else nothing happens
		// and no error is added, so doExecute still forwards to "list".
		if (request.getParameter("DELETE") != null) {
			if (request.isUserInRole("forum_admin")) {
				try {
					// Any exception from the delete, including access or veto failures, is
					// reported through its message as a global error.
					deleteForum(request, Integer.toString(form.getForum_id()));
				} catch (Exception ex) {
					errors.add(ActionErrors.GLOBAL_MESSAGE,
							new ActionMessage("errors.message", ex.getMessage()));
				}
			}
		} else {
			UserDto user = (UserDto) request.getUserPrincipal();

			ForumDto forum = null;
			// An ID of 0 or below, or one the manager can't find, leaves forum null, so a new
			// ForumDto is built and the save below takes the create branch.
			if (form.getForum_id() > 0) {
				forum = forumManager.findById(user, new Integer(form.getForum_id()));
			}

			if (forum == null) {
				forum = new ForumDto();
			} else {
				// Form values are set on a clone rather than on the object findById returned.
				forum = (ForumDto) forum.clone();
			}

			forum.setProject(project);

			String description = form.getDescription();
			// A blank format becomes null, and that null is both what gets stored and what
			// isWikiFormat is asked about.
			String descriptionFormat = StringUtils.trimToNull(form.getDescriptionFormat());

			CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(request, project, forum, user);

			// Wiki descriptions are processed before saving, and the processed text goes to
			// processAfterSaving only after create or update returns without throwing.
			if (wikiMarkupProcessor.isWikiFormat(descriptionFormat)) {
				description = wikiMarkupProcessor.processBeforeSaving(request, description, wikiContext);
			}

			forum.setName(form.getForum_name());
			forum.setKeyName(form.getForumKeyName());
			forum.setDescription(description);
			forum.setDescriptionFormat(descriptionFormat);
			ForumTypeDto forumType = new ForumTypeDto();
			// The form's content ID becomes the forum type, and only the ID is set on the new
			// ForumTypeDto.
			forumType.setId(new Integer(form.getContentId()));
			forum.setType(forumType);

			ActionData actionData = new ActionData(request);
			try {
				// A null ID means a new forum, which gets the current user as creator and is
				// created; otherwise the form's ID is set again and the forum is updated.
				if (forum.getId() == null) {
					forum.setCreatedBy(user);

					forumManager.create(user, forum, actionData);

					if (wikiMarkupProcessor.isWikiFormat(descriptionFormat)) {
						wikiMarkupProcessor.processAfterSaving(request, description, wikiContext);
					}
				} else {
					forum.setId(new Integer(form.getForum_id()));
					forumManager.update(user, forum, actionData);

					if (wikiMarkupProcessor.isWikiFormat(descriptionFormat)) {
						wikiMarkupProcessor.processAfterSaving(request, description, wikiContext);
					}
				}
			} catch (Exception ex) {
				String msg = ex.getMessage();
				// A message containing "dupli" in any case, such as "Duplicate entry", is replaced
				// by a readable 'Forum "<name>" already exists'; other messages, including null,
				// are shown unchanged.
				if (msg != null && msg.toLowerCase().indexOf("dupli") != -1) {
					msg = "Forum \"" + form.getForum_name() + "\" already exists";
				}
				errors.add(ActionErrors.GLOBAL_MESSAGE,
						new ActionMessage("errors.message", msg));
			}
		}
	}

	/**
	 * Posts are looked up with a null user, and their thread IDs go into a TreeSet so each appears
	 * once in ascending order (threads 5, 3, 5 give "3,5"). History entries for those threads and
	 * then for the forum are removed before ForumManager deletes the forum itself.
	 */
	private void deleteForum(HttpServletRequest request, String forum_id)
			throws NumberFormatException, AccessRightsException, ChangeVetoedException {
		log.info("Deleting forum id: <" + forum_id + ">");

		List<ForumPostDto> posts = forumPostDao.findAllByForum(null, new Integer(forum_id));
		// A forum with no posts skips the thread history call entirely.
		if (!posts.isEmpty()) {
			Set thread_ids = new TreeSet();
			for (ForumPostDto post : posts) {
				thread_ids.add(post.getThreadId());
			}

			History.delete(11, StringUtils.join(thread_ids.iterator(), ','));
		}
		History.delete(4, forum_id);
		UserDto user = (UserDto) request.getUserPrincipal();
		ActionData actionData = new ActionData(request);
		forumManager.delete(user, new Integer(forum_id), actionData);
	}

	/**
	 * exec and deleteForum use the collaborators set here without null checks.
	 */
	public void setForumManager(ForumManager forumManager) {
		this.forumManager = forumManager;
	}

	public void setForumPostDao(ForumPostDao forumPostDao) {
		this.forumPostDao = forumPostDao;
	}

	public void setWikiMarkupProcessor(WikiMarkupProcessor wikiMarkupProcessor) {
		this.wikiMarkupProcessor = wikiMarkupProcessor;
	}
}
