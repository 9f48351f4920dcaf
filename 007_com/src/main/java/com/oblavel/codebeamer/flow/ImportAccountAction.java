/*
 * Runs an account-import wizard in a Spring Web Flow: it checks that every mandatory field has a
 * column mapped and that the single uploaded file has a spreadsheet or CSV extension, then imports
 * the rows either as a preview or for real. prepareImport builds an anonymous row processor whose
 * startRow, processConvertedData and finishRow callbacks share per-row state: the current user, an
 * update flag and a mandatory-filled flag. Existing accounts are updated while the rows are
 * processed, but new ones are collected and created afterwards in one batch after a bulk license
 * check. The locale field is set in bindAndValidate and read by later steps. Results are reported
 * through GlobalMessages.
 */
package com.oblavel.codebeamer.flow;

import com.google.common.collect.Lists;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.dndupload.UploadStorage;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.flow.form.ConversionResult;
import com.oblavel.codebeamer.flow.form.ImportAccountForm;
import com.oblavel.codebeamer.flow.form.RowMeta;
import com.oblavel.codebeamer.flow.importer.AbstractImportDataProcessor;
import com.oblavel.codebeamer.flow.importer.ImportAccountField;
import com.oblavel.codebeamer.flow.importer.ImportField;
import com.oblavel.codebeamer.license.LicenseUsers;
import com.oblavel.codebeamer.license.UserLicense;
import com.oblavel.codebeamer.manager.UserGroup;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserPermission;
import com.oblavel.codebeamer.persistence.dto.base.DescribeableDto;
import com.oblavel.codebeamer.persistence.dto.base.LicenseKind;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.persistence.dto.base.UserLicenseType;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.security.Security;
import com.oblavel.codebeamer.struts.LabelValueBean;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import net.sf.ehcache.Element;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.SetUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

public class ImportAccountAction extends AbstractImportAction<ImportAccountForm> {

    private static final Logger logger = Logger.getLogger(ImportAccountAction.class);

    /**
     * Injected through setUserManager; every account lookup, update, create, license check and
     * group or license listing goes through it.
     */
    private UserManager userManager;

    /**
     * Assigned only when bindAndValidate succeeds, and null before that; while null, the
     * empty-mandatory-field cell message is not set and the file-validation messages are resolved
     * with a null locale.
     */
    private Locale locale;


    /**
     * Call the {@link #prepareImport(RequestContext, boolean)} with non-preview mode
     */

    @Override
    public Event importData(RequestContext context) throws Exception {
        return prepareImport(context, false);
    }

    @Override
    public Event bindAndValidate(RequestContext context) throws Exception {
        // Binding is delegated to the base class, and the column-mapping check runs only when that
        // binding succeeded.
        Event result = super.bindAndValidate(context);

        if (result.getId().equals(success().getId())) {
            ImportAccountForm importAccountForm = getFormObject(context);
            HttpServletRequest request = (HttpServletRequest) context.getExternalContext().getNativeRequest();
            // Kept in the field so that later flow steps on this instance resolve messages in the
            // request's locale.
            locale = ControllerUtils.getLocale(request);

            List<String> missingRequiredFields = getMissingRequiredFields(request, importAccountForm);

            if (!missingRequiredFields.isEmpty()) {
                // Resolved field descriptions are joined into one message argument; with two
                // unmapped fields described as "A" and "B", the message receives "A, B".
                String fields = StringUtils.join(missingRequiredFields, ", ");
                GlobalMessages.getInstance(request).error("import.user.missingfield.error", fields);
                return error();
            }
        }

        return result;
    }

    /**
     * Matching uses a case-sensitive endsWith, so "users.xlsx" passes while "users.XLSX" does not.
     */
    private static final Set<String> SUPPORTED_EXTENSIONS = new HashSet<String>() { {
        add(".xls");
        add(".xlsx");
        add(".csv");
    } };

