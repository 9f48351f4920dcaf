/*
 * A Struts dispatch action that moves one project's document repository to a new directory on
 * disk. onNewForm loads the project named by "proj_id" and shows the form. create and update both
 * run onSubmit. onSubmit normalizes the path and checks that the target directory is usable. It
 * also rejects a target that is the same place as the current repository, detected by writing a
 * probe file. If the checks pass, onSubmit streams an HTML progress page while ArtifactManager
 * moves the artifacts.
 */
package com.oblavel.codebeamer.servlet.admin;

import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactFileDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.ProjectDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.struts.CrudDispatchAction;
import com.oblavel.codebeamer.struts.DynaTrimValidatorForm;
import com.oblavel.codebeamer.utils.AbstractSimplePageView;
import com.oblavel.codebeamer.utils.GenericCallback;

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
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.springframework.util.FileCopyUtils;

public class SetProjectMountPointAction extends CrudDispatchAction {
	private static final Logger logger = Logger.getLogger(SetProjectMountPointAction.class);

	public ActionForward onNewForm(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request,
			final HttpServletResponse response) {

		// A missing or non-numeric "proj_id" becomes -1 before the project lookup.
		Integer projectId = new Integer(NumberUtils.toInt(request.getParameter("proj_id"), -1));
		logger.info("Editing document repository for project " + projectId);

		ProjectDto project = ProjectDaoImpl.getInstance().findById(projectId);
		request.setAttribute("project", project);

		return mapping.findForward("success");
	}

	public ActionForward onSubmit(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request,
			final HttpServletResponse response) throws IOException {

		final UserDto user = (UserDto) request.getUserPrincipal();

		final Integer projectId = (Integer) ((DynaTrimValidatorForm) form).get("proj_id");

		ProjectDto project = ProjectDaoImpl.getInstance().findById(projectId);
		ArtifactFileDaoImpl docFS = ArtifactFileDaoImpl.getInstance();

		// Backslashes become slashes and the path is trimmed. A blank result becomes null, which
		// selects the default repository location, getDocRepository(null).
		final String mountPoint = StringUtils.trimToNull(StringUtils.replace(((DynaTrimValidatorForm) form).getString("mountPoint"), "\\", "/"));
		File oldMountDir = docFS.getDocRepository(project);

		File newMountDir = mountPoint != null ? new File(mountPoint) : docFS.getDocRepository(null);

		ActionMessages errors = new ActionMessages();

		// An existing target must be a directory that is both readable and writable, and each
		// failed check adds its own message. A target that does not exist must be creatable with
		// mkdirs().
		if (newMountDir.exists()) {
			if (! newMountDir.isDirectory()) {
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("doc.repo.mount.point.notDir", newMountDir.getAbsolutePath()));
			}
			if (! newMountDir.canRead()) {
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("doc.repo.mount.point.cantRead", newMountDir.getAbsolutePath()));
			}
			if (! newMountDir.canWrite()) {
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("doc.repo.mount.point.cantWrite", newMountDir.getAbsolutePath()));
			}

		} else if (! newMountDir.mkdirs()) {
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("doc.repo.mount.point.cantCreate", newMountDir.getAbsolutePath()));
		}

		if (errors.isEmpty()) {
			// Both paths can lead to the same physical directory, for example through different
			// spellings. To detect this, a random-named file is written into the new directory and
			// then looked up by the same name in the old one.
			String testFileName = "test" + RandomUtils.nextLong();

			// The content is the hex form of a random long, so it is 1 to 16 bytes long. The
			// length check makes a file that happens to exist with another size not count as a
			// match.
			byte[] testData = Long.toHexString(RandomUtils.nextLong()).getBytes();

			File newTestFile = new File(newMountDir, testFileName);
			FileCopyUtils.copy(testData, newTestFile);

			// the test file showing up in the old directory means both paths point to the same location
			File oldTestFile = new File(oldMountDir, testFileName);
			if (oldTestFile.exists() && oldTestFile.length() == testData.length) {
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("doc.repo.mount.point.identical", newMountDir.getAbsolutePath()));
			}

			// The probe file is removed whether or not the locations turned out to be identical.
			newTestFile.delete();
		}

		if (! errors.isEmpty()) {
			// When validation fails, the input page is shown again with the messages and with the
			// project restored, since the form page needs it.
			saveErrors(request, errors);
			request.setAttribute("project", project);
			return mapping.getInputForward();
		}

		logger.info("Moving document repository for project " + projectId);

		// From here the response is written directly as an HTML page, and the artifact move runs
		// while that page is rendered.
		AbstractSimplePageView<ActionForward> view = new AbstractSimplePageView<ActionForward>(false) {

			@Override
			@SuppressWarnings("unchecked")
			protected void renderContent(final Map model, final PrintWriter out,
										 final HttpServletRequest _request, final HttpServletResponse _response) throws IOException {

				out.println("<strong>Moving document repository...</strong>");
				out.println("<pre style=\"background: #f0f0f0; border: 1px dotted #3c78b5;\">");

				HttpServletRequest req = _request;

				try {
					boolean succeeded = ArtifactManager.getInstance().moveProjectArtifacts(user, projectId, mountPoint, req, new GenericCallback() {
						private int counter = 0;
	
						@Override
						public Object doInInvoker(final Map callbackData) throws Exception {
							++ counter;
							// Progress shows one dot per 10 moved items and a line break every
							// 1000. For example, 2500 items print 250 dots in lines of 100, with
							// the output flushed at each dot so the browser sees it live.
							if (counter % 10 == 0) {
								out.print('.');
								if (counter % 1000 == 0) {
									out.print("\n");
								}
								out.flush();
							}
	
							return null;
						}
					});
	
					out.println("</pre><br/>");
					out.println("<strong>" + (succeeded ?
											"<span style=\"color: green;\">Successful.</span>" :
											"<span style=\"color: red;\">Failed.</span>") + "</strong><br/>");
	
					out.println("<strong>Done.</strong><br/><br/>");
					out.println("<a href=\"" + req.getContextPath() + "/sysadmin/documentsSummary.do\">Continue</a>");

				} catch (Throwable ex) {
					errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("errors.message", ex.getMessage()));
					SetProjectMountPointAction.this.saveErrors(req, errors);
					req.setAttribute("project", project);
					
					result = mapping.getInputForward();
				}
				
				result = null;
			}

		};

		view.setPageTitle("Moving document repository").render(null, request, response);

		return view.getResult();
	}

	@Override
	public ActionForward create(final ActionMapping mapping, final ActionForm form,
			final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		// Creating and updating a mount point are the same operation.
		return onSubmit(mapping, form, request, response);
	}

	@Override
	public ActionForward delete(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) {
		return null;
	}

	@Override
	public ActionForward populate(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) {
		return null;
	}

	@Override
	public ActionForward update(final ActionMapping mapping, final ActionForm form,
			final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		return onSubmit(mapping, form, request, response);
	}
}
