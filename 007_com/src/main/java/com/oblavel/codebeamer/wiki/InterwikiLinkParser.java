/*
 * Turns an interwiki link (a type keyword such as PROJ or ISSUE, its URL and its display text)
 * into a JDOM reference element. parse picks a branch by link type and pulls the numeric id out of
 * the URL through getIdFromUrl, parseIdFromUrl and parseParameterFromUrl, trying a query parameter
 * first and then a RESTful path segment. Artifact and tracker item links also read a version from
 * the segment right after the id, and a section or anchor after '#'. An exception while building
 * the element becomes an error element carrying the link text, and link types with no branch yield
 * null.
 */
package com.oblavel.codebeamer.wiki;

import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.utils.URLCoder;
import com.oblavel.codebeamer.wiki.refs.ArtifactReference;
import com.oblavel.codebeamer.wiki.refs.ForumPostReference;
import com.oblavel.codebeamer.wiki.refs.ProjectReference;
import com.oblavel.codebeamer.wiki.refs.RoleReference;
import com.oblavel.codebeamer.wiki.refs.ScmChangeSetReference;
import com.oblavel.codebeamer.wiki.refs.ScmRepositoryReference;
import com.oblavel.codebeamer.wiki.refs.TrackerItemReference;
import com.oblavel.codebeamer.wiki.refs.TrackerReference;
import com.oblavel.codebeamer.wiki.refs.UserReference;

import org.apache.commons.lang.StringUtils;
import org.jdom.Element;

public class InterwikiLinkParser {

	/**
	 * Returns null for CB and for every type without a branch below, including TRACKER URLs that
	 * contain '?', so callers must handle a null element.
	 */
	public static Element parse(CodeBeamerWikiContext cbWikiContext, String linkType, String url, String text) {
		if (linkType.equals("CB")) {
			return null;
		}
		Element element = null;
		try {
			if (linkType.equals("PROJ")) {
				element = new ProjectReference(text, new ReferenceDto<>(EntityCache.PROJECT_TYPE, parseIdFromUrl(url, null, "project")));
			} else if (linkType.equals("DIR") || linkType.equals("DOC") || linkType.equals("NOTE") || linkType.equals("NOTES") || linkType.equals("WIKIPAGE")
					|| linkType.equals("REPORT") || linkType.equals("QUERY") || linkType.equals("DASHBOARD")) {
				Integer artifactId = null;
				if (linkType.equals("DIR")) {
					artifactId = parseIdFromUrl(url, "doc_id", "dir");
				} else if (linkType.equals("DOC")) {
					artifactId = parseIdFromUrl(url, "doc_id", "doc");
				} else if (linkType.equals("REPORT")) {
					artifactId = parseIdFromUrl(url, "doc_id", "report");
				} else if (linkType.equals("QUERY")) {
					artifactId = parseIdFromUrl(url, "queryId", "query");
				} else {
					artifactId = parseIdFromUrl(url, "doc_id", "wiki");
				}
				// The version is the path segment right after the id, e.g. for
				// ".../wiki/42/3#Intro" the id is 42, the version 3 and the section "Intro".
				Integer version = parseVersionFromUrl(url, artifactId != null ? artifactId.toString() : null);
				String section = parseSectionFromUrl(url);
				element = new ArtifactReference(text, new VersionReferenceDto<>(EntityCache.ARTIFACT_TYPE, artifactId, version), section);
			} else if (linkType.equals("TAG")) {
				Integer tagId = parseIdFromUrl(url, "doc_id", "tag");
				// A tag link stores the tag id as both the artifact id and its version.
				element = new ArtifactReference(text, new VersionReferenceDto<>(EntityCache.ARTIFACT_TYPE, tagId, tagId), null);
			} else if (linkType.equals("TRACKER") && url.indexOf('?') == -1) {
				element = new TrackerReference(text, new ReferenceDto<>(EntityCache.TRACKER_TYPE, parseIdFromUrl(url, "tracker_id", "tracker")));
			} else if (linkType.equals("CMDB")) {
				element = new TrackerReference(text, new ReferenceDto<>(EntityCache.TRACKER_TYPE, parseIdFromUrl(url, "tracker_id", "category")));
			} else if (linkType.equals("ISSUE") || linkType.equals("BUG") || linkType.equals("TASK")) {
				Integer issueId = parseIdFromUrl(url, "task_id", "issue");
				Integer version = parseVersionFromUrl(url, issueId != null ? issueId.toString() : null);
				String anchor = parseAnchor(url);
				element = new TrackerItemReference(text, new VersionReferenceDto<>(EntityCache.TRACKER_ITEM_TYPE, issueId, version), anchor);
			} else if (linkType.equals("ITEM")) {
				Integer itemId = parseIdFromUrl(url, null, "item");
				String anchor = parseAnchor(url);
				Integer version = parseVersionFromUrl(url, itemId != null ? itemId.toString() : null);
				element = new TrackerItemReference(text, new VersionReferenceDto<>(EntityCache.TRACKER_ITEM_TYPE, itemId, version), anchor);
			} else if (linkType.equals("PULL")) {
				String anchor = parseAnchor(url);
				element = new TrackerItemReference(text, new VersionReferenceDto<>(EntityCache.TRACKER_ITEM_TYPE, parseIdFromUrl(url, null, "pullrequest"), null),
						anchor);
			} else if (linkType.equals("FORUM")) {
				element = new TrackerReference(text, new ReferenceDto<>(EntityCache.TRACKER_TYPE, parseIdFromUrl(url, "forum_id", "forum")));
			} else if (linkType.equals("FTC")) {
				// FTC links are read only from the thread_id query parameter; no path segment is
				// tried.
				element = new ForumPostReference(text, new ReferenceDto<>(EntityCache.TRACKER_ITEM_TYPE, parseIdFromUrl(url, "thread_id")));
			} else if (linkType.equals("REPO")) {
				element = new ScmRepositoryReference(text, new ReferenceDto<>(EntityCache.REPOSITORY_TYPE, parseIdFromUrl(url, "repositoryId", "repository")));
			} else if (linkType.equals("CHANGESET")) {
				element = new ScmChangeSetReference(text, new ReferenceDto<>(EntityCache.TRACKER_ITEM_TYPE, parseIdFromUrl(url, "commit_id", "changeset")));
			} else if (linkType.equals("PUSH")) {
				element = new ScmChangeSetReference(text, new ReferenceDto<>(EntityCache.TRACKER_ITEM_TYPE, parseIdFromUrl(url, "push_id", "push")));
			} else if (linkType.equals("USER")) {
				// The user id stays a string and is resolved through Acl.findUser rather than
				// parsed as an integer.
				String uid = getIdFromUrl(url, "user_id", "userdata");
				element = new UserReference(text, new ReferenceDto<>(Acl.findUser(uid)));
			} else if (linkType.equals("ROLE")) {
				// Role ids come from the link text, not the URL; see parseIdFromText.
				element = new RoleReference(text, new ReferenceDto<>(EntityCache.ROLE_TYPE, parseIdFromText(text, "ROLE")));
			}
		} catch (Exception ex) {
			String msg = "Invalid link [" + text + "] (" + ex.toString() + ")";
			element = WikiUtils.createErrorDomElement(msg);
		}

		return element;
	}

