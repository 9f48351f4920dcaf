package com.oblavel.codebeamer.importer.bugzilla;

import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.WordUtils;
import org.apache.log4j.Logger;

/**
 * Static helpers for the Bugzilla import; they share one cached tracker layout, so calls from
 * several threads or trackers would overwrite each other's layout.
 */
public class Utils
{
    protected final static Logger logger=Logger.getLogger(Utils.class);

    /**
     * Holds the layout most recently loaded by getFieldByType; updateLatestTrackerLayout saves
     * this one object back.
     */
    private static TrackerLayoutDto layout=null;


    /**
     * Loads the tracker layout fresh on every call and caches it, then returns the field whose id
     * equals the given one, or null when no field matches.
     */
    protected static TrackerLayoutLabelDto getFieldByType(Importer importer, TrackerDto bugTracker, int id) {
        // a writable copy: the layouts that the remote API answers are read-only
        layout=importer.getApi().findTrackerLayout(importer.getToken(), bugTracker.getId()).clone();
        List fields=layout.getFields();
        for (Iterator it=fields.iterator(); it.hasNext(); )
        {
            TrackerLayoutLabelDto crtField=(TrackerLayoutLabelDto)it.next();
            if (crtField.getId().intValue()==id) {
                return crtField;
            }
        }
        return null;
    }


    /**
     * Saves the cached layout, so a label rename is kept only if getFieldByType ran for that
     * tracker before this call; if the layout was never loaded, this only logs a warning.
     */
    public static void updateLatestTrackerLayout(Importer importer) throws AccessRightsException {
        if (layout!=null) {
            importer.getApi().updateTrackerLayout(importer.getToken(), layout);
            logger.debug("Tracker layout updated");
        } else {
            logger.warn("Cannot update tracker layout having NULL value");
        }
    }

    /**
     * A convenience wrapper to call importTrackerLabelChoiceOptions with null value for newName.
     *
     * @see #importTrackerLabelChoiceOptions(Importer, TrackerDto, String, java.util.List, int)
     */
    static void importTrackerLabelChoiceOptions(Importer importer, TrackerDto bugTracker, List newOptions, int labelId) throws AccessRightsException {
        // Passing null for newName leaves the label name unchanged.
        importTrackerLabelChoiceOptions(importer, bugTracker, null, newOptions, labelId);
    }

    /**
     * Creates choice options from a list of choice option names.
     * For the status field, names that already exist are skipped.
     *
     * @param bugTracker
     * @param newName The new name of the label. If it is NULL, it does not update the label name.
     * @param newOptions List of new choice option names.
     * @param labelId
     */
    static void importTrackerLabelChoiceOptions(Importer importer, TrackerDto bugTracker, String newName, List newOptions, int labelId) throws AccessRightsException
    {
        // This call also replaces the cached layout, which the rename below relies on.
        TrackerLayoutLabelDto trackerField=getFieldByType(importer, bugTracker, labelId);

        TrackerChoiceOptionDto[] statusOptions=null;
        Set statusNamesSet=null;

        // The rename is saved before any options are created, so it is kept even if option
        // creation fails later.
        if (newName!=null) {
            trackerField.setLabel(newName);
            updateLatestTrackerLayout(importer);
        }

        // Collect the existing status names (status field)
        if (labelId==7) {
            // Label id 7 is handled here as the status field; only for that field are existing
            // names read, so duplicates are skipped.
            statusOptions=importer.getApi().findTrackerChoiceOptions(importer.getToken(), bugTracker.getId(), new Integer(7));
            statusNamesSet=new HashSet();
            for (int i=0; i<statusOptions.length; i++) {
                // Names are lowercased, so the check is case-insensitive: an existing "Open"
                // blocks a new "OPEN".
                statusNamesSet.add(statusOptions[i].getName().toLowerCase());
            }
        }

        List choiceOptions=new ArrayList();

        for (Iterator it=newOptions.iterator(); it.hasNext();)
        {
            String crtNewOption=(String)it.next();
            // Null, blank and "---" values never become options.
            if (!isFieldValueEmpty(crtNewOption)) {
                // The set is non-null only for the status field, so other fields take names as
                // given, with no duplicate check.
                if (statusNamesSet!=null) {
                    // Skip statuses that already exist
                    if (statusNamesSet.contains(crtNewOption.toLowerCase())) {
                        // A status that already exists is skipped rather than updated.
                        continue;
                    } else {
                        // Capitalize the new status name
                        crtNewOption=WordUtils.capitalize(crtNewOption.toLowerCase());
                    }
                }
                // New status names are title-cased word by word, for example "in progress" becomes
                // "In Progress", and then trimmed.
                TrackerChoiceOptionDto crtChoiceOption=new TrackerChoiceOptionDto();
                crtChoiceOption.setLabelId(trackerField.getId());
                crtChoiceOption.setName(crtNewOption.trim());
                crtChoiceOption.setTracker(bugTracker);
                choiceOptions.add(crtChoiceOption);
            }

        }

        // Called once with the whole list, which may be empty when every option was skipped or
        // blank.
        importer.getApi().setTrackerChoiceOptions(importer.getToken(), choiceOptions);

    }

