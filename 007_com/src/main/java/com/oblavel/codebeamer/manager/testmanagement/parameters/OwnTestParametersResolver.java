package com.oblavel.codebeamer.manager.testmanagement.parameters;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * Provides parameter data own data only.
 * The {@link TrackerItemDto}d {@link #scope} can be either a TestSet or a TestCase.
 */
public class OwnTestParametersResolver<T> implements IParameterResolver<T> {

	TrackerItemDto scope;

	@Autowired
	private transient TestParametersManager testParametersManager;


	public OwnTestParametersResolver(TrackerItemDto scope, ApplicationContext ctx) {
		this.scope = scope;
		// The manager field is only injected here, so it stays null if the context does not
		// provide it.
		ControllerUtils.autoWire(this, ctx);
	}

	@Override
	public TestParameters<T> resolveTestParameters(UserDto user) {
		// Returns null when there is no scope, and callers must handle that.
		TestParameters<T> scopeParameters = null;

		if (scope != null) {
			//the own parameters are loaded through the manager
			scopeParameters = testParametersManager.getOwnTestParameters(user, scope); 
		}

		return scopeParameters;
	}

	@Override
	public String toString() { return "OwnTestParametersResolver[" + scope + "]"; }

}
