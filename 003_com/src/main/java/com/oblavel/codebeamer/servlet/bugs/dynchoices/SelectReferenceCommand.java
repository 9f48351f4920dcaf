/*
 * Carries the settings and current selection of a reference selector field, on top of the tracker,
 * label and association-type ids it inherits. The selection arrives as one comma-separated string:
 * getSelectedItemList splits it, and the map and isUnsetSelected helpers build on that list. The
 * label map also arrives encoded, and getLabelTranslationMap decodes it on demand.
 */
package com.oblavel.codebeamer.servlet.bugs.dynchoices;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;

public class SelectReferenceCommand extends ReferenceTypesCommand {
    
    private String htmlId;
    private String fieldName;

    /**
     * Comma-separated selected values, kept as sent; null means nothing is selected.
     */
    private String selectedItems;
    private boolean forceMultiSelect = false;

    private String setToDefaultLabel = null;

    private String defaultValue = null;

    private String labelMap = null;

    private String specialValueResolver;

    private String emptyValue = "";

    private boolean showUnset = false;

    /**
     * Value that stands for the unset choice in the selection; isUnsetSelected compares against
     * it.
     */
    private String unsetValue = null;

    private String[] searchItem = null;

    private String[] visibleItem = null;
    
    public String getSelectedItems() {
        return selectedItems;
    }

    public void setSelectedItems(String selectedItems) {
        this.selectedItems = selectedItems;
    }

    /**
     * Splits on commas with StringUtils.split, which drops empty tokens and does not trim. "a,,b"
     * gives [a, b], and "a, b" gives [a, " b"]. A null string returns the shared immutable empty
     * list; otherwise each call returns a new modifiable list.
     */
    public List<String> getSelectedItemList() {
        if( selectedItems == null) {
            return Collections.EMPTY_LIST; 
        }
        return new ArrayList<String>(Arrays.asList(StringUtils.split(selectedItems, ",")));        
    }

    /**
     * Maps each selected value to itself so a view can test membership by key; duplicate values
     * collapse to one entry.
     */
    public Map<String, String> getSelectedItemMap() {
        Map<String, String> map = new HashMap<String, String>();
        for( String item : getSelectedItemList()) {
            map.put(item, item);
        }
        return map;
    }

    public boolean isForceMultiSelect() {
        return forceMultiSelect;
    }

    public void setForceMultiSelect(boolean forceMultiSelect) {
        this.forceMultiSelect = forceMultiSelect;
    }

    public String getSetToDefaultLabel() {
        return setToDefaultLabel;
    }

    public void setSetToDefaultLabel(String setToDefaultLabel) {
        this.setToDefaultLabel = setToDefaultLabel;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getLabelMap() {
        return labelMap;
    }

    public void setLabelMap(String labelMap) {
        this.labelMap = labelMap;
    }
    
    /**
     * Decodes labelMap anew with a fresh LabelMapEncoder on each call, and returns null rather
     * than an empty map when labelMap is blank.
     */
    public Map<String, String> getLabelTranslationMap() {
        if( StringUtils.isNotBlank(labelMap)) {
            return new LabelMapEncoder().decodeLabelMap(this.labelMap);
        } else {
            return null;
        }
    }
    
    public String getSpecialValueResolver() {
        return specialValueResolver;
    }

    public void setSpecialValueResolver(String specialValueResolver) {
        this.specialValueResolver = specialValueResolver;
    }

    public String getEmptyValue() {
        return emptyValue;
    }

    public void setEmptyValue(String emptyValue) {
        this.emptyValue = emptyValue;
    }

    public final boolean isShowUnset() {
        return showUnset;
    }

    public final void setShowUnset(boolean showUnset) {
        this.showUnset = showUnset;
    }

    public final String getUnsetValue() {
        return unsetValue;
    }

    public final void setUnsetValue(String unsetValue) {
        this.unsetValue = unsetValue;
    }

    /**
     * The split list never holds null, so a null unsetValue always gives false.
     */
    public boolean isUnsetSelected() {
        return getSelectedItemList().contains(unsetValue);
    }

    public String[] getSearchItem() {
        return searchItem;
    }

    public void setSearchItem(String[] searchItem) {
        this.searchItem = searchItem;
    }

    public String[] getVisibleItem() {
        return visibleItem;
    }

    public void setVisibleItem(String[] visibleItem) {
        this.visibleItem = visibleItem;
    }

    public String getHtmlId() {
        return htmlId;
    }

    public void setHtmlId(String htmlId) {
        this.htmlId = htmlId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this);
    }
    
}
