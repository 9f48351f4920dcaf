/*
 * Backs a page that edits per-role field permissions of a tracker, either tracker-wide or for one
 * status. getPermissions reloads the layout and the permission rows, fills lookup tables and
 * returns field rows sorted by order_by and ascend. Visible and editable pairs are stored as
 * "labelId,roleId" strings, while onlyVisible, required and default values are keyed by label id.
 * The status and option list getters share a cache of choice options, which reset clears along
 * with the permission tables each time Struts reuses the form.
 */
package com.oblavel.codebeamer.servlet.bugs;

import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dao.WorkflowTransitionDao;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerLayoutDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.WorkflowTransitionDaoImpl;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;
import com.oblavel.codebeamer.utils.DateChoice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.util.LabelValueBean;

public class RoleTrackerFieldPermissionForm extends ActionForm {
    /**
     * These static singletons are shared by every instance of the form.
     */
    private static final WorkflowTransitionDao workflowTransitionDao = WorkflowTransitionDaoImpl.getInstance();
    private static final TrackerManager trackerManager = TrackerManager.getInstance();
    private static final TrackerLayoutDao trackerLayoutDao = TrackerLayoutDaoImpl.getInstance();
    private static final TrackerDao trackerDao = TrackerDaoImpl.getInstance();

    private String tracker_id = null;
    /**
     * It is set to -1 when the tracker has no template.
     */
    private int template_id = -1;
    private boolean resetAvailable = false;

    /**
     * Null selects the tracker-wide layout and permissions; the setter trims blank input to null.
     */
    private String statusId = null; // the status is not mandatory

    /**
     * This is the key of each row map that DataComparator compares, for example "layout_offset" or
     * "label_text".
     */
    private String order_by = "layout_offset";
    private boolean ascend = true;

    // if label and role id is in the list, it means it is editable/visible,
    // unless onlyVisibleTable is there and only_visible==true
    private List<String> editableTable = new ArrayList<String>();
    private List<String> visibleTable = new ArrayList<String>();
    /**
     * It holds ids of fields marked required that are also editable at all.
     */
    private Set<Integer> requiredTable = new HashSet<Integer>();

    // if label is mapped to true, it means it is visible only, not editable
    private Map<Integer, Boolean> onlyVisibleTable = new HashMap<Integer, Boolean>();

    // default values, keyed by label id
    private Map<Integer, String> defaultValue = new HashMap<Integer, String>();

    /**
     * Loaded lazily by getStatusList or getChoiceFieldList, and set back to null by reset.
     */
    private Map<Integer, Map<Object, TrackerChoiceOptionDto>> trackerLabelChoices = null;

    private ReferenceHandlerSupport referenceHandlerSupport = new ReferenceHandlerSupport();

    /**
     * Needs tracker_id to be numeric and to name an existing tracker, and it also updates
     * template_id and resetAvailable as side effects.
     */
    private List<Map<String, Object>> fetchData() {
          List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
          Map<String, Object> record = null;

          TrackerDto tracker = trackerDao.findById(new Integer(tracker_id));
          Integer stid = getStatusIdInteger();
          setTemplate_id(tracker.getTemplateId() != null ? tracker.getTemplateId().intValue() : -1);
          setResetAvailable(tracker.isCategory() || tracker.isUsingWorkflow());

          TrackerLayoutDto layout = trackerLayoutDao.findByTrackerAndStatusAndRoles(tracker.getId(), stid, null, null);
          if (layout != null && layout.getFields() != null) {
              for (TrackerLayoutLabelDto fld: layout.getFields()) {
                  // Whether a field is only visible depends on its id alone, not on any role.
                  boolean onlyVisible = !TrackerLayoutLabelDto.isEditableAtAll(fld.getId());
                  onlyVisibleTable.put(fld.getId(), onlyVisible);
                  // A required flag is ignored for fields that can never be edited.
                  if (!onlyVisible && Boolean.TRUE.equals(fld.getRequired())) {
                      requiredTable.add(fld.getId());
                  }

                  // A blank default removes any stored entry for this label.
                  setDefaultValue(fld.getId().toString(), fld.getDefaultValue());

                  // store in the result list
                  record = new HashMap<String, Object>(8);
                  record.put("label_id", fld.getId());
                  record.put("label_text", fld.getLabel());
                  record.put("layout_offset", fld.getOffset());
                  record.put("choiceField", fld.isChoiceField() || fld.getInputType() == 3);
                  record.put("labelDto", fld);
                  // Ids 76, 77 and 79 fall through to the end of the switch, and other rows get no
                  // "dependencyField" key at all rather than FALSE.
                  switch(fld.getId()) {
                     case 76:
                     case 77:
                     case 79:
                        record.put("dependencyField", Boolean.TRUE);
                  }
                  result.add(record);
              }

              // initialize the reference handler
              referenceHandlerSupport.getFieldReferenceData().clear();
              referenceHandlerSupport.loadReferencesFromLabelDefaults(tracker.getId(), layout.getFields());
          }

          // Each permission row is one field and role pair; fields missing from the layout have no
          // onlyVisible entry and are treated as editable.
          Collection<TrackerLayoutLabelDto> perms = trackerLayoutDao.findPermissionsByTracker(tracker.getId(), stid);
          for (TrackerLayoutLabelDto fld: perms) {
              Boolean ov = onlyVisibleTable.get(fld.getId());
              boolean onlyVisible = Boolean.TRUE.equals(ov);

              boolean visible = Boolean.TRUE.equals(fld.getVisible());
              boolean editable = Boolean.TRUE.equals(fld.getEditable());

              // For example, field 5 with role 3 gives "5,3".
              String idx = fld.getId() + "," + fld.getRoleId();

              if (visible) {
                  visibleTable.add(idx);
              }

              // Visible and editable are recorded independently, so a pair can be editable without
              // being listed as visible.
              if (!onlyVisible && editable) {
                  editableTable.add(idx);
              }
          }

         Collections.sort(result, new DataComparator());
         return result;
   }

