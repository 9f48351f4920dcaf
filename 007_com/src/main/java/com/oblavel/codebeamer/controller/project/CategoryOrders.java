package com.oblavel.codebeamer.controller.project;

import java.util.ArrayList;
import java.util.List;

/**
 * Convenience DTO to store the reordered categories and working sets
 */
public class CategoryOrders {
	/**
	 * Category name list, for instance "test", "default" etc.
	 */
	private List<String> categories = new ArrayList<String>();

	/**
	 * Working set IDs.
	 */
	private List<Integer> workingSets = new ArrayList<Integer>();

	/**
	 * Starts with empty, non-null lists.
	 */
	public CategoryOrders() {
	}

	/**
	 * Keeps the caller's lists themselves, not copies, so later changes by the caller show
	 * through; null arguments are stored as null.
	 */
	public CategoryOrders(List<String> categories, List<Integer> workingSets) {
		this.categories = categories;
		this.workingSets = workingSets;
	}

	public final List<Integer> getWorkingSets() {
		return workingSets;
	}

	public final List<String> getCategories() {
		return categories;
	}

	public final void setCategories(List<String> categories) {
		this.categories = categories;
	}

	public final void setWorkingSets(List<Integer> workingSets) {
		this.workingSets = workingSets;
	}
}
