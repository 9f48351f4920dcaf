/*
 * Handles a signed-in user's request to join or leave a project as a Spring form controller.
 * referenceData keeps the page the user came from as a redirect view and puts the target project
 * in the model; onCancel and processRequest go back to that view when it is set. A leave request
 * is run from showForm when that method is reached during a submission, and onSubmit runs
 * processRequest for the other submissions. processRequest removes the membership, files a join
 * request for approval, or grants the project's default role at once, and turns exceptions from
 * the project calls into a warning message.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.controller.form.JoinOrRemoveProjectMemberForm;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.propertyeditors.StringTrimmerEditor;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.web.bind.ServletRequestDataBinder;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.CancellableFormController;

/**
 * The Join or Remove project members Controller.
 */
public class JoinOrRemoveProjectMemberController extends CancellableFormController {

	//logger
	private final static Logger logger = Logger.getLogger( JoinOrRemoveProjectMemberController.class );

	/**
	 * Model key under which referenceData exposes the target project to the form view.
	 */
	public static final String PROJECT_TO_JOIN = "projectToJoin";

	//dao
	private ProjectDao projectDao;
	private ProjectManager projectManager;

	private WikiMarkupProcessor wikiMarkupProcessor;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void initBinder( final HttpServletRequest request, final ServletRequestDataBinder binder) throws Exception {
		super.initBinder(request, binder);
		// With false, a bound blank value is trimmed to an empty string rather than turned into
		// null.
		binder.registerCustomEditor( String.class, new StringTrimmerEditor( false ) ); //do not allow empty strings
	}

	@Override
	protected Map referenceData( final HttpServletRequest request, final Object command,
			final Errors errors) throws Exception {

		final JoinOrRemoveProjectMemberForm form = (JoinOrRemoveProjectMemberForm)command;
		// A referrer already held in the form is kept, and the header is not read again.
		if( StringUtils.isBlank(form.getReferrer()) ) {
			//get the referrer page control
			final String referrer = StringUtils.trimToNull( request.getHeader( "Referer" ) );
			logger.debug( "Referrer <" + referrer + ">"  );
			if( referrer != null ) {
				//save for later use
				form.setReferrer( "redirect:" + referrer );
			}
		}

		//fetch the project
		final ProjectDto project = projectDao.findById(form.getTargetProjectId());
		//set project data in the model
		final Map map = new HashMap();
		map.put( PROJECT_TO_JOIN, project );

		return map;
	}

	@Override
	protected ModelAndView onCancel( final Object command ) throws Exception {
		final JoinOrRemoveProjectMemberForm form = (JoinOrRemoveProjectMemberForm)command;
		// Falls back to the configured cancel view only when no referrer was captured.
		final String viewName = StringUtils.isBlank( form.getReferrer() ) ? getCancelView() : form.getReferrer();

		logger.info( "onCancel viewName <" + viewName + ">" );

		return new ModelAndView(viewName);
	}

	@Override
	protected ModelAndView showForm( final HttpServletRequest request,
			final HttpServletResponse response, final BindException errors) throws Exception {
		final ModelAndView mav = super.showForm(request, response, errors);
		final JoinOrRemoveProjectMemberForm form = (JoinOrRemoveProjectMemberForm)errors.getTarget();
		// All three must hold: a leave (not join) form, a target project id, and a form
		// submission, which defaults to a POST request.
		if ( ! form.isJoin() && form.getTargetProjectId() != null && isFormSubmission(request)) {
			// a leave request is processed on its form's submission (POST) only, a GET shows the form to confirm it
			String viewName = processRequest(request, form);
			// Keeps the model built by super.showForm but replaces its view with the one
			// processRequest picked.
			mav.setViewName(viewName);
		}
		return mav;
	}

	@Override
	protected ModelAndView onSubmit( final HttpServletRequest request,
			final HttpServletResponse response, final Object command, final BindException errors) throws Exception {

		final JoinOrRemoveProjectMemberForm form = (JoinOrRemoveProjectMemberForm)command;
		String viewName = processRequest(request, form);
		return new ModelAndView( viewName );
	}

	/**
	 * The starting view is the stored referrer, else the success view; only an auto join replaces
	 * it, with the project's own page.
	 */
	protected String processRequest( final HttpServletRequest request,  final JoinOrRemoveProjectMemberForm form ) {
		//we return to the successView only if there is no return value provided already by the referrer
		String viewName = StringUtils.isBlank( form.getReferrer() ) ? getSuccessView() : form.getReferrer();

		final UserDto user = ControllerUtils.getCurrentUser(request);

		//fetch the project
		final ProjectDto project = projectDao.findById(form.getTargetProjectId());
		// With no current user or no project found, nothing changes and the starting view is
		// returned.
		if( user != null && project != null ) {
			try {
				// Roles are fetched before the branch but only the join path reads them, to skip
				// users who already hold a role.
				final List<RoleDto> projRoles = projectManager.getProjectMemberRoles( user, project, user, true );
				if( ! form.isJoin() ) {
					//Remove Project User Membership
					projectManager.setProjectMemberRoles(null, project.getId(), user, null);
				} else {
					//Join Project Request
					if( projRoles == null || projRoles.isEmpty() ) {
						// Joining needs the project's default member role; without one only an
						// error is logged and the user gets the starting view with no message.
						final Integer defaultRoleId = project.getDefaultMemberRoleId();
						if( defaultRoleId != null ) {
							// The comment is rendered to HTML once, then used either in the
							// approval request or after the "Auto Join" header of the fired event.
							final String comment = wikiMarkupProcessor.transformToHtml(request, form.getComment(), form.getCommentFormat());
							if( project.isJoinWithApproval() ) {
								//We must wait for approval
								final ActionData actionData = new ActionData( comment, null, request );
								projectManager.addJoinRequestForApproval( user, project, actionData );
							} else {
								//Auto Join. Set default member role now
								projectManager.setProjectMemberRoles(null, project.getId(), user, Collections.singletonList(defaultRoleId));
								// An auto join sends the user to the project page, overriding any
								// referrer.
								viewName = "redirect:" + project.getUrlLink();
								// Fired only after the default role is set, so listeners see the
								// user already a member.
								projectManager.firePostJoinRequested( user, request, project, "Auto Join\n\n" + comment );
							}
						} else {
							//no default member role configured for the project
							logger.error( "DefaultMemberRole_id is unset for project: " + project.getName() + " (id: " + project.getId() + ")" );
						}
					}
				}
			} catch( Exception ex ) {
				//got error
				GlobalMessages.getInstance(request).warn(ex.getMessage());
			}
		}

		// Runs on every path, including the ones that changed nothing.
		logger.info( "onSubmit viewName <" + viewName + "> join: " + form.isJoin()
				+ " project: " + project
				+ " view: <" + viewName + ">" );

		return viewName;
	}

	//setters
	public void setProjectDao( final ProjectDao projectDao ) {
		// projectDao, projectManager and wikiMarkupProcessor are all used in processRequest, so
		// each must be injected before requests arrive.
		this.projectDao = projectDao;
	}

	public void setProjectManager( final ProjectManager projectManager ) {
		this.projectManager = projectManager;
	}

	/**
	 * @param wikiMarkupProcessor the new WikiMarkupProcessor implementation
	 */
	public void setWikiMarkupProcessor( final WikiMarkupProcessor wikiMarkupProcessor ) {
		this.wikiMarkupProcessor = wikiMarkupProcessor;

	}
}
