/*
 * Resolves the help-page link shown for a request, as one shared instance filled in by
 * configuration through its setters. When no functionality is given, getUrl tests the request URL
 * against each regex key of the URL map and joins the wiki base URL with the page id of the first
 * match, falling back to the fixed home URL. When a functionality is given, its enum name is
 * looked up in the second map instead. updateRequest derives that functionality from the tracker
 * view id and puts it on the request. The URL map should be set through its setter, since only
 * that setter compiles the patterns getUrl reads.
 */
package com.oblavel.codebeamer.config;

import com.oblavel.codebeamer.manager.TrackerViewManager;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * Cfg values for knowledge base links
 */
public class KnowledgeBaseLinks {

	public enum Functionality{
		TABLE_VIEW, DOCUMENT_VIEW
	}
	
	private static final String KNOWLEDGE_BASE_HOME_URL = "https://docs.example/cb/project/CB?proj_id=37";

	/**
	 * Created eagerly, and the constructor is private, so every caller shares the same maps and
	 * base URL.
	 */
	private static final KnowledgeBaseLinks INSTANCE = new KnowledgeBaseLinks();
	
	private String cbWikiBaseUrl;
	
	private Map<String,String> urlToWikiPageId = new HashMap<>();
	
	/**
	 * Compiled regexes keyed by their source text, filled by setUrlToWikiPageId; entries are added
	 * there and never removed.
	 */
	private Map<String,Pattern> patterns = new HashMap<>();
	
	private Map<String,String> functionalityToWikiPageid = new HashMap<>();
	
	
	private KnowledgeBaseLinks() {
		super();
	}
	
	public static KnowledgeBaseLinks getInstance() {
		return INSTANCE;
	}
	
	public String getUrl(String url, Functionality functionality) {
		String result;
		
		if(functionality == null) {
			result = KNOWLEDGE_BASE_HOME_URL;
			// Uses find(), so a regex matches anywhere in the URL; when several regexes match, the
			// iteration order of the map set by setUrlToWikiPageId decides which page id wins.
			for ( Map.Entry<String, String> entry : urlToWikiPageId.entrySet()) {
				String regExp = entry.getKey();
				Pattern pattern = patterns.get(regExp);
				Matcher matcher = pattern.matcher(url);
				if(matcher.find()) {
					result = cbWikiBaseUrl + entry.getValue();
					break;
				}
			}
		}else {
			// The key is the enum constant's name, for example "TABLE_VIEW".
			result = cbWikiBaseUrl + functionalityToWikiPageid.get(functionality.toString());
		}

		return result;
	}
	
	public void updateRequest(HttpServletRequest request, TrackerViewDto view) {
		KnowledgeBaseLinks.Functionality functionality = null;
		// Compares int values rather than Integer objects; an id matching neither view leaves the
		// attribute null.
		if(TrackerViewManager.ATV_ALL_ITEMS.intValue() == view.getId().intValue()) {
			functionality = KnowledgeBaseLinks.Functionality.TABLE_VIEW;
		}
		if(TrackerViewManager.ATV_DOCUMENT_VIEW.intValue() == view.getId().intValue()) {
			functionality = KnowledgeBaseLinks.Functionality.DOCUMENT_VIEW;
		}
		
		request.setAttribute("functionalityForKnowledgeBaseLink", functionality);
	}

	public Map<String, String> getUrlToWikiPageId() {
		return urlToWikiPageId;
	}

	public void setUrlToWikiPageId(Map<String, String> urlToWikiPageId) {
		this.urlToWikiPageId = urlToWikiPageId;
		// Each key is compiled once and cached; an invalid regex throws PatternSyntaxException
		// after the map has already been replaced.
		for ( String key : urlToWikiPageId.keySet()) {		
			Pattern pattern = patterns.get(key);
			if(pattern == null) {
				pattern = Pattern.compile(key);
				patterns.put(key,pattern);
			}
		}
	}

	public String getCbWikiBaseUrl() {
		return cbWikiBaseUrl;
	}

	public void setCbWikiBaseUrl(String cbWikiBaseUrl) {
		this.cbWikiBaseUrl = cbWikiBaseUrl;
	}

	public Map<String, String> getFunctionalityToWikiPageid() {
		return functionalityToWikiPageid;
	}

	public void setFunctionalityToWikiPageid(Map<String, String> functionalityToWikiPageid) {
		this.functionalityToWikiPageid = functionalityToWikiPageid;
	}

}
