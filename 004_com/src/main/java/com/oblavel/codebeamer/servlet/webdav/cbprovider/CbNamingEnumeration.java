/*
 * Array-backed NamingEnumeration that hands out elements in array order; a null array behaves as
 * empty.
 */
package com.oblavel.codebeamer.servlet.webdav.cbprovider;

import javax.naming.NamingEnumeration;

class CbNamingEnumeration<T> implements NamingEnumeration<T> {

	private int pos = 0;

	private int size;

	private T objects[];

	public CbNamingEnumeration(final T[] objects) {
		this.size = objects != null ? objects.length : 0;
		this.objects = objects;
	}

	public boolean hasMoreElements() {
		return hasMore();
	}

	public boolean hasMore() {
		return pos < size;
	}

	public T next() {
		// Past the end it returns null instead of throwing.
		return pos < size ? objects[pos++] : null;
	}

	public T nextElement() {
		return next();
	}

	public void close() {
		// After close, hasMore stays false.
		pos = 0;
		size = 0;
		objects = null;
	}

}
