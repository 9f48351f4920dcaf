/*
 * Renders each cell of an SCM directory-browse table as HTML for displaytag, reading the current
 * row's ScmDirEntry through getItem. init must run first. It captures the request, context path,
 * the changeSetMap request attribute, the repositoryId parameter, the branch or tag and the
 * repository's submodules, and every cell getter shares these. Branch names are URL-encoded when
 * put into links, and names shown as text are HTML-escaped. The getSort* methods prefix their
 * values with a key, so directories stay grouped at the top whichever way the column is sorted.
 */
package com.oblavel.codebeamer.ui.view.table;

import com.oblavel.codebeamer.datatransfer.MimeTargetWindow;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dao.ScmSubmoduleDao;
import com.oblavel.codebeamer.persistence.dao.impl.ScmSubmoduleDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmSubmoduleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.scm.ScmDirEntry;
import com.oblavel.codebeamer.scm.ScmLockEntry;
import com.oblavel.codebeamer.scm.ScmUtils;
import com.oblavel.codebeamer.scm.provider.utils.AuthorResolver;
import com.oblavel.codebeamer.ui.view.ColoredEntityIconProvider;
import com.oblavel.codebeamer.ui.view.actionmenubuilder.ScmFileListContextActionMenuBuilder;
import com.oblavel.codebeamer.utils.URLCoder;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.displaytag.model.TableModel;
import org.springframework.web.util.HtmlUtils;

public class ScmBrowseDecorator extends FancyDateDecorator {

    /**
     * Static, so one instance is shared by every decorator.
     */
    private static final UserManager userManager = UserManager.getInstance();
    private HttpServletRequest request;
    private String contextPath;
    /**
     * Keyed by entry name and read only by getTasks; it stays null when the request has no such
     * attribute.
     */
    private Map<String, ScmChangeSetDto> changeSetMap;
    private Integer repositoryId;
    private String branchOrTag;

    private ScmRepositoryManager scmRepositoryManager = ScmRepositoryManager.getInstance();

    private ScmSubmoduleDao submoduleDao = ScmSubmoduleDaoImpl.getInstance();

    /**
     * Loaded once per init and scanned linearly by buildLink for every submodule row.
     */
    private List<ScmSubmoduleDto> submodules;

    /**
     * Created lazily by getAuthorResolver, not in init.
     */
    private AuthorResolver authorResolver;

    @Override
    public void init(PageContext context, Object decorated, TableModel tbl) {
        super.init(context, decorated, tbl);

        this.request = (HttpServletRequest) context.getRequest();
        this.contextPath = this.request.getContextPath();
        this.changeSetMap = (Map<String, ScmChangeSetDto>) this.request.getAttribute("changeSetMap");
        // Integer.valueOf throws NumberFormatException when the parameter is missing or not
        // numeric, so the table cannot render without it.
        this.repositoryId = Integer.valueOf(request.getParameter("repositoryId"));
        // The branch is computed only while the field is null; after that the cached value is
        // reused.
        this.branchOrTag = getBranchOrTag();
        // Must follow the repositoryId assignment; user comes from the superclass.
        this.submodules = submoduleDao.findBySuperRepository(this.user, this.repositoryId);
    }

