/*
 * Renders each row of an SCM directory listing as cells for a display table, with every public
 * getter reading the current row's ScmDirEntry through getItem and returning HTML, formatted text
 * or a sort key. init must run before any getter, since it caches the request, page context,
 * current project, context path and the page's change-set map that the getters use. writeLink
 * builds the browse and revision URLs, getTypeImage picks file icons from a static
 * extension-to-group-to-image lookup with a MIME type fallback, and the sort getters prefix
 * getSortKey so directories and files stay grouped under either sort direction.
 */
package com.oblavel.codebeamer.ui.view.table;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.datatransfer.MimeTargetWindow;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dto.FileGroupDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.scm.ScmDirEntry;
import com.oblavel.codebeamer.scm.ScmLockEntry;
import com.oblavel.codebeamer.utils.URLCoder;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.displaytag.model.TableModel;

public class ScmBrowseDecorator extends FancyDateDecorator {

	private static final String BROWSE_DIR = "/proj/sources/sccBrowse.do";

	private static final String BROWSE_LOG = "/proj/sources/sccFileLog.do";

	private static final String BROWSE_FILE = "/scmShowFileRevision";

	private static final UserManager userManager = UserManager.getInstance();

	/**
	 * Keyed by the lower-cased group type stored as the values of fileGroup; a type without a key
	 * here makes getTypeImage fall back to the MIME type lookup.
	 */
	private static final Map<String, String> fileimages = new HashMap<String, String>();

	/**
	 * Maps a lower-cased extension without its dot to a lower-cased group type; filled once at
	 * class load, and an extension listed by two groups keeps the later group's type.
	 */
	private static final Map<String, String> fileGroup = new HashMap<String, String>();

	private static final String defaultImage = "Document.gif";

	private HttpServletRequest request;

	private PageContext pageContext;

	private ProjectDto project;

	private String contextPath;

	private Map<String, ScmChangeSetDto> changeSetMap;

	static {
		for (FileGroupDto grp : Config.getFileGroup()) {
			// Splits on ";" without returning the delimiters, so "java;jsp" yields two entries and
			// consecutive semicolons give no empty token.
			StringTokenizer st = new StringTokenizer(grp.getExtensions(), ";", false);
			while (st.hasMoreTokens()) {
				String ext = st.nextToken();
				fileGroup.put(ext.toLowerCase(), grp.getType().toLowerCase());
			}
		}

		fileimages.put("c", "c.gif");
		fileimages.put("j", "java.gif");
		fileimages.put("r", "c.gif");
		fileimages.put("f", "Document.gif");
		fileimages.put("p", "html.gif");
		fileimages.put("w", "html.gif");
		fileimages.put("x", "Document.gif");
		fileimages.put("t", "html.gif");
		fileimages.put("m", "Build.gif");
		fileimages.put("h", "html.gif");
		fileimages.put("s", "Sql.gif");
		fileimages.put("o", "Document.gif");
	}

	@Override
	public void init(PageContext context, Object decorated, TableModel tbl) {
		super.init(context, decorated, tbl);

		pageContext = context;
		request = (HttpServletRequest) context.getRequest();
		project = ControllerUtils.getCurrentProject(request);
		contextPath = request.getContextPath();
		// The attribute may be absent, leaving changeSetMap null; getTasks checks for that before
		// any lookup.
		changeSetMap = (Map<String, ScmChangeSetDto>) context.getAttribute("changeSetMap");
	}

	/**
	 * Write the link for the specified entry.
	 *
	 * @param item the entry
	 * @param builder the string builder
	 */
	protected void writeLink(ScmDirEntry item, StringBuilder builder) {
		// The ampersands are written as "&amp;" because the URL goes straight into an HTML
		// attribute. A file entry needs a non-null date, since it is formatted into the query.
		builder.append(contextPath);
		// Directories link back to the browse action with their path; files link to the revision
		// viewer with revision and date.
		if (item.isDirectory()) {
			builder.append(BROWSE_DIR).append("?proj_id=").append(project.getId());
			builder.append("&amp;dirname=").append(URLCoder.encode(item.getRelativePath()));
		} else {
			builder.append(BROWSE_FILE).append("?proj_id=").append(project.getId());
			builder.append("&amp;filename=").append(URLCoder.encode(item.getRelativePath()));
			builder.append("&amp;revision=").append(item.getRevision());
			builder.append("&amp;date=").append(URLCoder.encode(item.getDate().toString()));
		}
	}

