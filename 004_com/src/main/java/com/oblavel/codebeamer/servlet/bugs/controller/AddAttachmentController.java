/*
 * Handles the form for adding an attachment or comment to a tracker item, for editing the
 * description and visibility of an existing attachment group, and for replying to an attachment.
 * For a new form, onBindOnNewForm finds the item and attachment from task_id and artifact_id,
 * turns the attachment's access permissions into a visibility string and copies its description
 * unless replying, while referenceData hands the item, the attachment, project roles and
 * permission flags to the view. On submit, onBindAndValidate requires a description or an upload
 * and checks upload sizes. onSubmit then turns the visibility string back into permissions, pairs
 * uploaded files with artifacts and passes them all to the tracker item manager in one call.
 * Submit and cancel both forward to the item's page, or to "/user" when the item is missing.
 */
package com.oblavel.codebeamer.servlet.bugs.controller;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.ArtifactPlusContent;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.CancellableFormController;

/**
 * Controller to add an attachment to an issue in the tracker.
 */
public class AddAttachmentController extends CancellableFormController {

    private static final org.apache.log4j.Logger log = Logger.getLogger(AddAttachmentController.class);

    /**
     * The TrackerItem manager
     */
    @Autowired
    private TrackerItemManager trackerItemManager;

    /**
     * Used only in referenceData, to load the project's roles when advanced notification support
     * is off.
     */
    @Autowired
    private RoleDao roleDao;

    public AddAttachmentController() {
        setCommandClass(AddAttachmentCommand.class);
        // Binds request parameters on the first GET as well, so task_id, artifact_id and the reply
        // flag are already on the command when onBindOnNewForm runs.
        setBindOnNewForm(true);
    }

    /**
     * Searches the item's attachments in order and returns the first one whose id equals id. It
     * returns null when the item, the id or the list is null or empty, or when nothing matches.
     */
    public static ArtifactDto getAttachment(TrackerItemDto item, Integer id) {
        ArtifactDto attachment = null;
        if (item != null && id != null) {
            List<? extends ArtifactDto> attachments = item.getAttachments();
            if (attachments != null && attachments.size() > 0) {
                for (Iterator iterator = attachments.iterator(); iterator.hasNext();) {
                    ArtifactDto artifact = (ArtifactDto) iterator.next();
                    if (artifact != null && id.equals(artifact.getId())) {
                        attachment = artifact;
                        break;
                    }
                }
            }
        }
        return attachment;
    }

    /**
     * Collects every attachment of the item that has the same owner, creation time and description
     * as the given one (StringUtils.equals treats two null descriptions as equal), so the given
     * attachment is in the result too. It returns an empty list that cannot be modified when
     * either argument or the list is null or empty.
     */
    public static List<ArtifactDto> getGroup(TrackerItemDto item, ArtifactDto attachment) {
        List<ArtifactDto> result = Collections.emptyList();
        if (item != null && attachment != null) {
            List<? extends ArtifactDto> attachments = item.getAttachments();
            if (attachments != null && attachments.size() > 0) {
                result = new ArrayList<ArtifactDto>(attachments.size());
                for (ArtifactDto artifact : attachments) {
                    if (artifact != null && IdentifiableDto.equals(artifact.getOwner(), attachment.getOwner())
                            && artifact.getCreatedAt().equals(attachment.getCreatedAt())
                            && StringUtils.equals(artifact.getDescription(), attachment.getDescription())) {
                        result.add(artifact);
                    }
                }
            }
        }
        return result;
    }

