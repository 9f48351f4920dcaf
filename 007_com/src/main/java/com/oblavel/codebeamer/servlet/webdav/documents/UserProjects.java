/*
 * Carries the authenticated user and an unmodifiable map from project path names to project ids,
 * shared through a request attribute. remember stores the instance on a request, and get reads it
 * back from the request returned by AbstractCBWebdavServlet.getRequest. When there is no request
 * or nothing stored, get returns an instance with no user and no projects instead of null.
 */
package com.oblavel.codebeamer.servlet.webdav.documents;

import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.servlet.webdav.base.AbstractCBWebdavServlet;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class UserProjects implements Serializable {
    /**
     * The class name serves as the attribute key, so one request holds at most one instance.
     */
    private static final String REQ_ATTR = UserProjects.class.getName();
    private UserDto user;

    public static HttpServletRequest getRequest() {
        return AbstractCBWebdavServlet.getRequest();
    }

    public static UserProjects get() {
        HttpServletRequest request = getRequest();
        UserProjects me = request != null ? (UserProjects) request.getAttribute(REQ_ATTR) : null;
        if (me == null) {
            me = new UserProjects();
        }
        return me;
    }

    public void remember(HttpServletRequest req) {
        req.setAttribute(REQ_ATTR, this);
    }
    /**
     * The empty default stays when the constructor gets a null or empty map.
     */
    private Map<String, Integer> projects = Collections.emptyMap();

    private UserProjects() {
        this(null, null);
    }

    public UserProjects(UserDto user, Map<String, Integer> projects) {
        this.user = user;
        if (projects != null && projects.size() > 0) {
            // The unmodifiable wrapper is a view, so later changes to the passed map would show
            // through it.
            this.projects = Collections.unmodifiableMap(projects);
        }
    }

    public UserDto getUser() {
        return user;
    }

    public static UserDto getCurrentUser() {
        UserProjects userProjects = get();
        // get never returns null, so this yields null only when no user was stored.
        UserDto user = userProjects == null
            ? null : userProjects.getUser();
        return user;
    }

     /** @return names of the projects that user can access */
    public Set<String> getProjectNames() {
        // A read-only view of the map's keys, in name order when the map given was a TreeMap.
        return projects.keySet();
    }

    public Integer getProjectId(String projectName) {
        return projectName != null
            ? projects.get(projectName) : null;
    }

    @Override
    public String toString() {
        return "UserProjects[user=" + getUser() + ", projects:" + projects + "]";
    }
}
