/*
 * Treats ids present as keys in a label map as special values and renders each one as its mapped
 * label, falling back to the id itself.
 */
package com.oblavel.codebeamer.servlet.bugs.dynchoices;

import java.util.HashMap;
import java.util.Map;

/**
 * Simple implementation of special value mapping
 */
public class LabelMapSpecialValueResolver implements ReferenceHandlerSupport.SpecialValueResolver {
    /**
     * Raw map from id to label text; its values must be Strings, or renderAsHTML fails on the
     * cast.
     */
    protected Map labelMap = new HashMap();

    public LabelMapSpecialValueResolver() {
    }

    public LabelMapSpecialValueResolver(Map labelMap) {
        // Keeps the given map itself, so later changes to it change this resolver's answers.
        this.labelMap = labelMap;
    }

    @Override
    public boolean isSpecialReferenceId(String id) {
        return labelMap.containsKey(id);
    }

    @Override
    public String renderAsHTML(String id) {
        final String text = (String)labelMap.get(id);
        // An id with no label, or one whose label is null, is rendered as the id unchanged.
        return text != null ? text : id;
    }

    @Override
    public String toString() {
        return "LabelMapSpecialValueResolver[" + labelMap + "]";
    }
}
