/*
 * Splits a WebDAV path on '/' into a leading project name and the segments below it, and resolves
 * that name to a project id through the UserProjects stored on the current request. Empty segments
 * are trimmed only at both ends, so a null or empty path leaves projectName null and parts empty.
 * The path getters rebuild strings from parts for use by the servlet and resource root.
 */
package com.oblavel.codebeamer.servlet.webdav.documents;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.servlet.webdav.base.NoPermissionException;
import com.oblavel.codebeamer.servlet.webdav.base.WebResourceRootException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A WebDAV path split into the project name and the parts below the project.
 */
public class ParsedPath {

    public String projectName;
    /**
     * Stays an immutable empty list for a null path; otherwise it is a mutable list. Example:
     * "/Alpha//x/" gives projectName "Alpha" and parts ["", "x"], keeping the inner empty segment.
     */
    public List<String> parts = Collections.EMPTY_LIST;

    ParsedPath(String path) {
        if ( path!=null) {
            parts = new ArrayList<String>();

            for (String part : Splitter.on('/').split(path)) {
                parts.add(part);
            }
            while(!parts.isEmpty() && parts.get(0).length() == 0) {
               parts.remove(0);
            }
            while(!parts.isEmpty() && parts.get(parts.size()-1).length() == 0) {
               parts.remove(parts.size()-1);
            }
            if (!parts.isEmpty()) {
               projectName = parts.remove(0);
            }
        }
    }

    public Integer getProjectId() {
        // UserProjects.get returns an empty instance when nothing was stored, so an unremembered
        // request or an unknown name yields null.
        UserProjects context = UserProjects.get();
        Integer projectId = context == null
            ? null : context.getProjectId(projectName);
        return projectId;
    }

    public Integer getRequiredProjectId() throws NoPermissionException {
        Integer projectId = getProjectId();
        if (projectId == null) {
            throw new NoPermissionException("Project <"+projectName+"> not accessible");
        }
        return projectId;
    }

    ProjectDto getRequiredProject() throws NoPermissionException {
        Integer projectId = getRequiredProjectId();
        // The returned project carries only the id and the path name, not a loaded record.
        ProjectDto proj = new ProjectDto();
        proj.setId(projectId);
        proj.setName(projectName);
        return proj;
    }

    public String getResourceName() {
          if (parts.isEmpty()) {
              return "";
          }
          return parts.get(parts.size() - 1);
    }

    public static String join(List<String> parts) {
        return Joiner.on("/").join(parts);
    }

    public String getPathAndName() {
        return join(parts);
    }

    /**
     * Example: for "Alpha/docs/a.txt" this gives "docs", getParentPath gives "Alpha/docs",
     * getResourceName "a.txt" and toString "/Alpha/docs/a.txt".
     */
    public String getPath() {
       if (parts.isEmpty()) {
          return "";
       }
       return join(parts.subList(0,parts.size()-1));
    }

    public String getParentPath() {
        // With no parts this gives "Alpha/", and with no project name it starts with "null/".
        return projectName + "/" + getPath();
    }

    public void validate() {
        if (projectName == null) {
            throw new WebResourceRootException("Invalid path:" + this);
        }
    }


    @Override
    public String toString() {
        return "/"+projectName + "/" + getPathAndName();
    }

    public String getProjectName() {
        return projectName;
    }
}
