/*
 * Loads one tracker's fields, choice options, role permissions and per-status workflow defaults
 * into the inherited customization collections, and writes them all back in one transaction on
 * save. load must be called first, because it sets the tracker and role model that getRoles,
 * isUsingWorkflow and every load and save step rely on. Loaded fields and options are rebuilt
 * through their constructors before being stored. Saving turns each field's FieldAccessModel into
 * one permission DTO per role, for the default state and for each workflow status. Roles without a
 * permission are therefore written with visible and editable false.
 */
package com.oblavel.codebeamer.wicket.pages.trackercustomize.model;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.persistence.util.TransactionSupport;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.model.FieldAccessModel.Permission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.apache.wicket.model.Model;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.springframework.transaction.TransactionStatus;

/** This TrackerCustomizationModel saves in DB everything onSave. */
public class PersistentTrackerCustomizationModel extends TrackerCustomizationModel {
    private static final Logger logger = Logger.getLogger(PersistentTrackerCustomizationModel.class);
    @SpringBean
    private TransactionSupport transactionSupport;
    @SpringBean
    private TrackerLayoutDao trackerLayoutDao;
    @SpringBean
    private TrackerManager trackerManager;
    private TrackerRolesModel trackerRolesModel;
    private TrackerDto tracker;

    public void load(final TrackerDto trackerToLoad) {
        this.tracker = trackerToLoad;

        // Roles are read through a model keyed by the tracker id, and both getRoles and getRole go
        // through it.
        this.trackerRolesModel = new TrackerRolesModel(Model.of(tracker.getId()));

        // loadChoices iterates getAllFields, so loadFields must run before it.
        loadFields();
        loadChoices();
        loadPermissions();
        loadWorkflowDefaults();
        updateVisibleFields();

        // Runs last, so the per-status settings added by loadWorkflowDefaults are compacted too.
        compactWorkflowSettings();
    }
    /** Loads all fields into allFields. */
    private void loadFields() {
        TrackerLayoutDto layout = trackerManager.getBasicLayout(tracker.getId());
        // visibleFields is emptied here and rebuilt by updateVisibleFields at the end of load.
        visibleFields.clear();
        allFields.clear();

        // Each field is stored as a new TrackerLayoutLabelDto built from the manager's one, not as
        // the returned object itself.
        allFields.addAll(copyReadOnlyTrackerLayoutLabelDtos(layout.getFields()));
    }

    private Collection<? extends TrackerLayoutLabelDto> copyReadOnlyTrackerLayoutLabelDtos(List<TrackerLayoutLabelDto> fields) {
        List<TrackerLayoutLabelDto> copy = new ArrayList<TrackerLayoutLabelDto>();
        for (TrackerLayoutLabelDto field : fields) {
            copy.add(new TrackerLayoutLabelDto(field));
        }
        return copy;
    }
    /** Loads all choices for all fields. */
    private void loadChoices() {
        choices.clear();
        for (TrackerLayoutLabelDto field : getAllFields()) {
            List<TrackerChoiceOptionDto> options = trackerLayoutDao.findChoiceOptionsByTrackerAndLabel(tracker.getId(), field.getId());
            // A field for which the DAO returns null gets no entry in choices; an empty list still
            // gets an empty entry.
            if (options != null) {
                options = copyReadOnlyTrackerChoiceOptionDtos(options);
                choices.put(field, new ArrayList<TrackerChoiceOptionDto>(options));
            }
        }
    }

    private List<TrackerChoiceOptionDto> copyReadOnlyTrackerChoiceOptionDtos(List<TrackerChoiceOptionDto> options) {
        List<TrackerChoiceOptionDto> copy = new ArrayList<TrackerChoiceOptionDto>();
        for (TrackerChoiceOptionDto opt : options) {
            copy.add(new TrackerChoiceOptionDto(opt));
        }
        return copy;
    }

    private void loadWorkflowDefaults() {
        workflowSettings.clear();
        // null stands for the default, status-less layout, loaded before one layout per workflow
        // status.
        loadWorkflowDefaults(null);

        List<TrackerChoiceOptionDto> statuses = getWorkflowStatuses();
        for (NamedDto status : statuses) {
            loadWorkflowDefaults(status);
        }
    }

