/*
 * Base action for SCM project settings flows. It looks up the ScmRepositoryController for a
 * repository type through ScmRepositoryManager, to report that type's attribute names and whether
 * it is manageable. It also provides a flow step that marks the form as using an existing
 * repository rather than creating a new one.
 */
package com.oblavel.codebeamer.flow;

import com.oblavel.codebeamer.flow.form.ScmProjectSettingsForm;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryController;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

public abstract class AbstractScmProjectSettingsAction<Form extends ScmProjectSettingsForm> extends AbstractFormAction<Form> {

	@Autowired
	private ScmRepositoryManager scmRepositoryManager;

	public Set<String> getAttributeNames(String type) {
		// Each call looks the controller up by type again; nothing is cached here.
		ScmRepositoryController controller = getScmRepositoryManager().getController(type);
		return controller.getAttributeNames();
	}

	public boolean isManageable(String type) {
		ScmRepositoryController controller = getScmRepositoryManager().getController(type);
		return controller.isManageable();
	}

	public ScmRepositoryManager getScmRepositoryManager() {
		return scmRepositoryManager;
	}

	/**
	 * A setter beside the field injection lets the manager be replaced, for example when wiring by
	 * hand.
	 */
	public void setScmRepositoryManager(ScmRepositoryManager scmRepositoryManager) {
		this.scmRepositoryManager = scmRepositoryManager;
	}

	protected UserDto getUser(RequestContext context) {
		return getCurrentUser(context);
	}

	/**
	 * Final, so every subclass shares this step; it only clears the create-new flag and always
	 * returns success.
	 */
	public final Event initExistingRepositoryForm(RequestContext context) throws Exception {
		ScmProjectSettingsForm form = (ScmProjectSettingsForm) getFormObject(context);
		form.setCreateNewRepository(false);
		return success();
	}

}
