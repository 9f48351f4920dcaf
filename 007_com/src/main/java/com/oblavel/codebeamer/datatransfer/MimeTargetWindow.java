package com.oblavel.codebeamer.datatransfer;

import com.oblavel.codebeamer.controller.support.UserAgent;
import com.oblavel.codebeamer.utils.CaseInsensitiveHashSet;

import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * Class for helping determine which target window puts into links.
 */
public class MimeTargetWindow {

	/**
	 * Set of MIME-types never displayed in a new window / tab.
	 */
	protected final static Set<String> neverNewWindowMimeType = new CaseInsensitiveHashSet();

	/**
	 * The office mime types.
	 */
	protected final static Set<String> officeMimeType = new CaseInsensitiveHashSet();

	/**
	 * The openoffice mime types.
	 */
	protected final static Set<String> openofficeMimeType = new CaseInsensitiveHashSet();

	static {
		// Lookups ignore case, so "Application/ZIP" matches the "application/zip" entry.
		neverNewWindowMimeType.add("application/octet-stream");

		neverNewWindowMimeType.add("application/x-cpio");

		neverNewWindowMimeType.add("application/x-gtar");

		neverNewWindowMimeType.add("application/x-gzip");

		neverNewWindowMimeType.add("application/java-archive");

		neverNewWindowMimeType.add("application/x-tar");

		neverNewWindowMimeType.add("application/x-compress");

		neverNewWindowMimeType.add("application/zip");
		
		neverNewWindowMimeType.add("text/wiki");
		
		neverNewWindowMimeType.add("application/x-freemind");

		officeMimeType.add("text/rtf");

		officeMimeType.add("application/rtf");

		officeMimeType.add("application/msword");

		officeMimeType.add("application/vnd.ms-excel");

		officeMimeType.add("application/vnd.ms-powerpoint");

		officeMimeType.add("application/vnd.ms-project");

		officeMimeType.add("application/x-visio");

		officeMimeType.add("application/vnd.visio");
		
		
		////////////////////////////// docx file mime types //////////////////////////////
		officeMimeType.add("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
		
		officeMimeType.add("application/vnd.ms-word.document.macroEnabled.12");
		
		//////////////////////////////// xlsx file mime types //////////////////////////////
		officeMimeType.add("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
		
		officeMimeType.add("application/vnd.openxmlformats-officedocument.spreadsheetml.template");
		
		officeMimeType.add("application/vnd.ms-excel.sheet.macroEnabled.12");
		
		officeMimeType.add("application/vnd.ms-excel.template.macroEnabled.12");
		
		officeMimeType.add("application/vnd.ms-excel.sheet.binary.macroEnabled.12");
		
		officeMimeType.add("application/vnd.ms-excel.addin.macroEnabled.12");
		
		
		/////////////////////////////// pptx file mime types /////////////////////////////
		officeMimeType.add("application/vnd.openxmlformats-officedocument.presentationml.presentation");
		
		officeMimeType.add("application/vnd.ms-powerpoint.presentation.macroEnabled.12");
		
		officeMimeType.add("application/vnd.openxmlformats-officedocument.presentationml.slideshow");
		
		officeMimeType.add("application/vnd.ms-powerpoint.slideshow.macroEnabled.12");
		
		officeMimeType.add("application/vnd.openxmlformats-officedocument.presentationml.template");
		
		officeMimeType.add("application/vnd.ms-powerpoint.template.macroEnabled.12");
		
		officeMimeType.add("application/vnd.ms-powerpoint.addin.macroEnabled.12");
		
		officeMimeType.add("application/vnd.openxmlformats-officedocument.presentationml.slide");
		
		officeMimeType.add("application/vnd.ms-powerpoint.slide.macroEnabled.12");
		
		officeMimeType.add("application/onenote");
		
		
		
		// text/wiki is listed as an office type as well as a never-new-window type.
		officeMimeType.add("text/wiki");

		// Every office type also opens in the same window. This copies the set as it is now, so
		// office types added after this line are not carried over.
		neverNewWindowMimeType.addAll(officeMimeType);

		openofficeMimeType.add("application/vnd.oasis.opendocument.text");

		openofficeMimeType.add("application/vnd.oasis.opendocument.text-template");

		openofficeMimeType.add("application/vnd.oasis.opendocument.text-web");

		openofficeMimeType.add("application/vnd.oasis.opendocument.text-master");

		openofficeMimeType.add("application/vnd.oasis.opendocument.graphics");

		openofficeMimeType.add("application/vnd.oasis.opendocument.graphics-template");

		openofficeMimeType.add("application/vnd.oasis.opendocument.presentation");

		openofficeMimeType.add("application/vnd.oasis.opendocument.presentation-template");

		openofficeMimeType.add("application/vnd.oasis.opendocument.spreadsheet");

		openofficeMimeType.add("application/vnd.oasis.opendocument.spreadsheet-template");

		openofficeMimeType.add("application/vnd.oasis.opendocument.chart");

		openofficeMimeType.add("application/vnd.oasis.opendocument.formula");

		openofficeMimeType.add("application/vnd.oasis.opendocument.database");

		openofficeMimeType.add("application/vnd.oasis.opendocument.image");
	}

	/**
	 * Get which target window puts into links.
	 * 
	 * @param request the request
	 * @param contentType the content type
	 * @return the _blank if popup window, "_top" otherwise.
	 */
	public static String getTarget(HttpServletRequest request, String contentType) {
		// "_blank" opens a new window or tab; "_top" replaces the whole current page.
		String target =  (popupWindow(request, contentType) ? "_blank" : "_top");
		return target;
	}

	/**
	 * Check whether the content type can edit with office.
	 * 
	 * @param contentType the content type
	 * @return true if available for office edit
	 */
	public static boolean isAvailableForOfficeEdit(String contentType) {
		if (contentType == null) {
			return false;
		}
		// Trimmed so that a value with surrounding spaces still matches the set entries.
		contentType = contentType.trim();
		// Any type containing "text/" counts as editable unless it also contains "wiki". For
		// example, "text/plain" is editable but "text/x-wiki" is not.
		boolean editable = officeMimeType.contains(contentType) || openofficeMimeType.contains(contentType)
				|| ((contentType.indexOf("text/") != -1) && contentType.indexOf("wiki") == -1);
		return editable;
	}

	/**
	 * Determines if this is a office mime type.
	 * 
	 * @param contentType the content type
	 * @return true if office mime type, false otherwise
	 */
	public static boolean isOfficeType(String contentType) {
		// A null, empty or whitespace-only type is never treated as an office type.
		if (StringUtils.isBlank(contentType)) {
			return false;
		}
		contentType = contentType.trim();
		return officeMimeType.contains(contentType);
	}

	/**
	 * Check the need of display a popup window.
	 *
	 * @param request the request
	 * @param contentType the content type of the target
	 * @return true if open in a new window
	 */
	public static boolean popupWindow(HttpServletRequest request, String contentType) {
		// Null becomes "", which is in neither set, so the browser check decides and the result is
		// a new window.
		contentType = StringUtils.trimToEmpty(contentType);
		boolean createNewWindow = true;
		if (neverNewWindowMimeType.contains(contentType)) {
			createNewWindow = false;
		} else {
			final UserAgent userAgent = UserAgent.get(request);
			// A Gecko version above zero identifies a Gecko-based browser.
			final boolean mozilla = (userAgent.gecko > 0.0);
			// Only Gecko browsers keep office documents in the same window; other browsers get a
			// popup.
			if (mozilla && officeMimeType.contains(contentType)) {
				createNewWindow = false;
			}
		}

		return createNewWindow;
	}

	/**
	 * Gets the office mime type.
	 * 
	 * @return the office mime type
	 */
	public static Set<String> getOfficeMimeType() {
		// This returns the shared static set itself, so any change a caller makes affects every
		// lookup in this class.
		return officeMimeType;
	}
	
	/**
	 * Determines if the attachment should be shown inline and if not, it will be downloaded.
	 * @param userAgent the user's browser
	 * @param contentType the mime type
	 * @return True if the attachment should be shown inline. False otherwise.
	 */
	public static boolean isInlineMimeType(UserAgent userAgent, String contentType) {
		// Office files are not shown inline in IE.
		if (userAgent.ie > 0.0 && officeMimeType.contains(contentType)) {
			// The type is not trimmed here, so it must match a set entry exactly apart from case.
			return false;
		}
		// These are substring checks. For example, "application/pdf" is shown inline because it
		// contains "pdf".
		return contentType.startsWith("image/") || contentType.startsWith("text/") || contentType.indexOf("pdf") != -1 || contentType.indexOf("shockwave-flash") != -1 || officeMimeType.contains(contentType);
	}
}
