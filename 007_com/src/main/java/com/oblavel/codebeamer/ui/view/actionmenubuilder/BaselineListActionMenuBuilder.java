/*
 * Narrows the artifact list context menu to baselines. It runs the inherited builder, then copies
 * only that menu's Properties entry and, with the right permission and no lock, its "Delete..."
 * entry. Only revision subjects whose DTO satisfies isA(12) get any entries; every other subject
 * gets an empty map. The result is a HashMap, so the order of the two entries is not kept.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;

public class BaselineListActionMenuBuilder extends ArtifactListContextActionMenuBuilder {

	@Autowired
	private ArtifactManager artifactManager;

	@Override
	public Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, Object subject) throws Exception {

		// The full parent menu is built first. Entries are copied by key, so these keys must match
		// the ones the parent uses.
		final Map<String, ActionItem> artifactActions = super.doBuild(request, user, subject);
		final Map<String, ActionItem> baselineActions = new HashMap<String, ActionItem>(2);

		if (subject instanceof ArtifactRevision) {
			final ArtifactRevision<?> artifactRevision = (ArtifactRevision<?>)subject;

			final ArtifactDto artifact = (ArtifactDto)artifactRevision.getDto();
			if (artifact != null && artifact.isA(12)) {
				baselineActions.put("Properties", artifactActions.get("Properties"));

				// A baseline counts as unlocked when the injected manager's getLock returns null
				// for its id.
				final boolean isNotLocked = artifactManager.getLock(user, artifact.getId()) == null;
				// deleting needs baseline_admin permission and an unlocked baseline
				if (EntityCache.getInstance(user).hasPermission(artifact.getProject(), ProjectPermission.baseline_admin) && isNotLocked) {
					baselineActions.put("Delete...", artifactActions.get("Delete..."));
				}
			}
		}
		return baselineActions;
	}
}
