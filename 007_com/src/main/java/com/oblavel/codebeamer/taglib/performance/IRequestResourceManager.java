package com.oblavel.codebeamer.taglib.performance;

import java.util.List;

public interface IRequestResourceManager  {


	/**
	 * Require a resource (.js or .css).
	 * @return the markup including the resource, or an empty string if nothing is to be printed.
	 */
	public abstract String requiresResource(String resource);
	/**
	 * Consider a resource (.js or .css) as loaded.
	 */ 
	public abstract void markResourceLoaded(String resource);

	/**
	 * @return the list of delayed scripts added via {@link #addDelayedScript(String)}
	 */
	public abstract List<String> getDelayedScripts();
	/**
	 * Add a script needed to be executed later, instead of printing it at the place of the call.
	 */
	public abstract String addDelayedScript(String script);
	/**
	 * Remove all delayed scripts (e.g. after they have executed at the right place).
	 */
	public abstract void clearDelayedScripts();

	/**
	 * Tells whether a script has already been printed.
	 */
	public abstract boolean isScriptPrinted(String script);

	/**
	 * Records a script as printed.
	 */
	public abstract void addPrintedScript(String script);

	/**
	 * Forgets all printed scripts.
	 */
	public abstract void clearPrintedScripts();

}
