/*
 * Backs the status editor form. On a GET, reset stores the project's status options as the
 * "statusItems" request attribute for the page to render. If the project has no options yet, four
 * default labels are used instead, and five blank rows are always added after the list. Every
 * default or blank row has id -1, so StatusEditingAction treats it as new when posted.
 */
package com.oblavel.codebeamer.servlet.docs;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactStatusDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.struts.DynaTrimValidatorForm;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Status Editor
 */
public class StatusEditingForm extends DynaTrimValidatorForm
{
	/**
	 * Taken from the static instance rather than injected; shared by all instances of this form.
	 */
	private static final ArtifactDao artifactDao = ArtifactDaoImpl.getInstance();

	private List getItems(Integer projectId)
	{
		List values = new ArrayList();

		List<ArtifactStatusDto> data = artifactDao.findAllArtifactStatusOptions(projectId);
		if( !data.isEmpty() )
		{
			// fill enum values
			values.addAll( data );
		}
		else
		{
			// first time, put default values
			String labels[] = new String[] { "Draft", "Final", "Review", "Obsolete" };
			for( int i = 0; i < labels.length; i++ )
			{
				ArtifactStatusDto item = new ArtifactStatusDto();
				item.setName(labels[i]);
				// Id -1 makes StatusEditingAction create this option on save.
				item.setId(-1);
				values.add( item );
			}
		}

		// add empty items for more data
		for( int i = 0; i < 5; i++ )
		{
			// A blank row that is posted back still empty is ignored on save, since new rows need
			// a name.
			ArtifactStatusDto item = new ArtifactStatusDto();
			item.setName("");
			item.setId(-1);
			values.add( item );
		}

		return values;
	}

	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request)
	{
		super.reset(mapping, request);

		// Only GET requests load the list. POST resets skip the query, because the list is only
		// needed to render the page.
		if( "GET".equalsIgnoreCase( request.getMethod() ) )
		{
			ProjectDto project = ControllerUtils.getCurrentProject(request);
			request.setAttribute("statusItems", getItems(project.getId()));
		}
	}
}
