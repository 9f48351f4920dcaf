/*
 * Collects script text and resource includes into one buffer instead of delaying them, and the
 * caller reads that buffer with getScripts. Every add method returns "", so nothing is printed
 * where the tag is used. Repeat includes are filtered by a RequestResourceManager that is created
 * on demand. Printed-script tracking is not kept.
 */
package com.oblavel.codebeamer.taglib.performance;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * Simple request resource manager, that collects all scripts and required resource includes into a buffer instead of delaying them.
 *
 */
public class NoopRequestResourceManager implements IRequestResourceManager, Serializable {
    private StringBuilder scripts = new StringBuilder();
    /**
     * This field is transient, so after deserialization it is null and getDelegate builds a new
     * one.
     */
    private transient RequestResourceManager delegate;

    /**
     * The delegate has no request, so its resource paths are built with an empty context path.
     */
    private RequestResourceManager getDelegate() {
        if (delegate == null)
            delegate = new RequestResourceManager();
        return delegate;
    }

    public String getScripts() {
        return scripts.toString();
    }

    /* (non-Javadoc)
     * @see com.oblavel.codebeamer.taglib.performance.IRequestResourceManager#addDelayedScript(java.lang.String)
     */
    @Override
    public String addDelayedScript(String script) {
        scripts.append(script);
        return "";
    }

    /* (non-Javadoc)
     * @see com.oblavel.codebeamer.taglib.performance.IRequestResourceManager#getDelayedScripts()
     */
    @Override
    public List<String> getDelayedScripts() {
        // Scripts go straight into the buffer, so there is never a pending list.
        return Collections.EMPTY_LIST;
    }

    /* (non-Javadoc)
     * @see com.oblavel.codebeamer.taglib.performance.IRequestResourceManager#markResourceLoaded(java.lang.String)
     */
    @Override
    public void markResourceLoaded(String resource) {
        // A resource marked here makes later requiresResource calls for it add nothing.
        getDelegate().markResourceLoaded(resource);

    }

    /* (non-Javadoc)
     * @see com.oblavel.codebeamer.taglib.performance.IRequestResourceManager#requiresResource(java.lang.String)
     */
    @Override
    public String requiresResource(String resource) {
        // The delegate returns a tag only the first time. For example, "a.js" yields a script tag
        // once and "" after that. It returns null for types other than .js or .css.
        String include = getDelegate().requiresResource(resource);
        if (include != null) {
            scripts.append(include);
        }
        return "";
    }

    /* (non-Javadoc)
     * @see com.oblavel.codebeamer.taglib.performance.IRequestResourceManager#clearDelayedScripts()
     */
    @Override
    public void clearDelayedScripts() {
    }

    /* (non-Javadoc)
     * @see com.oblavel.codebeamer.taglib.performance.IRequestResourceManager#isScriptPrinted(java.lang.String)
     */
    @Override
    public boolean isScriptPrinted(String script) {
        // Printed scripts are not tracked, so this answer is always false.
        return false;
    }

    /* (non-Javadoc)
     * @see com.oblavel.codebeamer.taglib.performance.IRequestResourceManager#addPrintedScript(java.lang.String)
     */
    @Override
    public void addPrintedScript(String script) {
    }

    /* (non-Javadoc)
     * @see com.oblavel.codebeamer.taglib.performance.IRequestResourceManager#clearPrintedScripts()
     */
    @Override
    public void clearPrintedScripts() {
    }
}