    /**
     * Validates the uploaded file.
     *
     * @param context
     *            the context object
     * @return success if valid, otherwise error
     * @throws Exception
     *             for any exceptions
     */
    public Event validateFileExtensionForAccountImport(RequestContext context) throws Exception {
        ImportAccountForm importAccountForm = getFormObject(context);
        HttpServletRequest request = (HttpServletRequest) context.getExternalContext().getNativeRequest();

        // The upload conversation is looked up by the current user together with the conversation
        // id held in the form.
        Element element = UploadStorage.getInstance().getConversationCacheElement(ControllerUtils.getCurrentUser(request),
                importAccountForm.getUploadConversationId());

        if (element == null) {
            GlobalMessages.getInstance(request).error(applicationContext.getMessage("import.user.file.invalid", null, "Invalid uploaded file.", locale));
            return error();
        }

        Object object = element.getValue();
        // The cache entry may hold some other type, so it is checked before the cast below.
        if (!(object instanceof UploadStorage.UploadConversation)) {
            GlobalMessages.getInstance(request).error(applicationContext.getMessage("import.user.file.invalid", null, "Invalid uploaded file.", locale));
            return error();
        }

        Set<String> fileNames = ((UploadStorage.UploadConversation)element.getValue()).getFileNames();

        // Exactly one uploaded file is accepted; an absent set, an empty set and a set of two or
        // more all give the same error.
        if (fileNames == null || fileNames.size() != 1) {
            GlobalMessages.getInstance(request).error(applicationContext.getMessage("import.user.file.invalid", null, "Invalid uploaded file.", locale));
            return error();
        }

        String fileName = StringUtils.EMPTY;   // there should be only one uploaded file
        // Since the set holds exactly one name, this loop just extracts its sole element.
        for (String fileNameTmp: fileNames) {
            fileName = fileNameTmp;
        }

        if (StringUtils.isEmpty(fileName)) {
            GlobalMessages.getInstance(request).error(applicationContext.getMessage("import.user.file.invalid", null, "Invalid uploaded file.", locale));
            return error();
        }

        boolean supportedFileType = false;
        // The loop stops at the first extension that the name ends with.
        for (String extension: SUPPORTED_EXTENSIONS) {
            if (fileName.endsWith(extension)) {
                supportedFileType = true;
                break;
            }
        }

        if (!supportedFileType) {
            GlobalMessages.getInstance(request).error(applicationContext.getMessage("import.user.file.notexcel", null, "Only Microsoft Excel 2013 (and higher) documents are supported.", locale));
            return error();
        }

        return success();
    }

    /**
     * Performs the import and updates the existing account if the parameter
     * 'overwrite' is true, otherwise it'll skip these accounts. If the preview
     * mode is on, than it actually does not perform the imports but it'll figure
     * out account create/update problems.
     *
     * @param context the context object
     * @param preview whether or not it's in preview mode
     *
     * @return error if there is nothing to import or the user licenses are not
     *         available, otherwise success
     *
     * @throws Exception for any exceptions
     */
    @SuppressWarnings("unchecked")
    private Event prepareImport(final RequestContext context, final boolean preview) throws Exception {
        final ImportAccountForm importAccountForm = getFormObject(context);
        final UserDto executor = (UserDto) context.getExternalContext().getCurrentUser();
        final HttpServletRequest request = (HttpServletRequest) context.getExternalContext().getNativeRequest();

        // These patterns come from the request's own locale, not from the stored locale field, and
        // they are copied onto each newly created account.
        final FastDateFormat dateFormat = FastDateFormat.getDateInstance(DateFormat.MEDIUM, request.getLocale());
        final FastDateFormat dateTimeFormat = FastDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, request.getLocale());
        // A null overwrite value counts as false.
        final boolean overwrite = Boolean.TRUE.equals(importAccountForm.getOverwrite());
        logger.info("overwrite existing account: " + overwrite);

