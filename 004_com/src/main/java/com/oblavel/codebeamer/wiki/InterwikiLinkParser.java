/*
 * Turns an interwiki link, given as a type keyword, the link URL and its label, into a JDOM
 * element. parse picks a branch by keyword and pulls a numeric id out of the URL; for some types
 * it also pulls a version or a section. It then wraps them in the matching kind of reference
 * element. Ids come from getIdFromUrl, which tries a request parameter such as doc_id= first and
 * then a path segment such as /doc/, both cut out by parseParameterFromUrl. Build logs are looked
 * up at once and rendered through the shared link template code instead. Any exception while
 * building becomes an error element with the label and the exception text.
 */
package com.oblavel.codebeamer.wiki;

import com.oblavel.codebeamer.persistence.dao.impl.BuildLogDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.BuildLogDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.utils.URLCoder;
import com.oblavel.codebeamer.wiki.config.InterWikiLinkTemplate;
import com.oblavel.codebeamer.wiki.config.WikiConfig;
import com.oblavel.codebeamer.wiki.refs.ArtifactReference;
import com.oblavel.codebeamer.wiki.refs.BuildReference;
import com.oblavel.codebeamer.wiki.refs.ForumPostReference;
import com.oblavel.codebeamer.wiki.refs.ForumReference;
import com.oblavel.codebeamer.wiki.refs.ProjectReference;
import com.oblavel.codebeamer.wiki.refs.ScmChangeSetReference;
import com.oblavel.codebeamer.wiki.refs.ScmPushReference;
import com.oblavel.codebeamer.wiki.refs.ScmRepositoryReference;
import com.oblavel.codebeamer.wiki.refs.SourceFileReference;
import com.oblavel.codebeamer.wiki.refs.TrackerItemReference;
import com.oblavel.codebeamer.wiki.refs.TrackerReference;
import com.oblavel.codebeamer.wiki.refs.UserReference;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jdom.Element;

public class InterwikiLinkParser {

