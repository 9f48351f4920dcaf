/*
 * Lets an administrator move a project's document repository to another directory. onNewForm loads
 * the project named by the proj_id parameter for the edit page. onSubmit checks the submitted
 * mount point and refuses it if it turns out to be the current repository directory. It then
 * streams an HTML progress page while ArtifactManager moves the artifacts. create and update both
 * run onSubmit; on a failed check the project is put back into the request and the input page is
 * shown again.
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
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.springframework.util.FileCopyUtils;

public class SetProjectMountPointAction extends CrudDispatchAction {

    private static final Logger logger = Logger.getLogger(SetProjectMountPointAction.class);


    public ActionForward onNewForm(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) {
        // A missing or non-numeric proj_id becomes -1, so findById is asked for -1 instead of a
        // parse failure being raised.
        Integer projectId = new Integer(NumberUtils.toInt(request.getParameter("proj_id"), -1));
        logger.info("Editing document repository for project " + projectId);

        ProjectDto project = ProjectDaoImpl.getInstance().findById(projectId);
        request.setAttribute("project", project);

        return mapping.findForward("success");
    }

    public ActionForward onSubmit(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) throws IOException {
        final UserDto user = (UserDto)request.getUserPrincipal();

        final DynaTrimValidatorForm dynaForm = (DynaTrimValidatorForm)actionForm;
        final Integer projectId = (Integer) dynaForm.get("proj_id");
        ProjectDto project = ProjectDaoImpl.getInstance().findById(projectId);

        // check parameters
        ArtifactFileDaoImpl docFS = ArtifactFileDaoImpl.getInstance();
        // Backslashes become forward slashes before trimming, so " C:\data\docs " turns into
        // "C:/data/docs"; a blank entry becomes null and selects the default repository from
        // getDocRepository(null).
        String mountPoint = StringUtils.trimToNull(StringUtils.replace(dynaForm.getString("mountPoint"), "\\", "/"));
        // The current location is read before anything is written, so the same-directory probe
        // below compares against where the project's files are now.
        File oldMountDir = docFS.getDocRepository(project);
        File newMountDir = (mountPoint != null) ? new File(mountPoint) : docFS.getDocRepository(null);
        ActionMessages errors = new ActionMessages();

        // An existing path must be a readable and writable directory; each failed check adds its
        // own message, so several problems are reported together.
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
            // A missing path is created with all its parents; if that fails, the probe below is
            // skipped because it runs only when no error was collected.
            if (!newMountDir.mkdirs()) {
                errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("doc.repo.mount.point.cantCreate", newMountDir.getAbsolutePath()));
            }
        }
        // write a test file into the new location and check whether it shows up in the old one (same directory)
        if (errors.isEmpty()) {
            // Random name and content make it unlikely that a file already present in either
            // directory is mistaken for the probe.
            String testFileName = "test" + RandomUtils.nextLong();
            byte[] testData = Long.toHexString(RandomUtils.nextLong()).getBytes();
            File newTestFile = new File(newMountDir, testFileName);
            FileCopyUtils.copy(testData, newTestFile);
            File oldTestFile = new File(oldMountDir, testFileName);
            // If the file just written to the new path shows up under the old path with the same
            // length, both paths lead to the same directory, for example through a link or a
            // different spelling, and the move is refused.
            if (oldTestFile.exists() && oldTestFile.length() == testData.length) {
                errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("doc.repo.mount.point.identical", newMountDir.getAbsolutePath()));
            }
            // The probe file is removed in both outcomes so it does not end up among the
            // repository files.
            newTestFile.delete();
        }

        // The input page renders from the project request attribute, so it is set again together
        // with the saved errors.
        if (!errors.isEmpty()) {
            saveErrors(request, errors);
            request.setAttribute("project", project);

            return mapping.getInputForward();
        }


        logger.info("Moving document repository for project " + projectId);

        // issue the result HTML
        AbstractSimplePageView<ActionForward> view = new AbstractSimplePageView<ActionForward>(false) {
            @Override
            protected void renderContent(Map model, PrintWriter out, HttpServletRequest request, HttpServletResponse response) throws IOException {
                out.println("<strong>Moving document repository...</strong>");
                out.println("<pre style=\"background: #f0f0f0; border: 1px dotted #3c78b5;\">");

                HttpServletRequest req = request;
                try {
                    // The callback only counts its invocations for progress output; the move
                    // itself and the success flag come from ArtifactManager.
                    boolean succeeded = ArtifactManager.getInstance().moveProjectArtifacts(user, projectId, mountPoint, req, new GenericCallback() {
                        private int counter = 0;

                        public Object doInInvoker(Map callbackData) throws Exception {
                            ++counter;
                            // A dot is printed per 10 calls and a line break per 1000, so 1000
                            // calls give one line of 100 dots; each flush pushes the dot to the
                            // client at once.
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
                    out.println("<strong>" + (succeeded ? "<span style=\"color: green;\">Successful.</span>" : "<span style=\"color: red;\">Failed.</span>") + "</strong><br/>");
                    out.println("<strong>Done.</strong><br/><br/>");
                    out.println("<a href=\"" + req.getContextPath() + "/sysadmin/documentsSummary.do\">Continue</a>");
                } catch (Throwable ex) {
                    errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("errors.message", ex.getMessage()));
                    SetProjectMountPointAction.this.saveErrors(req, errors);
                    req.setAttribute("project", project);
                    result = mapping.getInputForward();
                }
                result = null;
            }
        };
        // render writes the whole page before getResult is read, so the returned forward is
        // whatever renderContent left as the view's result.
        view.setPageTitle("Moving document repository").render(null, request, response);

        ActionForward fwd = view.getResult();
        return fwd;
    }

    @Override
    public ActionForward create(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception {
    	// Create and update share one path through the full check-and-move flow of onSubmit.
    	return onSubmit(mapping, actionForm, request, response);
    }

    @Override
    public ActionForward delete(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) {
        return null;
    }

    @Override
    public ActionForward populate(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) {
        return null;
    }

    @Override
    public ActionForward update(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception {
    	return onSubmit(mapping, actionForm, request, response);
    }
}
