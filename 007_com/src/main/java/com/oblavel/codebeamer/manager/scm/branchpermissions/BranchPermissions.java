package com.oblavel.codebeamer.manager.scm.branchpermissions;

import com.google.common.collect.Sets;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.apache.wicket.util.lang.Objects;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Contains the permission settings for the individual branches. Could be loaded/store in JSON format.
 */
public class BranchPermissions {
	private static final Logger logger = Logger.getLogger(BranchPermissions.class);

	/**
	 * This branch does not have any permission stored, so the permission must be loaded from an other branch e.g. <code>master</code>
	 */
	public enum Inheritance {
		/**
		 * Use permissions of the default branch in the same repository
		 */
		from_default_branch_in_same_repository,

		/**
		 * Use permissions of the current branch from the parent's repository (if any).
		 * Otherwise, acts like {@link Inheritance#from_default_branch_in_same_repository}
		 */
		from_same_branch_in_parent_repository,
	}

	/**
	 * Applies only to branches that have no entry in the branches map at all.
	 */
	private Inheritance defaultInheritance = Inheritance.from_default_branch_in_same_repository;

	/**
	 * Contains all branch's with settings.
	 */
	private Map<String, BranchPermission> branches = new HashMap<String, BranchPermission>();

	public static class BranchPermission {
		/**
		 * If set, then the permissions will be taken from that branch.
		 * @see #inheritance
		 */
		private String branchToInheritFrom;
		/**
		 * Can inherit from the same branch in the parent's repository (if exists.)
		 * This value can be overridden by {@link #branchToInheritFrom} if that is set.
		 */
		private Inheritance inheritance;

		/**
		 * The permissions the repository owner has on this branch regardless of the roles
		 */
		private Set<ScmRepositoryPermission> ownerPermissions = new HashSet<ScmRepositoryPermission>();

		/**
		 * <b>ScmRepositoryPermission</b>: the SCM permission
		 * <br/>
		 * <b>Set&lt;Integer&gt;</b>: The ids of the Roles from where users must have this
		 * role to have this permission for the branch. For example: <code>User1</code> has 2 roles:
		 * <code>Roles(1,2)</code> and the permission map is: <code>Commit:Roles(2)</code> then User1
		 * will have <code>ScmRepositoryPermission</code> to Commit
		 */
		private Map<ScmRepositoryPermission, Set<Integer>> rolesWithPermission = new HashMap<ScmRepositoryPermission, Set<Integer>>();

		/**
		 * @see #branchToInheritFrom
		 */
		public String getBranchToInheritFrom() {
			return branchToInheritFrom;
		}

		public BranchPermission setBranchToInheritFrom(String branchToInheritFrom) {
			this.branchToInheritFrom = branchToInheritFrom;
			return this;
		}

		/**
		 * @see #inheritance
		 */
		public Inheritance getInheritance() {
			return inheritance;
		}

		public BranchPermission setInheritance(Inheritance inheritance) {
			this.inheritance = inheritance;
			return this;
		}

		/**
		 * @see #rolesWithPermission
		 */
		public Map<ScmRepositoryPermission, Set<Integer>> getRolesWithPermission() {
			return rolesWithPermission;
		}

		public BranchPermission setRolesWithPermission(Map<ScmRepositoryPermission, Set<Integer>> rolesWithPermission) {
			this.rolesWithPermission = rolesWithPermission;
			return this;
		}

		/**
		 * @see #ownerPermissions
		 */
		public Set<ScmRepositoryPermission> getOwnerPermissions() {
			return ownerPermissions;
		}

		public BranchPermission setOwnerPermissions(Set<ScmRepositoryPermission> ownerPermissions) {
			this.ownerPermissions = ownerPermissions;
			return this;
		}

		@Override
		public String toString() {
			return ReflectionToStringBuilder.toString(this);
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == null) {
				return false;
			}
			if (!(obj instanceof BranchPermission)) {
				return false;
			}
			BranchPermission other = (BranchPermission) obj;

			return Objects.equal(branchToInheritFrom, other.branchToInheritFrom) &&
					Objects.equal(inheritance, other.inheritance) &&
					Objects.equal(ownerPermissions, other.ownerPermissions) &&
					Objects.equal(rolesWithPermission, other.rolesWithPermission);
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(branchToInheritFrom, inheritance, ownerPermissions, rolesWithPermission);
		}

