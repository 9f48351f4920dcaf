package com.oblavel.codebeamer.wiki;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.persistence.dao.impl.BuildLogDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.BuildLogDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.utils.URLCoder;
import com.oblavel.codebeamer.wiki.refs.ArtifactReference;
import com.oblavel.codebeamer.wiki.refs.BuildReference;
import com.oblavel.codebeamer.wiki.refs.ForumPostReference;
import com.oblavel.codebeamer.wiki.refs.ForumReference;
import com.oblavel.codebeamer.wiki.refs.ProjectReference;
import com.oblavel.codebeamer.wiki.refs.SourceFileReference;
import com.oblavel.codebeamer.wiki.refs.TrackerItemReference;
import com.oblavel.codebeamer.wiki.refs.TrackerReference;
import com.oblavel.codebeamer.wiki.refs.UserReference;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jdom.Element;

/**
 * Interwiki links parser: parses references and renders appropriate icons if the referenced item is viewable for the user
 */
public class InterwikiLinkParser {

	/** The interwiki build log element link text */
	public static final String buildLogLinkText = Config.getConfiguration().getString("wiki.interwiki.buildlog.link", "${name}");

	/** The interwiki build log element popup text */
	public static final String buildLogPopupText = Config.getConfiguration().getString("wiki.interwiki.buildlog.popup", "${interwikiLink} Created: ${created}");

	/**
	 * Converts an explicit interwiki link into its HTML equivalence. The specified arguments must be valid interwiki link data.
	 * 
	 * @param context
	 *            the codeBeamer specific wiki context
	 * @param linkType
	 *            the prefix of the link
	 * @param url
	 *            the target URL
	 * @param text
	 *            the text of the link
	 * @return The HTML representation of this link, will be <tt>null</tt> when linkType is "CB"
	 */
	public static Element parse(CodeBeamerWikiContext context, String linkType, String url, String text) {
		// The "CB" prefix yields no element, so the caller gets null; any link type not matched
		// below also returns null, through the final return.
		if (linkType.equals("CB")) {
			return null;
		}
		Element element = null;
		try {
			if (linkType.equals("PROJ")) {
				// Project links are only recognised in the path form .../project/123, since no GET
				// parameter name is given.
				element = new ProjectReference(text, new ReferenceDto(EntityCache.PROJECT_TYPE, parseIdFromUrl(url, null, "project")));
			} else if (linkType.equals("DIR") || linkType.equals("DOC") || linkType.equals("NOTE") || linkType.equals("NOTES") || linkType.equals("WIKIPAGE") || linkType.equals("REPORT")) {
				Integer artifactId = parseIdFromUrl(url, "doc_id", "wiki");
				String section = parseSectionFromUrl(url);
				// The version is whatever path segment follows the artifact ID, e.g.
				// ".../wiki/42/7" gives "7"; without an ID there is no version.
				String version = parseVersionFromUrl(url, artifactId != null ? artifactId.toString() : null);
				element = new ArtifactReference(text, new ReferenceDto(EntityCache.ARTIFACT_TYPE, artifactId), version, section);
			} else if (linkType.equals("CMDB") || linkType.equals("TRACKER")) {
				element = new TrackerReference(text, new ReferenceDto(EntityCache.TRACKER_TYPE, parseIdFromUrl(url, "tracker_id")));
			} else if (linkType.equals("ISSUE") || linkType.equals("BUG") || linkType.equals("TASK")) {
				// The task_id parameter wins over the .../issue/123 path form when both are
				// present.
				element = new TrackerItemReference(text, new ReferenceDto(EntityCache.TRACKER_ITEM_TYPE, parseIdFromUrl(url, "task_id", "issue")));
			} else if (linkType.equals("ITEM")) {
				element = new TrackerItemReference(text, new ReferenceDto(EntityCache.TRACKER_ITEM_TYPE, parseIdFromUrl(url, null, "item")));
			} else if (linkType.equals("FORUM")) {
				element = new ForumReference(text, new ReferenceDto(EntityCache.FORUM_TYPE, parseIdFromUrl(url, "forum_id")));
			} else if (linkType.equals("FTC")) {
				element = new ForumPostReference(text, new ReferenceDto(EntityCache.FORUM_POST_TYPE, parseIdFromUrl(url, "thread_id")));
			} else if (linkType.equals("BUILD")) {
				element = new BuildReference(text, new ReferenceDto(EntityCache.BUILD_TYPE, parseIdFromUrl(url, "build_id")));
			} else if (linkType.equals("BUILDLOG")) {
				// Build logs are looked up and rendered directly, rather than through a
				// ReferenceDto holder like the other types.
				element = renderBuildLogLink(context, parseIdFromUrl(url, "log_id"), text);
			} else if (linkType.equals("SRC")) {
				element = new SourceFileReference(text, new ReferenceDto(EntityCache.SOURCE_TYPE, parseIdFromUrl(url, "file_id")));
			} else if (linkType.equals("USER")) {
				String uid = getIdFromUrl(url, "user_id", "user");
				// The user key is passed as a string, not an integer, so non-numeric user names in
				// .../user/name also resolve.
				element = new UserReference(text, new ReferenceDto(Acl.findUser(uid)));
			}
		} catch (Exception e) {
			// Any failure while resolving a link becomes an inline error element, so one bad link
			// does not abort rendering of the page.
			element = WikiUtils.createErrorDomElement("Invalid link [" + text + "] (" + e.toString() + ")");
		}
		return element;
	}

