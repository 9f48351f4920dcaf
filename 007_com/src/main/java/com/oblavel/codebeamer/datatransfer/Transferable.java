package com.oblavel.codebeamer.datatransfer;

import java.io.Serializable;

/**
 * Content that can be put on the {@link Clipboard}, e.g. a selection of tracker items or documents.
 *
 * @param <T> the type of the transferred data
 */
@SuppressWarnings("serial")
public abstract class Transferable<T> implements Serializable {

	/**
	 * Transient, so it is not serialized and is null after deserialization until setClipboard is
	 * called again.
	 */
	private transient Clipboard clipboard;

	/**
	 * @return true if there is nothing to transfer
	 */
	public abstract boolean isEmpty();

	/**
	 * @return true if the object is part of the transferred data
	 */
	public abstract boolean contains(Object object);

	/**
	 * @return the transferred data, or null if there is none
	 */
	public abstract T getTransferData();

	/**
	 * @return the clipboard this content was put on, or null
	 */
	public Clipboard getClipboard() {
		return clipboard;
	}

	public void setClipboard(Clipboard clipboard) {
		this.clipboard = clipboard;
	}
}
