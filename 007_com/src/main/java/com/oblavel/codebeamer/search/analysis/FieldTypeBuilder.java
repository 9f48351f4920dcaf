/*
 * Fluent builder turning two flags into a Lucene FieldType through the deprecated Store/Index
 * translation, always with no term vectors. The defaults are unstored and analyzed.
 */
package com.oblavel.codebeamer.search.analysis;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;

public class FieldTypeBuilder {
    boolean store = false;
    boolean analyzed = true;

    public FieldTypeBuilder store(boolean _store) {
        store = _store;
        return this;
    }

    public FieldTypeBuilder analyzed(boolean _analyzed) {
        analyzed = _analyzed;
        return this;
    }

    @SuppressWarnings("deprecation")
	public FieldType build() {
        Field.Store _store = store ? Field.Store.YES : Field.Store.NO;
        Field.Index _analyzed = analyzed ? Field.Index.ANALYZED : Field.Index.NOT_ANALYZED;
        // Example: store(true).analyzed(false) maps to Store.YES and Index.NOT_ANALYZED, as used
        // for the user id field.
        FieldType fieldType = Field.translateFieldType(_store, _analyzed, Field.TermVector.NO);

        return fieldType;
    }
    
    @Override
    public String toString() {
        // Reflection prints both flags.
        return ReflectionToStringBuilder.toString(this);
    }
}
