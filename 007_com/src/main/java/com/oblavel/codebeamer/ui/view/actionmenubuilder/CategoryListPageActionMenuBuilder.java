/*
 * Builds the action menu for the category list page and returns it as a LinkedHashMap, so
 * insertion order is menu order. The project comes from the request, not from the subject
 * argument. When that project is usable and the user holds cmdb_admin, the menu offers create,
 * cut, a conditional paste and delete. Copy is appended in every case. Paste depends on the
 * session clipboard and on loading its entries through artifactDao.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.datatransfer.Clipboard;
import com.oblavel.codebeamer.datatransfer.DocumentSelection;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;

public class CategoryListPageActionMenuBuilder extends AbstractActionMenuBuilder {

	/**
	 * Injected by Spring; used only to resolve clipboard entries into artifact revisions so their
	 * type can be checked.
	 */
	@Autowired
	private ArtifactDao artifactDao;

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, Object subject) throws Exception {
		final String contextPath = request.getContextPath();
		Map<String, ActionItem> actions = new LinkedHashMap<>(2);

		// The subject parameter is ignored; the menu always reflects the request's current
		// project.
		final ProjectDto project = ControllerUtils.getCurrentProject(request);

		// A null project counts as disabled, so every later use of project is non-null.
		// Boolean.TRUE.equals makes a null disabled flag count as not disabled.
		final boolean disabled = (project == null || Boolean.TRUE.equals(project.isDisabled()) || (project.isClosed()) || project.isDeleted());
		if (!disabled) {
			EntityCache cache = EntityCache.getInstance(user);
			final boolean allowedToWrite = cache.hasPermission(project, ProjectPermission.cmdb_admin);
			if (allowedToWrite) {
				actions.put("createNewCategory", new ActionItem("cmdb.category.create.label", contextPath + "/proj/cmdb/newCategory.spr?proj_id="+ project.getId()));
				addAction(actions,  "cut", new ActionItem("action.cut.label", "cut"));

				Clipboard clipboard = Clipboard.getInstance(request.getSession());
				// With no clipboard, or nothing pasteable, the paste item is simply left out.
				if (clipboard != null && clipboard.canPasteDocument()) {
					boolean onlyCategoriesOnClipboard = true;

					// paste is offered only if every clipboard entry is a category tracker
					List<ArtifactRevision<ArtifactDto>> selected = artifactDao.findRevisions(user, ((DocumentSelection) clipboard.getContents()).getItems());
					for (ReferenceDto<? extends ArtifactDto> artifact : selected) {
						// A null revision or null DTO fails the instanceof test, so it blocks
						// paste. For example, [category tracker, plain tracker] fails on the
						// second entry and the loop breaks.
						ArtifactDto dto = artifact != null ? artifact.getDto() : null;
						if (!(dto instanceof TrackerDto) || !((TrackerDto) dto).isCategory()) {
							onlyCategoriesOnClipboard = false;
							break;
						}
					}
					if (onlyCategoriesOnClipboard) {
						actions.put("paste", new ActionItem("action.paste.label", "paste"));
					}
				}
				addAction(actions, "delete", new ActionItem("action.delete.label", "delete"));
			}
		}
		// Added outside every check, so even a missing or closed project yields a menu with copy.
		addAction(actions,  "copy", new ActionItem("action.copy.label", "copy"));

		return actions;
	}

}
