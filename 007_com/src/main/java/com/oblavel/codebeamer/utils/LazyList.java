package com.oblavel.codebeamer.utils;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.Factory;
import org.apache.commons.collections.FactoryUtils;

/**
 * A list that creates its elements on demand: getting an element beyond the end of the list, or
 * an element that is null, creates it with the factory (the list grows as needed). This suits
 * binding indexed form fields.
 */
public class LazyList<E> extends AbstractList<E> {

	private final List<E> list;
	private final Factory factory;

	/**
	 * A list whose elements not yet set are null.
	 */
	public LazyList() {
		this(new ArrayList<E>(), FactoryUtils.nullFactory());
	}

	/**
	 * @param list the list to store the elements in
	 * @param factory creates the missing elements
	 */
	public LazyList(List<E> list, Factory factory) {
		this.list = list;
		this.factory = factory;
	}

	@Override
	@SuppressWarnings("unchecked")
	public E get(int index) {
		// Reading beyond the end pads the list with nulls, so get changes size(). A negative index
		// still throws.
		while (list.size() <= index) {
			list.add(null);
		}
		E element = list.get(index);
		// Null slots, whether padded or set, are filled by the factory. With the default null
		// factory they stay null.
		if (element == null) {
			element = (E) factory.create();
			list.set(index, element);
		}
		return element;
	}

	@Override
	public int size() {
		return list.size();
	}

	@Override
	public E set(int index, E element) {
		// set and add do not grow the list: an index beyond size() throws as the backing list
		// does.
		return list.set(index, element);
	}

	@Override
	public void add(int index, E element) {
		list.add(index, element);
	}

	@Override
	public E remove(int index) {
		return list.remove(index);
	}
}