	/**
	 * Extracts the ID of a codeBeamer item from the specified URL string.
	 * The syntax is expected to be [url]?[idRequestParameterName]=123, where it can be followed by more URL parameters separated by ampersand (&) sign.
	 * When found in the URL then parses and returns the ID.
	 * 
	 * @param url
	 *            the URL string that may contain a valid ID
	 * @param idRequestParameterName
	 *            the name of the GET parameter
	 * @return the ID if exists and valid as an integer or <tt>null</tt>
	 */
	protected static Integer parseIdFromUrl(String url, String idRequestParameterName) {
		return parseIdFromUrl(url, idRequestParameterName, null);
	}

	/**
	 * Extracts the ID of a codeBeamer item from the specified URL string.
	 * The syntax is expected to be [url]?[idRequestParameterName]=123, where it can be followed by more URL parameters separated by ampersand (&) sign.
	 * idRequestParameterName can be an optional word with no whitespaces.
	 * The URL string may contain the following restful URL pattern too: .../[restfulResourceName]/123
	 * When found in the URL then parses and returns the ID.
	 * 
	 * @param url
	 *            the URL string that may contain a valid ID
	 * @param idRequestParameterName
	 *            the name of the GET parameter
	 * @param restfulResourceName
	 *            the restful resource name in the path
	 * @return the ID if exists and valid as an integer or <tt>null</tt>
	 */
	protected static Integer parseIdFromUrl(String url, String idRequestParameterName, String restfulResourceName) {
		// A null, non-numeric or out-of-range ID makes Integer.valueOf throw, and that maps to
		// null, so callers see "no ID" in every such case.
		String id = getIdFromUrl(url, idRequestParameterName, restfulResourceName);
		try {
			return Integer.valueOf(id);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Extracts the ID of a codeBeamer item from the specified URL string without verification if it's an valid integer or not.
	 * The syntax is expected to be [url]?[idRequestParameterName]=123, where it can be followed by more URL parameters separated by ampersand (&) sign.
	 * idRequestParameterName can be an optional word with no whitespaces.
	 * The URL string may contain the following restful URL pattern too: .../[restfulResourceName]/123
	 * 
	 * @param url
	 *            the URL string that may contain a valid ID
	 * @param idRequestParameterName
	 *            the name of the GET parameter
	 * @param restfulResourceName
	 *            the restful resource name in the path
	 * @return the ID if exists but not validated as an integer or <tt>null</tt>
	 */
	protected static String getIdFromUrl(String url, String idRequestParameterName, String restfulResourceName) {
		String id = null;
		if (idRequestParameterName != null) {
			// Because the splitter includes "=", "task_id" cannot match inside a longer name such
			// as "subtask_id=" unless that text ends the same way.
			id = parseParameterFromUrl(url, idRequestParameterName + "=");
		}
		if (id == null && restfulResourceName != null) {
			// The query parameter is tried first; the path form is only a fallback when no
			// parameter value was found.
			id = parseParameterFromUrl(url, "/" + restfulResourceName + "/");
		}
		return id;
	}

	/**
	 * Extracts the version of a codeBeamer item from the specified URL string, without verification if it's an valid integer or not.
	 * 
	 * @param url
	 *            the URL string that may contain a valid ID
	 * @param id
	 *            the artifact Id parsed from the url
	 * @return the version if exists but not validated as an integer or <tt>null</tt>
	 */
	protected static String parseVersionFromUrl(String url, String id) {
		if (id == null) {
			return null;
		}

		// This cuts at the first occurrence of the ID text, so an ID that also appears earlier in
		// the URL, e.g. inside a host or another number, shifts the cut point.
		String partAfterId = StringUtils.substringAfter(url, id);
		return parseParameterFromUrl(partAfterId, "/");
	}

	/**
	 * Extracts the section of a codeBeamer wiki page from the specified URL string, if exists
	 * 
	 * @param url
	 *            the URL string that may contain a valid section
	 * @return the decoded section or <tt>null</tt> is not section name
	 */
	protected static String parseSectionFromUrl(String url) {
		// Only the text after the last "#" is taken, then cut at any "/" or "&" as for other
		// parameters.
		String section = parseParameterFromUrl(url, "#");
		return section != null ? URLCoder.decode(section) : null;
	}

	/**
	 * Extracts a parameter's value from url. It splits the url into path segments or parameters with the splitter by <tt>substringAfterLast</tt> and cut at the first
	 * <tt>anchor</tt>, <tt>parameter</tt> or <tt>next parameter</tt>
	 * 
	 * @param url
	 *            - test subject
	 * @param splitter
	 *            - where to split url
	 * @return - parameter's value
	 */
	protected static String parseParameterFromUrl(String url, String splitter) {
		// The last occurrence of the splitter is used, so for "a/doc/1/wiki/2" with "/wiki/" the
		// result is "2". If the splitter is absent, an empty string results, and trimToNull then
		// gives null.
		String parameter = StringUtils.substringAfterLast(url, splitter);
		parameter = StringUtils.substringBefore(parameter, "/");
		parameter = StringUtils.substringBefore(parameter, "#");
		parameter = StringUtils.substringBefore(parameter, "&");
		// Blank values become null, so "?doc_id=&x=1" reports no ID.
		parameter = StringUtils.trimToNull(parameter);
		return parameter;
	}

	/**
	 * Renders the build log link.
	 * 
	 * @param context
	 *            the codeBeamer specific wiki context
	 * @param buildLogId
	 *            the id of the build log
	 * @param text
	 *            the text of the link
	 * @return the renderred link
	 */
	protected static Element renderBuildLogLink(CodeBeamerWikiContext context, Integer buildLogId, String text) {
		// The lookup is done with the current user, so the model stays empty if the log is not
		// found or not visible to that user.
		BuildLogDto buildLog = BuildLogDaoImpl.getInstance().findById(context.getUser(), buildLogId);
		
		Map<String, Object> model = new HashMap<String, Object>();
		if (buildLog != null) {
			model.put("id", buildLog.getId());
			model.put("interwikiLink", buildLog.getInterwikiLink());
			model.put("name", buildLog.getShortDescription());
			model.put("status", buildLog.getStatus());
			model.put("created", buildLog.getStartDate());
		}
		
		// When buildLog is null, this call receives a null object, yet the rendering step reads
		// the object's URL.
		return ReferenceElement.renderLinkTemplate(context, new Element("span"), text, buildLog, null, null, null, buildLogLinkText, buildLogPopupText, null, null, model);
	}
	
}