        final String defaultStatus = importAccountForm.getDefaultStatus();
        // A null list means no group is given to create, and update gets null as well.
        final List<Integer> userGroups = ( importAccountForm.getGroupId() == null ? null : PersistenceUtils.createSingleItemList(importAccountForm.getGroupId()));
        // The value has the form "type:id", as built in createUserTypes; for example "X:3" gives
        // type "X" and the license type with id 3. Without a colon, the text after it is empty and
        // Integer.valueOf throws NumberFormatException.
        String defaultUserType = StringUtils.trimToNull(importAccountForm.getDefaultUserType());
        UserLicenseType defaultKind = null;
        if (defaultUserType != null) {
            defaultKind = UserLicenseType.findById(Integer.valueOf(StringUtils.substringAfter(defaultUserType, ":")));
            defaultUserType = StringUtils.substringBefore(defaultUserType, ":");
        }

        // The result lists live on the form, so they are cleared to keep a second preview or
        // import from adding to the counts of the first.
        importAccountForm.getImportedAccounts().clear();
        importAccountForm.getUpdatedAccounts().clear();
        importAccountForm.getErrorAccounts().clear();

        final List<? extends List<?>> _data = importAccountForm.getDataFromStartRow();
        // With no data rows, zero counts are shown and the flow gets error, in preview mode too.
        if (_data.isEmpty()) {
            showImportResults(request, importAccountForm, SetUtils.EMPTY_SET);
            logger.warn("Nothing to import");
            return error();
        }

        final ActionData actionData = new ActionData<>(request);
        // This option set applies to the updates made during row processing; the creates get their
        // own set further down.
        if (!importAccountForm.isSendEmails()) {
            actionData.setData(EnumSet.of(UserManager.Option.DontSendEmails));
        }
        // New accounts are only gathered during processing, so the license check can cover all of
        // them at once before any is created.
        final List<UserDto> newAccounts = new ArrayList<>(_data.size());
        // Holds only the indexes of selected rows with an empty mandatory value; it feeds the
        // warning and the error count in the results.
        final Set<Integer> missingMandatryFieldsByRows = new HashSet<>();

