package com.oblavel.codebeamer.wiki.hook;

import com.calsanix.jspwiki.WikiContext;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.persistence.dao.impl.ProjectDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.utils.URLCoder;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;

import java.util.Enumeration;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Abstract hook implementing several utility methods regarding InterWiki Reference-based URLs.
 *
 */
public abstract class AbstractInterwikiReferencesAwareHook extends AbstractMarkupModifierHook {

	private static final Logger log = Logger.getLogger(AbstractInterwikiReferencesAwareHook.class);

	/**
	 * Returns the key of the InterWiki Reference the given URL refers to. The InterWiki Reference key is the key prefix containing a CodeBeamer object type 
	 * like <code>jspwiki.interWikiRef.issue</code>. If the given URL does not refer to any known CodeBeamer object type, then it returns <code>null</code>.
	 * 
	 * @param  context 
	 *         current wiki context
	 *         
	 * @param  url 
	 *         URL to be tested
	 *         
	 * @return string representing the InterWiki Reference key the given URL refers to; or <code>null</code> if the specified <code>url</code> is not 
	 *         recognized as a URL pointing to a CodeBeamer object
	 */
	protected String getInterwikiReferenceKey(WikiContext context, String url) {
		Properties props = context.getEngine().getWikiProperties();
		
		Enumeration en = props.propertyNames();
		while (en.hasMoreElements()) {
			String key = (String) en.nextElement();
			if (!key.startsWith("jspwiki.interWikiRef.")) {
				continue;
			}
			String actionUrlWithParams = props.getProperty(key);

			boolean isActionUrlRestful = StringUtils.equals(StringUtils.substringAfterLast(actionUrlWithParams, "/"), "");
			
			String actionUrlWithoutParams = isActionUrlRestful ? StringUtils.removeEnd(actionUrlWithParams, "/") : StringUtils.substringBefore(actionUrlWithParams, "?");
			if (StringUtils.isBlank(actionUrlWithoutParams)) {
				continue;	
			}
			
			if (url.startsWith("/")) {
				// checking if the action URL without any parameters is at the beginning of the passed relative URL
				String fullActionUrl = actionUrlWithoutParams + (isActionUrlRestful ? "/" : "?");
				if (url.startsWith(fullActionUrl)) {
					return key;
				}
			} else {				
				// checking if the action URL without any parameters is at the beginning of the passed absolute URL
				String hostUrl = Config.getCodeBeamerBaseUrl(false);
				String fullActionUrl = hostUrl + actionUrlWithoutParams + (isActionUrlRestful ? "/" : "?");
				if (url.startsWith(fullActionUrl)) {
					return key;
				}
			}
		}		
		return null;
	}


	/**
	 * Returns the CodeBeamer object type referred by the given InterWiki Reference key. It basically returns the suffix of the given key after the last
	 * <code>.</code> character. Example: STORY, ISSUE, TASK, TEST, DOCUMENT, etc.
	 * 
	 * @param  wikiContext 
	 *         current wiki context
	 *         
	 * @param  key
	 *         InterWiki Reference key 
	 * 
	 * @return string representing the type of the CodeBeamer object the InterWiki Reference key refers to
	 * 
	 * @throws IllegalArgumentException
	 *         if the given InterWiki Reference key passed as <code>key</code> does not start with <code>jspwiki.interWikiRef.</code>
	 */
	protected String getInterwikiReferenceType(WikiContext wikiContext, String key) {
		if (!key.startsWith("jspwiki.interWikiRef.")) {
			throw new IllegalArgumentException("Invalid interwiki reference key: " + key);
		}
		return StringUtils.substringAfterLast(key, ".");
	}
	
	
	/**
	 * Returns the numeric ID referred by the given URL. The ID part is taken from the ID parameter of the URL, or from the substring after the last
	 * <code>/</code> character, cut at the first non-digit character. If the ID part is not numeric and the reference key refers to a user or a project,
	 * then the user is looked up by name or the project is looked up by its key, and the ID of the found object is returned.
	 *
	 * @param  wikiContext 
	 *         current wiki context
	 *         
	 * @param  key
	 *         interwiki reference key 
	 *         
	 * @param  url
	 *         absolute URL string pointing to a CodeBeamer object (project, user or an issue, a document, a wiki page, etc.). 
	 *         
	 * @return the ID of the referenced object, or <code>null</code> if it cannot be determined
	 */
	protected Integer getInterwikiReferenceId(WikiContext wikiContext, String key, String url) {
		String actionUrlWithParams = wikiContext.getEngine().getWikiProperties().getProperty(key);
		
		String idParamName = StringUtils.substringBetween(actionUrlWithParams, "?", "=");
		String idString = null;
		if (idParamName != null) {
			idString = StringUtils.substringAfterLast(url, idParamName + '=');
		} else {
			idString = StringUtils.substringAfterLast(url, "/");
		}

		int urlAfterIdValueIndex = StringUtils.indexOfAnyBut(idString, "01234567890");
		if (urlAfterIdValueIndex > 0) {
			idString = idString.substring(0, urlAfterIdValueIndex);
		}
		idString = StringUtils.trimToNull(idString);
		
		if (StringUtils.isBlank(idString)) {
			return null;
		}
		
		idString = URLCoder.decode(idString);
		
		Integer id = null;
		// trying to find the resource behind the interwiki link IF it is project, user or a primitive reference
		if (StringUtils.isNumeric(idString)) {
			id = Integer.valueOf(idString);
		} else if (key.contains("USER")) {
			UserDto user = Acl.findUser(idString);
			if (user != null) {
				id = user.getId();
			} else {
				log.warn("User referenced in URL was not found: " + idString);
			}
		} else if (key.contains("PROJ")) {
			ProjectDto project = ProjectDaoImpl.getInstance().findByKeyName(((CodeBeamerWikiContext) wikiContext).getUser(), idString);
			if (project != null) {
				id = project.getId();
			} else {
				log.warn("Project referenced in URL was not found: " + idString);
			}
		} else {
			log.warn("Invalid ID value <" + idString + "> for " + key);
		}
		return id;
	}

}