	/**
	 * Takes the text after the last ':' once the text contains the type followed by ':', e.g.
	 * "ROLE:12" gives 12; text without that marker or with a non-numeric tail gives null.
	 */
	private static Integer parseIdFromText(final String text, final String interwikiLinkType) {
		Integer ret = null;

		try {
			if (text.contains(interwikiLinkType + ":")) {
				ret = Integer.valueOf(text.substring(text.lastIndexOf(":") + 1));
			}

		} catch (Exception e) {
			//nothing to do
		}

		return ret;
	}

	protected static Integer parseIdFromUrl(String url, String idRequestParameterName) {
		return parseIdFromUrl(url, idRequestParameterName, null);
	}

	/**
	 * A missing or non-numeric id, e.g. "abc" or null, ends as null instead of an exception, so
	 * the reference DTO may be built with a null id.
	 */
	protected static Integer parseIdFromUrl(String url, String idRequestParameterName, String restfulResourceName) {
		String id = getIdFromUrl(url, idRequestParameterName, restfulResourceName);

		try {
			return Integer.valueOf(id);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The query parameter wins; the path segment "/name/" is tried only when the parameter is
	 * absent or blank, so "?task_id=7" and ".../issue/7" both give "7".
	 */
	protected static String getIdFromUrl(String url, String idRequestParameterName, String restfulResourceName) {
		String id = null;
		if (idRequestParameterName != null) {
			id = parseParameterFromUrl(url, idRequestParameterName + "=");
		}

		if (id == null && restfulResourceName != null) {
			id = parseParameterFromUrl(url, "/" + restfulResourceName + "/");
		}
		return id;
	}

	/**
	 * Parse version from URL that comes immediately after the ID
	 * @return the version
	 */
	protected static Integer parseVersionFromUrl(String url, String id) {
		if (id != null) {
			// The text after the first occurrence of the id as a path segment is searched, so id
			// digits appearing earlier in the URL (host, port, path) do not match.
			String partAfterId = StringUtils.substringAfter(url, "/" + id + "/");
			// Prefixing "/" lets the generic parser treat the rest as a segment; if the id segment
			// is missing, substringAfter yields "" and the result is null. Example: "/issue/9/2#a"
			// with id 9 gives "2#a", then 2.
			String versionStr = parseParameterFromUrl("/" + partAfterId, "/");
			if (versionStr != null) {
				try {
					return Integer.valueOf(versionStr);
				} catch (NumberFormatException e) {
				}
			}
		}

		return null;
	}

	/**
	 * Parse section from URL that comes after an anchor sign
	 * @return the section
	 */
	protected static String parseSectionFromUrl(String url) {
		// The section ends at the next '/' or '&' and is URL-decoded, unlike parseAnchor, which
		// returns the raw rest after '#'.
		String section = parseParameterFromUrl(url, "#");
		return section != null ? URLCoder.decode(section) : null;
	}

	protected static String parseParameterFromUrl(String url, String leading) {
		// The last occurrence of the marker is used, then the value is cut at the first '/', '#'
		// or '&'; a marker absent from the URL gives "" and so null. Example: "x?doc_id=5&v=1"
		// with "doc_id=" gives "5".
		String parameter = StringUtils.substringAfterLast(url, leading);

		parameter = StringUtils.substringBefore(parameter, "/");
		parameter = StringUtils.substringBefore(parameter, "#");
		parameter = StringUtils.substringBefore(parameter, "&");

		return StringUtils.trimToNull(parameter);
	}

	protected static String parseAnchor(String url) {
		// Everything after the first '#' is returned undecoded, including any '/' or '&'; an empty
		// or blank anchor gives null.
		if (StringUtils.contains(url, "#")) {
			String anchorPart = StringUtils.substringAfter(url, "#");

			return StringUtils.isNotBlank(anchorPart) ? anchorPart : null;
		} else {
			return null;
		}
	}
}
