/*
 * Wraps a plugin object with two lists of reflected methods. Predicates are called per tracker,
 * and filters are called per transition and item. Each call gets arguments picked by parameter
 * type. Both isApplicable methods stop with false at the first method that returns Boolean.FALSE.
 * Any other result, including null, lets the next method run. An exception is logged under the
 * plugin's class logger and then skipped, so a failing method never blocks.
 */
package com.oblavel.codebeamer.manager.workflow;

import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Wraps a transition predicate plugin object and invokes its predicate and filter methods.
 */
public class TransitionPredicatePlugin {

    /**
     * Name under which the plugin is registered; only returned by getName.
     */
    private String name;

    private Object plugin;
    private Logger logger;

    /**
     * Called by isApplicable(TrackerDto); filters are called by the request/transition/item
     * variant.
     */
    private List<Method> predicates;
    private List<Method> filters;

    /**
     * Null or empty lists become an empty list, so the loops never see null. Non-empty lists are
     * wrapped as unmodifiable views of the lists passed in.
     */
    public TransitionPredicatePlugin(String name, Object plugin, List<Method> predicates, List<Method> filters) {
        this.name = name;
        this.plugin = plugin;
        if (predicates != null && predicates.size() > 0) {
            this.predicates = Collections.unmodifiableList(predicates);
        } else {
            this.predicates = Collections.emptyList();
        }
        if (filters != null && filters.size() > 0) {
            this.filters = Collections.unmodifiableList(filters);
        } else {
            this.filters = Collections.emptyList();
        }
    }

    public String getName() {
        return name;
    }

    public Object getPlugin() {
        return plugin;
    }

    public Logger getLogger() {
        if (logger == null) {
            // Created on first use and named after the plugin's class, so plugin must be non-null
            // by then.
            logger = Logger.getLogger(plugin.getClass());
        }
        return logger;
    }

    /**
     * Returns false for a null tracker. Otherwise it returns true unless some predicate returns
     * Boolean.FALSE.
     */
    public boolean isApplicable(TrackerDto tracker) {
        if (tracker != null && predicates != null && predicates.size() > 0) {
            for (Method predicate : predicates) {
                Object[] args = null;
                Class<?>[] params = predicate.getParameterTypes();
                if (params != null && params.length > 0) {
                    args = new Object[params.length];
                    for (int i=0; i<params.length; i++) {
                        // The first matching type wins, so an Object parameter gets the tracker
                        // itself. A parameter matching none of the four stays null. The tracker's
                        // type must be non-null when the kind is checked.
                        if (params[i].isInstance(tracker)) {
                            args[i] = tracker;
                        } else if (params[i].isInstance(tracker.getType())) {
                            args[i] = tracker.getType();
                        } else if (params[i].isInstance(tracker.getType().getKind())) {
                            args[i] = tracker.getType().getKind();
                        } else if(params[i].isInstance(tracker.getProject())) {
                            args[i] = tracker.getProject();
                        }
                    }
                }
                try {
                    // args stays null for a no-parameter method, which Method.invoke accepts as an
                    // empty argument list.
                    Object result = predicate.invoke(plugin, args);
                    if (Boolean.FALSE.equals(result)) {
                        return false;
                    }
                } catch (Exception ex) {
                    Throwable cause = ex;
                    // Unwraps so the log shows the exception thrown inside the plugin method, not
                    // the reflection wrapper.
                    if (ex instanceof InvocationTargetException) {
                        cause = ((InvocationTargetException)ex).getCause();
                    }
                    getLogger().error(predicate.toGenericString(), cause);
                }
            }
        }
        // With no predicates, the result depends on the tracker alone.
        return (tracker != null);
    }

    /**
     * Returns false if transition or item is null. Otherwise it returns true unless some filter
     * returns Boolean.FALSE; the request may be null.
     */
    public boolean isApplicable(HttpServletRequest request, UserDto user, WorkflowTransitionDto transition, TrackerItemDto item) {
        if (transition != null && item != null && filters != null && filters.size() > 0) {
            for (Method filter : filters) {
                Object[] args = null;
                Class<?>[] params = filter.getParameterTypes();
                if (params != null && params.length > 0) {
                    args = new Object[params.length];
                    for (int i=0; i<params.length; i++) {
                        // Checked in order: user, transition, item, request, then values taken
                        // from the tracker. isInstance(null) is false, so with a null user an
                        // Object parameter receives the transition instead.
                        if (params[i].isInstance(user)) {
                            args[i] = user;
                        } else if (params[i].isInstance(transition)) {
                            args[i] = transition;
                        } else if(params[i].isInstance(item)) {
                            args[i] = item;
                        } else if (request != null && params[i].isInstance(request)) {
                            args[i] = request;
                        } else  if (item != null && item.getTracker() != null) {
                            TrackerDto tracker = item.getTracker();
                            if (params[i].isInstance(tracker)) {
                                args[i] = item.getTracker();
                            } else if (params[i].isInstance(tracker.getType())) {
                                args[i] = tracker.getType();
                            } else if (params[i].isInstance(tracker.getType().getKind())) {
                                args[i] = tracker.getType().getKind();
                            } else if(params[i].isInstance(tracker.getProject())) {
                                args[i] = tracker.getProject();
                            }
                        }
                    }
                }
                try {
                    Object result = filter.invoke(plugin, args);
                    if (Boolean.FALSE.equals(result)) {
                        return false;
                    }
                } catch (Exception ex) {
                    Throwable cause = ex;
                    if (ex instanceof InvocationTargetException) {
                        cause = ((InvocationTargetException)ex).getCause();
                    }
                    getLogger().error(filter.toGenericString(), cause);
                }
            }
        }
        // Reached with no filters, or when none returned Boolean.FALSE or only exceptions
        // occurred.
        return (transition != null && item != null);
    }

}
