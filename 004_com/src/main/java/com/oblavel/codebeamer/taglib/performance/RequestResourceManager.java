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
 * Per-request state: getInstance stores one manager as a request attribute, so every tag in the
 * request shares the same loaded-resource and script sets.
 */
public class RequestResourceManager implements IRequestResourceManager {
	private static final Logger logger = Logger.getLogger(RequestResourceManager.class);

	private static final String REQ_ATTR_NAME = RequestResourceManager.class.getName();

	private HttpServletRequest _request;
	protected Set<String> resourcesLoaded = new HashSet<String>();
	/**
	 * javascript fragments which should be delayed.
	 */
	private List<String> delayedScripts = new LinkedList<String>();
	/**
	 * previously printed scripts (resource, delayed script...)
	 */
	private Set<String> printedScripts = new HashSet<String>();
	
	protected RequestResourceManager() {
	}

	/**
	 * Returns the manager stored in the request, creating and storing one if needed.
	 */
	public static RequestResourceManager getInstance(HttpServletRequest request) {
		RequestResourceManager instance = (RequestResourceManager) request
				.getAttribute(REQ_ATTR_NAME);
		if (instance == null) {
			instance = new RequestResourceManager();
			request.setAttribute(REQ_ATTR_NAME, instance);
		}
		// Rebinds the request on every lookup so path resolution uses the current request's
		// context path.
		instance._request = request;
		return instance;
	}

	/**
	 * Renders the include for the specified JS or CSS file, thread-safe. If
	 * the resource is already included, then an empty string is returned.
	 * 
	 * @param resource
	 *            the path (relative to the <code>contextRoot</code>) of the
	 *            resource to add.
	 */
	@Override
	synchronized public String requiresResource(String resource) {
		// Dedup is keyed on the context-prefixed path, e.g. "/cb" + "/js/a.js" gives
		// "/cb/js/a.js", so the same resource spelled differently is not caught.
		String path = getResourcePath(_request, resource);
		if (resourcesLoaded.contains(path)) {
			logger.debug("Resource " + path + " is already loaded, skipping.");
			return "";
		}
		// Marked loaded before rendering, so an unknown type (null render) is also never retried.
		resourcesLoaded.add(path);
		return renderRequiredResource(_request, resource);
	}
	/**
	 * Renders the include statement of a resource.
	 * @param resource - path of the resource in the webapp
	 * @return the script or stylesheet tag, or null if the resource type is unknown
	 */
	public static String renderRequiredResource(HttpServletRequest request, String resource) {
		// Type is decided from the resource name, case-insensitively, so "A.JS" renders as a
		// script tag.
		String path = getResourcePath(request, resource);
		if (resource.toLowerCase().endsWith(".js")) {
			String include = "<script type='text/javascript' src='"
					+ UrlVersioned.buildUrl(null, path) + "'></script>";
			return include;
		} else if (resource.toLowerCase().endsWith(".css")) {
			String include = "<link rel='stylesheet' href='"
					+ UrlVersioned.buildUrl(null, path)
					+ "' type='text/css' />";
			return include;
		} else {
			logger.info("Unknown resource type:" + path + ", ignored.");
			return null;
		}
	}
	private static String getResourcePath(HttpServletRequest _request,
			String resource) {
		// A null request (manager built without getInstance) yields paths with no context prefix.
		String contextPath = _request == null ? "" : _request.getContextPath();
		String path = contextPath + resource;
		return path;
	}
	/**
	 * Renders the includes of all given resources via {@link IRequestResourceManager#requiresResource(String) }
	 * @param manager
	 * @param resources
	 * @return
	 */
	public static String requiresResource(IRequestResourceManager manager, Collection<String> resources) {
		StringBuffer buf = new StringBuffer();
		// Empty and null results are skipped, so already-loaded or unknown resources add no blank
		// lines.
		for (String resource : resources) {
			String include = manager.requiresResource(resource);
			if (include != null && include.length() > 0)
				buf.append(include).append("\n");
		}
		return buf.toString();
	}
	
	/**
	 * eg, javascript included directly
	 */
	@Override
    public synchronized void markResourceLoaded(String resource) {
		String path = getResourcePath(_request, resource);
		resourcesLoaded.add(path);
    }
	
	@Override
	public List<String> getDelayedScripts() {
		return Collections.unmodifiableList(delayedScripts);
	}
	@Override
	public void addDelayedScript(String script) {
		// Scripts already printed are ignored, and a script is queued only once.
		if(printedScripts.contains(script)) return;
		if(!delayedScripts.contains(script)) {
			delayedScripts.add(script);
		}
	}
	@Override
	public boolean isScriptPrinted(String script) {
		return printedScripts.contains(script);
	}
	@Override
	public void addPrintedScript(String script) {
		// Empty scripts are never recorded as printed.
		if(StringUtils.isEmpty(script)) return;
		printedScripts.add(script);
		delayedScripts.remove(script);
	}
	
	@Override
	public void clearDelayedScripts() {
		// Everything still queued counts as printed from now on, so adding it again later is a
		// no-op.
		printedScripts.addAll(delayedScripts);
		delayedScripts.clear();
	}
	
	@Override
	public void clearPrintedScripts() {
		printedScripts.clear();
	}

    /**
     * Captures the body of the first script tag whose opening tag contains "javascript"; DOTALL
     * lets the body span lines, and the greedy tail swallows everything after the first closing
     * tag.
     */
    static final Pattern extractJavascriptPattern = Pattern.compile(
    		"\\s*<script(?:.*?)javascript(?:.*?)>(.*?)</script(?:.*)>\\s*",
    		Pattern.CASE_INSENSITIVE|Pattern.MULTILINE|Pattern.DOTALL);
	/**
	 * @param script eg:<pre>
(function($){
   $(document).ready(function(){
     alert('This alert wrapped inside a document ready statement');
   });
})(jQuery);
</pre>
	 * @return null if the string doesn't contain any javascript
	 */
	public static String extractJavascript(String script) {
		if(script==null) return null;
		Matcher m = extractJavascriptPattern.matcher(script);
		if(!m.find()) return null;
		String scriptBody = m.group(1);
		// A tag with only whitespace in it counts as no javascript.
		if(StringUtils.isEmpty(scriptBody.trim())) return null;
		if(logger.isDebugEnabled()) logger.debug("Extracted javascript from:<"+script+">\n is :<"+scriptBody);
		return scriptBody.trim();
	}

	
}
