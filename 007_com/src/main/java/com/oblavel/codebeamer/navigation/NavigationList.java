package com.oblavel.codebeamer.navigation;

import java.util.ArrayList;

/**
 * The items of the list page the user came from (kept in the session), with a cursor on the
 * current item, so the previous and next item can be shown, and the URL of that list page.
 */
@SuppressWarnings("serial")
public class NavigationList extends ArrayList<Object> {

	private int cursor = -1;

	private String originalURL;

	/**
	 * Moves the cursor to the (first) element equal to the item; to nowhere if there is none.
	 */
	public void setCursor(Object item) {
		cursor = indexOf(item);
	}

	/**
	 * @return the element at the cursor, null if the cursor is nowhere
	 */
	public Object getCursor() {
		return cursor >= 0 && cursor < size() ? get(cursor) : null;
	}

	/**
	 * @return the element before the cursor, null if there is none
	 */
	public Object getPrevious() {
		return cursor > 0 && cursor <= size() ? get(cursor - 1) : null;
	}

	/**
	 * @return the element after the cursor, null if there is none
	 */
	public Object getNext() {
		return cursor >= 0 && cursor + 1 < size() ? get(cursor + 1) : null;
	}

	public String getOriginalURL() {
		return originalURL;
	}

	public void setOriginalURL(String originalURL) {
		this.originalURL = originalURL;
	}
}
