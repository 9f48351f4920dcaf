package com.oblavel.codebeamer.taglib.performance;

import com.oblavel.codebeamer.taglib.UrlVersioned;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Manages script and style resources for a single request.
 * Checks if a resource already loaded in this page and prevents to include it again.
 *
 */
public class RequestResourceManager implements IRequestResourceManager {

	private static final Logger logger = Logger.getLogger(RequestResourceManager.class);

	private static final String REQ_ATTR_NAME = RequestResourceManager.class.getName();
	private HttpServletRequest _request;
	
	/**
	 * List of the loaded css/js resources
	 */
	protected Set<String> resourcesLoaded = new HashSet<String>();

	//contains script block that must be inserted at the end of the page (after the body tag)
	private List<String> delayedScripts = new LinkedList<String>();
	
	//contains the scripts already printed into the response 
	//i.e. we don't have modify them anymore, otherwise they were printed in vain
	private Set<String> printedScripts = new HashSet<String>();
	
	private boolean allowDelaying = true;

	/**
	 * Constructor - initialize the class.
	 *
	 */
	protected RequestResourceManager() {
	}

	/**
	 * Returns the RequestResourceManager instance associated with the specified request, single instance per http-request.
	 * @param request current request
	 * @return RequestResourceManager instance associated with the specified request
	 */
	public static RequestResourceManager getInstance(HttpServletRequest request) {
		// One instance per request is kept as a request attribute under the class name.
		RequestResourceManager instance = (RequestResourceManager)request.getAttribute(REQ_ATTR_NAME);
		if (instance == null) {
			instance = new RequestResourceManager();
			request.setAttribute(REQ_ATTR_NAME, instance);
		}
		// The request is rebound on every lookup so path building uses the current request's
		// context path.
		instance._request = request;
		return instance;
	}
	
	/**
	 * Writes out the given CSS or Javascript resource if it is not loaded yet.
	 * @return The script to import the resource, or empty string if already loaded.
	 */
	@Override
	public synchronized String requiresResource(String resource) {
		String path = getResourcePath(_request, resource);
		
		// Duplicates are detected on the full versioned path, so the same file with different
		// context paths counts twice.
		if (resourcesLoaded.contains(path)) {
			logger.debug("Resource " + path + " is already loaded, skipping.");
			return "";
		}
		// The path is marked as loaded even when the resource type is unknown and nothing is
		// rendered.
		resourcesLoaded.add(path);
		return renderRequiredResource(_request, resource);
	}

	public static String renderRequiredResource(HttpServletRequest request, String resource) {
		String path = getResourcePath(request, resource);
		// Type is decided by the file extension, ignoring case; any other extension returns null.
		if (resource.toLowerCase().endsWith(".js")) {
            return "<script type='text/javascript' src='" + path + "'></script>";
		} else if (resource.toLowerCase().endsWith(".css")) {
            return "<link rel='stylesheet' href='" + path + "' type='text/css' />";
		} else {
			logger.info("Unknown resource type:" + path + ", ignored.");
		}
		return null;
	}
	
    private static String getResourcePath(HttpServletRequest request, String resource) {
        String contextPath = (request == null ? "" : request.getContextPath()); 
        return contextPath + UrlVersioned.buildUrl(resource);
    }

    /**
	 * Utility method, to call requiresResource with a collection of resources.
	 * @param resources
	 */
	public static String requiresResource(IRequestResourceManager manager, Collection<String> resources) {
		StringBuffer buf = new StringBuffer();
		for (Iterator iterator = resources.iterator(); iterator.hasNext();) {
			String resource = (String) iterator.next();
			String include = manager.requiresResource(resource);
			// Empty results, meaning already loaded, and null, meaning an unknown type, add no
			// line.
			if (include != null && include.length() > 0) {
				buf.append(include).append("\n");
			}
		}
		return buf.toString();
	}

	/*
	 * (non-Javadoc)
	 * @see com.oblavel.codebeamer.taglib.performance.IRequestResourceManager#markResourceLoaded(java.lang.String)
	 */
	public synchronized void markResourceLoaded(String resource) {
		String path = getResourcePath(_request, resource);
		resourcesLoaded.add(path);
	}
	
	@Override
	public List<String> getDelayedScripts() {
		return Collections.unmodifiableList(delayedScripts);
	}

	@Override
	public String addDelayedScript(String script) {
		// A script already printed returns "" so it is never emitted twice.
		if (printedScripts.contains(script)) return "";
		
		if (!isAllowDelaying()) {
			// When delaying is off the script is returned for inline output and remembered as
			// printed.
			printedScripts.add(script);
			return script;
		}
		
		// Identical delayed scripts are queued only once, in first-seen order.
		if (!delayedScripts.contains(script)) {
			delayedScripts.add(script);
		}
		return "";
	}
	
	public boolean isScriptPrinted(String script) {
		return printedScripts.contains(script);
	}
	
	public void addPrintedScript(String script) {
		if (StringUtils.isEmpty(script)) return;
		
		printedScripts.add(script);
		// Removing it from the delayed list keeps it from being written a second time at the end
		// of the page.
		delayedScripts.remove(script); //we don't have to write it out later
	}
	
	@Override
	public void clearDelayedScripts() {
		// Scripts flushed from the delayed list count as printed, so later requests for them are
		// ignored.
		printedScripts.addAll(delayedScripts);
		delayedScripts.clear();
	}
	
	@Override
	public void clearPrintedScripts() {
		printedScripts.clear();
	}
	
	/**
	 * Group 1 takes the body of the first javascript script element; DOTALL lets bodies span
	 * lines.
	 */
	static final Pattern extractJavascriptPattern = Pattern.compile("\\s*<script(?:.*?)javascript(?:.*?)>(.*?)</script(?:.*)>\\s*", Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
	public static String extractJavascript(String script) {
		if (script == null)
			return null;
		Matcher m = extractJavascriptPattern.matcher(script);
		if (!m.find())
			return null;
		String scriptBody = m.group(1);
		// A whitespace-only body gives null, like no match at all.
		if (StringUtils.isEmpty(scriptBody.trim()))
			return null;
		if (logger.isDebugEnabled()) 
			logger.debug("Extracted javascript from:<" + script + ">\n is :<" + scriptBody);
		
		return scriptBody.trim();
	}

	public boolean isAllowDelaying() {
		return allowDelaying;
	}

	public RequestResourceManager setAllowDelaying(boolean allowDelaying) {
		this.allowDelaying = allowDelaying;
		return this;
	}
}
