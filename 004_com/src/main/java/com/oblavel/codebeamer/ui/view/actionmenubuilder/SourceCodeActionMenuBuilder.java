/*
 * Builds the source-code menu for a project. The request must name a repository through the
 * "repositoryId" parameter, and the user must hold the scm_view role. When both hold, the menu
 * gets links to the repository's commits, its main page and its file list, each prefixed with the
 * servlet context path.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;

public class SourceCodeActionMenuBuilder extends AbstractActionMenuBuilder<ProjectDto> { 
	
	@Autowired
	private ScmRepositoryManager scmRepositoryManager;
	
    @Override
    public Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, ProjectDto subject) throws Exception {

        // LinkedHashMap keeps insertion order, so the entries appear as browseCommits,
        // browseRepository, listFiles.
        Map<String, ActionItem> actions = new LinkedHashMap<String, ActionItem>();

        // A null project returns the empty map before the request is inspected.
        if (subject == null) {
        	return actions;
        }
        
        String repositoryId = request.getParameter("repositoryId");
        ScmRepositoryDto repo = null;
        // Without the parameter, repo stays null and no links are added even for a viewer. A
        // non-numeric value makes Integer.valueOf throw NumberFormatException out of doBuild.
        if (repositoryId != null) {
        	Integer rid = Integer.valueOf(repositoryId);
        	repo = scmRepositoryManager.findById(rid);
        }

        if (isUserInRole(request, user, "scm_view")) {
            String contextPath = request.getContextPath();

            if (repo != null) {
            	actions.put("browseCommits", new ActionItem("scm.commits.label", contextPath + repo.getChangeSetsUrlLink()));
            	actions.put("browseRepository", new ActionItem("scm.repository.label", contextPath + repo.getUrlLink()));
            }
            
            if (repo != null) {
            	actions.put("listFiles", new ActionItem("scm.browse.files.label", contextPath + repo.getFilesUrlLink()));
            }
        }

        return actions;
    }
    
    @Override
    public void setLicenseCode(LicenseCode licenseCode) {
    	// licenseCode is inherited from the base class; this override only stores the given value.
    	this.licenseCode = licenseCode;
    }

}