    public static Element parse(CodeBeamerWikiContext context, String referenceObject, String parsedurl, String objectname) {
        if (referenceObject.equals("CB")) {
            // CB links are not handled here
            return null;
        }
        // Stays null for any keyword that no branch below matches, so an unknown type returns null
        // to the caller, just as CB does.
        Element element = null;
        try {
            if (referenceObject.equals("PROJ")) {
                // PROJ has no request parameter, so only a /project/<id> path segment supplies the
                // id. An id that is missing or not a number is passed on as null rather than
                // failing here.
                element = new ProjectReference(objectname, new ReferenceDto<>(
                        EntityCache.PROJECT_TYPE, parseIdFromUrl(parsedurl, null, "project")));
            } else if (referenceObject.equals("DIR") || referenceObject.equals("DOC") || referenceObject.equals("NOTE")
                    || referenceObject.equals("NOTES") || referenceObject.equals("WIKIPAGE") || referenceObject.equals("REPORT")) {
                // The six keywords share one artifact reference and differ only in the path
                // segment searched after doc_id=. NOTE, NOTES and WIKIPAGE all fall to /wiki/.
                Integer doc_id = null;
                if (referenceObject.equals("DIR")) {
                    doc_id = parseIdFromUrl(parsedurl, "doc_id", "dir");
                } else if (referenceObject.equals("DOC")) {
                    doc_id = parseIdFromUrl(parsedurl, "doc_id", "doc");
                } else if (referenceObject.equals("REPORT")) {
                    doc_id = parseIdFromUrl(parsedurl, "doc_id", "report");
                } else {
                    doc_id = parseIdFromUrl(parsedurl, "doc_id", "wiki");
                }
                // The version is looked for only once an id was found. For "/doc/12/4#Intro",
                // doc_id= is absent, so /doc/ gives id 12, the segment after "/12/" gives version
                // 4, and the text after "#" gives section Intro.
                Integer version = parseVersionFromUrl(parsedurl, (doc_id != null) ? doc_id.toString() : null);
                String section = parseSectionFromUrl(parsedurl);
                element = new ArtifactReference(objectname, new VersionReferenceDto<>(
                        EntityCache.ARTIFACT_TYPE, doc_id, version), section);
            } else if (referenceObject.equals("TAG")) {
                // A tag reuses its id as the version, so both numbers in the versioned reference
                // are the same value.
                Integer tag_id = parseIdFromUrl(parsedurl, "doc_id", "tag");
                element = new ArtifactReference(objectname, new VersionReferenceDto<>(
                        EntityCache.ARTIFACT_TYPE, tag_id, tag_id), null);
            } else if (referenceObject.equals("TRACKER")) {
                element = new TrackerReference(objectname, new ReferenceDto<>(
                        EntityCache.TRACKER_TYPE, parseIdFromUrl(parsedurl, "tracker_id", "tracker")));
            } else if (referenceObject.equals("CMDB")) {
                // CMDB yields a tracker reference just like TRACKER; only its path form differs,
                // /category/<id> instead of /tracker/<id>.
                element = new TrackerReference(objectname, new ReferenceDto<>(
                        EntityCache.TRACKER_TYPE, parseIdFromUrl(parsedurl, "tracker_id", "category")));
            } else if (referenceObject.equals("ISSUE") || referenceObject.equals("BUG") || referenceObject.equals("TASK") || referenceObject.equals("REQ")) {
                // ISSUE, BUG, TASK and REQ all read task_id= or /issue/<id>, with an optional
                // version segment after the id.
                Integer issue_id = parseIdFromUrl(parsedurl, "task_id", "issue");
                Integer version = parseVersionFromUrl(parsedurl, (issue_id != null) ? issue_id.toString() : null);
                element = new TrackerItemReference(objectname, new VersionReferenceDto<>(
                        EntityCache.TRACKER_ITEM_TYPE, issue_id, version));
            } else if (referenceObject.equals("ITEM")) {
                // ITEM has no request parameter; only the /item/<id> path form is searched,
                // followed by an optional version segment.
                Integer item_id = parseIdFromUrl(parsedurl, null, "item");
                Integer version = parseVersionFromUrl(parsedurl, (item_id != null) ? item_id.toString() : null);
                element = new TrackerItemReference(objectname, new VersionReferenceDto<>(
                        EntityCache.TRACKER_ITEM_TYPE, item_id, version));
            } else if (referenceObject.equals("PULL")) {
                // Pull requests carry no version; the versioned reference is built with a null
                // version even if the URL has one.
                element = new TrackerItemReference(objectname, new VersionReferenceDto<>(
                        EntityCache.TRACKER_ITEM_TYPE, parseIdFromUrl(parsedurl, null, "pullrequest"), null));
            } else if (referenceObject.equals("FORUM")) {
                // FORUM, FTC, BUILD, BUILDLOG and SRC accept only their request parameter; no path
                // form is searched for them.
                element = new ForumReference(objectname, new ReferenceDto<>(
                        EntityCache.FORUM_TYPE, parseIdFromUrl(parsedurl, "forum_id")));
            } else if (referenceObject.equals("FTC")) {
                element = new ForumPostReference(objectname, new ReferenceDto<>(
                        EntityCache.FORUM_POST_TYPE, parseIdFromUrl(parsedurl, "thread_id")));
            } else if (referenceObject.equals("BUILD")) {
                element = new BuildReference(objectname, new ReferenceDto<>(
                        EntityCache.BUILD_TYPE, parseIdFromUrl(parsedurl, "build_id")));
            } else if (referenceObject.equals("BUILDLOG")) {
                // Build logs are not wrapped in a reference element. The log is loaded right away
                // for the current user and the finished link markup is returned as is.
                element = renderBuildLogLink(context, parseIdFromUrl(parsedurl, "log_id"), objectname);
            } else if (referenceObject.equals("REPO")) {
                element = new ScmRepositoryReference(objectname, new ReferenceDto<>(
                        EntityCache.REPOSITORY_TYPE, parseIdFromUrl(parsedurl, "repositoryId", "repository")));
            } else if (referenceObject.equals("CHANGESET")) {
                // Both commit_id= and a /changeset/<id> path segment are accepted, with the
                // request parameter preferred.
                element = new ScmChangeSetReference(objectname, new ReferenceDto<>(
                        Integer.valueOf(14), parseIdFromUrl(parsedurl, "commit_id", "changeset")));
            } else if (referenceObject.equals("PUSH")) {
                element = new ScmPushReference(objectname, new ReferenceDto<>(
                        Integer.valueOf(19), parseIdFromUrl(parsedurl, "push_id", "push")));
            } else if (referenceObject.equals("SRC")) {
                element = new SourceFileReference(objectname, new ReferenceDto<>(
                        EntityCache.SOURCE_TYPE, parseIdFromUrl(parsedurl, "file_id")));
            } else if (referenceObject.equals("USER")) {
                // User ids stay strings and are resolved through Acl.findUser rather than parsed
                // as numbers, so the reference holds the user object itself.
                String uid = getIdFromUrl(parsedurl, "user_id", "user");
                element = new UserReference(objectname, new ReferenceDto<>(
                        Acl.findUser(uid)));
            }
        } catch (Exception e) {
            // Any exception from the branches above is caught and shown in place of the link, with
            // the label and the exception text, instead of propagating.
            String msg = "Invalid link [" + objectname + "] (" + e.toString() + ")";
            element = WikiUtils.createErrorDomElement(msg);
        }
        return element;
    }

    /**
     * Gets the ID from a parsedUrl from the {@code idParameterName} request parameter.
     *
     * @param parsedUrl
     *            the URL
     * @param idParameterName
     *            the name of the ID request parameter
     *
     * @return the ID
     */
    protected static Integer parseIdFromUrl(String parsedUrl, String idParameterName) {
        // A null resource name means only the request parameter is searched.
        return parseIdFromUrl(parsedUrl, idParameterName, null);
    }

