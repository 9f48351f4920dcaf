/*
 * Filters ScmRepositoryDto objects by project id, a set of repository ids, repository types and
 * required permissions. A criterion left null or empty is skipped, and all the others must hold at
 * once. One constructor sets only the ids. The other takes a project id and a comma-separated
 * qualifier, which it parses into type and permission sets. The permission test uses the entity
 * cache of the current session user.
 */
package com.oblavel.codebeamer.manager.util;

import com.oblavel.codebeamer.persistence.dao.FilterPredicate;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.SessionCache;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.EnumSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

/**
 * SCM repository predicate.
 * <p>
 * Post filter criteria to resolved repository list.
 */
public class ScmRepositoryPredicate implements FilterPredicate<ScmRepositoryDto> {

    /** repository identifiers */
    private Set<Integer> repositoryIds;

    /** project identifier */
    private Integer projectId;

    /** required repository types */
    private Set<TrackerTypeDto> types;

    /** required permissions */
    private EnumSet<ScmRepositoryPermission> permissions;

    /** construct a predicate for a list of repository identifiers */
    public ScmRepositoryPredicate(Set<Integer> repositoryIds) {
        super();
        this.repositoryIds = repositoryIds;
    }

    /** construct a predicate to filter project repositories of multiple types */
    public ScmRepositoryPredicate(Integer projectId, String qualifier) {
        super();
        this.projectId = projectId;
        if (StringUtils.isNotBlank(qualifier)) {
            // Tokens are split on commas and trimmed. Blank tokens are dropped, so " A , ,B"
            // yields "A" and "B".
            StringTokenizer parser = new StringTokenizer(qualifier, ",");
            while (parser.hasMoreTokens()) {
                String token = StringUtils.trimToNull(parser.nextToken());
                if (token != null) {
                    // A token that yields no tracker type is tried as a permission name in the
                    // else branch.
                    TrackerTypeDto type = TrackerTypeDto.valueOf(token);
                    if (type != null) {
                        // Tracker types that are not repository types are dropped without notice.
                        if (TrackerTypeDto.isRepositoryType(type)) {
                            if (types == null) {
                                // The set is created lazily, so types stays null, meaning no type
                                // filter, when no repository type is given.
                                types = new TreeSet<>();
                            }
                            types.add(type);
                        }
                    } else {
                        try {
                            // Enum valueOf throws for an unknown name, and the catch below turns
                            // that into skipping the token.
                            ScmRepositoryPermission permission = ScmRepositoryPermission.valueOf(token);
                            if (permission != null) {
                                if (permissions == null) {
                                    // EnumSet.of returns a mutable set, so later tokens can be
                                    // added to it.
                                    permissions = EnumSet.of(permission);
                                } else {
                                    permissions.add(permission);
                                }
                            }
                        } catch (Throwable ignored) {}
                    }
                }
            }
        }
    }

    /** predicate application method */
    @Override
    public boolean evaluate(Object object) {
        // Null or non-repository objects evaluate to false.
        return object instanceof ScmRepositoryDto && apply((ScmRepositoryDto) object);
    }

    /**
     * Apply the predicate to the <tt>repository</tt> object.
     */
    @Override
    public boolean apply(ScmRepositoryDto repository) {
        // All criteria are ANDed. With projectId 3, for example, a repository whose project is
        // null is rejected.
        return repository != null
            && (projectId == null || (repository.getProject() != null && projectId.equals(repository.getProject().getId())))
            && (repositoryIds == null || repositoryIds.isEmpty() || (repository.getId() != null && repositoryIds.contains(repository.getId())))
            && (types == null || types.isEmpty() || repository.isA(types))
            && (permissions == null || permissions.isEmpty() || hasPermission(repository, permissions));
    }

    /**
     * Check the group of 'wanted' permissions in a repository.
     */
    protected static boolean hasPermission(ScmRepositoryDto repository, EnumSet<ScmRepositoryPermission> permissions) {
        // The check depends on the thread's current session rather than on state held by the
        // predicate.
        SessionCache session = SessionCache.getInstance();
        UserDto user = session != null ? session.getUser() : null;
        EntityCache cache = user != null ? session.getEntityCache(user) : null;
        // without a cache for the session user the repository is accepted
        return cache == null || cache.hasPermission(repository, permissions);
    }

}
