/*
 * Saves a project's artifact status options from a form that posts parallel status_id and name
 * arrays, then redirects back to the page that opened it. Unless the submission was cancelled,
 * exec creates, renames or deletes each option. The forward then goes to "edit" with doc_id when
 * one is present, otherwise to "upload" with dir_id if given.
 */
package com.oblavel.codebeamer.servlet.docs;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactStatusDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.struts.AutowiringAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

public class StatusEditingAction extends AutowiringAction {

    private static Logger logger = Logger.getLogger(StatusEditingAction.class);

    private ArtifactDao artifactDao;

    @Override
    public ActionForward doExecute(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request,
            HttpServletResponse response) {
        DynaActionForm form = (DynaActionForm) actionForm;

        String doc_id = form.getString("doc_id");
        String dir_id = form.getString("dir_id");

        // A cancelled submit skips all database changes but still routes back the same way.
        if (!this.isCancelled(request)) {
            String[] ids = form.getStrings("status_id");
            String[] names = form.getStrings("name");

            ProjectDto project = ControllerUtils.getCurrentProject(request);

            this.exec(project.getId(), ids, names);
        }

        ActionForward forw = null;

        // doc_id wins over dir_id; for example doc_id "42" yields the edit path plus "?doc_id=42"
        // and dir_id is ignored.
        if (doc_id != null && (doc_id.length() != 0)) {
            forw = mapping.findForward("edit");
            String path = forw.getPath() + "?doc_id=" + doc_id;
            forw = new ActionForward(path, forw.getRedirect());
        } else {
            forw = mapping.findForward("upload");
            if (dir_id != null && (dir_id.length() != 0)) {
                String path = forw.getPath() + "?dir_id=" + dir_id;
                forw = new ActionForward(path, forw.getRedirect());
            }
        }

        logger.info("Forward - name: " + forw.getName() + " path: <" + forw.getPath() + ">");
        return forw;
    }

    /**
     * Pairs ids[i] with names[i] by index, so each id must have a name at the same position.
     */
    private void exec(Integer projectId, String[] ids, String[] names) {
        for (int i = 0; i < ids.length; i++) {
            String id = ids[i];
            String name = names[i];

            // An id that is not a number, such as an empty string for a blank form row, stays -1
            // and is treated as a new option.
            Integer idv = -1;
            try {
                idv = Integer.valueOf(id);
            } catch (Exception ex) {
            }

            ProjectDto project = new ProjectDto();
            project.setId(projectId);

            ArtifactStatusDto artifactStatus = new ArtifactStatusDto();
            artifactStatus.setProject(project);
            artifactStatus.setName(name);
            artifactStatus.setId(idv);

            // A new row with an empty name is skipped, so blank rows create nothing.
            if (idv <= 0) { // it is new
                if (name.length() != 0) {
                    artifactDao.createArtifactStatusOption(artifactStatus);
                }
            } else {
                // Clearing the name of an existing option deletes it rather than saving an empty
                // name.
                if (name.length() == 0) {
                    artifactDao.deleteArtifactStatusOption(idv);
                } else {
                    artifactDao.updateArtifactStatusOption(artifactStatus);
                }
            }
        }
    }

    public void setArtifactDao(ArtifactDao artifactDao) {
        this.artifactDao = artifactDao;
    }
}