	public String getName() {
		ScmDirEntry item = getItem();

		StringBuilder builder = new StringBuilder(256);
		builder.append("<img src=\"").append(contextPath).append("/images/");
		// Directories get a fixed icon; files go through getTypeImage.
		builder.append(item.isDirectory() ? "Directory.gif" : getTypeImage(item.getName()));
		builder.append("\" width=\"16\" height=\"16\" border=\"0\"/>&nbsp;");

		if (item.isDirectory()) {
			builder.append("<a href=\"");
			writeLink(item, builder);
		} else {
			// The servlet context may know no type and return null; containsIgnoreCase then gives
			// false, so the file is not treated as a PDF.
			String mimetype = pageContext.getServletContext().getMimeType(item.getName().toLowerCase());
			boolean isPdf = StringUtils.containsIgnoreCase(mimetype, "pdf");
			// The link is written twice: href serves a plain or new-tab open, and onclick calls
			// launch_url and returns false so the browser does not also follow href.
			if (!isPdf && MimeTargetWindow.popupWindow(request, mimetype)) {
				builder.append("<a target=\"_blank\" href=\"");
				writeLink(item, builder);
				builder.append("\" onclick=\"launch_url('");
				writeLink(item, builder);
				builder.append("');return false;");
			} else {
				// PDFs open in a new window and other files replace the top frame, and both get
				// filetype=* in the query.
				builder.append("<a target=\"").append(isPdf ? "_blank" : "_top").append("\" href=\"");
				writeLink(item, builder);
				builder.append("&amp;filetype=*");
			}
		}
		// The leading quote here closes whichever attribute was opened last, onclick in the popup
		// branch and href otherwise.
		builder.append("\">").append(StringEscapeUtils.escapeHtml(item.getName())).append("</a>");

		ScmLockEntry lock = item.getLock();
		// Adds a lock icon whose tooltip holds the lock time, plus author and expiry only when
		// they are set.
		if (lock != null) {
			builder.append("&nbsp;<img border=\"0\" height=\"16\" width=\"16\" title=\"");
			builder.append("Locked at: ").append(formatDate(lock.getCreatedAt()));
			if (lock.getAuthor() != null) {
				builder.append(" by: ").append(StringEscapeUtils.escapeHtml(lock.getAuthor()));
			}
			if (lock.getExpiresAt() != null) {
				builder.append("; Expires at:").append(formatDate(lock.getExpiresAt()));
			}
			builder.append("\" src=\"").append(contextPath).append("/images/locked.gif\"/>");
		}

		return builder.toString();
	}

	public String getRevision() {
		ScmDirEntry item = getItem();

		String revision = item.getRevision();
		// A null, empty or whitespace-only revision shows as "--" with no log link.
		if (StringUtils.isBlank(revision)) {
			return "--";
		}

		StringBuilder builder = new StringBuilder(128);
		builder.append("<a href=\"").append(contextPath).append(BROWSE_LOG);
		builder.append("?proj_id=").append(project.getId());
		builder.append("&amp;filename=").append(URLCoder.encode(item.getRelativePath()));
		builder.append("&amp;isDir=").append(item.isDirectory());    //indicate whether we select directory or file for revision
		builder.append("\">").append(revision).append("</a>");

		return builder.toString();
	}

	public String getTasks() {
		ScmDirEntry item = getItem();
		// Change sets are looked up by the entry's name, not its relative path.
		ScmChangeSetDto lastChange = (changeSetMap != null) ? changeSetMap.get(item.getName()) : null;
		if (lastChange == null || lastChange.getTrackerItems() == null || lastChange.getTrackerItems().isEmpty()) {
			return "--";
		}

		StringBuilder builder = new StringBuilder(128);
		for (Iterator<TrackerItemDto> it = lastChange.getTrackerItems().iterator(); it.hasNext(); ) {
			TrackerItemDto task = it.next();

			builder.append("<a href=\"").append(contextPath).append(task.getUrlLink()).append("\"");
			if (task.isClosed()) {
				builder.append(" styleClass=\"closedItem\"");
			}
			builder.append(" title=\"").append(StringEscapeUtils.escapeHtml(task.getName()));
			builder.append("; submitted at: ").append(formatDate(task.getSubmittedAt())).append("\">");
			builder.append(task.getKeyAndId()).append("</a>");

			// Separators go only between links, so one task yields a single link with no trailing
			// comma.
			if (it.hasNext()) {
				builder.append(", ");
			}
		}

		return builder.toString();
	}