    @Override
    protected void onBindOnNewForm(HttpServletRequest request, Object command) throws Exception {
        super.onBindOnNewForm(request, command);
        AddAttachmentCommand myCommand = (AddAttachmentCommand) command;
        // The form is prefilled only when it edits or replies to an existing attachment; otherwise
        // the command keeps whatever was bound from the request.
        if (myCommand.getTask_id() != null && myCommand.getArtifact_id() != null) {
            UserDto user = ControllerUtils.getCurrentUser(request);
            EntityCache cache = EntityCache.getInstance(user);
            TrackerItemDto item = cache.getTrackerItem(myCommand.getTask_id());
            ArtifactDto attachment = getAttachment(item, myCommand.getArtifact_id());
            if (item != null && attachment != null) {
                String visibility = null;
                // Loads the access permissions stored for this attachment within this item; an
                // empty result leaves visibility null.
                List<AccessPermissionDto> permissions = cache.getAclCache().getObjectAccessPermissions(attachment.getId(), item.getId());
                if (permissions != null && permissions.size() > 0) {
                    TrackerLayoutDto layout = TrackerItemFieldHandler.getInstance(cache).getBasicLayout(item.getTracker().getId());
                    List<ReferenceDto<?>> visibleTo = new ArrayList<ReferenceDto<?>>(permissions.size());
                    for (AccessPermissionDto permission : permissions) {
                        // Only permissions that have access 1 are read back, which is the same
                        // value onSubmit grants when it saves visibility.
                        if (permission != null && permission.hasAccess(1)) {
                            if (permission.getRoleId() != null) {
                                // A role permission becomes a role reference, and a field
                                // permission becomes a tracker reference whose version holds the
                                // field id. Field permissions are kept only for user reference
                                // fields of the tracker's basic layout, which is the form onSubmit
                                // decodes.
                                visibleTo.add(new ReferenceDto(EntityCache.ROLE_TYPE, permission.getRoleId()));
                            } else if (permission.getFieldId() != null) {
                                TrackerLayoutLabelDto field = layout.getField(permission.getFieldId());
                                if (field != null && field.isUserReferenceField()) {
                                    visibleTo.add(new VersionReferenceDto(EntityCache.TRACKER_TYPE, item.getTracker().getId(), field.getId()));
                                }
                            }
                        }
                    }
                    // Encodes the collected references into the single string the visibility
                    // selector binds to.
                    visibility = ReferenceHandlerSupport.getReferenceIds(visibleTo, false);
                }
                myCommand.setVisibility(visibility);

                // A reply starts with an empty description. An edit shows the existing description
                // and its format.
                if (!myCommand.isReply()) {
                    myCommand.setDescription(attachment.getDescription());
                    myCommand.setFormat(attachment.getDescriptionFormat());
                }
            }
        }
    }

    /**
     * @see org.springframework.web.servlet.mvc.BaseCommandController#referenceData(HttpServletRequest,Object,Errors)
     */
    @Override
    @SuppressWarnings("unchecked")
    protected Map referenceData(HttpServletRequest request, Object command, Errors errors) throws Exception {
        AddAttachmentCommand myCommand = (AddAttachmentCommand) command;
        UserDto user = ControllerUtils.getCurrentUser(request);

        TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
        TrackerItemDto task = resolver.getEntityCache().getTrackerItem(myCommand.getTask_id());
        boolean advanced = Config.isExperimentalAdvancedTrackerNotificationSupport();
        if (!advanced) {
            // Without advanced notification support, the command gets the roles of the item's
            // project. It gets an empty list when the item or its project cannot be found.
            myCommand.setRoles(task != null && task.getProject() != null ? roleDao.findByProjectId(task.getProject().getId()) : Collections.EMPTY_LIST);
        }

        Map<String, Object> refData = new HashMap<String, Object>(4);
        refData.put("task", task);
        // The existing attachment is shown only when editing. In a reply it is the parent, not the
        // object being changed.
        if (myCommand.getArtifact_id() != null && !myCommand.isReply()) {
            refData.put("attachment", getAttachment(task, myCommand.getArtifact_id()));
        }
        refData.put("canAddAttachment", resolver.getUserItemPermissions(user, task).contains("issue_attachment_add"));
        refData.put("advancedVisibility", advanced);

        return refData;
    }