        AbstractImportDataProcessor<ImportField, UserDto> processor =
                new AbstractImportDataProcessor<ImportField, UserDto>(applicationContext) {

            // These three fields carry state from startRow through each processConvertedData call
            // to finishRow for the same row, so rows must be processed one at a time.
            private boolean allMandatoryFieldsFilled = true;
            private boolean updateAccount;
            private UserDto user;

            @Override
            protected boolean startRow(final int rowIdx, final List<?> dataRow, final RowMeta<UserDto> rowMeta) {
                // Reset for each row; processConvertedData clears it when any mandatory value is
                // empty.
                allMandatoryFieldsFilled = true;

                String account =  getFieldRawValue(dataRow, importAccountForm, ImportAccountField.NAME);
                // Rows with a blank account name are skipped completely and get no per-field
                // processing.
                if (StringUtils.isBlank(account)) {
                    logger.debug("Skipping blank account: <" + account + "> row #" + rowIdx);
                    return false;
                }

                // if account already exists, overwrite or skip
                updateAccount = false;
                user = userManager.findByName(executor, account);
                if (user == null) {
                    // A new account starts with the default status from the form and the locale's
                    // date patterns; the mapped columns fill in the rest.
                    user = new UserDto();
                    user.setStatus(defaultStatus);
                    user.setDateFormatPattern(dateFormat.getPattern());
                    user.setDateTimeFormatPattern(dateTimeFormat.getPattern());

                    rowMeta.setUpdateRow(false);
                    rowMeta.setTarget(user);
                }
                else if (overwrite) {
                    // The found account is cloned, so edits do not touch the instance returned by
                    // the manager before update is called.
                    user = (UserDto) user.clone();
                    updateAccount = true;

                    rowMeta.setUpdateRow(true);
                    rowMeta.setTarget(user);
                }
                else if (!preview) {
                    logger.debug("Skipping existing account: <" + account + "> row#" + rowIdx);
                    return false;
                }

                return true;
            }

            @Override
            protected boolean processConvertedData(final int rowIdx, final Integer column, final ImportField field,
                                                   final ConversionResult<ImportField> conversionResult,
                                                   final RowMeta<UserDto> rowMeta) throws Exception {
                // A conversion error is set only on the name cell, only in preview, and only for
                // an already persisted account (non-null id) while overwrite is off.
                if (preview && user != null && user.getId() != null && !overwrite && ImportAccountField.NAME.getId().equals(field.getId())) {
                    conversionResult.setConversionError("This account already exists, turn on overwrite if you want to overwrite this");
                }

                // A read-only instance cannot take field values, so a writable clone is swapped in
                // before storeValue.
                if (user instanceof ReadOnlyDto) {
                    user = (UserDto) user.clone();
                }

                Object value = conversionResult.getConvertedValue();

                // Non-string values are turned into strings and written back into the result; for
                // example, an Integer 42 becomes "42". Null stays null.
                if (value != null && !(value instanceof String)) {
                    value = String.valueOf(value);
                    conversionResult.setConvertedValue(value);
                }

                String strValue = (String) value;

                if (field.isMandatory()) {
                    boolean isValueEmpty = StringUtils.isEmpty(strValue);

                    // Once any mandatory value in the row is empty, the flag stays false until the
                    // next startRow.
                    allMandatoryFieldsFilled = allMandatoryFieldsFilled && !isValueEmpty;

                    // Rows that are not selected do not add to the warning and count set, but they
                    // still fail the row check in finishRow.
                    if (isValueEmpty && importAccountForm.isRowSelectedForImport(rowIdx)) {
                        missingMandatryFieldsByRows.add(rowIdx);
                    }

                    if (isValueEmpty && locale != null) {
                        String msg = applicationContext.getMessage("import.user.field.novalue", null, "This mandatory field is empty", locale);
                        conversionResult.setConversionError(msg);
                    }
                }

                ImportAccountField acf = (ImportAccountField)field;
                // Each mapped field writes its string value onto the current user, for a create or
                // an update alike.
                acf.storeValue(user, strValue);

                return true;
            }

            @Override
            protected boolean finishRow(final int rowIdx, final int changedFields,
                                        final List<?> dataRow,
                                        final List<ConversionResult<ImportField>> rowResults,
                                        final RowMeta<UserDto> rowMeta) {
                // A row with an empty mandatory value is dropped whether or not it is selected, so
                // it is neither created nor updated.
                if (!allMandatoryFieldsFilled) {
                    logger.warn("Skipping record #" + rowIdx + ", not all mandatory fields has value");
                    return false;
                }

                if (importAccountForm.isRowSelectedForImport(rowIdx)) {
                    if (updateAccount) {
                        if (!preview) {
                            try {
                                // An update is saved straight away during row processing; an empty
                                // group list is passed as null.
                                userManager.update(executor, user, (userGroups != null && userGroups.size() > 0 ? userGroups : null), null, actionData);
                                importAccountForm.getUpdatedAccounts().add(user);
                            }
                            catch (Throwable ex) {
                                logger.warn("Failed to update " + user, ex);
                                importAccountForm.getErrorAccounts().add(user);
                                return false;
                            }
                        }
                    }
                    else {
                        newAccounts.add(user);
                    }
                }
                else {
                    logger.info("Skipping import (update/create) of not selected row:" + user);
                }

                return true;
            }
        };

        // The form walks its rows and calls the processor's callbacks for each one.
        importAccountForm.processImportData(processor, request);

        if (!preview && CollectionUtils.isNotEmpty(missingMandatryFieldsByRows)) {
            GlobalMessages.getInstance(request).warn("issue.import.save.warn.mandatory");
        }

