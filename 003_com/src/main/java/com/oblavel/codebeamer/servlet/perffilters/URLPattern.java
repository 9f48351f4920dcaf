package com.oblavel.codebeamer.servlet.perffilters;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.map.ReferenceMap;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;

/**
 * an entity of type URLPattern represents either a collection of paths (typically including
 * wildcards) and a directive that requests matching those paths should or shouldn't be 
 * filtered
 */
public class URLPattern {

	private static Logger log = Logger.getLogger(URLPattern.class);

    /** include/exclude type enum */
    public static enum TYPE { INCLUDE, EXCLUDE };
	
	/** the name of the filter currently in action - for logging mostly */
	private String filterName;
	
	/** a pattern is either a include TYPE or exclude TYPE */
	private TYPE type;
	
	/** List of paths that this object represents for filtering or not filtering */
	private ArrayList pathList;
	
	/**
	 * given a name for this filter, and its configuraiton, initialise an instance of 
	 * this class
	 * @throws ServletException if the pathSpec init parameter is not valid
	 */
	public URLPattern(String filterName, FilterConfig filterConfig) throws ServletException {

		// Kept only for log and error messages.
		this.filterName = filterName;

		// A null pathSpec leaves type unset; any value other than "include" or "exclude" (case
		// ignored) throws.
		this.setPathSpec(filterConfig.getInitParameter("pathSpec"));
		String csvPathList = filterConfig.getInitParameter("pathList");
		this.setCSVPathList(csvPathList);
	}

	/**
	 * given a filter name, initliase the object. The caller may set a a pathSpec (eg
	 * include or exclude) later
	 */
	public URLPattern(String filterName) {

		this.filterName = filterName;
	}
	

	private void setPathSpec(String pathSpec) throws ServletException {

		if (pathSpec != null) {

			this.type = null;

			if (pathSpec.equalsIgnoreCase("include")) {
				this.type = TYPE.INCLUDE;
			}
			
			if (pathSpec.equalsIgnoreCase("exclude")) {
				this.type = TYPE.EXCLUDE;
			}		
			
			if (this.type == null) {
				String es = this.filterName + " could not initialize because pathSpec init parameter " +
					"was not a valid value (must be 'include' or 'exclude')";
				log.error(es);
				throw new ServletException(es);
			}
		}
		log.info("pathSpec = " + pathSpec);
	}

	public TYPE getType() {
		return type;
	}

	public void setType(TYPE type) {
		this.type = type;
	}


	public void setCSVPathList(String csvPathList) {

		// Never null after this call, so a configured instance always reaches the matching loop;
		// an empty list means EXCLUDE filters every path and INCLUDE filters none.
		this.pathList = new ArrayList();

		if (csvPathList != null) {
			
			log.info("csvPathList = " + csvPathList);
			// Tokens are not trimmed, so spaces around commas become part of the pattern.
			StringTokenizer st = new StringTokenizer(csvPathList, ",");
			while (st.hasMoreTokens()) {

				String s = st.nextToken();

				StringBuffer sb = new StringBuffer(s.length() + 10);

				// turn '*' wildcards into regular expression ".*"
				for (int i = 0; i < s.length(); i++) {
					if (s.charAt(i) == '*') {
						sb.append(".*");
					} else {
						sb.append(s.charAt(i));
					}
				}

				pathList.add(sb.toString());
			}
		}
		log.info("pathList = " + pathList);
	}
	
	public boolean shouldFilter(ServletRequest request) {
		
        String path = getPath(request);
        return shouldFilter(path);
    }

    static String getPath(ServletRequest request) {
        // Throws ClassCastException for a request that is not HTTP.
        HttpServletRequest req = (HttpServletRequest) request;
        String path = req.getServletPath();
        String pathInfo = req.getPathInfo();
        if (pathInfo != null) {
            path += pathInfo;
        }
        return path;
    }
    
	public boolean shouldFilter(String path) {

		//if nothing init'd, then filter everything...
		if (this.pathList == null && this.type == null) {
			return true;
		}

		//if pathList init'd but pathSpec not, assume exclude
		if (this.type == null && this.pathList != null) {
			// Sets type permanently, so later calls skip this default.
			this.type = TYPE.EXCLUDE;
		}

		//if pathSpec init'd but pathList not, dont filter anything
		if (this.type != null && this.pathList == null) {
			return false;
		}

		//if both inited, then must match 
		boolean pathInCollection = false;

		Iterator it = pathList.iterator();
		while (it.hasNext()) {

			String np = (String) it.next();

            // An invalid regex throws PatternSyntaxException here, at match time rather than at
            // configuration.
            Pattern p = compileRegexp(np);
            Matcher m = p.matcher(path);
            // matches() needs the whole path to match, so "/issue/.*" does not match "/x/issue/1".
            if (m.matches()) {
                pathInCollection = true;
				break;                                    
            }                    
		}

		boolean retVal = (pathInCollection && (this.type == TYPE.INCLUDE)) || 
			(!pathInCollection && this.type == TYPE.EXCLUDE);

		return retVal;
	}
	
	/**
	 * Shared by all instances; entries may be reclaimed under memory pressure and are then
	 * compiled again.
	 */
	private static Map<String,Pattern> regexpCache = (Map<String,Pattern>)new ReferenceMap(ReferenceMap.SOFT,ReferenceMap.HARD);

    /**
     * Synchronized because the cache map is shared across request threads.
     */
    private static synchronized Pattern compileRegexp(String pattern) {
        Pattern compiledPattern = regexpCache.get(pattern);
        if (compiledPattern == null) {
            compiledPattern = Pattern.compile(pattern);
            regexpCache.put(pattern, compiledPattern);
        }
        return compiledPattern;
    }

    public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}
}
