/*
 * Maps each project name to a two-slot array holding its root path and project id. The file
 * accessor uses it to resolve root paths and to list project names. Unknown names yield null for
 * the path and -1 for the id. Each Hashtable call is synchronized on its own, but iterating the
 * names needs the caller to hold a lock.
 */
package com.oblavel.codebeamer.servlet.webdav.cbprovider;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Generate a mapping between project names and the local file system path
 */
public class CbProjectMapping {

    private static Logger log = Logger.getLogger(CbProjectMapping.class); 

    /**
     * Each value is an Object[2]: slot 0 is the root path (String), slot 1 is the project id
     * (Number).
     */
    private Map  name2InfoAll;


    CbProjectMapping() {
        name2InfoAll = new Hashtable();
    }


    /**
     * A second call with the same name replaces the earlier entry. Hashtable rejects a null name.
     */
    public void addMapping(String projectName, String rootPath, Number projectId) {
        Object[] mappingInfo = new Object[2];
        mappingInfo[0] = rootPath;
        mappingInfo[1] = projectId;
        if (log.isDebugEnabled()) {
            log.debug("addMapping project: <" + projectName + "> rootPath: <" + rootPath + "> proj_id: " + projectId);
        }
        name2InfoAll.put(projectName, mappingInfo);
    }

    public String getRootPathForProject(String projectName) {
        Object[] mappingInfo = (Object[]) name2InfoAll.get(projectName);
        if (mappingInfo == null) {
            return null;
        }
        return (String) mappingInfo[0];
    }

    /**
     * Returns -1 for an unknown project; intValue narrows ids wider than int.
     */
    public int getProjectIdForProject(String projectName) {
        Object[] mappingInfo = (Object[]) name2InfoAll.get(projectName);
        if (mappingInfo == null) {
            return -1;
        }
        return ((Number) mappingInfo[1]).intValue();
    }

    public int size() {
        return name2InfoAll.size();
    }
    
    /**
     * Iterates the live key set; changing the table during iteration makes the iterator fail, so
     * callers synchronize on this object.
     */
    public Iterator listProjectNames() {
        return name2InfoAll.keySet().iterator();
    }

    public void clear() {
        name2InfoAll.clear();
    }

}