    private String getForwardURL(TrackerItemDto item) {
        // With an item, forwards to the popup-closing page with the item's link as target, for
        // example "forward:/menu/closePopup.jsp?targetURL=" plus that link. Without one, it goes
        // to "/user".
        return item == null ? "/user" : "forward:/menu/closePopup.jsp?targetURL=" + item.getUrlLink();
    }

    @Override
    protected void onBindAndValidate(HttpServletRequest request, Object command, BindException errors) throws Exception {
        super.onBindAndValidate(request, command, errors);
        AddAttachmentCommand myCommand = (AddAttachmentCommand) command;
        UserDto user = ControllerUtils.getCurrentUser(request);
        // A description is required only when nothing was uploaded, so a file upload alone is
        // accepted.
        if (StringUtils.isEmpty(myCommand.getDescription()) && !myCommand.hasUploads(user)) {
            errors.rejectValue("description", "errors.required", new Object[] {"Description"}, "Description is required");
        }
        ActionErrors actionErrors = new ActionErrors();
        // Size errors are collected in a Struts ActionErrors and then reduced to one global Spring
        // error code, so the individual messages are not carried over.
        myCommand.dndCheckUploadSizes(actionErrors, request);
        if (!actionErrors.isEmpty()) {
            errors.reject("upload.exceeds.limit");
        }
    }