   /**
    * The first value's type picks the mode: numbers are compared as int differences and everything
    * else as strings ignoring case, with null read as 0 or "". For example, offsets 10 and 3 give
    * 7, which DESC turns into -7.
    */
   class DataComparator implements Comparator<Map<String, Object>> {
       public int compare(Map<String, Object> d1, Map<String, Object> d2) {
           Object v1 = d1.get(order_by);
           Object v2 = d2.get(order_by);

           int cmp = 0;
           if (v1 instanceof Number) {
               int i1 = v1 == null ? 0: ((Number) v1).intValue();
               int i2 = v2 == null ? 0: ((Number) v2).intValue();
               cmp = i1 - i2;
           }
           else {
               String s1 = v1 == null ? "" : v1.toString();
               String s2 = v2 == null ? "" : v2.toString();
               cmp = s1.compareToIgnoreCase(s2);
           }

           return ascend||cmp==0 ? cmp : -cmp;
       }
   }

   public List<Map<String, Object>> getPermissions() {
       // Each call queries the database again and adds to the permission tables; only reset clears
       // editable, visible, onlyVisible and requiredTable, while defaultValue keeps its
       // entries.
       List<Map<String, Object>> result = fetchData();
       return result;
   }

   public int getTemplate_id() {
       return template_id;
   }

   public void setTemplate_id(int id) {
       this.template_id = id;
   }

   public String getTracker_id() {
       return tracker_id;
   }

   public void setTracker_id(String id) {
       this.tracker_id = id;
   }

   public String getOrder_by() {
       return order_by;
   }

   public void setAscend(String s) {
       // Any text other than "ASC" in any case means descending, and a null argument throws.
       ascend = s.equalsIgnoreCase("ASC");
   }

   public String getAscend() {
       return ascend? "ASC": "DESC";
   }

   public void setOrder_by(String ob) {
       order_by = ob;
   }

   public List<String> getEditable() {
       return editableTable;
   }
   public List<String> getVisible() {
       return visibleTable;
   }
   public List<Integer> getRequired() {
       // This returns a copy in HashSet order, so changing it does not touch requiredTable.
       return new ArrayList<Integer>(requiredTable);
   }

   public Map<Integer, Boolean> getOnlyVisible() {
       return onlyVisibleTable;
   }

   /**
    * It always reports false, so the select-all box starts unchecked.
    */
   public boolean getSelect_all() {
       return false;
   }

   /**
    * The first option is "--" with an empty value; then one option follows for each Integer-keyed
    * status choice. Disabled is set like this: in workflow trackers a status is disabled unless
    * some transition leads to it; otherwise every status is disabled unless the tracker is a
    * category, where only statuses whose visible flag is FALSE are disabled.
    */
   public List<Map<String, Object>> getStatusList() {
       List<Map<String, Object>> statusList = new ArrayList<Map<String,Object>>();
       {
           // add the "--" value
           Map<String, Object> emptyStatus = new HashMap<String, Object>(4);
           emptyStatus.put("name", "--");
           emptyStatus.put("value", "");
           emptyStatus.put("disabled", Boolean.FALSE);
           statusList.add(emptyStatus);
       }
       TrackerDto tracker = trackerDao.findById(new Integer(getTracker_id()));
       if (tracker != null) {

           // If no transitions are found this stays empty, so every status of a workflow tracker
           // ends up disabled.
           Set<Integer> transitionTargetNodes = Collections.<Integer>emptySet();
           if (tracker.isUsingWorkflow()) {
               List<WorkflowTransitionDto> transitions = workflowTransitionDao.findByTrackerId(tracker.getId());
               if (transitions != null && !transitions.isEmpty()) {
                   transitionTargetNodes = new HashSet<Integer>(transitions.size());
                   for (WorkflowTransitionDto wt : transitions) {
                       transitionTargetNodes.add(wt.getToStatusId());
                   }
               }
           }

           // add the status options
           if (trackerLabelChoices == null) {
               // Cached until reset, and shared with getChoiceFieldList.
               trackerLabelChoices = trackerManager.getTrackerChoiceOptions(tracker);
           }
           Map<Object, TrackerChoiceOptionDto> statusMap = trackerLabelChoices.get(TrackerItemFieldHandler.STATUS_LABEL_ID);
           if (statusMap != null && !statusMap.isEmpty()) {
               for (Map.Entry<Object, TrackerChoiceOptionDto> entry: statusMap.entrySet()) {
                   if (entry.getKey() instanceof Integer) {
                       TrackerChoiceOptionDto status = entry.getValue();
                       Boolean disabled = Boolean.FALSE;
                       if (tracker.isUsingWorkflow()) {
                           disabled = !transitionTargetNodes.contains(status.getId());
                       }
                       else if (!tracker.isCategory() || Boolean.FALSE.equals(status.isVisible())) {
                           disabled = Boolean.TRUE;
                       }
                       Map<String, Object> choice = new HashMap<String, Object>(4);
                       choice.put("name", status.getName());
                       choice.put("value", status.getId());
                       choice.put("disabled", disabled);
                       statusList.add(choice);
                   }
               }
           }
           // This repeats the resetAvailable rule of fetchData, so the flag is set even when
           // permissions are not loaded.
           setResetAvailable(tracker.isCategory() || tracker.isUsingWorkflow());
       }
       return statusList;
   }

