package com.oblavel.codebeamer.wiki.plugins.base;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.PropertyEditorRegistrar;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.support.WebBindingInitializer;

/**
 * Binding initializer of the command plugins: registers the property editors of its registrars
 * on each binder of a plugin's command.
 */
public class DefaultWebBindingInitializer implements WebBindingInitializer {

	private final List<PropertyEditorRegistrar> propertyEditorRegistrars = new ArrayList<>();

	public void addPropertyEditorRegistrar(PropertyEditorRegistrar registrar) {
		propertyEditorRegistrars.add(registrar);
	}

	@Override
	public void initBinder(WebDataBinder binder) {
		// Registrars run in the order they were added. A later editor for the same type replaces
		// an earlier one.
		for (PropertyEditorRegistrar registrar : propertyEditorRegistrars) {
			registrar.registerCustomEditors(binder);
		}
	}
}
