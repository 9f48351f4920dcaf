/*
 * Handles lock and unlock requests for an artifact named by request parameters. It applies the
 * change through the injected ArtifactManager and redirects to the artifact's URL, or shows the
 * permission-denied page when the artifact is not found for the current user.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

public class LockUnlockArtifactController extends MultiActionController {

    public final static String PERMISSION_DENIED_VIEW = "/admin/permissionDenied.jsp";
    private static final Logger logger = Logger.getLogger(LockUnlockArtifactController.class);

    private ArtifactManager artifactManager;



    public ModelAndView lockArtifact(HttpServletRequest request, HttpServletResponse response) {
        return setLockArtifact(request, response, true);
    }

    public ModelAndView unlockArtifact(HttpServletRequest request, HttpServletResponse response) {
        return setLockArtifact(request, response, false);
    }

    /**
     * Both actions share this method and differ only in the lock flag. A null result from
     * findById, including for id 0 when no usable parameter was sent, leads to the
     * permission-denied view with an empty model and no change.
     */
    protected ModelAndView setLockArtifact(HttpServletRequest request, HttpServletResponse response, boolean lock) {
        UserDto user = ControllerUtils.getCurrentUser(request);
        int artifactId = getArtifactId(request);

        ArtifactDto artifact = artifactManager.findById(user, Integer.valueOf(artifactId));
        if (artifact != null) {
            if (lock) {
                artifactManager.lock(user, artifact.getId(), true);
            } else {
                artifactManager.unlock(user, artifact.getId(), true);
            }
            String forwardUrl = "redirect:" + artifact.getUrlLink();
            return new ModelAndView(forwardUrl);
        } else {
            logger.warn("User " + user + " has no access to artifact id: " + artifactId);
            return new ModelAndView(PERMISSION_DENIED_VIEW, new HashMap<String, Object>());
        }
    }

    /**
     * Reads doc_id and falls back to dir_id when doc_id is missing, non-numeric or not positive,
     * since NumberUtils.toInt yields 0 for those. For example, doc_id=abc with dir_id=12 gives 12,
     * and neither parameter gives 0.
     */
    protected int getArtifactId(HttpServletRequest request) {
        int artifactId = NumberUtils.toInt(StringUtils.trim(request.getParameter("doc_id")));
        if (artifactId <= 0) {
            artifactId = NumberUtils.toInt(StringUtils.trim(request.getParameter("dir_id")));
        }
        return artifactId;
    }




    public void setArtifactManager(ArtifactManager artifactManager) {
        this.artifactManager = artifactManager;
    }


}