		/**
		 * Grants or revokes the given {@code perms} to/from the role {@code role}
		 * @param role the role to grant or revoke the {@code perms} for
		 * @param grant will grant the {@code role} with the {@code perms}. If <code>false</code>, then it will revoke them
		 * @param perms the permissions to grant or revoke
		 */
		public BranchPermission grantOrRevokeRolePermissions(Integer role, boolean grant, ScmRepositoryPermission... perms) {
			// A null role or an empty permission list leaves the map untouched and still allows
			// chaining.
			if (role == null || perms == null || perms.length == 0) {
				return this;
			}

			for (ScmRepositoryPermission perm : perms) {
				// Revoking creates an empty role set for a permission that had none, which the
				// check later treats the same as a missing entry: nobody has it.
				Set<Integer> roles = rolesWithPermission.get(perm);
				if (roles == null) {
					roles = new HashSet<Integer>();
					rolesWithPermission.put(perm, roles);
				}

				if (grant) {
					roles.add(role);
				} else {
					roles.remove(role);
				}
			}

			return this;
		}
	}

	public Inheritance getDefaultInheritance() {
		return defaultInheritance;
	}

	public BranchPermissions setDefaultInheritance(Inheritance defaultInheritance) {
		this.defaultInheritance = defaultInheritance;
		return this;
	}

	public Map<String, BranchPermission> getBranches() {
		return branches;
	}

	public void setBranches(Map<String, BranchPermission> branchesPermissions) {
		this.branches = branchesPermissions;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof BranchPermissions)) {
			return false;
		}
		BranchPermissions other = (BranchPermissions) obj;
		return Objects.equal(defaultInheritance, other.defaultInheritance) && Objects.equal(branches, other.branches);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(defaultInheritance, branches);
	}

	public String toJSON() throws IOException {
		ObjectMapper objectMapper = new ObjectMapper();
		return objectMapper.writeValueAsString(this);
	}

	/**
	 * Tries to read the Json string into this instance without throwing any exception.
	 * @see #load(ScmRepositoryDto)
	 */
	public BranchPermissions fromJSON(String json) {
		try {
			ObjectMapper objectMapper = new ObjectMapper();
			// Unknown JSON properties are ignored so that stored settings with extra fields still
			// load.
			objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			// Reads into this instance, so fields absent from the JSON keep their current values.
			objectMapper.readerForUpdating(this).readValue(json);
		} catch (Throwable ex) {
			logger.warn("Could not load from json <" + json + "> falling back to defaults", ex);
		}
		return this;
	}

	/**
	 * Saves this instance into the repository's <code>branchesPermissions</code> attribute.
	 *
	 * @see #toJSON()
	 */
	public void store(ScmRepositoryDto repository) throws IOException {
		final String json = toJSON();
		repository.setAttribute("branchesPermissions", json);
	}

	/**
	 * Tries to load this instance from the <code>branchesPermissions</code> attribute of the given repository,
	 * or returns an empty instance.
	 * @param repository
	 */
	public static BranchPermissions load(ScmRepositoryDto repository) throws IOException {
		BranchPermissions perms = new BranchPermissions();

		Object json = repository.getAttribute("branchesPermissions");
		// A missing or non-string attribute yields an instance with default inheritance and no
		// branch entries.
		if (json == null || !(json instanceof String)) {
			logger.debug("Repository <" + repository + "> does not contain branch-permissions settings:<" + perms + ">");
		} else {
			perms.fromJSON((String) json);
		}

		return perms;
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}

	/**
	 * @return returns empty list if the user has all permissions in the given branches; otherwise the branch list where the user is rejected
	 * is returned
	 */
	public static Collection<String> hasUserPermission(UserDto user, Collection<Integer> userRoles, ScmRepositoryDto repository, Collection<String> branches, Collection<ScmRepositoryPermission> permissions, ScmRepositoryManager scmRepositoryManager) throws IOException {
		// Null or empty branches mean nothing to reject; the result lists every branch failing any
		// of the permissions, in input order.
		if (branches == null || branches.isEmpty()) {
			return Collections.emptyList();
		}

		ArrayList<String> rejectedBranches = new ArrayList<String>();

		for (String branch : branches) {
			if (!hasUserPermission(user, userRoles, repository, branch, permissions, scmRepositoryManager)) {
				rejectedBranches.add(branch);
			}
		}

		return rejectedBranches;
	}

	/**
	 * @return returns the user has all permission for the given {@code branch}, {@code repository} from their {@code userRoles}
	 */
	private static boolean hasUserPermission(UserDto user, Collection<Integer> userRoles, ScmRepositoryDto repository, String branch, Collection<ScmRepositoryPermission> permissions, ScmRepositoryManager scmRepositoryManager) throws IOException {
		// Ownership is decided once against the original repository and carried unchanged through
		// inheritance, even into a parent repository.
		final boolean owner = user.equals(repository.getOwner());

		return hasUserPermission(user, owner, userRoles, repository, branch, permissions, scmRepositoryManager);
	}

	/**
	 * @param owner <code>true</code> if the user is owner of the repository. The owner additionally has the
	 * branch's owner permissions
	 *
	 * @see #hasUserPermission(UserDto, Collection, ScmRepositoryDto, String, Collection, ScmRepositoryManager)
	 * @see #hasUserPermission(UserDto, Collection, ScmRepositoryDto, Collection, Collection, ScmRepositoryManager)
	 */
	private static boolean hasUserPermission(UserDto user, boolean owner, Collection<Integer> userRoles, ScmRepositoryDto repository, String branch, Collection<ScmRepositoryPermission> permissions, ScmRepositoryManager scmRepositoryManager) throws IOException {
		if (logger.isDebugEnabled()) {
			logger.debug("Checking branch permissions for user <" + user + ">, roles <" + userRoles + ">, repository <" + repository + ">, branch <" + branch + ">, permissions <" + permissions + ">");
		}

		// A null branch, the default branch, or an empty permission set always pass, in that
		// order, before any settings are loaded.
		if (branch == null) {
			return true;
		}

		// This check also ends inheritance chains: resolving to the default branch returns true
		// here, so repository permissions govern it.
		final String defaultBranch = scmRepositoryManager.getDefaultBranchOrTag(repository, true);
		if (defaultBranch != null && branch.equals(defaultBranch)) {
			logger.debug("Ignoring default branch <" + defaultBranch + "> because that is controlled by the repository permissions itself!");
			return true;
		}

		if (permissions == null || permissions.isEmpty()) {
			return true;
		}

		// Settings are reloaded from the repository on each call, including each step of an
		// inheritance chain.
		final BranchPermissions allBranchPermissions = BranchPermissions.load(repository);
		final BranchPermission branchPerms = allBranchPermissions.getBranches().get(branch);

		if (logger.isDebugEnabled()) {
			logger.debug("Branch permissions <" + branchPerms + ">");
		}

		// Resolution order is: no entry uses the repository-wide default inheritance, then an
		// explicit branch to inherit from, then the entry's own inheritance, and only then its own
		// owner and role settings.
		if (branchPerms == null) {
			final Inheritance inheritance = allBranchPermissions.defaultInheritance;
			return hasUserPermissionInherited(user, owner, userRoles, repository, branch, permissions, scmRepositoryManager, inheritance);
		}

		if (branchPerms.getBranchToInheritFrom() != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Inheriting permissions from an other branch <" + branchPerms.getBranchToInheritFrom() + ">");
			}
			// The chain of branches to inherit from is followed first; a chain that returns to a
			// branch already visited grants nothing.
			final String inheritFromBranch = resolveBranchToInheritFrom(allBranchPermissions, branch, defaultBranch);
			if (inheritFromBranch == null) {
				logger.warn("Branch <" + branch + "> inherits its permissions in a cycle, so nobody has permission");
				return false;
			}
			return hasUserPermission(user, owner, userRoles, repository, inheritFromBranch, permissions, scmRepositoryManager);
		}

		if (branchPerms.getInheritance() != null) {
			final Inheritance inheritance = branchPerms.getInheritance();
			return hasUserPermissionInherited(user, owner, userRoles, repository, branch, permissions, scmRepositoryManager, inheritance);
		}

		// Owner permissions cover what they can; the remaining permissions still have to be
		// granted through roles.
		if (owner) {
			final Set<ScmRepositoryPermission> ownerPermissions = branchPerms.ownerPermissions;
			if (ownerPermissions != null && ownerPermissions.containsAll(permissions)) {
				if (logger.isDebugEnabled()) {
					logger.debug("User is having permission because it is owner of the repository!");
				}
				return true;
			}

			if (ownerPermissions != null) {
				// Copied before removal so the caller's collection is not modified.
				permissions = new HashSet<ScmRepositoryPermission>(permissions);
				permissions.removeAll(ownerPermissions);
			}
		}

		// userRoles must not be null here, or this throws.
		final Set<Integer> userRolesSet = new HashSet<Integer>(userRoles);

		// Every requested permission needs at least one matching role; the first missing one
		// rejects the branch.
		for (ScmRepositoryPermission permission : permissions) {
			Set<Integer> roles = branchPerms.getRolesWithPermission().get(permission);
			if (roles == null || roles.isEmpty()) {
				// no roles are assigned to this permission, so nobody having this permission
				return false;
			}
			if (Sets.intersection(roles, userRolesSet).isEmpty()) {
				if (logger.isDebugEnabled()) {
					logger.debug("User is missing permission <" + permission + ">");
				}
				return false;
			}
		}

		// all permission is matching
		return true;
	}

	/**
	 * @return the last branch of the chain of branches to inherit from, or <code>null</code> if the chain is cyclic
	 */
	private static String resolveBranchToInheritFrom(BranchPermissions allBranchPermissions, String branch, String defaultBranch) {
		final Set<String> visited = new HashSet<String>();
		String current = branch;
		BranchPermission perms = allBranchPermissions.getBranches().get(current);
		while (perms != null && perms.getBranchToInheritFrom() != null) {
			if (!visited.add(current)) {
				return null;
			}
			current = perms.getBranchToInheritFrom();
			if (current.equals(defaultBranch)) {
				return current;
			}
			perms = allBranchPermissions.getBranches().get(current);
		}
		return current;
	}

	private static boolean hasUserPermissionInherited(UserDto user, boolean owner, Collection<Integer> userRoles, ScmRepositoryDto repository, String branch, Collection<ScmRepositoryPermission> permissions, ScmRepositoryManager scmRepositoryManager, final Inheritance inheritance) throws IOException {
		logger.info("This branch has no settings, using inhertance <" + inheritance + ">");

		final Pair<ScmRepositoryDto, String> inheritFrom = getInheritFrom(repository, branch, inheritance, scmRepositoryManager);
		return hasUserPermission(user, owner, userRoles, inheritFrom.getLeft(), inheritFrom.getRight(), permissions, scmRepositoryManager);
	}

	/**
	 * @return the repository and the branch ({@link Pair#getRight()}) which was resolved from the given {@code inheritance} strategy
	 * @param repository might be changed to the parent repository, if parent exists and an appropriate {@code inheritance} strategy is given
	 */
	private static Pair<ScmRepositoryDto, String> getInheritFrom(ScmRepositoryDto repository, String branch, Inheritance inheritance, ScmRepositoryManager scmRepositoryManager) {
		ScmRepositoryDto parentRepo = null;

		// inherite permissions from the parent's same branch
		if (inheritance == Inheritance.from_same_branch_in_parent_repository) {
			if (repository.getParentRepositoryId() != null) {
				parentRepo = scmRepositoryManager.findById(repository.getParentRepositoryId());
			}

			if (parentRepo != null) {
				if (logger.isDebugEnabled()) {
					logger.debug("Using parent repository <" + parentRepo + ">'s same branch <" + branch + "> for permissions settings");
				}

				// The same branch name is checked in the parent, where it may in turn inherit
				// further.
				return Pair.of(parentRepo, branch);
			}

			logger.info("Parent repository is not found for <" + repository + ">, so falling back to default branches' settings");
		}

		// inherit permissions from the default branch of the same repository (if any)
		final String defaultBranch = scmRepositoryManager.getDefaultBranchOrTag(repository, true);
		if (logger.isDebugEnabled()) {
			logger.debug("Using default branch <" + defaultBranch + "> permission settings for <" + branch + "> and repository <" + repository + ">");
		}

		// The default branch may be null, in which case the recursive check reaches the
		// null-branch rule and passes.
		return Pair.of(repository, defaultBranch);
	}

	/**
	 * Returns the {@link BranchPermission} for the given {@code branch}, or creates a new {@link BranchPermission} instance
	 * and stores it in {@link #branches} map.
	 */
	public synchronized BranchPermission getOrCreateBranchPermissions(String branch) {
		// Synchronized only guards callers using this method; direct use of getBranches() bypasses
		// the lock.
		BranchPermission perms = this.getBranches().get(branch);
		if (perms == null) {
			perms = new BranchPermission();
			this.getBranches().put(branch, perms);
		}
		return perms;
	}
}