    /**
     * With no path parameter the repository's default branch is used; otherwise the first path
     * segment is used, e.g. "main/src/App.java" gives "main". Both results are then passed through
     * URLCoder.decode.
     */
    private String getBranchOrTag() {
        if (this.branchOrTag == null) {
            String path = request.getParameter("path");
            if (path == null) {
                branchOrTag = scmRepositoryManager.findDefaultBranchName(repositoryId);
            } else {
                branchOrTag = StringUtils.substringBefore(path, "/");
            }

            branchOrTag = URLCoder.decode(branchOrTag);
        }

        return this.branchOrTag;
    }

    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }

    public void setContextPath(String contextPath) {
        this.contextPath = contextPath;
    }

    public void setChangeSetMap(Map<String, ScmChangeSetDto> changeSetMap) {
        this.changeSetMap = changeSetMap;
    }

    public void setRepositoryId(Integer repositoryId) {
        this.repositoryId = repositoryId;
    }

    /**
     * A commit entry is a submodule. It links to the sub-repository whose path equals the entry's
     * relative path, and it yields "" when none matches, which getName turns into "#".
     */
    protected String buildLink(ScmDirEntry item) {
        if (item.isCommit()) {
            for (ScmSubmoduleDto dto : submodules) {
                if (item.getRelativePath().equals(dto.getPath())) {
                    return request.getContextPath() + dto.getSubRepository().getUrlLink();
                }
            }
            return "";
        }
        // The decoded branch is encoded again, because it becomes part of a URL.
        return ScmFileListContextActionMenuBuilder.buildOpenUrl(request, item, repositoryId, URLCoder.encode(branchOrTag));
    }

    public String getName() {
        ScmDirEntry item = getItem();

        StringBuilder builder = new StringBuilder(256);

        String link = buildLink(item);
        final String linkend = "</a>";

        String openLink = null;

        // Guarantees every anchor has an href, even for unmatched submodules.
        if (StringUtils.isEmpty(link)) {
            link = "#";
        }

        String href = HtmlUtils.htmlEscape(link);

        // Directories and submodules navigate in place, with no target or popup.
        if (item.isDirectory()|| item.isCommit()) {
            openLink = "<a href=\"" + href + "\">";
        } else {
            String mimetype = getMimeType(item.getName());

            boolean isPdf = StringUtils.containsIgnoreCase(mimetype, "pdf");
            // PDFs always open in a new tab. Files that MimeTargetWindow does not mark for a popup
            // replace the top frame. Both get "&filetype=*" appended to the href.
            if (isPdf || !MimeTargetWindow.popupWindow(request, mimetype)) {
                openLink = "<a target=\"" + (isPdf ? "_blank" : "_top") + "\" href=\"" + href + "&amp;filetype=*\">";
            } else {
                // The popup case runs launch_url. The link is escaped for JavaScript first and
                // then for the HTML attribute, because it sits inside a quoted string inside an
                // attribute.
                openLink = "<a target=\"_blank\" href=\"" + href + "\" onclick=\"launch_url('"
                        + HtmlUtils.htmlEscape(StringEscapeUtils.escapeJavaScript(link)) + "');return false;\">";
            }
        }

        // The same opening tag wraps both the icon and the name, so both are clickable.
        builder.append(openLink);

        builder.append("<img class=\"mimeTypeIcon\" src=\"").append(contextPath);

        // Looked up for every entry, but directories replace both icon and color, while submodules
        // replace only the icon and keep this color.
        Pair<String, String> visuals = ColoredEntityIconProvider.getVisualsForMimeTypeOrExtension(getMimeType(item.getName()), item.getName());
        String bgColor = visuals.getRight();
        if (item.isDirectory()) {
        	bgColor = ColoredEntityIconProvider.getInstance().getIconBgColor("directory");
            builder.append("/images/newskin/item/directory-m.png");
        } else if (item.isCommit()) {
            builder.append("/images/issuetypes/scm-repository.gif");
        } else {
            builder.append(visuals.getLeft());
        }

        builder.append("\" width=\"16\" height=\"16\" border=\"0\" style=\"background-color:" + bgColor + "\"/>");
        builder.append(linkend);

        builder.append("&nbsp;");
        builder.append(openLink).append(StringEscapeUtils.escapeHtml(item.getName())).append(linkend);

        ScmLockEntry lock = item.getLock();
        // Adds a lock icon whose tooltip shows the creation time, plus the author and expiry when
        // present.
        if (lock != null) {
            builder.append("&nbsp;<img border=\"0\" height=\"16\" width=\"16\" title=\"");
            builder.append("Locked at: ").append(formatDate(lock.getCreatedAt()));
            if (lock.getAuthor() != null)
                builder.append(" by: ").append(StringEscapeUtils.escapeHtml(lock.getAuthor()));
            if (lock.getExpiresAt() != null)
                builder.append("; Expires at:").append(formatDate(lock.getExpiresAt()));

            builder.append("\" src=\"").append(contextPath).append("/images/locked.gif\"/>");
        }
        return builder.toString();
    }

    /**
     * Lowercased so extension case does not affect the lookup; the servlet context returns null
     * for unknown types, and containsIgnoreCase treats null as no match.
     */
    private String getMimeType(String filename) {
        return request.getSession().getServletContext().getMimeType(filename.toLowerCase());
    }

    public String getRevision() {
        ScmDirEntry item = getItem();

        // A blank revision shows "--" and gets no history link.
        String revision = item.getRevision();
        if (StringUtils.isBlank(revision))
            return "--";
        StringBuilder builder = new StringBuilder(128);
        String url = contextPath + ScmDirEntry.getHistoryUrlLink(item, repositoryId, URLCoder.encode(getBranchOrTag()));

        builder.append("<a href=\"").append(HtmlUtils.htmlEscape(url)).append("\">").append(HtmlUtils.htmlEscape(revision)).append("</a>");

        return builder.toString();
    }

    public String getTasks() {
        ScmDirEntry item = getItem();

        // Looked up by bare entry name, not by relative path.
        ScmChangeSetDto lastChange = (this.changeSetMap != null) ? this.changeSetMap.get(item.getName()) : null;

        if (lastChange == null || lastChange.getTrackerItems() == null || lastChange.getTrackerItems().isEmpty()) {
            return "--";

        } else {
            StringBuilder builder = new StringBuilder(128);

            // Iterator rather than for-each, so hasNext can decide whether to emit the ", "
            // separator.
            for (Iterator<TrackerItemDto> it = lastChange.getTrackerItems().iterator(); it.hasNext();) {
                TrackerItemDto task = it.next();
                builder.append("<a href=\"")
                .append(contextPath)
                .append(task.getUrlLink()).append("\"");
                if (task.isClosed()){
                    builder.append(" styleClass=\"closedItem\"");

                }
                builder.append(" title=\"").append(StringEscapeUtils.escapeHtml(task.getName()));
                builder.append("; submitted at: ").append(formatDate(task.getSubmittedAt()))
                .append("\">");
                builder.append(task.getKeyAndId()).
                append("</a>");

                if (it.hasNext()) {
                    builder.append(", ");
                }
            }

            return builder.toString();
        }
    }

    /**
     * Ascending gives directories "0-" and files "1-". Descending swaps them, so after reversal
     * directories still come first. For example, "src" becomes "0-src" and "pom.xml" becomes
     * "1-pom.xml" when ascending.
     */
    private String getSortKey() {
        ScmDirEntry item = getItem();
        // always sort directories first
        boolean asc = this.tableModel.isSortOrderAscending();
        String key;
        if (item.isDirectory()) {
        	key = asc ? "0-" : "1-";
        } else {
        	key = asc ? "1-" : "0-";
        }
        return key;
    }

    /**
     * Lowercased so names compare case-insensitively, e.g. "1-readme.md".
     */
    public String getSortName() {
        ScmDirEntry item = getItem();
        return getSortKey() + item.getName().toLowerCase();
    }

    public Object getDate() {
        return formatDate(getItem().getDate());
    }

    /**
     * Synchronized lazy creation, so at most one resolver exists per decorator, bound to the
     * repository id set in init.
     */
    private synchronized AuthorResolver getAuthorResolver() {
        if (authorResolver == null) {
            authorResolver = AuthorResolver.getInstance(this.repositoryId);
        }
        return authorResolver;
    }

    /**
     * Prefers the resolved user's reference markup, then the HTML-escaped raw author, and "--"
     * when the author is blank or whitespace.
     */
    public String getAuthor() {
        ScmDirEntry item = getItem();
        String author = StringUtils.trimToNull(item.getAuthor());
        if (author != null) {
            UserDto userAuthor = getAuthorResolver().resolveAuthor(author);
            if (userAuthor != null) {
                String cbAuthor = userManager.getReference(request, userAuthor);
                if (cbAuthor != null) {
                    return cbAuthor;
                }
            }
            return HtmlUtils.htmlEscape(author);
        }
        return "--";
    }

    /**
     * A blank author returns "" with no directory/file prefix. The non-blank case appends the
     * untrimmed author.
     */
    public String getSortAuthor() {
    	ScmDirEntry item = getItem();

        String author = StringUtils.trimToNull(item.getAuthor());
        if (author == null) {
        	return "";
        }
        return getSortKey() + item.getAuthor();
    }

    /**
     * Trimming first turns null into "" before task ids are stripped.
     */
    public String stripIssuesFromCommitMessage(String msg) {
        msg = StringUtils.trimToEmpty(msg);
        msg = ScmUtils.stripTaskIdsFromMessage(msg);
        return msg;
    }

    public String getSortCommitMessage() {
        // Same cast that getItem performs.
        ScmDirEntry item = (ScmDirEntry) getCurrentRowObject();
        return getSortKey() + stripIssuesFromCommitMessage(item.getCommitMessage());
    }

    protected ScmDirEntry getItem() {
        return (ScmDirEntry) getCurrentRowObject();
    }

    /**
     * Returns an empty, non-null value for a spacer column.
     */
    public String getSpace() {
        // Never null, so the spacer column renders as an empty cell.
        return "";
    }

}