        if (!preview) {
            if (newAccounts.size() > 0) {
                // With no default user type given, null is passed for both the license check and
                // the creates.
                Map<String, UserLicenseType> userLicense = (defaultUserType != null ? Collections.singletonMap(defaultUserType, defaultKind) : null);

                try {
                    // A single check covers the whole batch; if it fails, no account in this
                    // import is created, although updates made during row processing stay in
                    // place.
                    userManager.checkUserLicenseAvailability(request, newAccounts.size(), userLicense);
                }
                catch (IllegalStateException ex) {
                    logger.warn(ex.getMessage(), ex);
                    GlobalMessages.getInstance(request).error(ex);
                    return error(ex);
                }

                // License availability was already checked for the whole batch above, so each
                // single create skips that check.
                EnumSet<UserManager.Option> opts = EnumSet.of(UserManager.Option.DontCheckLicenseAvailability, UserManager.Option.DontCheckUserAdminPermission);
                if (!importAccountForm.isSendEmails()) {
                    opts.add(UserManager.Option.DontSendEmails);
                }

                actionData.setData(opts);

                for (UserDto user : newAccounts) {
                    // Only ChangeVetoedException is caught here, so one vetoed account is recorded
                    // as an error and the loop moves on; any other exception ends the import.
                    try {
                        userManager.create(executor, user, userGroups, userLicense, actionData);
                        importAccountForm.getImportedAccounts().add(user);
                    }
                    catch (ChangeVetoedException ex) {
                        logger.warn("Failed to create " + user, ex);
                        importAccountForm.getErrorAccounts().add(user);
                    }
                }
            }

            // Runs after every non-preview import, including one that only updated accounts.
            Security.reload();

            showImportResults(request, importAccountForm, missingMandatryFieldsByRows);
        }

