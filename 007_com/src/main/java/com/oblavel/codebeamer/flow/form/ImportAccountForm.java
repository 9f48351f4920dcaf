/*
 * Holds the settings and results of an account import: the group, default user type and status to
 * apply, the user types and groups to choose from, whether to send emails, and three lists of
 * accounts. The constructor seeds the inherited field list with the account import fields. Before
 * the inherited normalization runs, every numeric cell value is turned into an int. Excel and
 * Excel CSV uploads are accepted.
 */
package com.oblavel.codebeamer.flow.form;

import com.oblavel.codebeamer.flow.importer.FileFormat;
import com.oblavel.codebeamer.flow.importer.ImportAccountField;
import com.oblavel.codebeamer.flow.importer.ImportField;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.DescribeableDto;
import com.oblavel.codebeamer.struts.LabelValueBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ImportAccountForm extends ImportForm<ImportField, UserDto> {

    /**
     * The three account lists start empty and no member here replaces them, so callers fill them
     * through the references the getters return.
     */
    private List<UserDto> importedAccounts = new ArrayList<UserDto>();
    private List<UserDto> updatedAccounts = new ArrayList<UserDto>();
    private List<UserDto> errorAccounts = new ArrayList<UserDto>();

    private List<LabelValueBean> userTypes;
    private List<DescribeableDto> userGroups;

    private Integer groupId;
    private String defaultUserType;
    private String defaultStatus;

    private boolean sendEmails = false;

    /**
     * Appends every account field to the field list inherited from the base form, which the base
     * constructor has already run before this line.
     */
    public ImportAccountForm() {
        getFieldList().addAll(ImportAccountField.importAccountFields);
        this.formDescription = "Use this form to import accounts from a CSV file";
    }

    public void setUserGroups(List<DescribeableDto> groups) {
        this.userGroups = groups;
    }

    public List<DescribeableDto> getUserGroups() {
        return this.userGroups;
    }

    public void setAvailableUserTypes(List<LabelValueBean> userTypes) {
        this.userTypes = userTypes;
    }

    public List<LabelValueBean> getAvailableUserTypes() {
        return this.userTypes;
    }

    public List<UserDto> getImportedAccounts() {
        return this.importedAccounts;
    }

    public List<UserDto> getUpdatedAccounts() {
        return this.updatedAccounts;
    }

    public List<UserDto> getErrorAccounts() {
        return this.errorAccounts;
    }

    public String getDefaultStatus() {
        return this.defaultStatus;
    }

    public void setDefaultStatus(String defaultStatus) {
        this.defaultStatus = defaultStatus;
    }

    public Integer getGroupId() {
        return this.groupId;
    }

    public void setGroupId(Integer groupId) {
        this.groupId = groupId;
    }

    public String getDefaultUserType() {
        return this.defaultUserType;
    }

    public void setDefaultUserType(String defaultUserType) {
        this.defaultUserType = defaultUserType;
    }

    @Override
    public Set<FileFormat> getFileFormats() {
        // Builds a new insertion-ordered set on each call, so Excel comes before Excel CSV and a
        // caller can change the result without touching the form.
        return new LinkedHashSet(Arrays.asList(FileFormat.excel, FileFormat.excelCSV));
    }

    @Override
    protected List<? extends List<?>> normalizeData( List<? extends List<?>> list ) {
        if (list != null) {
            // Rows are copied instead of edited in place, because the wildcard-typed input lists
            // cannot take new elements.
            List<List<?>> result = new ArrayList<List<?>>(list.size());
            for (List<?> l : list) {
                List r = new ArrayList();
                result.add(r);
                for (Object o : l) {
                    // Any Number becomes an int through intValue, which drops the fraction: a
                    // Double 2.9 becomes 2 and an Integer 7 stays 7; strings, dates and nulls pass
                    // through unchanged.
                    if (o instanceof Number) {
                        o = ((Number) o).intValue();
                    }
                    r.add(o);
                }
            }
            list = result;
        }
        // A null list skips the conversion and reaches the base normalization as null.
        return super.normalizeData(list);
    }

    /**
     * @return whether we should trigger email sending in this user import process
     */
    public boolean isSendEmails() {
        return this.sendEmails;
    }

    public void setSendEmails( boolean sendEmails ) {
        this.sendEmails = sendEmails;
    }
}
