/*
 * Builds the source code action menu for a project passed as the subject. The entries depend on
 * the "scm_view" role, the "scmMetrics" license feature, the project's source code symbols
 * preference and whether the project's SCM provider is task oriented. scmManager,
 * projectPreferencesDao and licenseCode are injected through setters and must be set before
 * doBuild.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.persistence.dao.ProjectPreferencesDao;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPreferencesDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.scm.manager.ScmManager;
import com.oblavel.codebeamer.scm.provider.ScmProvider;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds the actions menu for source code
 */
public class SourceCodeActionMenuBuilder extends AbstractActionMenuBuilder {

	/**
	 * scmManager is used only to find the provider for the task list filter. projectPreferencesDao
	 * supplies the symbols preference.
	 */
	private ScmManager scmManager;
	private ProjectPreferencesDao projectPreferencesDao;

	@SuppressWarnings("rawtypes")
	@Override
	public Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, Object subject) throws Exception {
		Map<String, ActionItem> actions= new LinkedHashMap<String, ActionItem>();
		// A null subject gives an empty menu.
		if (subject == null) {
			return actions;
		}

		ProjectDto project = (ProjectDto) subject;
		if (project == null) {
			project = ControllerUtils.getCurrentProject(request);
		}

		if (isUserInRole(request, user, "scm_view")) {
			// The preferences object is read only when metrics are enabled, because the && on the
			// later check short-circuits.
			ProjectPreferencesDto projectPreferencesDto = projectPreferencesDao.findByProjectId(project.getId());
			boolean metricsEnabled = licenseCode.isEnabled("scmMetrics");
			// For example, project 7 gives "?proj_id=7", which is added to every url below.
			String paramProjectId = "?proj_id=" + project.getId();
			String contextPath = request.getContextPath();

			actions.put("browseCommits", new ActionItem("Browse Commits", contextPath
					+ "/proj/sources/sccBrowseCommits.do" + paramProjectId));

			actions.put("browseRepository", new ActionItem("Browse Repository", contextPath
					+ "/proj/sources/sccBrowse.do" + paramProjectId));
			

			// With metrics disabled, the menu has only browseCommits, browseRepository,
			// notifications, listFiles and possibly taskListFilter.
			if (metricsEnabled) {
				if (projectPreferencesDto.isSourceCodeSymbols()) {
					actions.put("browseSymbols", new ActionItem("Browse Symbols", contextPath
							+ "/proj/sources/searchAndViewSymbol.spr" + paramProjectId));
				}

				actions.put("metrics", new ActionItem("Metrics", contextPath
						+ "/proj/metrics/valuesChanges.do" + paramProjectId));
			}

			actions.put("notifications", new ActionItem("Notifications", contextPath
					+ "/proj/sources/sccNotifications.do" + paramProjectId));

			actions.put("listFiles", new ActionItem("List Source Files", contextPath
					+ "/proj/sources/listFiles.do" + paramProjectId));

			// This is the same test as the symbols check above, so the critical classes and
			// methods entries appear only together with browseSymbols.
			if (metricsEnabled && projectPreferencesDto.isSourceCodeSymbols()) {
				actions.put("mostCriticalClasses", new ActionItem("Most Critical Classes", contextPath
						+ "/proj/sources/criticalClasses.do" + paramProjectId));

				actions.put("mostCriticalMethods", new ActionItem("Most Critical Methods", contextPath
						+ "/proj/sources/criticalFunctions.do" + paramProjectId));
			}

			// Any exception from the provider lookup is caught, so the rest of the menu is still
			// returned. The filter entry is always put last when present.
			try {
				ScmProvider provider = scmManager.getProviderByType(project.getSyncOptions());
				if (provider != null && provider.isTaskOriented()) {
					actions.put("taskListFilter", new ActionItem("Task List Filter", contextPath
							+ "/proj/sources/sccTaskListFilter.do" + paramProjectId));
				}
			} catch (Exception ex) {
				// the task list filter is left out if the provider cannot be determined
			}
		}
		return actions;
	}

    @Override
    public void setLicenseCode(LicenseCode licenseCode) {
        this.licenseCode = licenseCode;
    }

    public void setScmManager(ScmManager scmManager) {
		this.scmManager = scmManager;
	}

	public void setProjectPreferencesDao(ProjectPreferencesDao projectPreferencesDao) {
		this.projectPreferencesDao = projectPreferencesDao;
	}

}
