/*
 * Lets an administrator move a project's document repository to a new directory. onNewForm loads
 * the project by the proj_id request parameter and hands it to the edit page. onSubmit checks the
 * submitted directory and refuses it if it proves to be the same place as the current repository.
 * Otherwise it streams an HTML progress page while ArtifactManager moves the files. On a
 * validation failure the project is put back on the request before returning to the input page, so
 * the page still has it.
 */
package com.oblavel.codebeamer.servlet.admin;

import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.impl.ProjectDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.servlet.docs.DocumentScc;
import com.oblavel.codebeamer.struts.CrudDispatchAction;
import com.oblavel.codebeamer.struts.DynaTrimValidatorForm;
import com.oblavel.codebeamer.utils.GenericCallback;
import com.oblavel.codebeamer.utils.ResponsePrintingUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang.math.RandomUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.springframework.util.FileCopyUtils;

/**
 * Action for accepting and registering the mount point of a project.
 */
public class SetProjectMountPointAction extends CrudDispatchAction {
	
	private static final Logger logger = Logger.getLogger(SetProjectMountPointAction.class);

	/**
	 * Determines the project and writes it to the HTTP request so that it could
	 * be accessed by the JSP page. 
	 */
	public ActionForward onNewForm(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// get project id
		Integer projectId = new Integer(NumberUtils.toInt(request.getParameter("proj_id"), -1));
		// A missing or non-numeric proj_id becomes -1, which is logged and passed to findById as
		// is.
		logger.info("Editing document repository for project " + projectId);
		ProjectDto project = ProjectDaoImpl.getInstance().findById(projectId);
		// send project to JSP
		request.setAttribute("project", project);
		return mapping.findForward("success");
	}
	
	/**
	 * Called when the user submits the mount point edit page.
	 * 
	 * The actual moving logic of the binary files happens in 
	 * the {@link ArtifactManager#moveProjectArtifacts(UserDto, Integer, String, ActionData, GenericCallback)} method.
	 */
	public ActionForward onSubmit(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		
		// The principal is cast to UserDto and passed to the move as the acting user.
		UserDto user = (UserDto) request.getUserPrincipal();
		
		Integer projectId = (Integer)((DynaTrimValidatorForm)form).get("proj_id");
		ProjectDto project = ProjectDaoImpl.getInstance().findById(projectId);
		// Backslashes become forward slashes, so "C:\data\docs" turns into "C:/data/docs"; a blank
		// field trims to null.
		String mountPoint = StringUtils.trimToNull(StringUtils.replace(((DynaTrimValidatorForm)form).getString("mountPoint"), "\\", "/"));
		// The current location is resolved before anything changes, because the same-directory
		// check below needs it.
		File oldMountDir = DocumentScc.getInstance(null).getDocumentRootDir(projectId);
		// A null mount point selects the root returned for a null project id, while mountPoint
		// itself, still null, is what the move receives.
		File newMountDir = mountPoint != null ? new File(mountPoint) : DocumentScc.getInstance(null).getDocumentRootDir(null);
		
		ActionMessages errors = new ActionMessages();
		
		// check mount dir
		if (newMountDir.exists()) {
			if (!newMountDir.isDirectory()) {
				errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("doc.repo.mount.point.notDir", newMountDir.getAbsolutePath()));
			}
			if (!newMountDir.canRead()) {
				errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("doc.repo.mount.point.cantRead", newMountDir.getAbsolutePath()));
			}
			if (!newMountDir.canWrite()) {
				errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("doc.repo.mount.point.cantWrite", newMountDir.getAbsolutePath()));
			}
		} else {
			if (!newMountDir.mkdirs()) {
				errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("doc.repo.mount.point.cantCreate", newMountDir.getAbsolutePath()));
			}
		}

		// Only a directory that passed every check reaches this test, because the test writes into
		// newMountDir.
		if (errors.isEmpty()) {
			// check whether the new mount dir is the same volume as the old one
			String testFileName = "test" + RandomUtils.nextLong();
			byte[] testData = Long.toHexString(RandomUtils.nextLong()).getBytes();
			// A randomly named file with random content is written to the new directory; if a file
			// of that name and the same length then appears under the old directory, both paths
			// reach the same storage and the move is refused.
			File newTestFile = new File(newMountDir, testFileName);
			FileCopyUtils.copy(testData, newTestFile);

			File oldTestFile = new File(oldMountDir, testFileName);
			if (oldTestFile.exists() && oldTestFile.length() == testData.length) {
				errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("doc.repo.mount.point.identical", newMountDir.getAbsolutePath()));
			}

			// The probe file is removed whether or not the check found a match.
			newTestFile.delete();
		}

		// redisplay edit form if there were errors
		if (!errors.isEmpty()) {
			// On any error the edit page is shown again with the messages and the project, and
			// nothing is moved.
			saveErrors(request, errors);
			// send project to JSP
			request.setAttribute("project", project);
			return mapping.getInputForward();
		}
		
		logger.info("Moving document repository for project " + projectId);

		// From here the response is written directly, so the method ends by returning null instead
		// of a forward.
		final PrintWriter out = ResponsePrintingUtils.start(request, response, "Moving document repository");
		out.println("<strong>Moving document repository...</strong>");
		out.println("<pre style=\"background: #f0f0f0; border: 1px dotted #3c78b5;\">");
		// The callback counts its calls, printing a dot on every tenth call and a line break on
		// every thousandth, and flushing after each dot; 2,500 calls give 250 dots on three lines.
		boolean succeeded = ArtifactManager.getInstance().moveProjectArtifacts(user, projectId, mountPoint, new ActionData(request), new GenericCallback() {
			private int counter = 0;
			public Object doInInvoker(Map callbackData) throws Exception {
				counter++;
				if ((counter % 10) == 0) {
					out.print('.');
					if ((counter % 1000) == 0) {
						out.print("\n");
					}
					out.flush();
				}
				return null;
			};
		});
		out.println("</pre><br/>");
		// The boolean from moveProjectArtifacts only picks between the green and the red message.
		out.println("<strong>" + (succeeded ? "<span style=\"color: green;\">Successful.</span>" : "<span style=\"color: red;\">Failed.</span>") + "</strong><br/>");
		out.println("<strong>Done.</strong><br/><br/>");
		out.println("<a href=\"" + request.getContextPath() + "/sysadmin/documentsSummary.do\">Continue</a>");
		ResponsePrintingUtils.end(request, out);
		
		return null;
	}
	
	/**
	 * None of the four CRUD hooks does any work; each returns null.
	 */
	@Override
	public ActionForward create(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		return null;
	}

	@Override
	public ActionForward delete(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		return null;
	}

	@Override
	public ActionForward populate(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		return null;
	}

	@Override
	public ActionForward update(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		return null;
	}
}