   public String getStatusId() {
       return statusId;
   }

   public void setStatusId(String statusId) {
       this.statusId = StringUtils.trimToNull(statusId);
   }

   /** util method to get the status id as an Integer */
   public Integer getStatusIdInteger() {
       Integer _statusId = null;
       String statusId_string = StringUtils.trimToNull(getStatusId());
       if (statusId_string != null) {
           // A non-numeric status id throws NumberFormatException here.
           _statusId = new Integer(statusId_string);
       }
       return _statusId;
   }

   public boolean isResetAvailable() {
       // Reset is offered only while no status is selected.
       return resetAvailable && statusId == null;
   }

   public void setResetAvailable(boolean resetAvailable) {
       this.resetAvailable = resetAvailable;
   }

   public String getDefaultValue(String key) {
       // The key must be numeric; null means no default is stored for that label.
       String defValue = defaultValue.get(new Integer(key));
       return defValue;
   }

   public void setDefaultValue(String key, String value) {
       String str = StringUtils.trimToNull(value);
       if (str != null) {
           // For example " x " is stored as " x ", while "  " removes the entry.
           defaultValue.put(new Integer(key), value);    // note here it is the original value passed
       } else {
           defaultValue.remove(new Integer(key));
       }
   }

   public List<LabelValueBean> getBooleanValueOptions() {
       List<LabelValueBean> values = new ArrayList<LabelValueBean>(3);
       // add the --- value
       values.add(new LabelValueBean("--", ""));
       values.add(new LabelValueBean(Boolean.TRUE.toString(), Boolean.TRUE.toString()));
       values.add(new LabelValueBean(Boolean.FALSE.toString(), Boolean.FALSE.toString()));

       return values;
   }

   public List<LabelValueBean> getDefaultValueOptions(String key) {
       List<LabelValueBean> values = new ArrayList<LabelValueBean>();
       // add the --- value
       values.add(new LabelValueBean("--", ""));
       // The key must parse as an int, otherwise NumberFormatException is thrown.
       int labelId = Integer.parseInt(key);
       if (TrackerLayoutLabelDto.isChoiceField(labelId)) {
           getChoiceFieldList(values, new Integer(labelId));
       }
       else {
           // it is a date field
           for(DateChoice option : DateChoice.getOptions()) {
              values.add(new LabelValueBean(option.getLabel(), option.getId().toString()));
           }
       }
       return values;
   }

   private void getChoiceFieldList(List<LabelValueBean> result, Integer label_id) {
       if (label_id != null) {
           if (trackerLabelChoices == null) {
               // When the cache is empty it is filled from a TrackerDto built from the tracker id
               // alone.
               trackerLabelChoices = trackerManager.getTrackerChoiceOptions(new TrackerDto(new Integer(getTracker_id()), null));
           }
           Map<Object, TrackerChoiceOptionDto> labelChoices = trackerLabelChoices.get(label_id);
           if (labelChoices != null) {
               for (Map.Entry<Object, TrackerChoiceOptionDto> entry: labelChoices.entrySet()) {
                   if (entry.getKey() instanceof Integer) {
                       TrackerChoiceOptionDto choice = entry.getValue();
                       // Only choices whose visible flag is TRUE are listed, so a null flag
                       // excludes a choice, unlike the status list, where only FALSE disables it.
                       if (Boolean.TRUE.equals(choice.isVisible())) {
                           result.add(new LabelValueBean(choice.getName(), choice.getId().toString()));
                       }
                   }
               }
           }
       }
   }

   @Override
   public void reset(ActionMapping mapping, HttpServletRequest request) {
       // Clearing these tables and the choice cache before Struts populates the form stops values
       // from an earlier request from merging into the next getPermissions call.
       super.reset(mapping, request);
       editableTable.clear();
       visibleTable.clear();
       onlyVisibleTable.clear();
       requiredTable.clear();
       trackerLabelChoices = null;
       referenceHandlerSupport.processRequest(request);
   }

   public ReferenceHandlerSupport getReferenceHandlerSupport() {
       return referenceHandlerSupport;
   }
}