        // Preview always ends in success here, even when cells were marked with conversion errors.
        return success();
    }


    /**
     * Returns the localized descriptions of mandatory fields that have no entry in the form's
     * field-to-column map; when no message exists, the description itself is used.
     */
    private List<String> getMissingRequiredFields(HttpServletRequest request, ImportAccountForm importAccountForm) {
        SimpleMessageResolver messageResolver = SimpleMessageResolver.getInstance(request);

        List<String> missingRequiredFields = new ArrayList<>();
        Map<String, Integer> importFieldMap = importAccountForm.getImportFieldMap();

        for (ImportField importField : ImportAccountField.importAccountFields) {
            if (importField.isMandatory() && importFieldMap.get(importField.getId()) == null) {
                missingRequiredFields.add(messageResolver.getMessage(importField.getDescription(), null, importField.getDescription()));
            }
        }

        return missingRequiredFields;
    }


    /**
     * The third count adds the failed accounts and the selected rows that lacked mandatory values;
     * for example, 3 created, 1 updated, 1 failure and 2 incomplete rows give the arguments 3, 1
     * and 3.
     */
    private void showImportResults(final HttpServletRequest request, final ImportAccountForm importAccountForm, Set<Integer> missingMandatoryFieldsByRows) {
        GlobalMessages gm = GlobalMessages.getInstance(request);

        List<UserDto> created = importAccountForm.getImportedAccounts();
        List<UserDto> updated = importAccountForm.getUpdatedAccounts();

        gm.info("useradmin.importUsers.result.message",
                created.size(), updated.size(),
                importAccountForm.getErrorAccounts().size()
                        + (CollectionUtils.isNotEmpty(missingMandatoryFieldsByRows) ? missingMandatoryFieldsByRows.size() : 0));

        if (!created.isEmpty()) {
            // Each non-empty list gets a heading message with an HTML list of its accounts
            // appended, shown as a separate info message.
            String msg = SimpleMessageResolver.getInstance(request).getMessage("useradmin.importUsers.result.created", "");
            String importedHtml = createImportedItemsHtml(request, created);
            msg = msg + importedHtml;
            gm.info(msg);
        }

        if (!updated.isEmpty()) {
            String msg = SimpleMessageResolver.getInstance(request).getMessage("useradmin.importUsers.result.updated", "");
            String updatedHtml = createImportedItemsHtml(request, updated);
            msg = msg + updatedHtml;
            gm.info(msg);
        }
    }

    /**
     * Returns null when the field has no column mapped, when the row is shorter than the mapped
     * column index, or when the cell is null; otherwise it returns the cell's toString.
     */
    private String getFieldRawValue(final List<?> data, final ImportAccountForm form, ImportField field) {
        try {
            Integer mappedColumn = form.getColumnMapped(field);
            if (mappedColumn == null) {
                return null;
            }

            Object dataObj = data.get(mappedColumn);

            return dataObj == null ? null : dataObj.toString();
        }
        catch (IndexOutOfBoundsException ex) {
            return null;
        }
    }

    /**
     * Call {@link #prepareImport(RequestContext, boolean)} in preview mode AND also call
     * {@link #createUserGroups(ImportAccountForm)} and {@link #createUserTypes(HttpServletRequest)} to initialize the forms
     * select boxes.
     */
    @Override
    public Event createPreviewParameterList(final RequestContext context) throws Exception {
        HttpServletRequest request = (HttpServletRequest)context.getExternalContext().getNativeRequest();

        ImportAccountForm form = getFormObject(context);

        // The select boxes are filled before the preview run, so they are shown together with the
        // preview results.
        List<LabelValueBean> userTypes = createUserTypes(request);
        form.setAvailableUserTypes(userTypes);

        List<DescribeableDto> groups = createUserGroups(form);
        form.setUserGroups(groups);

        return prepareImport(context, true);
    }

    /**
     * Reverses the group list, and if no group is selected yet, selects the
     * first group without system admin permission.
     */
    private List<DescribeableDto> createUserGroups(final ImportAccountForm form) {
        List<UserGroup> userGroups = userManager.getUserGroups();
        List<DescribeableDto> groups = new ArrayList<>(userGroups.size());

        for (UserGroup userGroup : userGroups) {
            groups.add(new DescribeableDto(userGroup.getId(), userGroup.getName(), userGroup.getShortDescription(), ""));

            if (form.getGroupId() == null) {
                boolean sysadmin = userGroup.hasPermission(UserPermission.system_admin);
                if (!sysadmin) {
                    form.setGroupId(userGroup.getId());
                }
            }
        }

        groups = new ArrayList<>(Lists.reverse(groups));
        return groups;
    }

    /**
     * Each entry's value has the form "type:licenseTypeId", which prepareImport splits at the
     * colon. Floating licenses are always listed as "unlimited". Other licenses are listed only
     * when at least one seat is free, with a label such as "type name [5 available]". Licenses
     * with zero seats are left out.
     */
    private List<LabelValueBean> createUserTypes(final HttpServletRequest request) {
        List<LabelValueBean> userTypes = new ArrayList<>(4);

        Map<String, LicenseUsers> licensedUsers = userManager.getUsersPerProductLicense(null);
        for (LicenseUsers users : licensedUsers.values()) {
            for (UserLicense license : users.getUserLicenses()) {
                if (license.getLicenses() > 0) {
                    if (license.kindOf(LicenseKind.FLOATING) || users.getAvailable(license.getType()) > 0) {
                        String name = users.getType() + ":" + license.getType().getId();
                        userTypes.add(new LabelValueBean(users.getType() + " " + userManager.getText(request, "user.licenseType." + license.getType().getId(), license.getType().toString())
                                + " [" + (license.kindOf(LicenseKind.FLOATING) ? "unlimited" : String.valueOf(users.getAvailable(license.getType())) + " available") + "]", name));
                    }
                }
            }
        }

        return userTypes;
    }

    @Override
    public ImportAccountForm createFormObject(final RequestContext context) throws Exception {
        // A fresh, empty form is returned for each call.
        return new ImportAccountForm();
    }

    public void setUserManager(final UserManager userManager) {
        this.userManager = userManager;
    }

}
