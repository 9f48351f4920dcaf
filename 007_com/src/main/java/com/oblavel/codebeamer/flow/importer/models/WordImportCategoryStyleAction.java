package com.oblavel.codebeamer.flow.importer.models;

/**
 * An action that imports the matching paragraphs as items of a category. The id is always 4, and
 * categoryId is null when built with the no-argument constructor.
 */
public class WordImportCategoryStyleAction extends WordImportStyleAction {

	private Integer categoryId;

	public WordImportCategoryStyleAction() {
		super(4, "import_as_category");
	}

	public WordImportCategoryStyleAction(Integer categoryId) {
		// Chains to the no-argument constructor so id and name are set in one place.
		this();
		this.categoryId = categoryId;
	}

	public Integer getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(Integer categoryId) {
		this.categoryId = categoryId;
	}
}