    /**
     * Gets the ID from a parsedUrl from an {@code idRequestParameterName} (a request parameter) or from the URL pattern which
     * has the right section between slashes and the same name as the {@code restfulResourceName}.
     *
     * @param parsedUrl
     *            the URL
     * @param idRequestParameterName
     *            the name of the ID request parameter
     * @param restfulResourceName
     *            the restful resource name that contains the ID
     * @return the ID
     */
    protected static Integer parseIdFromUrl(String parsedUrl, String idRequestParameterName, String restfulResourceName) {
        // Integer.valueOf throws for a null or non-numeric id, and the catch turns both into null,
        // so callers never see a parse failure; "12abc" gives null, just like a missing id.
        String id = getIdFromUrl(parsedUrl, idRequestParameterName, restfulResourceName);
        Integer integerId = null;
        try {
            integerId = Integer.valueOf(id);
        } catch (Exception e) { // not a number ignored
        }
        return integerId;
    }

    /**
     * Gets the ID from the url either from an {@code idRequestParameterName} (a request parameter) as String OR from the URL
     * pattern which has the right section between slashes and the same name as the {@code restfulResourceName}.
     *
     * @param parsedUrl
     *            the URL
     * @param idRequestParameterName
     *            the name of the ID request parameter
     * @param restfulResourceName
     *            the restful resource name that contains the ID
     * @return the ID or null if not found
     */
    protected static String getIdFromUrl(String parsedUrl, String idRequestParameterName, String restfulResourceName) {
        String id = null;
        // The request parameter wins when both forms exist. For "/issue/5?task_id=9" the result is
        // "9", and the /issue/ segment is tried only when no task_id= value is found.
        if (idRequestParameterName != null) {
            id = parseParameterFromUrl(parsedUrl, idRequestParameterName + "=");
        }
        if (id == null && restfulResourceName != null) {
            id = parseParameterFromUrl(parsedUrl, "/" + restfulResourceName + "/");
        }
        return id;
    }

    /**
     * Looks for the version after the first occurrence of the id as a path segment. For example,
     * "/issue/42/3" with id "42" leaves "3", which gives 3. A null id or a non-numeric segment gives null.
     */
    protected static Integer parseVersionFromUrl(String parsedUrl, String id) {
        if (id != null) {
            String afterIdUrl = StringUtils.substringAfter(parsedUrl, "/" + id + "/");
            // The added leading slash ensures the separator exists. When "/<id>/" is absent,
            // substringAfter gives an empty string, "/" leaves an empty tail, and the result is
            // null. A trailing "#..." or "&..." part is cut off, so "4#Intro" gives 4.
            String versionStr = parseParameterFromUrl("/" + afterIdUrl, "/");
            if (versionStr != null) {
                try {
                    return Integer.valueOf(versionStr);
                } catch (NumberFormatException e) {
                    // ignored
                }
            }
        }
        return null;
    }

    protected static String parseSectionFromUrl(String parsedUrl) {
        // Takes the text after the last "#", cut at any "/" or "&", and decodes it with URLCoder.
        // For "/wiki/8#Intro" the section is "Intro"; with no "#" the section is null.
        String section = parseParameterFromUrl(parsedUrl, "#");
        return (section != null) ? URLCoder.decode(section) : null;
    }

    protected static String parseParameterFromUrl(String parsedUrl, String leading) {
        // Uses the last occurrence of the marker, so "/a/doc/1/b/doc/2" with "/doc/" gives "2".
        // The value then ends at the first "/", "#" or "&". A missing marker leaves an empty tail,
        // and trimToNull turns that, like a blank value, into null.
        String parameter = StringUtils.substringAfterLast(parsedUrl, leading);
        parameter = StringUtils.substringBefore(parameter, "/");
        parameter = StringUtils.substringBefore(parameter, "#");
        parameter = StringUtils.substringBefore(parameter, "&");

        parameter = StringUtils.trimToNull(parameter);
        return parameter;
    }

    protected static Element renderBuildLogLink(CodeBeamerWikiContext context, Integer buildlog_id, String link_text) {
        // The lookup runs as the viewer from the context. When it finds nothing the model stays
        // empty, so every ${...} placeholder in the template renders as N/A.
        BuildLogDto buildLog = BuildLogDaoImpl.getInstance().findById(context.getUser(), buildlog_id);
        Map<String, Object> model = new HashMap<>();
        if (buildLog != null) {
            model.put("id", buildLog.getId());
            model.put("interwikiLink", buildLog.getInterwikiLink());
            model.put("name", buildLog.getShortDescription());
            model.put("status", buildLog.getStatus());
            model.put("created", buildLog.getStartDate());
        }

        // The "buildlog" template supplies the link and popup text. A fresh span is the target
        // element, and the log itself is passed as the linked object for its URL and icon.
        InterWikiLinkTemplate template = WikiConfig.getInterWikiLinkTemplate("buildlog");
        return ReferenceElement.renderLinkTemplate(context, new Element("span"), link_text, buildLog, null, null, template, null, null, model);
    }
}
