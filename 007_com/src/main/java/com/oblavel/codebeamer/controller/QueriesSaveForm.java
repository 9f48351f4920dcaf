/*
 * Carries the values of a query save request as a mutable bean: ids, CbQL text, name, description,
 * flags and several JSON-encoded strings. Getters and setters only store and return values, except
 * that the ajax and duplicate getters turn a null Boolean into false. Two parse methods turn the
 * JSON strings for result fields and added permissions into typed lists, using an ObjectMapper the
 * caller passes in. Nothing is cached, so each call re-reads the string currently held.
 */
package com.oblavel.codebeamer.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.persistence.dto.CbQLResultFieldDto;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class QueriesSaveForm {
    private Integer queryId;
    private Integer overwriteQueryId;
    private String cbQl;
    private String name;
    private Boolean advanced;
    private Boolean ajax;
    private Boolean duplicate;
    private String description;
    private String errorMsg;
    /**
     * JSON array of string pairs, read by getParsedFields; each pair is a field id and an optional
     * tracker id.
     */
    private String fields;
    private String format;
    /**
     * JSON array of objects with projectId, roleId and access keys, read by
     * getParsedAddedPermission.
     */
    private String addedPermissions;

    private String logicString;
    private String logicSlicesString;
    private String extraInfoString;

    private String reportSelectorContainerId;
    //specify container save mode
    private boolean reportSelectorSaveMode = false;
    private Integer reportSelectorTrackerId;
    private Integer reportSelectorReleaseId;
    /**
     * Exposed as the bean property pair isPublic/setPublic; stays false when never set.
     */
    private boolean isPublic = false;

    public Integer getQueryId() {
        return queryId;
    }

    public void setQueryId(Integer queryId) {
        this.queryId = queryId;
    }

    public Integer getOverwriteQueryId() {
        return overwriteQueryId;
    }

    public void setOverwriteQueryId(Integer overwriteQueryId) {
        this.overwriteQueryId = overwriteQueryId;
    }

    public String getCbQl() {
        return cbQl;
    }

    public void setCbQl(String cbQl) {
        this.cbQl = cbQl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getAdvanced() {
        return advanced;
    }

    public void setAdvanced(Boolean advanced) {
        this.advanced = advanced;
    }

    /**
     * A missing ajax value counts as false, so callers get a primitive and never see null;
     * getDuplicate below follows the same rule.
     */
    public boolean getAjax() {
        return ajax != null && ajax.equals(Boolean.TRUE);
    }

    public void setAjax(Boolean ajax) {
        this.ajax = ajax;
    }

    public boolean getDuplicate() {
        return duplicate != null && duplicate.equals(Boolean.TRUE);
    }

    public void setDuplicate(Boolean duplicate) {
        this.duplicate = duplicate;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getFields() {
        return fields;
    }

    public void setFields(String fields) {
        this.fields = fields;
    }

    public String getAddedPermissions() {
        return addedPermissions;
    }

    public void setAddedPermissions(String addedPermissions) {
        this.addedPermissions = addedPermissions;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getFormat() {
        return format;
    }

    public String getLogicString() {
        return logicString;
    }

    public void setLogicString(String logicString) {
        this.logicString = logicString;
    }

    public String getLogicSlicesString() {
        return logicSlicesString;
    }

    public void setLogicSlicesString(String logicSlicesString) {
        this.logicSlicesString = logicSlicesString;
    }

    public String getExtraInfoString() {
        return extraInfoString;
    }

    public void setExtraInfoString(String extraInfoString) {
        this.extraInfoString = extraInfoString;
    }

    public String getReportSelectorContainerId() {
        return reportSelectorContainerId;
    }

    public void setReportSelectorContainerId(String reportSelectorContainerId) {
        this.reportSelectorContainerId = reportSelectorContainerId;
    }

    public boolean isReportSelectorSaveMode() {
        return reportSelectorSaveMode;
    }

    public void setReportSelectorSaveMode(boolean reportSelectorSaveMode) {
        this.reportSelectorSaveMode = reportSelectorSaveMode;
    }

    public Integer getReportSelectorTrackerId() {
        return reportSelectorTrackerId;
    }

    public void setReportSelectorTrackerId(Integer reportSelectorTrackerId) {
        this.reportSelectorTrackerId = reportSelectorTrackerId;
    }

    public Integer getReportSelectorReleaseId() {
        return reportSelectorReleaseId;
    }

    public void setReportSelectorReleaseId(Integer reportSelectorReleaseId) {
        this.reportSelectorReleaseId = reportSelectorReleaseId;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean aPublic) {
        isPublic = aPublic;
    }

    /**
     * Returns an empty list for a null or blank string; otherwise reads it as an array of string
     * arrays and makes one dto per inner array, in order. Element 0 must be a decimal integer
     * string and each inner array needs at least two elements, or the Integer conversion or the
     * indexing throws. For example [["3","12"],["7",null]] gives (3, 12) and (7, null).
     */
    public List<CbQLResultFieldDto> getParsedFields(ObjectMapper mapper) throws IOException {
        List<CbQLResultFieldDto> resultFields = new ArrayList<CbQLResultFieldDto>();
        if(StringUtils.isNotBlank(fields)){
            for(String[] fieldArr : mapper.readValue(fields, String[][].class)){
                Integer fieldId = Integer.valueOf(fieldArr[0]);
                // A JSON null in the second slot yields a null tracker id instead of a conversion
                // error.
                Integer customFieldTracker = fieldArr[1] != null ? Integer.valueOf(fieldArr[1]) : null;

                resultFields.add(new CbQLResultFieldDto(fieldId, customFieldTracker));
            }
        }

        return resultFields;
    }

    /**
     * Parses addedPermissions through the shared helper below.
     */
    public List<Integer[]> getParsedAddedPermission(ObjectMapper mapper) throws IOException {
        return getParsedPermission(addedPermissions, mapper);
    }

    /**
     * Each returned array holds projectId, roleId and access in that fixed order, so callers read
     * them by position. A null string, or exactly "[]", skips parsing and gives an empty list; any
     * other array is walked element by element. Values are read with asInt, so a non-numeric value
     * becomes 0, while an element lacking one of the three keys makes get return null and the
     * asInt call fails. Example: [{"projectId":5,"roleId":2,"access":1}] gives [5, 2, 1].
     */
    private List<Integer[]> getParsedPermission(String permissions, ObjectMapper mapper) throws IOException {
        List<Integer[]> result = new ArrayList<Integer[]>();

        // The literal check is only a shortcut; an empty array written with spaces is still parsed
        // and yields no entries.
        if(permissions != null && !permissions.equals("[]")){
            final JsonNode addedPermissionJson = mapper.readTree(permissions);

            for (Iterator<JsonNode> it = addedPermissionJson.iterator(); it.hasNext();) {
                JsonNode addPermissionObject = it.next();
                Integer projectId = addPermissionObject.get("projectId").asInt();
                Integer roleId = addPermissionObject.get("roleId").asInt();
                Integer access = addPermissionObject.get("access").asInt();
                result.add(new Integer[]{projectId, roleId, access});
            }
        }

        return result;
    }

}
