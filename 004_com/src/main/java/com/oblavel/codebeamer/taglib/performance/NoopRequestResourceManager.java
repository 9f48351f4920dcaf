/*
 * Gathers resource includes and delayed scripts into one buffer read through getScripts, using a
 * lazily built RequestResourceManager only to skip resources already included; printed-script
 * tracking does nothing.
 */
package com.oblavel.codebeamer.taglib.performance;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class NoopRequestResourceManager implements IRequestResourceManager, Serializable {

	private StringBuilder scripts = new StringBuilder();
	/**
	 * Transient, so after deserialization getDelegate rebuilds it empty, and resources loaded
	 * earlier are no longer skipped.
	 */
	private transient RequestResourceManager delegate;

	private RequestResourceManager getDelegate() {
		if(delegate == null) delegate = new RequestResourceManager();
		return delegate;
	}

	public String getScripts() {
		return scripts.toString();
	}
	
	@Override
	public void addDelayedScript(String script) {
		scripts.append(script);
	}

	@Override
	public List<String> getDelayedScripts() {
		return Collections.emptyList();
	}

	@Override
    public void markResourceLoaded(String resource) {
    	getDelegate().markResourceLoaded(resource);
    }

	@Override
	public String requiresResource(String resource) {
		String include = getDelegate().requiresResource(resource);
		if (include != null) {
			scripts.append(include);
		}
		// Callers always get an empty string; the include, if any, is read later through
		// getScripts.
		return "";
	}

	@Override
	public void clearDelayedScripts() {
	}

	@Override
	public boolean isScriptPrinted(String script) {
		return false;
	}

	@Override
	public void addPrintedScript(String script) {
	}

	@Override
	public void clearPrintedScripts() {
	}

}