    /**
     * Find 'duplicate' resolution if it exists in tracker.
     * @param bugTracker
     * @return TrackerChoiceOptionDto describing the 'duplicate' resolution; null if not found.
     */
    public static TrackerChoiceOptionDto findResolutionForDuplicate(Importer importer, TrackerDto bugTracker)
    {

        // Label id 15 is searched as the resolution field; the first option named "duplicate", in
        // any case, is returned.
        TrackerChoiceOptionDto[] statusOptions=importer.getApi().findTrackerChoiceOptions(importer.getToken(), bugTracker.getId(), new Integer(15));
        for (int i=0; i<statusOptions.length; i++) {
            if (statusOptions[i].getName().equalsIgnoreCase("duplicate")) {
                return statusOptions[i];
            }
        }

        return null;
    }

    /**
     * Treats null, whitespace-only and "---" (also with surrounding spaces) as empty; any other
     * text counts as a value.
     */
    public static boolean isFieldValueEmpty(String fieldValue) {
        if (fieldValue!=null) {
            fieldValue=fieldValue.trim();
            if (fieldValue.length()>0 && !fieldValue.equals("---")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Creates a map of new choice option values as keys and their properties as values.
     *
     * Calls the given WebService method of the tracker, then lowercases the choice option names,
     * then inserts them into the given valuesMap as keys, and the choice option dto object as value.
     *
     * Values map will be cleared first.
     *
     * @param valuesMap
     * @param labelId
     */
    public static void buildValuesMap(Importer importer, TrackerDto bugTracker, Map valuesMap, int labelId)
    {
        // The map is cleared first, so it ends up holding only this tracker field's options.
        valuesMap.clear();
        TrackerChoiceOptionDto[] options=importer.getApi().findTrackerChoiceOptions(importer.getToken(), bugTracker.getId(), new Integer(labelId));
        for (int i=0; i<options.length; i++) {
            // Keys are lowercased names; when two options differ only in case, the later one
            // replaces the earlier.
            valuesMap.put(options[i].getName().toLowerCase(), options[i]);
        }
    }

    /**
     * Search first space and put firstname into first name field, and the rest into lastname, if there is a space.
     *
     * Takes care about a case when the full name starts with an initial followed by a dot,
     * in which case the next space is used instead.
     *
     * @see UserDto
     * @param crtUser a structure with loaded user data.
     */
    public static void splitName(UserDto crtUser){
        // The full name is read from the first-name field, which must not be null; a name without
        // a space is left unchanged.
        String realName=crtUser.getFirstName();

        int spaceIdx=realName.indexOf(' ');
        if (spaceIdx!=-1) {
            // Check if the word before the space is an initial like 'R.'
            if (spaceIdx>0 && realName.charAt(spaceIdx-1)=='.') {
                // Find more spaces
                int tmpSpaceIdx=realName.indexOf(' ', spaceIdx+1);
                if (tmpSpaceIdx!=-1) {
                    // Use this better space marker
                    spaceIdx=tmpSpaceIdx;
                }
            }
            // The last name is set first, because the first-name field is then cut down to the
            // text before the space.
            crtUser.setLastName(realName.substring(spaceIdx+1));
            crtUser.setFirstName(realName.substring(0, spaceIdx));
        }
    }


}
