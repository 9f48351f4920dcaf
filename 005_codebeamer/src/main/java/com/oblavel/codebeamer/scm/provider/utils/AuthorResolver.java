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

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Author Resolver parses out the author's (committer) name from commit messages and tries to
 * match them against codeBeamer user names and/or emails.
 * If no user is found, "system" is used as committer.
 */
public class AuthorResolver {


	private static final Logger logger = Logger.getLogger(AuthorResolver.class);

	private static final UserDao userDao = UserDaoImpl.getInstance();
	private static final UserManager userManager = UserManager.getInstance();
	private static final ScmRepositoryDao scmRepositoryDao = ScmRepositoryDaoImpl.getInstance();


	private ProjectDto project;

	public AuthorResolver() {
	}

	protected AuthorResolver(ProjectDto project) {
		this.project = project;
	}

	public static AuthorResolver getInstance(Integer repositoryId) {
		return getInstance(scmRepositoryDao.findById(repositoryId));
	}

	public static AuthorResolver getInstance(ScmRepositoryDto repository) {
		return getInstance(repository != null ? repository.getProject() : null);
	}

	public void clear() {
		authors.clear();
	}

	public static void clearCaches() {
		// Each cached resolver's own author map is emptied before invalidation, so references held
		// elsewhere also drop their cached authors.
		for (AuthorResolver c:authorResolversByProject.asMap().values()) {
			c.clear();
		}
		authorResolversByProject.invalidateAll();
		usersCache.invalidateAll();
	}

	/**
	 * Resolvers are cached per project for one minute after creation, which bounds how long a
	 * per-resolver author map lives.
	 */
	private static LoadingCache<ProjectDto, AuthorResolver> authorResolversByProject = CacheBuilder.newBuilder()
			.expireAfterWrite(1, TimeUnit.MINUTES)
			.build(new CacheLoader<ProjectDto, AuthorResolver>() {
				@Override
				public AuthorResolver load(final ProjectDto proj) throws Exception {
					return new AuthorResolver(proj);
				}
			});


	/**
	 * A null project gets a fresh resolver with an empty author map and no project, so the
	 * role-based preference among same-email users is skipped.
	 */
	public static AuthorResolver getInstance(ProjectDto project) {
		if (project == null) {
			// no project: an uncached resolver is returned
			return new AuthorResolver();
		}
		return authorResolversByProject.getUnchecked(project);
	}

	/**
	 * Concurrent map, because a resolver shared through the project cache may be
	 * used by several threads at once.
	 */
	private Map<String, UserDto> authors = new ConcurrentHashMap<>();

	/**
	 * Parses out names and resolves Dto from author information of commits,
	 * the first resolved user is stored per author and reused.
	 */
	public UserDto resolveAuthor(String author) {
		UserDto user = null;
		// Blank authors become null, are never looked up or stored, and still resolve, to the
		// "system" user.
		author = StringUtils.trimToNull(author);
		if (author != null) {
			user = authors.get(author);
		}
		if (user == null) {
			user = parseAndResolveAuthor(author);
			// Only non-null results are stored, so an unresolved author is looked up again on
			// every call.
			if (author != null && user != null) {
				authors.put(author, user);
			}
		}
		return user;
	}


	/**
	 * Pre-fills the user cache by name; the entries still expire one minute after being written.
	 */
	public static void loadAllUserToCache() {
		List<UserDto> allUsers = userDao.findAll();
		for (UserDto user : allUsers) {
			usersCache.put(user.getName(), Optional.of(user));
		}
	}

	/**
	 * Absent users are cached as empty Optionals, because Guava caches cannot hold null values;
	 * misses are also remembered for a minute.
	 */
	private static LoadingCache<String, Optional<UserDto>> usersCache = CacheBuilder.newBuilder()
			.expireAfterWrite(1, TimeUnit.MINUTES)
			.build(new CacheLoader<String, Optional<UserDto>>() {
				@Override
				public Optional<UserDto> load(final String userName) throws Exception {
					UserDto u = null;
					if (userName != null) {
						u = userDao.findByNameOrId(userName);
					}
					return Optional.fromNullable(u);
				}
			});


	/**
	 * @param fullAuthor The author name in the format: "name <email>"
	 * @return UserDto or null if not found
	 */
	public static UserDto parseAndResolveAuthor(final String fullAuthor, final ProjectDto project) {
		return getInstance(project).resolveAuthor(fullAuthor);
	}

	public UserDto parseAndResolveAuthor(final String fullAuthor) {
		UserDto author = null;
		if (StringUtils.isNotBlank(fullAuthor)) {
			final String authorName = parseAuthorName(fullAuthor);
			final String authorEmail = StringUtils.trim(StringUtils.substringBetween(fullAuthor, "<", ">"));

			if (logger.isDebugEnabled()) {
				logger.debug("fullAuthor <" + fullAuthor + "> name <" + authorName + "> email <" + authorEmail + ">");
			}

			// find user matching to author name
			author = usersCache.getUnchecked(authorName).orNull();

			// if not found, try to find it by email
			if (author == null && StringUtils.isNotBlank(authorEmail)) {
				// Email is lowercased before lookup, so the match does not depend on the case used
				// in the commit.
				final List<UserDto> usersByEmail = userManager.findActiveUsersByEmail(StringUtils.lowerCase(authorEmail));
				if (logger.isDebugEnabled()) {
					int ic = usersByEmail == null ? -1 : usersByEmail.size();
					logger.debug("Found " + ic + " accounts");
				}
				if ((usersByEmail != null) && (usersByEmail.size() > 0)) {
					// take the first referenced user
					author = usersByEmail.get(0);
					if (logger.isDebugEnabled()) {
						logger.debug("First account: " + author);
					}
					// multiple accounts found with the same email,
					// prefer the first user having a role in the project
					if (usersByEmail.size() > 1 && project != null) {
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
		// fall back on "system" user if author user still not found
		if (author == null) {
			// Falls back to the "system" user; if that user does not exist, null is returned.
			author = usersCache.getUnchecked("system").orNull();
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Author <" + fullAuthor + "> is resolved to " + author);
		}
		return author;
	}


	/**
	 * Text before the first "<", trimmed; a string with no "<" is returned whole, trimmed.
	 */
	public static String parseAuthorName(final String fullAuthor) {
		return StringUtils.trim(StringUtils.substringBefore(fullAuthor, "<"));
	}
}
