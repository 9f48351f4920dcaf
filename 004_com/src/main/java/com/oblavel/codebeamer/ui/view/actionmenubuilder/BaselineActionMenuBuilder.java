/*
 * Offers a single "new baseline" entry, which opens the baseline creation page in an inline popup,
 * either for a whole project or for one document. doBuild filters on the cached project permission
 * document_add. The static createNewBaseLineAction overloads can also be called directly; they
 * repeat the check through Acl and return null when it fails or when no project is known.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class BaselineActionMenuBuilder extends AbstractActionMenuBuilder<ProjectDto> {

    @Override
    public Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, ProjectDto project) throws Exception {
        Map<String, ActionItem> actions = new LinkedHashMap<String, ActionItem>(2);

        if (project != null) {
            // The cached project permissions act as a quick pre-filter. The factory below still
            // does its own Acl check and may return null, hence the null test.
            final Set<String> permissions = EntityCache.getInstance(user).getUserPermissions(EntityCache.PROJECT_TYPE, project.getId());
            if (permissions.contains("document_add")) {
                ActionItem newBaselineAction = createNewBaseLineAction(request, user, project, null);
                if (newBaselineAction != null) {
                    actions.put("newBaseline", newBaselineAction);
                }
            }
        }

        return actions;
    }

    public static ActionItem createNewBaseLineAction(HttpServletRequest request, UserDto user, ProjectDto project) {
        return createNewBaseLineAction(request, user, project, null);
    }

    /**
     * The artifact must be non-null here, since its project is read before delegating.
     */
    public static ActionItem createNewBaseLineAction(HttpServletRequest request, UserDto user, ArtifactDto artifact) {
        return createNewBaseLineAction(request, user, artifact.getProject(), artifact);
    }

    public static ActionItem createNewBaseLineAction(HttpServletRequest request, UserDto user, ProjectDto project, ArtifactDto artifact) {
        // An explicit project wins, and the artifact's project is used only as a fallback.
        if (project == null && artifact != null) {
            project = artifact.getProject();
        }

        if (project == null) {
            return null;
        }

        // only users with document_add permission can create a new baseline
        if (Acl.hasUserPermission(user, "document_add", new GroupDto(project.getGroupId(), 2, project.getId()))) {
            String newBaseLineURL = request.getContextPath() + "/proj/doc/createBaseline.spr?";
            // A document scopes the baseline to itself: document 15 gives
            // createBaseline.spr?doc_id=15, while without a document, project 3 gives
            // createBaseline.spr?proj_id=3.
            if (artifact != null) {
                newBaseLineURL += "doc_id=" + artifact.getId();
            } else {
                newBaseLineURL += "proj_id=" + project.getId();
            }
            // The closing return false keeps the "#" link from navigating once the popup opens.
            ActionItem action = new ActionItem("baseline.create.label", "#", "inlinePopup.show('" + newBaseLineURL + "',{geometry : 'half_half'}); return false;");
            action.setToolTip("baseline.create.tooltip");
            return action;
        }
        return null;
    }
}
