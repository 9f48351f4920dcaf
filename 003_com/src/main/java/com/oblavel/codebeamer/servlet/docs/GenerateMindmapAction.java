package com.oblavel.codebeamer.servlet.docs;

import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.mindmap.MindmapGenerator;
import com.oblavel.codebeamer.persistence.dao.impl.ProjectDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactAdditionalInfoDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.io.ByteArrayInputStream;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Generates a tracker mind map for the project in proj_id and stores it as a new ".mm" document in
 * that project.
 */
public class GenerateMindmapAction extends Action {
	private static final Logger log = Logger.getLogger(GenerateMindmapAction.class);

	/**
	 * Process the specified HTTP request, and create the corresponding HTTP
	 * response (or forward to another web component that will create it).
	 * Return an <code>ActionForward</code> instance describing where and how
	 * control should be forwarded, or <code>null</code> if the response has
	 * already been completed.
	 *
	 * @param mapping  The ActionMapping used to select this instance
	 * @param form     The optional ActionForm bean for this request (if any)
	 * @param request  The HTTP request we are processing
	 * @param response The HTTP response we are creating
	 */
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		log.debug("Generating mindmap...");

		// A missing or non-numeric proj_id becomes -1 and is still passed to findById.
		int projectId = NumberUtils.toInt(StringUtils.trimToNull(request.getParameter("proj_id")), -1);

		UserDto user = (UserDto) request.getUserPrincipal();

		ProjectDto project = ProjectDaoImpl.getInstance().findById(new Integer(projectId));

		// Generation runs outside the try, so any failure here is not turned into a form error.
		String mm = MindmapGenerator.getInstance().generateTrackerMindMap(project);

		try {
			ArtifactDto mmArtifact = new ArtifactDto();

			mmArtifact.setProject(project);
			mmArtifact.setTypeId(1);
			mmArtifact.setName(project.getName() + ".mm");
			mmArtifact.setCreatedAt(new Date());
			mmArtifact.setOwner(user);

			ArtifactAdditionalInfoDto additionalInfo = new ArtifactAdditionalInfoDto();
			mmArtifact.setAdditionalInfo(additionalInfo);

			// getBytes() uses the platform default charset, so the stored bytes depend on the
			// server's locale.
			ArtifactManager.getInstance().create(user, mmArtifact,
					new ActionData("Mindmap.", "".toString(), new ByteArrayInputStream(mm.getBytes()), null));

			log.info("Artifact created: " + mmArtifact.getId());

		} catch (AccessRightsException ex) {
			log.error("Unable to save the .mm document", ex);
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);

			ActionMessages errors = new ActionMessages();
			errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("errors.message", ex.getMessage()));
			saveErrors(request, errors);
			return mapping.getInputForward();
		}

		return mapping.findForward("success");
	}
}
