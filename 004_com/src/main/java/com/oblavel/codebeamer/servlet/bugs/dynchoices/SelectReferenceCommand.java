/*
 * Holds the settings for choosing references for one tracker field: the tracker, field, item,
 * status and transition ids, the HTML id and field name, the selected ids, and display options
 * such as forced multi-select, an unset entry and a label map. Plain setters and getters store the
 * values. The derived getters parse selectedItems as a comma-separated list and decode labelMap
 * with LabelMapEncoder on each call, caching nothing.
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

public class SelectReferenceCommand {

  private Integer tracker_id = null;
  private Integer labelId = null;
  private Integer task_id;
  private Integer status_id;
  private Integer transition_id;

  private String htmlId;
  private String fieldName;
  /**
   * Comma-separated ids, e.g. "3,5"; getSelectedItemList parses it anew on each call.
   */
  private String selectedItems;
  private boolean optionNameKey;
  private boolean forceMultiSelect = false;
  private String setToDefaultLabel = null;
  private String defaultValue = null;
  /**
   * Encoded text that getLabelTranslationMap decodes into a map.
   */
  private String labelMap = null;
  /**
   * A class name kept as text; nothing here loads or checks it.
   */
  private String specialValueResolver;
  /**
   * Defaults to the empty string, while unsetValue, defaultValue, setToDefaultLabel and labelMap
   * default to null.
   */
  private String emptyValue = "";
  private boolean showUnset = false;
  /**
   * When this token appears among the selected ids, isUnsetSelected returns true.
   */
  private String unsetValue = null;

  /**
   * This contains all of the values which should be visible as search items.
   */
  private String searchItem[] = null;
  /**
   * The content of the following array will be visible on the reference list.
   */
  private String[] visibleItem = null;

  public Integer getTracker_id()
  {
    return this.tracker_id;
  }

  public void setTracker_id(Integer tracker_id) {
    this.tracker_id = tracker_id;
  }

  public Integer getLabelId() {
    return this.labelId;
  }

  public void setLabelId(Integer labelId) {
    this.labelId = labelId;
  }

  public Integer getTask_id() {
    return this.task_id;
  }

  public void setTask_id(Integer taskId) {
    this.task_id = taskId;
  }

  public Integer getStatus_id() {
    return this.status_id;
  }

  public void setStatus_id(Integer status_id) {
    this.status_id = status_id;
  }

  public Integer getTransition_id() {
    return this.transition_id;
  }

  public void setTransition_id(Integer transitionId) {
    this.transition_id = transitionId;
  }

  public String getSelectedItems() {
    return this.selectedItems;
  }

  public void setSelectedItems(String selectedItems) {
    this.selectedItems = selectedItems;
  }

  /**
   * Returns a new mutable list on each call. split drops empty tokens, so "3,,5" gives ["3", "5"],
   * and an empty string gives an empty mutable list. A null selectedItems gives the shared
   * immutable empty list, which must not be modified.
   */
  public List<String> getSelectedItemList() {
    if (this.selectedItems == null) {
      return Collections.EMPTY_LIST;
    }
    return new ArrayList(Arrays.asList(StringUtils.split(this.selectedItems, ",")));
  }

  /**
   * Maps each selected id to itself as a lookup by id; duplicate ids collapse into one entry.
   */
  public Map<String, String> getSelectedItemMap() {
    Map map = new HashMap();
    for (String item : getSelectedItemList()) {
      map.put(item, item);
    }
    return map;
  }

  public boolean isOptionNameKey() {
    return this.optionNameKey;
  }

  public void setOptionNameKey(boolean optionNameKey) {
    this.optionNameKey = optionNameKey;
  }

  public boolean isForceMultiSelect() {
    return this.forceMultiSelect;
  }

  public void setForceMultiSelect(boolean forceMultiSelect) {
    this.forceMultiSelect = forceMultiSelect;
  }

  public String getSetToDefaultLabel() {
    return this.setToDefaultLabel;
  }

  public void setSetToDefaultLabel(String setToDefaultLabel) {
    this.setToDefaultLabel = setToDefaultLabel;
  }

  public String getDefaultValue() {
    return this.defaultValue;
  }

  public void setDefaultValue(String defaultValue) {
    this.defaultValue = defaultValue;
  }

  public String getLabelMap()
  {
    return this.labelMap;
  }

  public void setLabelMap(String labelMap)
  {
    this.labelMap = labelMap;
  }

  /**
   * Decodes anew on each call. A blank labelMap gives null, so a caller passing the result to
   * ReferenceHandlerSupport.createSpecialValueResolver(Map, String) gets the resolver built from
   * the class name.
   */
  public Map<String, String> getLabelTranslationMap() {
    if (StringUtils.isNotBlank(this.labelMap)) {
      return new LabelMapEncoder().decodeLabelMap(this.labelMap);
    }
    return null;
  }

  public String getSpecialValueResolver()
  {
    return this.specialValueResolver;
  }
  public void setSpecialValueResolver(String specialValueResolver) {
    this.specialValueResolver = specialValueResolver;
  }

  public String getEmptyValue() {
    return this.emptyValue;
  }

  public void setEmptyValue(String emptyValue) {
    this.emptyValue = emptyValue;
  }

  public final boolean isShowUnset()
  {
    return this.showUnset;
  }

  public final void setShowUnset(boolean showUnset)
  {
    this.showUnset = showUnset;
  }

  public final String getUnsetValue()
  {
    return this.unsetValue;
  }

  public final void setUnsetValue(String unsetValue)
  {
    this.unsetValue = unsetValue;
  }

  /**
   * False when unsetValue is null, since split never yields null entries. It is also false when
   * nothing is selected.
   */
  public boolean isUnsetSelected()
  {
    return getSelectedItemList().contains(this.unsetValue);
  }

  public String[] getSearchItem()
  {
    return this.searchItem;
  }

  public void setSearchItem(String[] searchItem)
  {
    this.searchItem = searchItem;
  }

  public String[] getVisibleItem()
  {
    return this.visibleItem;
  }

  public void setVisibleItem(String[] visibleItem)
  {
    this.visibleItem = visibleItem;
  }

  public String getHtmlId() {
    return this.htmlId;
  }

  public void setHtmlId(String htmlId) {
    this.htmlId = htmlId;
  }

  public String getFieldName() {
    return this.fieldName;
  }

  public void setFieldName(String fieldName) {
    this.fieldName = fieldName;
  }

  /**
   * Lists every field by reflection, including both arrays.
   */
  public String toString()
  {
    return ReflectionToStringBuilder.toString(this);
  }

}
