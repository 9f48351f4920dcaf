/*
 * Holds one mapping from a DTO property to an index field, together with its boost, storage,
 * indexing, expression, sort flag and optional Lucene field type. Setters return the object itself
 * so calls can be chained.
 */
package com.oblavel.codebeamer.search;

import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;

/**
 * Simple bean to hold the properties of a property-field mapping. 
 */
public class PropertyFieldAssignment {

	private String property;
	private String field;
	/**
	 * Defaults are boost 1, not stored, analyzed, and expression ".*".
	 */
	private float boost = 1f;
	private Field.Store store = Field.Store.NO;
	private Field.Index indexing = Field.Index.ANALYZED;
	private String expression = ".*";

	private boolean sort = false;
	private FieldType fieldType = null;

	public PropertyFieldAssignment() {
	}

	/**
	 * Copies every field, including sort and fieldType; PropertiesToFieldsCollector uses it to
	 * append an entry without changing the loaded one.
	 */
	PropertyFieldAssignment(PropertyFieldAssignment other) {
		this.property = other.property;
		this.field = other.field;
		this.boost = other.boost;
		this.store = other.store;
		this.indexing = other.indexing;
		this.expression = other.expression;
		this.sort = other.sort;
		this.fieldType = other.fieldType;
	}

	public String getProperty() {
		return property;
	}

	public PropertyFieldAssignment setProperty(String property) {
		this.property = property;
		return this;
	}

	public String getField() {
		return field;
	}

	public PropertyFieldAssignment setField(String field) {
		this.field = field;
		return this;
	}

	public float getBoost() {
		return boost;
	}

	public PropertyFieldAssignment setBoost(float boost) {
		this.boost = boost;
		return this;
	}

	public Field.Store getStore() {
		return store;
	}

	public PropertyFieldAssignment setStore(Field.Store store) {
		this.store = store;
		return this;
	}

	public Field.Index getIndexing() {
		return indexing;
	}

	public PropertyFieldAssignment setIndexing(Field.Index indexing) {
		this.indexing = indexing;
		return this;
	}

	public String getExpression() {
		return expression;
	}

	public PropertyFieldAssignment setExpression(String expression) {
		// A null or blank expression is ignored and the previous one kept; otherwise the trimmed
		// text is stored.
		if (expression != null) {
			if (expression.trim().length()!=0)
				this.expression = expression.trim();
		}

		return this;
	}

	public FieldType getFieldType(){
		// An explicitly set field type wins; otherwise one is derived from store and indexing with
		// no term vectors, e.g. Store.NO with ANALYZED gives an unstored, analyzed type.
		if(fieldType != null)
			return fieldType;
		else{
			return Field.translateFieldType(store, indexing, Field.TermVector.NO);
		}
	}

	public PropertyFieldAssignment setFieldType(FieldType fieldType) {
		this.fieldType = fieldType;
		return this;
	}

	public boolean isSort() {
		return sort;
	}

	public PropertyFieldAssignment setSort(boolean sort) {
		this.sort = sort;
		return this;
	}

	@Override
	public String toString() {
		// Leaves out expression, sort and field type.
		return getProperty() + ", " + getField() + ", " + Float.toString(getBoost()) + ", [" + getStore().toString() + ", " + getIndexing().toString() + "]";
	}
}
