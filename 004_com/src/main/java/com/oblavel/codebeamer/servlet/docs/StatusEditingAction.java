/*
 * Saves the posted status options of the current project and then sends the user back to the page
 * they came from. doExecute reads the parallel status_id and name arrays and, unless the form was
 * cancelled, passes them with the project id to exec. exec creates, renames or deletes options
 * through ArtifactDao. The forward is "edit" with doc_id when a document id was posted, otherwise
 * "upload", with dir_id added when present.
 */
package com.oblavel.codebeamer.servlet.docs;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactStatusDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.struts.AutowiringAction;

import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

/**
 * Status-Editor Action.
 */
public class StatusEditingAction extends AutowiringAction
{
	private static Logger logger = Logger.getLogger(StatusEditingAction.class);

    /**
     * Injected through setArtifactDao and used by exec to read and write status options.
     */
    private ArtifactDao artifactDao;

	@Override
	public ActionForward doExecute(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response)
	{
		final DynaActionForm form = (DynaActionForm) actionForm;

		// Both ids are read before the cancel check, so a cancelled request is redirected the same
		// way as a saved one.
		String doc_id = form.getString( "doc_id" );			// from form
		String dir_id = form.getString( "dir_id" );			// from form

		if ( !isCancelled( request ) )
		{
			// The two arrays are walked together. Row i pairs ids[i] with names[i].
			String ids[] = form.getStrings( "status_id" );
			String names[] = form.getStrings( "name" );

			ProjectDto project = ControllerUtils.getCurrentProject(request);

			exec(project.getId(), ids, names);
		}

		ActionForward forw = null;
		// Example: doc_id "" and dir_id "7" give the "upload" path plus "?dir_id=7". doc_id "3"
		// gives the "edit" path plus "?doc_id=3".
		if ( doc_id == null || doc_id.length() == 0 )
		{
			forw = mapping.findForward( "upload" );
			if ( dir_id != null && dir_id.length() != 0 )
			{
				String path = forw.getPath() + "?dir_id=" + dir_id;
				// A new ActionForward keeps the mapping's redirect flag without changing the
				// mapped forward itself.
				forw = new ActionForward( path, forw.getRedirect() );
			}
		}
		else
		{
			forw = mapping.findForward( "edit" );
			String path = forw.getPath() + "?doc_id=" + doc_id;
			forw = new ActionForward( path, forw.getRedirect() );
		}

		logger.info("Forward - name: " + forw.getName() + " path: <" + forw.getPath() + ">");

        return forw;
	}

	private void exec( Integer projectId, String ids[], String names[] )
	{
		// ids of the status options belonging to this project
		Set<Integer> projectStatusIds = new HashSet<Integer>();
		// Only ids in this set are updated or deleted. A positive id that belongs to another
		// project is skipped without any notice.
		for ( ArtifactStatusDto option : artifactDao.findAllArtifactStatusOptions(projectId) )
		{
			projectStatusIds.add( option.getId() );
		}

		// update data and perform needed actions
		for ( int i = 0; i < ids.length; i++ )
		{
			String id = ids[i];
			String name = names[i];

			// -1 stays when parsing fails, so an unreadable id such as "abc" is handled as a new
			// row.
			Integer idv = -1;
			try
			{
				idv = Integer.valueOf( id );
			}
			catch( Exception ex )
			{
				;
			}

			ProjectDto project = new ProjectDto();
			project.setId(projectId);
			ArtifactStatusDto artifactStatus = new ArtifactStatusDto();
			artifactStatus.setProject(project);
			artifactStatus.setName(name);
			artifactStatus.setId(idv);

			// An id of 0 or below is a new row and is created only when it has a name. For a known
			// id, an empty name deletes the option and any other name updates it.
			if( idv <= 0 )
			{
				// new item: create only if a name was given
				if( name.length() != 0 )
					artifactDao.createArtifactStatusOption(artifactStatus);
			}
			else if( projectStatusIds.contains( idv ) )
			{
				// existing item: delete if name is empty, otherwise update
				if( name.length() == 0 )
					artifactDao.deleteArtifactStatusOption(idv);
				else
					artifactDao.updateArtifactStatusOption(artifactStatus);
			}
		}
	}

	/**
	 * @param artifactDao The artifactDao to set.
	 */
    public void setArtifactDao(ArtifactDao artifactDao) {
		this.artifactDao = artifactDao;
	}

}