    private void loadWorkflowDefaults(NamedDto status) {
        TrackerLayoutDto layout = trackerLayoutDao.findByTrackerAndStatusAndRoles(tracker.getId(), status == null ? null : status.getId(), null, null);

        // A missing layout or field list means this status has no defaults, and nothing is added.
        if (layout == null || layout.getFields() == null) {
            return;
        }

        for (TrackerLayoutLabelDto field : layout.getFields()) {
            // ReadOnlyDto fields are replaced by a new TrackerLayoutLabelDto; the same object is
            // then passed as both the field and its settings for this status.
            if (field instanceof ReadOnlyDto) {
                field = new TrackerLayoutLabelDto(field);
            }
            addWorkflowSettings(field, status, field);
        }
    }

    private void loadPermissions() {
        defaultFieldAccessModel.clear();
        defaultFieldAccessModelForWorkflowState.clear();

        // null loads tracker-wide permissions, then each workflow status loads its own set.
        loadPermissions(null);

        List<TrackerChoiceOptionDto> statuses = getWorkflowStatuses();
        for (NamedDto status : statuses) {
            loadPermissions(status);
        }
    }

    @Override
    protected List<RoleDto> getRoles() {
        // Valid only after load, which creates trackerRolesModel.
        return (List) trackerRolesModel.getObject();
    }

    private RoleDto getRole(Integer roleId) {
        if (roleId == null) {
            return null;
        }
        // An id with no entry in the roles map yields null, which loadPermissions treats as an
        // unknown role.
        return (RoleDto) trackerRolesModel.getRolesMap().get(roleId);
    }

    private void loadPermissions(NamedDto status) {
        Collection<TrackerLayoutLabelDto> perms;
        if (status == null) {
            perms = trackerLayoutDao.findPermissionsByTracker(tracker.getId());
        }
        else {
            perms = trackerLayoutDao.findPermissionsByTracker(tracker.getId(), status.getId());
        }
        for (TrackerLayoutLabelDto field : perms) {
            FieldAccessModel model = getFieldAccessModel(field, status);
            // For fields that isEditableAtAll rejects, EDIT is forced to false whatever the stored
            // row says.
            boolean onlyVisible = !TrackerLayoutLabelDto.isEditableAtAll(field.getId());
            boolean visible = Boolean.TRUE.equals(field.getVisible());
            boolean editable = !onlyVisible && Boolean.TRUE.equals(field.getEditable());

            RoleDto role = getRole(field.getRoleId());
            if (role != null) {
                // READ is set before EDIT, and granting EDIT also grants READ. So visible false
                // with editable true ends as READ true and EDIT true.
                model.setPermission(role, Permission.READ, visible);
                model.setPermission(role, Permission.EDIT, editable);
            }
            else {
                // Rows whose role is not in the tracker role model are skipped with a warning and
                // are not written back on the next save.
                logger.warn("Dropping permission information:" + field + ", because role is not found:" + field.getRoleId());
            }
        }
    }

