/*
 * Creates SCM tree builders for a project and wraps them in a cache. createTreeBuilder first
 * requires a project id, then builds an SCMTreeBuilder and looks up the project's repository. It
 * returns null when no repository is defined; otherwise it wraps the builder in a
 * CachingTreeBuilder keyed by builder class and repository URL, backed by the shared
 * globalTreeCache. Both setters must be called before createTreeBuilder, which reads both fields.
 */
package com.oblavel.codebeamer.ajax.tree.scmtree;

import com.oblavel.codebeamer.ajax.tree.AbstractTreeBuilderFactory;
import com.oblavel.codebeamer.ajax.tree.ITreeBuilder;
import com.oblavel.codebeamer.ajax.tree.ITreeBuilderFactory;
import com.oblavel.codebeamer.ajax.tree.caching.CachingTreeBuilder;
import com.oblavel.codebeamer.ajax.tree.caching.GlobalTreeCache;
import com.oblavel.codebeamer.manager.ScmProjectManager;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.scm.ScmException;

import javax.servlet.http.HttpServletRequest;

/**
 * Factory that provides tree to represent an SCM repository.
 */
public class SCMTreeBuilderFactory extends AbstractTreeBuilderFactory implements ITreeBuilderFactory {
    private ScmProjectManager scmProjectManager;

    /**
     * If this is never set, null is passed on to every CachingTreeBuilder.
     */
    private GlobalTreeCache globalTreeCache = null;

    public String getType() {
        return "SCM";
    }

    public ITreeBuilder createTreeBuilder(HttpServletRequest request, UserDto user, Integer projId) {
        checkRequiredProjectId(projId);
        SCMTreeBuilder builder = new SCMTreeBuilder(user, projId, request, scmProjectManager);

        ScmRepositoryDto repo;
        try {
            repo = scmProjectManager.findRepository(projId);
            // Returning null here discards the builder made above; callers must handle a null
            // builder.
            if (repo == null) { //no repository is defined
                return null;
            }
        } catch (ScmException e) {
            throw new CodebeamerRuntimeException(e);
        }

        // Builders for any project whose repository has the same URL get the same tree id, e.g.
        // the class name, then "->", then the URL.
        String treeId = SCMTreeBuilder.class.getName()+"->"+repo.getRepositoryURL();
        //cache the tree structure
        CachingTreeBuilder cachingBuilder = new CachingTreeBuilder(builder, treeId, globalTreeCache);

        return cachingBuilder;
    }

    public void setScmProjectManager(ScmProjectManager scmProjectManager) {
        this.scmProjectManager = scmProjectManager;
    }

    public void setGlobalTreeCache(GlobalTreeCache globalTreeCache) {
        this.globalTreeCache = globalTreeCache;
    }
}