	/**
	 * Ascending order gives directories "0-" and files "1-", and descending swaps them, so
	 * directories sort first either way: ascending puts "0-src" before "1-readme", and descending
	 * puts "1-src" before "0-readme".
	 */
	private String getSortKey() {
		ScmDirEntry item = getItem();
		boolean asc = tableModel.isSortOrderAscending();

		String key;
		if (item.isDirectory()) {
			key = asc ? "0-" : "1-";
		} else {
			key = asc ? "1-" : "0-";
		}

		return key;
	}

	public String getSortName() {
		ScmDirEntry item = getItem();
		// Lower-casing makes name sorting ignore case.
		return getSortKey() + item.getName().toLowerCase();
	}

	public Object getDate() {
		return formatDate(getItem().getDate());
	}

    public String getAuthor() {
        final ScmDirEntry item = getItem();
        final String author = StringUtils.trimToNull(item.getAuthor());
        if (author != null) {
            // A matching user is shown through the manager's reference markup; an unknown name is
            // returned as the trimmed text.
            final UserDto userAuthor = userManager.findByName( user, author );
            if ( userAuthor != null ) {
                return userManager.getReference( request.getContextPath(), userAuthor);
            }
            return author;
        }
        return "--";
	}

	public String getSortAuthor() {
		ScmDirEntry item = getItem();

		String author = StringUtils.trimToNull(item.getAuthor());
		// A blank author returns "" with no sort prefix.
		if (author == null) {
			return "";
		}

		return getSortKey() + item.getAuthor();
	}

	public String getSortCommitMessage() {
		ScmDirEntry item = getItem();

		// A null message becomes "", so the key is the prefix alone.
		String msg = StringUtils.trimToEmpty(item.getCommitMessage());
		return getSortKey() + msg;
	}

	protected ScmDirEntry getItem() {
		ScmDirEntry item = (ScmDirEntry) getCurrentRowObject();
		return item;
	}

	/**
	 * Tries the extension group and then its image, and drops to the MIME type icon as soon as
	 * either lookup misses; wrapping the name in File makes getFileExtension see only the last
	 * path segment.
	 */
	private String getTypeImage(String fileName) {
		File file = new File(fileName);
		String ext = getFileExtension(file);

		if (ext == null) {
			return getMimeTypeImage(fileName);
		}

		String type = fileGroup.get(ext);
		if (type == null) {
			return getMimeTypeImage(fileName);
		}

		String image = fileimages.get(type);
		if (image == null) {
			return getMimeTypeImage(fileName);
		}

		return image;
	}

	private String getMimeTypeImage(String fileName) {
		String mimetype = pageContext.getServletContext().getMimeType(fileName.toLowerCase());
		String imageName;
		if (mimetype != null && mimetype.length() != 0) {
			// The first matching test wins, so "application/pdf" gives the Adobe icon and any type
			// containing "tar" gives the zip icon.
			if (mimetype.indexOf("msword") != -1 || mimetype.indexOf("rtf") != -1) {
				imageName = "mime-word.gif";
			} else if (mimetype.indexOf("excel") != -1) {
				imageName = "mime-excel.gif";
			} else if (mimetype.indexOf("pdf") != -1) {
				imageName = "mime-adobe.gif";
			} else if (mimetype.indexOf("powerpoint") != -1) {
				imageName = "mime-ppt.gif";
			} else if (mimetype.indexOf("zip") != -1 || mimetype.indexOf("tar") != -1) {
				imageName = "mime-zip.gif";
			} else if (mimetype.indexOf("html") != -1) {
				imageName = "html.gif";
			} else {
				imageName = defaultImage;
			}
		} else {
			imageName = defaultImage;
		}
		return imageName;
	}

	private String getFileExtension(File fileName) {
		String ext = null;
		String s = fileName.getName();
		int i = s.lastIndexOf('.');

		// Names with a leading dot such as ".project" or a trailing dot such as "a." get no
		// extension; "Main.Java" gives "java".
		if (i > 0 && i < s.length() - 1) {
			ext = s.substring(i + 1).toLowerCase();
		}
		return ext;
	}
}
