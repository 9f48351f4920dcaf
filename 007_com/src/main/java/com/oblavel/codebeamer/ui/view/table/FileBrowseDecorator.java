package com.oblavel.codebeamer.ui.view.table;

import com.oblavel.codebeamer.persistence.dto.SourceFileDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.scm.ScmDirEntry;
import com.oblavel.codebeamer.servlet.docs.DisplayDocument;
import com.oblavel.codebeamer.utils.FancyDate;

import java.text.NumberFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.displaytag.decorator.TableDecorator;
import org.displaytag.model.TableModel;

/**
 * Table decorator for the file being browsed.
 * 
 * @deprecated
 */
@Deprecated
public class FileBrowseDecorator extends TableDecorator {

	private HttpServletRequest request;
	private UserDto user;
	private String contextPath;
	private NumberFormat numberFormat = null;

	/**
	 * The map of icons
	 */
	private static final Map fileimages = new HashMap();

	static {
		// Keys are file type ids; any type missing from this map falls back to the "o" icon.
		fileimages.put("c", "c.gif"); //$NON-NLS-1$ //$NON-NLS-2$
		fileimages.put("j", "java.gif"); //$NON-NLS-1$ //$NON-NLS-2$
		fileimages.put("r", "c.gif"); //$NON-NLS-1$ //$NON-NLS-2$
		fileimages.put("f", "Document.gif"); //$NON-NLS-1$ //$NON-NLS-2$
		fileimages.put("p", "html.gif"); //$NON-NLS-1$ //$NON-NLS-2$
		fileimages.put("w", "html.gif"); //$NON-NLS-1$ //$NON-NLS-2$
		fileimages.put("x", "Document.gif"); //$NON-NLS-1$ //$NON-NLS-2$
		fileimages.put("t", "html.gif"); //$NON-NLS-1$ //$NON-NLS-2$
		fileimages.put("m", "Build.gif"); //$NON-NLS-1$ //$NON-NLS-2$
		fileimages.put("h", "html.gif"); //$NON-NLS-1$ //$NON-NLS-2$
		fileimages.put("s", "Sql.gif"); //SQl-File //$NON-NLS-1$ //$NON-NLS-2$
		fileimages.put("o", "Document.gif"); //$NON-NLS-1$ //$NON-NLS-2$
	}
	

	
	/**
	 * {@inheritDoc}
	 */
	public void init(PageContext context, Object decorated, TableModel tbl) {
		super.init(context, decorated, tbl);
		
		// Assumes a non-null page context and request; the user is read from the request principal
		// and must be a UserDto.
		this.request = (HttpServletRequest) context.getRequest();
		this.user = (UserDto) request.getUserPrincipal();
		this.contextPath = request.getContextPath();
		// Numbers are grouped by the browser locale, e.g. 12345 shows as "12,345" for English.
		this.numberFormat = NumberFormat.getInstance(request.getLocale());
	}

	/**
	 * Returns the column name.
	 */
	public String getName() {
		SourceFileDto item = this.getItem();

		// The name is HTML-escaped for the link text, but the raw name is used when building the
		// document URL.
		String name = StringEscapeUtils.escapeHtml(item.getName());
		
		String file_type = item.getFileTypeId();
		String fileTypeIcon = (String)fileimages.get("o");
		
		if (fileimages.containsKey(file_type)) {
			fileTypeIcon = (String)fileimages.get(file_type);
		}

		fileTypeIcon = "<IMG SRC=\"" + contextPath + "/images/" + fileTypeIcon + "\" />"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		String link = null;
		// Type "*" marks a plain document opened in a new window; every other type goes to the
		// source viewer. A null type id throws here.
		if (file_type.equals("*")) { //Standard file //$NON-NLS-1$
			link = DisplayDocument.buildUrl(item.getName()) + "?file_id=" + item.getId(); //$NON-NLS-1$
			link = "<A TARGET=\"_blank\" HREF=\"" + contextPath + link + "\" ONCLICK=\"launch_url('" + contextPath + link + "');return false;\">" + name + "</A>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		} else {
			link = "/proj/viewSource.do?file_id=" + item.getId(); //$NON-NLS-1$
			link = "<A HREF=\"" + contextPath + link + "\">" + name + "</A>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		link = fileTypeIcon + "&nbsp;" + link; //$NON-NLS-1$

		return link;
	}

	/**
	 * Returns the History Link.
	 */
	public String getHistoryLink() {
		SourceFileDto item = this.getItem();
		
		// Both parameters are trimmed to null when blank; a missing repositoryId makes
		// Integer.valueOf throw.
		String branchOrTag = StringUtils.trimToNull(this.request.getParameter("branchOrTag")); //$NON-NLS-1$
		String repositoryId = StringUtils.trimToNull(this.request.getParameter("repositoryId")); //$NON-NLS-1$

		String link = "<IMG BORDER=\"0\" SRC=\"" + contextPath + "/images/cvs_view.gif\" TITLE=\"SCM History of this File\" WIDTH=\"16\">"; //$NON-NLS-1$ //$NON-NLS-2$
		link = "<A HREF=\"" + contextPath + ScmDirEntry.getHistoryUrlLink(item.getPath(), false, Integer.valueOf(repositoryId), branchOrTag) + "\">" + link + "</A>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		return "&nbsp;" + link + "&nbsp;"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @return the total lines
	 */
	public String getTotalLines() {
		SourceFileDto item = this.getItem();
		Integer lines = item.getTotalLines();

		// A null count shows "--" rather than zero.
		return lines == null ? "--" : numberFormat.format(lines); //$NON-NLS-1$
	}

	/**
	 * @return the file size
	 */
	public String getSize() {
		SourceFileDto item = this.getItem();
		Long size =  item.getLength();

		return size == null ? "--" : numberFormat.format(size); //$NON-NLS-1$
	}

	/**
	 * @return the last modification date
	 */
	public Date getLastModifiedAt() {
		SourceFileDto item = this.getItem();
		Date date = item.getLastModifiedAt();
		
		// FancyDate is created even when the date is null, so the date's null handling decides
		// what is shown.
		return new FancyDate(date, this.user, false);
	}

	/**
	 * @return the parsed date
	 */
	public Date getParsedAt() {
		SourceFileDto item = this.getItem();
		Date date = item.getParsedAt();
		
		return new FancyDate(date, this.user, false);
	}
	
	/**
	 * Current source file from table.
	 *
	 * @return the item
	 */
	protected SourceFileDto getItem() {
		return (SourceFileDto) getCurrentRowObject();
	}

}
