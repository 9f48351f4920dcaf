package com.oblavel.codebeamer.export.infrastructure.renderer.word.model;

/**
 * Name of a merge field as docx4j compares data field names: upper case, so names that differ
 * only in case are the same field (docx4j's DataFieldName hands its names over in this form).
 */
public class MergeFieldName {

    private final String name;

    public MergeFieldName(String name) {
        // Upper-casing here makes "item.name" and "ITEM.Name" equal keys; a null name throws.
        this.name = name.toUpperCase();
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof MergeFieldName && name.equals(((MergeFieldName) obj).name);
    }

    @Override
    public int hashCode() {
        // Hashes the upper-cased form, consistent with equals.
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