    /**
     * @see org.springframework.web.servlet.mvc.SimpleFormController#onSubmit(HttpServletRequest,HttpServletResponse,Object,BindException)
     */
    @Override
    protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object command, BindException errors) throws Exception {
        AddAttachmentCommand myCommand = (AddAttachmentCommand) command;
        UserDto user = ControllerUtils.getCurrentUser(request);

        TrackerItemFieldHandler handler = TrackerItemFieldHandler.getInstance(user);
        TrackerItemDto item = handler.getEntityCache().getTrackerItem(myCommand.getTask_id());
        // The view is built before the null check. With a null item it would point to "/user",
        // which is also where onCancel sends it.
        ModelAndView mv = new ModelAndView(getForwardURL(item));

        if (item == null) {
            log.warn("Issue <" + myCommand.getTask_id() + "> couldn't be found by account: " + user);
            return onCancel(request, response, command);
        }

        ArtifactDto attachment = getAttachment(item, myCommand.getArtifact_id());
        ArtifactDto parent = null;
        // In reply mode the selected attachment becomes the parent of a new artifact instead of
        // being edited.
        if (myCommand.isReply()) {
            parent = attachment;
            attachment = null;
        }
        List<ArtifactDto> toUpdate = null;
        if (attachment != null) {
            // Editing changes the whole group that was uploaded together, not just the selected
            // artifact. The clone keeps the cached artifact from being changed.
            toUpdate = getGroup(item, attachment);
            attachment = attachment.clone();
        } else {
            attachment = new ArtifactDto();
            if (parent != null) {
                attachment.setParent(parent);
            }
        }

        // The id is cleared because this object serves as a template for new artifacts or as a
        // comment without content.
        attachment.setId(null);
        attachment.setDescription(StringUtils.trimToNull(myCommand.getDescription()));
        attachment.setDescriptionFormat("W");
        List<AccessPermissionDto> permissions = Collections.emptyList();
        // Decodes the visibility string into references, reversing the encoding done in
        // onBindOnNewForm.
        List<ReferenceDto<?>> visibleTo = TrackerItemFieldHandler.decodeFieldReferences(null, myCommand.getVisibility());
        if (visibleTo != null && visibleTo.size() > 0) {
            TrackerLayoutDto layout = handler.getBasicLayout(item.getTracker().getId());
            permissions = new ArrayList<AccessPermissionDto>(visibleTo.size());
            for (ReferenceDto<?> granted : visibleTo) {
                if (granted != null) {
                    if (EntityCache.ROLE_TYPE.equals(granted.getTypeId())) {
                        permissions.add(new AccessPermissionDto(granted.getId(), null, 1));
                    } else if (EntityCache.TRACKER_TYPE.equals(granted.getTypeId()) && granted instanceof VersionReferenceDto) {
                        VersionReferenceDto<?> trackerField = (VersionReferenceDto) granted;
                        TrackerLayoutLabelDto field = layout.getField(trackerField.getVersion());
                        if (field != null && field.isUserReferenceField()) {
                            permissions.add(new AccessPermissionDto(null, field.getId(), 1));
                        }
                    }
                }
            }
        }

        try {
            Map<String, File> files = myCommand.getUploadedFiles(user);
            try {
                List<ArtifactPlusContent> attachments = new ArrayList<ArtifactPlusContent>();
                if (toUpdate != null && toUpdate.size() > 0) {
                    // Works on a copy so the command's map is not changed by the removals below,
                    // and a LinkedHashMap keeps the upload order.
                    files = new LinkedHashMap<String, File>(files);
                    // Each group member gets the new description and format. An upload with the
                    // member's name replaces that member's content and is removed from the map,
                    // and a member without a matching upload gets a null blob. For example, group
                    // {a.txt, b.png} with uploads {b.png, c.doc} gives a.txt with no content,
                    // b.png with new content, and c.doc left over for the next loop.
                    for (ArtifactDto artifact : toUpdate) {
                        artifact = artifact.clone();
                        artifact.setDescription(attachment.getDescription());
                        artifact.setDescriptionFormat(attachment.getDescriptionFormat());
                        artifact.setComment(null);
                        BinaryStreamDto blob = null;
                        File file = files.remove(artifact.getName());
                        if (file != null) {
                            blob = BinaryStreamDtoHelper.createFromFile(file, false, null);
                            blob.setFileName(artifact.getName());
                        }
                        attachments.add(new ArtifactPlusContent(artifact, blob));
                    }
                }
                if (files != null && files.size() > 0) {
                    for (Map.Entry<String, File> file : files.entrySet()) {
                        BinaryStreamDto blob = BinaryStreamDtoHelper.createFromFile(file.getValue(), false, null);
                        blob.setFileName(file.getKey());

                        // Each remaining upload becomes a new artifact cloned from the template,
                        // so it shares the description, format and any parent.
                        ArtifactDto artifact = attachment.clone();
                        artifact.setName(file.getKey());
                        artifact.setComment(null);
                        attachments.add(new ArtifactPlusContent(artifact, blob));
                    }
                }
                // With no group and no uploads, a single artifact with no content is saved, which
                // is the plain text comment or reply case.
                if (attachments.isEmpty()) {
                    attachments.add(new ArtifactPlusContent(attachment, null));
                }
                // All artifacts go to the manager in one call with one shared permission list.
                trackerItemManager.addAttachments(user, item.getId(), attachments, permissions, new ActionData(request));
            } finally {
                // Uploaded temporary files are cleaned up even when building the blobs or saving
                // throws.
                myCommand.cleanupUploadedFiles(user);
            }
        } catch (Exception ex) {
            // report the error to the user at least.
            GlobalMessages.getInstance(request).error(ex.getMessage());
        }
        // The forward view is returned even after a failure, so the user returns to the item and
        // sees the error message.
        return mv;
    }

    @Override
    protected ModelAndView onCancel(HttpServletRequest request, HttpServletResponse response, Object command) {
        AddAttachmentCommand myCommand = (AddAttachmentCommand) command;

        UserDto user = ControllerUtils.getCurrentUser(request);
        // Finds the item the same way submit does, so cancel leads to the same place.
        TrackerItemDto item = EntityCache.getInstance(user).getTrackerItem(myCommand.getTask_id());
        ModelAndView mv = new ModelAndView(getForwardURL(item));

        return mv;
    }
}
