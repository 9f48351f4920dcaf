/*
 * Contract for tracking which resources a request has already included and which script fragments
 * are still delayed or already printed.
 */
package com.oblavel.codebeamer.taglib.performance;

import java.util.List;

public interface IRequestResourceManager {

	String requiresResource(String resource);
	
	void markResourceLoaded(String resource);
	
	List<String> getDelayedScripts();
	
	void addDelayedScript(String script);
	
	void clearDelayedScripts();
	
	boolean isScriptPrinted(String script);
	
	void addPrintedScript(String script);
	
	void clearPrintedScripts();
}
