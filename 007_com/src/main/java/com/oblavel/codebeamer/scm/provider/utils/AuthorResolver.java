/*
 * Maps commit author strings such as "name <email>" to user records. A resolver first checks its
 * own map, keyed by the trimmed author. It then checks a static cache of users by name, and after
 * that the active users with the lower-cased email. When several users share the email and a
 * project is known, it prefers one who holds a role in that project. If nothing matches, it falls
 * back to the user named "system". Resolvers are cached per project in a static cache whose
 * entries expire one minute after they are written. A call without a project gets a new resolver
 * that is not cached.
 */
package com.oblavel.codebeamer.scm.provider.utils;

import com.google.common.base.Optional;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dao.Membership;
import com.oblavel.codebeamer.persistence.dao.ScmRepositoryDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.AclCache;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.ScmRepositoryDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.UserDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Author resolver
 */
public class AuthorResolver {

    private static final Logger logger = Logger.getLogger(AuthorResolver.class);

    /**
     * These singletons are fetched once at class load and shared by every resolver instance.
     */
    private static final UserDao userDao = UserDaoImpl.getInstance();

    private static final UserManager userManager = UserManager.getInstance();
    private static final ScmRepositoryDao scmRepositoryDao = ScmRepositoryDaoImpl.getInstance();

    /** Project of the repository, allows to differentiate the same users from the different repositories projects **/
    private ProjectDto project;

    /**
     * Leaves project null, so an email that matches several accounts is never narrowed by project
     * membership, and the first match wins.
     */
    public AuthorResolver() {
    }

    /** Constructor for the given project **/
    protected AuthorResolver(ProjectDto project) {
        // Used by the per-project cache loader below to build each cached resolver.
        this.project = project;
    }

    /**
     * If the lookup yields null, the null is passed on and the caller gets a new uncached
     * resolver.
     */
    public static AuthorResolver getInstance(Integer repositoryId) {
        return getInstance(scmRepositoryDao.findById(repositoryId));
    }

    public static AuthorResolver getInstance(ScmRepositoryDto repository) {
        return getInstance(repository != null ? repository.getProject() : null);
    }

    /**
     * Empties only this resolver's author map; the shared user cache is left as it is.
     */
    public void clear() {
        authors.clear();
    }

    /**
     * Empties each cached resolver's map before invalidating it, because a caller that still holds
     * a resolver would otherwise keep its old mappings. It then drops all resolvers and all cached
     * users.
     */
    public static void clearCaches() {
        for (AuthorResolver c : authorResolversByProject.asMap().values()) {
            c.clear();
        }
        authorResolversByProject.invalidateAll();
        usersCache.invalidateAll();
    }

    /**
     * Keys are compared with ProjectDto equality. Once an entry expires, the next lookup builds a
     * new resolver with an empty author map.
     */
    private static LoadingCache<ProjectDto, AuthorResolver> authorResolversByProject = CacheBuilder.newBuilder().
            expireAfterWrite(1, TimeUnit.MINUTES).build(new CacheLoader<ProjectDto, AuthorResolver>() {
                public AuthorResolver load(ProjectDto proj) throws Exception {
                    return new AuthorResolver(proj);
                }
            });

    /** Returns the resolver for the given project. Uses cache to acquire the resolver. If the resolver is not found inside cache, it will be created and added to the cache.
     * Without a project a new, uncached resolver is returned.
     *
     * @param project Project of the repository.
     * @return Resolver corresponding to the project.
     */
    public static AuthorResolver getInstance(ProjectDto project) {
        if (project == null) {
            return new AuthorResolver();
        } else {
            return authorResolversByProject.getUnchecked(project);
        }
    }

    /**
     * Concurrent map, since one cached resolver per project can be reached by
     * several callers.
     */
    private Map<String, UserDto> authors = new ConcurrentHashMap<String, UserDto>();

    /**
     * A null or blank author skips the map and resolves to the system fallback, and that result is
     * not stored. Any other author is looked up once and its result is stored.
     */
    public UserDto resolveAuthor(String author) {
        UserDto user = null;

        author = StringUtils.trimToNull(author);

        if (author != null) {
            user = authors.get(author);
        }

        if (user == null) {
            user = parseAndResolveAuthor(author);

            // The system fallback is stored as well. An author that matched nobody therefore stays
            // mapped to the system user until clear() runs, even if a matching account appears
            // later.
            if (author != null && user != null) {
                authors.put(author, user);
            }
        }

        return user;
    }

