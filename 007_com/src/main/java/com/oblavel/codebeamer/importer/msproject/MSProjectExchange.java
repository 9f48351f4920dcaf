package com.oblavel.codebeamer.importer.msproject;

import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base class of Exporter and Importer
 */
public abstract class MSProjectExchange {

    private static final Logger logger = Logger.getLogger(MSProjectExchange.class);
    
    @Autowired
    protected TrackerManager trackerManager;
    

    /**
     * Builder working on the project
     */
    @Autowired
    protected MSProjectBuilder msProjectBuilder;
    
    protected Integer trackerId;
    protected UserDto user;
    protected TrackerDto tracker;
    /**
     * Fields of the tracker by their label
     */
    protected Map<String, Integer> customFieldMap;
    
    /**
     * Set up the exchange for the given user
     * @param user
     */
    public MSProjectExchange(UserDto user) {
        super();
        this.user = user;
    }
    
    /**
     * Initialize exchange with specific tracker
     * @param trackerId
     */
    public void setTrackerId(Integer trackerId) {
        // The tracker lookup and the label map are rebuilt on every call, so changing the tracker
        // here also replaces customFieldMap.
        this.trackerId = trackerId;
        findTracker();
        customFieldMap = loadCustomFields();
    }
    /**
     * Locate tracker based on ID
     * @return true if the tracker was found
     */
    private boolean findTracker() {
        logger.info("Looking for tracker");
        if (trackerId != null) {
            tracker = trackerManager.findById(user, trackerId);
        }
        // A previous tracker stays in place when trackerId is null or not found, so the fields may
        // describe an older tracker.
        if (tracker !=null) {
            logger.info("Found tracker: '"+tracker.getName()+"' project: '"+ tracker.getProject().getName()+"'");
            return true;
        }
        logger.warn("Tracker not found");
        return false;
            
    }
    
    /**
     * Pull out all our custom fields of this tracker and create a map from their names
     * @return
     */
    private Map<String, Integer> loadCustomFields() {
        Map<String, Integer> map = new LinkedHashMap<String, Integer>();
        TrackerLayoutDto layout = findTrackerLayout(trackerId);
        // Labels are unique keys here: a later field with the same label overwrites the earlier
        // ID, and LinkedHashMap keeps layout order.
        for (TrackerLayoutLabelDto label : layout.getFields()) {
            map.put(label.getLabel(), label.getId());
        }
        return map;
    }
    
    /**
     * Find layout of the tracker
     * @param _trackerId
     * @return
     */
    protected TrackerLayoutDto findTrackerLayout(Integer _trackerId) {
        return trackerManager.findTrackerLayoutByTracker(user, _trackerId);
    }


    
    public MSProjectBuilder getMsProjectBuilder() {
        return msProjectBuilder;
    }
}
