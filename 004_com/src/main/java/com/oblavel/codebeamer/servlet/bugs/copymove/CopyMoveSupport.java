/*
 * Copies or moves tracker items into a target tracker, or under a target item there, starting
 * either from the session clipboard or from an explicit list of item ids. doPasteFromClipboard
 * reads the clipboard and passes its items to doCopyMove. doCopyMove checks type compatibility,
 * builds or accepts a field assignment form, and stops with a mapping-problem status when fields
 * cannot be matched automatically. Otherwise doTransfer turns the form into a label-to-label
 * mapping and calls the item manager's move or copy. The two status-returning methods catch every
 * Throwable and return it as a CopyMoveStatus, and the class holds no state beyond shared static
 * singletons.
 */
package com.oblavel.codebeamer.servlet.bugs.copymove;

import com.oblavel.codebeamer.datatransfer.Clipboard;
import com.oblavel.codebeamer.datatransfer.TrackerSelection;
import com.oblavel.codebeamer.datatransfer.Transferable;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.manager.util.IncompatibleTargetTrackerException;
import com.oblavel.codebeamer.manager.util.MoveToDescendantException;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.Position;
import com.oblavel.codebeamer.servlet.bugs.PasteAssignFieldsForm;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class CopyMoveSupport {
    private static final Logger logger = Logger.getLogger(CopyMoveSupport.class);

    private static final TrackerDao trackerDao = TrackerDaoImpl.getInstance();

    private static final TrackerManager trackerManager = TrackerManager.getInstance();

    private static final TrackerItemDao trackerItemDao = TrackerItemDaoImpl.getInstance();

    private static final TrackerItemManager trackerItemManager = TrackerItemManager.getInstance();

    /**
     * Created eagerly when the class loads, so every getInstance call returns this same object.
     */
    private static CopyMoveSupport instance = new CopyMoveSupport();

    public static CopyMoveSupport getInstance() {
        return instance;
    }

    private CopyMoveSupport() {
        super();
    }

    /**
     * Pastes the session clipboard's items at the target; a cut clipboard is moved and anything
     * else is copied. It never throws: errors become a status, and a null status from doCopyMove
     * is reported as success.
     */
    public CopyMoveStatus doPasteFromClipboard(final HttpServletRequest request, final Integer targetTrackerId, final Integer targetTaskId,
            final Position position, PasteAssignFieldsForm assignFieldsForm) {
        CopyMoveStatus status = null;

        try {
            logger.debug("Pasting to tracker:" + targetTrackerId + ", task:" + targetTaskId);
            // The clipboard is bound to the HTTP session, so each user session pastes only what it
            // put there.
            final Clipboard clipboard = Clipboard.getInstance(request.getSession());
            final Transferable transferable = clipboard.getContents();
            final boolean isCut = clipboard.isCut();

            // An empty clipboard or any other kind of content throws here, and the catch below
            // turns that into an error status.
            if (transferable == null || !(transferable instanceof TrackerSelection)) {
                throw new Exception("Clipboard does not contain valid content to paste");
            } else {
                final TrackerSelection trackerSelection = (TrackerSelection) transferable;

                final int sourceTrackerId = trackerSelection.getTracker_id();
                final String[] taskIds = trackerSelection.getItems();

                String revision = trackerSelection.getRevision();
                // A revision of "-1" is passed on as null, so copy receives no revision at all.
                if ((revision != null) && revision.equals("-1")) {
                    revision = null;
                }

                status = doCopyMove(request, isCut, taskIds, sourceTrackerId, targetTrackerId, targetTaskId, revision, position,
                        assignFieldsForm);

                if (status != null) {
                    // After a cut, the clipboard is cleared only when the paste did not stop for
                    // mapping problems, so the same selection stays available for a retry with a
                    // manual mapping form.
                    if (isCut && !status.isMappingProblems()) {
                        clipboard.clear();
                        clipboard.setCut(false);
                    }
                }
            }
        } catch (final Throwable th) {
            status = CopyMoveStatus.convertExceptionToStatus(th);
        }

        return status != null ? status : CopyMoveStatus.success();
    }

    /**
     * Runs one copy (move false) or move (move true) of the given item ids. A supplied
     * assignFieldsForm is taken as final and skips both the compatibility check and the
     * assignability check. Without one, a form is built here and may stop the operation with a
     * mapping_problems status carrying that form.
     */
    public CopyMoveStatus doCopyMove(final HttpServletRequest request, final boolean move, final String[] taskIds, final int sourceTrackerId,
            final Integer targetTrackerId, final Integer targetTaskId, final String revision, final Position position,
            PasteAssignFieldsForm assignFieldsForm) {
        CopyMoveStatus status = null;

        try {
            // A null or empty id list returns success before the request principal or any tracker
            // is touched.
            if (taskIds == null || taskIds.length == 0) {
                logger.debug("Empty copy list, nothing to do");
                return CopyMoveStatus.success();
            }

            // The request principal is expected to be a UserDto; anything else fails the cast and
            // ends as an error status.
            final UserDto user = (UserDto) request.getUserPrincipal();

            boolean force = false;

            if (assignFieldsForm != null) {
                force = true;
            } else {
                validateTargetTrackerCompatible(user, taskIds, targetTrackerId);

                // The position travels as its enum name, or null when no position was given.
                assignFieldsForm = PasteAssignFieldsForm.createAssignFieldsForm(user, targetTrackerId, sourceTrackerId, targetTaskId, position != null ? position.name() : null);
            }

            if (assignFieldsForm != null) {
                // Only a form built here can halt the operation; a caller-supplied form (force
                // true) always proceeds to the transfer.
                if (!force && !assignFieldsForm.isFieldsAssignable()) {
                    logger.info("Copy from tracker#" + sourceTrackerId + " to " + targetTrackerId + " needs manual mapping!");
                    return CopyMoveStatus.mapping_problems(assignFieldsForm);
                }

                doTransfer(request, user, move, taskIds, targetTrackerId, targetTaskId, revision, position, assignFieldsForm);
            }

            status = CopyMoveStatus.success();
        } catch (final Throwable th) {
            status = CopyMoveStatus.convertExceptionToStatus(th);
        }

        return status;
    }

    /**
     * Throws AccessRightsException when the user cannot load the target tracker. Throws
     * IncompatibleTargetTrackerException for the first loaded item whose own tracker type fails
     * TrackerTypeDto.isA against the target's isCategory flag.
     */
    public static void validateTargetTrackerCompatible(final UserDto user, final String[] task_list, final Integer target_tracker_id)
            throws IncompatibleTargetTrackerException, AccessRightsException {
        final TrackerDto targetTracker = trackerDao.findById(user, target_tracker_id);

        if (targetTracker == null) {
            throw new AccessRightsException("User '" + user.getName() + "' has no access to Tracker id=" + target_tracker_id);
        }

        // Items are loaded by their string ids with a null user argument; an empty or null result
        // skips the type check entirely.
        final List<TrackerItemDto> items = trackerItemDao.findById(null, Arrays.asList(task_list));

        if (items != null && !items.isEmpty()) {
            final boolean cmdb = targetTracker.isCategory();

            for (final TrackerItemDto item : items) {
                if (!TrackerTypeDto.isA(item.getTracker().getType(), cmdb)) {
                    throw new IncompatibleTargetTrackerException(item.toString() + " cannot be copied/moved to " + targetTracker.getTrackerTypeName()
                            + " " + targetTracker);
                }
            }
        }
    }

    /**
     * Performs the transfer through TrackerItemManager and returns the map it produces from
     * original items to resulting items. Checked exceptions from the manager and the DAOs
     * propagate to the caller.
     */
    public static Map<TrackerItemDto, TrackerItemDto> doTransfer(final HttpServletRequest request, final UserDto user, final boolean move,
            final String[] taskIds, final Integer targetTrackerId, final Integer targetTaskId, final String revision, final Position position,
            PasteAssignFieldsForm assignFieldsForm) throws IncompatibleTargetTrackerException, AccessRightsException, MoveToDescendantException,
            TimeoutException, ChangeVetoedException {
        // One ActionData built from the request is shared by the whole move or copy call.
        final ActionData actionData = new ActionData(request);

        Map<TrackerItemDto, TrackerItemDto> result = Collections.emptyMap();

        // The form must be non-null here, because createFieldMapping reads it without a check.
        final Map<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fieldMapping = createFieldMapping(assignFieldsForm);

        // The destination is not a stored item: it only carries the target item id, a target
        // tracker holding just its id, and the position name in the name field.
        final TrackerItemDto destination = new TrackerItemDto();

        destination.setId(targetTaskId);
        destination.setTracker(new TrackerDto(targetTrackerId, null));
        if (position != null) {
            destination.setName(position.name());
        }

        if (move) {
            // Move takes no revision; only copy receives it.
            result = trackerItemManager.move(request, user, Arrays.asList(taskIds), destination, fieldMapping, actionData);
        } else {
            result = trackerItemManager.copy(request, user, Arrays.asList(taskIds), destination, revision, fieldMapping, actionData);
        }

        return result;
    }

    /**
     * Builds a map from source layout labels to target layout labels out of the form's entries,
     * which map target field ids to source field keys. When both trackers have the same id, the
     * immutable empty map is returned and no layouts are loaded.
     */
    private static Map<TrackerLayoutLabelDto, TrackerLayoutLabelDto> createFieldMapping(final PasteAssignFieldsForm assignFieldsForm) {
        Map<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fieldMapping = Collections.emptyMap();

        if (IdentifiableDto.compareInteger(assignFieldsForm.getSourceTrackerId(), assignFieldsForm.getTargetTrackerId()) != 0) {
            final TrackerLayoutDto sourceTrackerlayout = trackerManager.getBasicLayout(assignFieldsForm.getSourceTrackerId());
            final TrackerLayoutDto targetTrackerlayout = trackerManager.getBasicLayout(assignFieldsForm.getTargetTrackerId());

            // Sized to the form's entry count, which is the largest possible result since entries
            // are only ever skipped.
            fieldMapping = new HashMap<TrackerLayoutLabelDto, TrackerLayoutLabelDto>(assignFieldsForm.getFieldMapping().size());

            for (final Map.Entry<Integer, String> mapping : assignFieldsForm.getFieldMapping().entrySet()) {
                // Entries with a null key are dropped.
                if (mapping.getKey() != null) {
                    // these target fields are never taken over from the mapping
                    if (mapping.getKey().intValue() == 1 || mapping.getKey().intValue() == 76
                            || mapping.getKey().intValue() == 79 || mapping.getKey().intValue() == 77) {
                        continue;
                    }

                    // Entries whose target field is missing from the target's basic layout are
                    // dropped.
                    final TrackerLayoutLabelDto targetField = targetTrackerlayout.getField(mapping.getKey());

                    if (targetField != null) {
                        // Entries whose source field cannot be found in the source layout are
                        // dropped too, so the result holds only pairs that resolved on both sides.
                        final TrackerLayoutLabelDto sourceField = sourceTrackerlayout.getField(mapping.getValue());

                        if (sourceField != null) {
                            fieldMapping.put(sourceField, targetField);
                        }
                    }
                }
            }
        }

        return fieldMapping;
    }
}
