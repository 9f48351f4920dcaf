package com.oblavel.codebeamer.datatransfer;

import java.io.Serializable;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The Class Clipboard is arbitrary object clipboard. Where the object
 * was copied from doesn't matter. Must implement Serializable to store
 * HTTP session.
 */
public class Clipboard implements Serializable {

	/**
	 * Name when put into HttpSession
	 */
	public static final String CLIPBOARD = "clipboard";

	private Transferable data = null;

	private boolean cut = false;

	/**
	 * Create a new clipboard.
	 */
	protected Clipboard() {
	}

	/**
	 * Returns the singleton Clipboard instance from the HttpSession or create a new one.
	 *
	 * @param session
	 * @return Can return null when the session is null
	 */
	public static Clipboard getInstance(HttpSession session) {
		return getInstance(session, true);
	}

	/**
	 * Returns the singleton Clipboard instance from the HttpSession or optional create a new one.
	 *
	 * @param session
	 * @param createIfNotExists
	 * @return Can return null when the session is null or createIfNotExists==false
	 */
	public static Clipboard getInstance(HttpSession session, boolean createIfNotExists) {
		// Stays null when there is no session, or none is stored and creation was not asked for.
		Clipboard clipboard = null;

		if (session != null) {
			clipboard = (Clipboard) session.getAttribute(CLIPBOARD);

			if (clipboard == null && createIfNotExists) {
				// The new clipboard is stored in the session before it is returned, so later calls
				// in the same session get this instance.
				session.setAttribute(CLIPBOARD, clipboard = new Clipboard());
			}
		}

		return clipboard;
	}

	/**
	 * Returns the singleton Clipboard instance from the HttpSession or optional create a new one.
	 *
	 * @param request
	 * @param createIfNotExists
	 * @return Can return null when there is request is null or createIfNotExists==false
	 */
	public static Clipboard getInstance(HttpServletRequest request, boolean createIfNotExists) {
		// Passing createIfNotExists to getSession means a lookup-only call never creates an HTTP
		// session as a side effect.
		return request != null ? getInstance(request.getSession(createIfNotExists), createIfNotExists) : null;
	}

	/**
	 * Sets content to the clipboard.
	 *
	 * @param request - The servlet request
	 * @param content - Content to add to clipboard
	 * @param isCut - Optional indication for CUT event, otherwise it indicates COPY event
	 */
	public static void copyToClipboard(HttpServletRequest request, Transferable content, boolean isCut) {
		// Creation is requested here, so null only comes back when the request is null.
		Clipboard clipboard = getInstance(request, true);

		if (clipboard != null) {
			clipboard.setContents(content);
			clipboard.setCut(isCut);

		} else {
			throw new IllegalArgumentException("copyToClipboard not possible from REST call");
		}
	}

	/**
	 * Convenience method to put the items of the tracker to the clipboard
	 */
	public static void copyToClipboard(HttpServletRequest request, Integer trackerId, Collection<?> items, Integer revision, boolean isCut) {
		copyToClipboard(request, new TrackerSelection(trackerId, items, revision), isCut);
	}

	/**
	 * Remove given object(s) from clipboard if it is present.
	 *
	 * @return true if objects were really removed from clipboard
	 */
	public static boolean removeFromClipboard(HttpServletRequest request, Collection<?> objects) {
		boolean removed = false;

		// Null or empty input returns false without touching the session.
		if (objects != null && objects.size() > 0) {
			Clipboard clipboard = getInstance(request, false);
			Transferable content = clipboard != null ? clipboard.getContents() : null;

			if (content != null && !content.isEmpty()) {
				// The whole clipboard is cleared, not just the matching objects, as soon as any
				// one given object is found in it.
				for (Object object : objects) {
					// at least one object is present in the clipboard then clear it
					if (object != null && content.contains(object)) {
						clipboard.clear();
						clipboard.setCut(false);
						removed = true;
						break;
					}
				}
			}
		}

		return removed;
	}

	/**
	 * Clear content & CUT flag
	 */
	public static void clearClipboard(HttpServletRequest request) {
		Clipboard clipboard = getInstance(request, false);

		if (clipboard != null) {
			clipboard.clear();
			clipboard.setCut(false);
		}
	}

	/**
	 * @return true if clipboard is not existing or has no content (TrackerSelection, DocumentSelection, ...)
	 */
	public static boolean isEmpty(HttpServletRequest request) {
		// Does not create a session; a request with no session counts as empty.
		HttpSession session = request.getSession(false);
		return isEmpty(session);
	}

	/**
	 * @return true if clipboard is not existing or has no content (TrackerSelection, DocumentSelection, ...)
	 */
	public static boolean isEmpty(HttpSession session) {
		if (session != null) {
			Clipboard clipboard = (Clipboard) session.getAttribute(CLIPBOARD);

			// A clipboard whose content exists but reports isEmpty() still counts as empty.
			if (clipboard != null && clipboard.getContents() != null && !clipboard.getContents().isEmpty()) {
				return false;
			}
		}
		return true;
	}

	public void setCut(boolean c) {
		cut = c;
	}

	public boolean isCut() {
		return cut;
	}

	public void clear() {
		data = null;
	}

	/**
	 * Back-links the content to this clipboard; passing null empties the clipboard like clear().
	 */
	public void setContents(Transferable dt) {
		data = dt;

		if (data != null) {
			data.setClipboard(this);
		}
	}

	public Transferable getContents() {
		return data;
	}

	/**
	 * If the contents are a TrackerSelection then there can be available
	 * paste to tracker actions.
	 */
	public boolean canPasteToTracker() {
		// The null check is implied by instanceof; an empty TrackerSelection never allows pasting.
		return data != null && data instanceof TrackerSelection && !data.isEmpty();
	}

	/**
	 * If the contents are a DocumentSelection then there can be available
	 * paste document actions.
	 */
	public boolean canPasteDocument() {
		return data != null && data instanceof DocumentSelection && !data.isEmpty();
	}

	/**
	 * If the contents are a WikiPageSelection then there can be available
	 * paste WikiPage actions.
	 */
	public boolean canPasteToWikiPage() {
		return data != null && data instanceof WikiPageSelection && !data.isEmpty();
	}

	@Override
	public String toString() {
		return "Clipboard[data=" + data + ", cut=" + isCut() + "]";
	}
}