    /**
     * Load all user into the cache, wherein key is the username
     */
    public static void loadAllUserToCache() {
        // Preloads every user by name; these entries still expire one minute after the put.
        final List<UserDto> allUsers = userDao.findAll();
        for (final UserDto user : allUsers) {
            usersCache.put(user.getName(), Optional.of((UserDto)user));
        }
    }

    /**
     * Results are wrapped in Optional because a Guava loading cache rejects null values. A name
     * with no user is therefore cached as absent for a minute, and repeated misses do not query
     * the database again.
     */
    private static LoadingCache<String, Optional<UserDto>> usersCache = CacheBuilder.newBuilder().
            expireAfterWrite(1, TimeUnit.MINUTES).build(new CacheLoader<String, Optional<UserDto>>() {
                public Optional<UserDto> load(String userName) throws Exception {
                    UserDto u = null;
                     if (userName != null) {
                        u = userDao.findByNameOrId(userName);
                    }
                    return Optional.fromNullable(u);
                }
            });

    /**
     * Parses author and resolves it to an user.
     */
    public static UserDto parseAndResolveAuthor(String fullAuthor, ProjectDto project) {
        // Goes through the project's resolver, so the result lands in that resolver's author map.
        return AuthorResolver.getInstance(project).resolveAuthor(fullAuthor);
    }

    /**
     * Parses author and resolves it to an user.
     */
    public UserDto parseAndResolveAuthor(String fullAuthor) {
        UserDto author = null;

        if (StringUtils.isNotBlank(fullAuthor)) {
            // For example, "ab <cd>" gives the name "ab" and the email "cd". Without angle
            // brackets, the whole trimmed string is the name and the email is null.
            String authorName = AuthorResolver.parseAuthorName(fullAuthor);
            String authorEmail = StringUtils.trim(StringUtils.substringBetween(fullAuthor, "<", ">"));

            if (logger.isDebugEnabled()) {
                logger.debug("fullAuthor <" + fullAuthor + "> name <" + authorName
                        + "> email <" + authorEmail + ">");
            }

            // The name is looked up first, through findByNameOrId. Only when this fails is the
            // email consulted.
            author = usersCache.getUnchecked(authorName).orNull();

            if (author == null && StringUtils.isNotBlank(authorEmail)) {
                List<UserDto> usersByEmail = userManager.findActiveUsersByEmail(
                        StringUtils.lowerCase(authorEmail));

                if (logger.isDebugEnabled()) {
                    int ic = (usersByEmail == null ? -1 : usersByEmail.size());
                    logger.debug("Found " + ic + " accounts");
                }

                // A null or empty result leaves author null, which leads to the system fallback
                // below.
                if (usersByEmail != null && usersByEmail.size() > 0) {
                    // Pick the first user then
                    author = usersByEmail.get(0);
                    if (logger.isDebugEnabled()) {
                        logger.debug("First account: " + author);
                    }
                    // Check for other possible matches to select the right user
                    if (usersByEmail.size() > 1 && project != null) {
                        // Runs only with several matches and a known project. The first listed
                        // account holding at least one role in the project wins; if none holds a
                        // role, the first account is kept.
                        AclCache cache = EntityCache.getInstance(null).getAclCache();

                        for (UserDto user : usersByEmail) {
                            Membership member = cache.getUserProjectMembership(user, project.getId());
                            if (member != null && member.getRoleIds() != null && member.getRoleIds().size() > 0) {
                                author = user;
                                break;
                            }
                        }
                    }
                }
            }
        }

        // Final fallback for blank input, an unknown name and an unmatched email. It still returns
        // null if no user named "system" exists.
        if (author == null) {
            author = usersCache.getUnchecked("system").orNull();
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Author <" + fullAuthor + "> is resolved to " + author);
        }

        return author;
    }

    /**
     * Parses full author returns only the part before &lt;.
     */
    public static String parseAuthorName(String fullAuthor) {
        // Returns the text before the first "<", trimmed. With no "<" it returns the whole trimmed
        // string, and with null input it returns null.
        return StringUtils.trim(StringUtils.substringBefore(fullAuthor, "<"));
    }
}