    @SneakyThrows
    public void save(final UserDto user) {
        // The selection is captured before saving and re-set by id afterwards; a null selection is
        // restored as a null id.
        TrackerLayoutLabelDto prevSelectedField = getSelectedField();
        // Both fix-ups change the in-memory data before the transaction starts.
        fixOrdinalNumbers();
        fixNewCustomFieldsType();
        // All three write steps run in one transaction callback; @SneakyThrows lets checked
        // exceptions escape save without a throws clause.
        transactionSupport.doInTransaction(new TransactionCallback() {
            @Override
            public Object doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
                saveFieldsAndPermissions(user);
                saveChoices();
                saveWorkflowDefaultsAndPermissions();
                return null;
            }
        });
        setSelectedFieldId(prevSelectedField == null ? null : prevSelectedField.getId());
    }

    private void saveFieldsAndPermissions(UserDto user) throws AccessRightsException {
        for (TrackerLayoutLabelDto field : getAllFields()) {
            // ReadOnlyLayoutLabelDto fields keep their tracker as loaded; all others are bound to
            // the loaded tracker before the layout is written.
            if (!(field instanceof ReadOnlyLayoutLabelDto)) { // Not changing ReadOnly permission fields, when saving the layout
                field.setTracker(tracker);
            }
        }

        List<TrackerLayoutLabelDto> all = new ArrayList<TrackerLayoutLabelDto>();
        all.addAll(getAllFields());
        // Field definitions and the default, status-less permission rows go out together in a
        // single layout update.
        all.addAll(buildDefaultPermissions());

        TrackerLayoutDto layout = new TrackerLayoutDto(tracker, all);
        trackerManager.updateTrackerLayout(user, layout);
    }

    private void saveChoices() {
        for (TrackerLayoutLabelDto field : getAllFields()) {
            List<TrackerChoiceOptionDto> choicesForField = getChoices(field);
            for (TrackerChoiceOptionDto choice : choicesForField) {
                // Choices that isTransientChoice reports have their id cleared, so they are passed
                // to setTrackerFieldChoices without an id.
                if (isTransientChoice(choice)) {
                    choice.setId(null);
                }
            }
            trackerLayoutDao.setTrackerFieldChoices(field, choicesForField);
        }
    }

    private List<TrackerLayoutLabelDto> buildDefaultPermissions() {
        List<TrackerLayoutLabelDto> allPermissions = new ArrayList<TrackerLayoutLabelDto>();
        List<RoleDto> roles = getRoles();
        FieldAccessModel noPermissions = new FieldAccessModel();
        for (TrackerLayoutLabelDto field : getAllFields()) {
            FieldAccessModel fa;
            // Fields that are not visible use an empty FieldAccessModel, so every role is written
            // as not visible and not editable for them.
            if (isVisible(field)) {
                fa = getFieldAccessModel(field, null);
            }
            else {
                fa = noPermissions;
            }
            // One row per role: for 3 fields and 2 roles the result holds 6 rows.
            List<TrackerLayoutLabelDto> permissions = convertFieldAccessModelToPermissions(fa, field, null, roles);
            allPermissions.addAll(permissions);
        }
        return allPermissions;
    }

    public void saveWorkflowDefaultsAndPermissions() {
        List<RoleDto> roles = getRoles();
        List<TrackerChoiceOptionDto> statuses = getWorkflowStatuses();
        for (NamedDto status : statuses) {
            saveWorkflowDefaultsAndPermissions(status, roles);
        }
    }

    private void saveWorkflowDefaultsAndPermissions(NamedDto status, List<RoleDto> roles) {
        List<TrackerLayoutLabelDto> defaults = new ArrayList<TrackerLayoutLabelDto>();
        List<TrackerLayoutLabelDto> permissions = new ArrayList<TrackerLayoutLabelDto>();
        for (TrackerLayoutLabelDto field : getAllFields()) {
            // Defaults are collected over getAllFields, while the permission loop below covers
            // getFields.
            Map<NamedDto, TrackerLayoutLabelDto> wfSettings = getWorkflowSettings(field);
            TrackerLayoutLabelDto defaultVal = wfSettings.get(status);
            if (defaultVal != null) {
                // The stored settings object is updated in place with the field and status ids
                // before it is sent.
                defaultVal.setId(field.getId());
                defaultVal.setStatusId(status.getId());
                defaults.add(defaultVal);
            }
        }
        for (TrackerLayoutLabelDto field : getFields()) {
            FieldAccessModel fa = getFieldAccessModel(field, status);
            permissions.addAll(convertFieldAccessModelToPermissions(fa, field, status, roles));
        }
        // Each status is written in one call, with its defaults and permissions together.
        trackerManager.setStatusConfig(tracker.getId(), status.getId(), false, defaults, permissions);
    }

    private List<TrackerLayoutLabelDto> convertFieldAccessModelToPermissions(FieldAccessModel fa, TrackerLayoutLabelDto field, NamedDto status, List<RoleDto> roles) {
        List<TrackerLayoutLabelDto> permissions = new ArrayList<TrackerLayoutLabelDto>();
        for (RoleDto role : roles) {
            TrackerLayoutLabelDto permission = new TrackerLayoutLabelDto();
            permission.setId(field.getId());
            // A null status marks a default row that is not tied to a workflow status.
            permission.setStatusId(status == null ? null : status.getId());
            permission.setRoleId(role.getId());
            boolean visible = fa.hasPermission(role, Permission.READ);
            boolean editable = fa.hasPermission(role, Permission.EDIT);
            permission.setVisible(visible);
            permission.setEditable(editable);
            permissions.add(permission);
        }
        return permissions;
    }

    /** HTML might use workflow UI, if tracker uses workflow. */
    @Override
    public boolean isUsingWorkflow() {
        // Category trackers count as using workflow even when the tracker's own isUsingWorkflow
        // flag is false.
        return tracker.isCategory() || tracker.isUsingWorkflow();
    }

    /** Sets the tracker on the created field. */
    @Override
    protected TrackerLayoutLabelDto createNewCustomField() {
        TrackerLayoutLabelDto field = super.createNewCustomField();
        // Binding to the loaded tracker means load must have run before a custom field is created.
        field.setTracker(tracker);
        return field;
    }
    /** @inheritDoc*/
    @Override
    protected TrackerLayoutLabelDto createNewCustomChoice() {
        TrackerLayoutLabelDto field = super.createNewCustomChoice();
        field.setTracker(tracker);
        return field;
    }
}
