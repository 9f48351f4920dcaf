/*
 * Backs the branch-permission form for one SCM repository, limited to the push permission. init
 * must run first: it sets the repository, collects branch names with the default branch moved to
 * the front, and publishes the command and the inheritance choices as request attributes.
 * loadBranchPermissions then turns the stored BranchPermissions into one BranchSettings per
 * branch. saveBranchPermissions maps the edited settings back onto a BranchPermissions object the
 * caller supplies.
 */
package com.oblavel.codebeamer.controller.scm.branchpermissions;

import com.oblavel.codebeamer.controller.scm.ScmRepositoryManagerController;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.manager.scm.branchpermissions.BranchPermissions;
import com.oblavel.codebeamer.manager.scm.branchpermissions.BranchPermissions.Inheritance;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryPermission;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.ScmSymbol;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.Factory;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;

public class BranchPermissionsCommand extends ScmRepositoryManagerController.ViewPermissionsModel {

	private static final Logger logger = Logger.getLogger(BranchPermissionsCommand.class);

	/**
	 * Bound from the request; the controller uses it to look up the repository before init.
	 */
	private Integer repositoryId;

	private String[] branchName;

	/**
	 * Package-private and set only by init, so it is null until init has run.
	 */
	ScmRepositoryDto repository;

	/**
	 * Branch names from the SCM, with the default branch first when it is among them.
	 */
	private List<String> branches;

	private String defaultBranch;

	/**
	 * Form-level choices: the two middle values match BranchPermissions.Inheritance values of the
	 * same name, from_other_branch stands for a set branchToInheritFrom, and use_default and
	 * custom have no stored counterpart.
	 */
	public enum InheritanceOptions {
		use_default,
		from_default_branch_in_same_repository,
		from_same_branch_in_parent_repository,
		from_other_branch,
		custom
	}

	public Integer getRepositoryId() {
		return repositoryId;
	}

	public void setRepositoryId(Integer repositoryId) {
		this.repositoryId = repositoryId;
	}

	public String[] getBranchName() {
		return branchName;
	}

	public void setBranchName(String[] branchName) {
		this.branchName = branchName;
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}

	/**
	 * Form values for one branch, about the push permission only; ownerPermissions counts as
	 * granted only when it is Boolean.TRUE.
	 */
	public static class BranchSettings {
		public Boolean ownerPermissions;
		public Set<Integer> rolesWithPermission = new HashSet<Integer>();

		/**
		 * A settings entry left at use_default makes saveBranchPermissions drop that branch from
		 * the stored permissions.
		 */
		public InheritanceOptions inheritance = InheritanceOptions.use_default;
		public String branchToInheritFrom = null;

		public Boolean getOwnerPermissions() {
			return ownerPermissions;
		}

		public void setOwnerPermissions(Boolean ownerPermissions) {
			this.ownerPermissions = ownerPermissions;
		}

		public Set<Integer> getRolesWithPermission() {
			return rolesWithPermission;
		}

		public void setRolesWithPermission(Set<Integer> rolesWithPermission) {
			this.rolesWithPermission = rolesWithPermission;
		}

		public InheritanceOptions getInheritance() {
			return inheritance;
		}

		public void setInheritance(InheritanceOptions inheritance) {
			this.inheritance = inheritance;
		}

		public String getBranchToInheritFrom() {
			return branchToInheritFrom;
		}

		public void setBranchToInheritFrom(String branchToInheritFrom) {
			this.branchToInheritFrom = branchToInheritFrom;
		}

		@Override
		public String toString() {
			return ReflectionToStringBuilder.toString(this);
		}
	}

	/**
	 * Lazy map: get on a missing branch name creates and stores an empty BranchSettings, so
	 * request binding of settings[branch].field can add new branches.
	 */
	private Map<String, BranchSettings> settings = MapUtils.lazyMap(new HashMap<String, BranchSettings>(), new Factory() {
		@Override
		public Object create() {
			return new BranchSettings();
		}
	});

	/**
	 * Only this permission's owner flag and role set are read or written; other permissions in the
	 * stored object keep their values.
	 */
	private ScmRepositoryPermission permission = ScmRepositoryPermission.scm_repository_push;
	/**
	 * Read from storage and written back by saveBranchPermissions as it stands, unless request
	 * binding changed it.
	 */
	private BranchPermissions.Inheritance defaultInheritance;

	public Map<String, BranchSettings> getSettings() {
		return settings;
	}

	@Override
	public BranchPermissionsCommand init(HttpServletRequest request, ScmRepositoryDto repo, ScmRepositoryManager scmRepositoryManager) {
		if (repo instanceof ReadOnlyDto) {
			repo = repo.clone();
		}
		super.init(request, repo, scmRepositoryManager);
		this.repository = repo;

		try {
			// The list must exist before loadBranches, which appends to it.
			this.branches = new ArrayList<String>();
			loadBranches(scmRepositoryManager);
		} catch (ScmException ex) {
			throw new CodebeamerRuntimeException(ex);
		}

		request.setAttribute("command", this);
		request.setAttribute("inheritanceOptions", InheritanceOptions.values());

		return this;
	}

	/**
	 * Fills settings from the repository's stored BranchPermissions; branches with no stored entry
	 * get no settings here.
	 */
	public void loadBranchPermissions() throws ScmException {
		try {
			BranchPermissions branchPermissions = BranchPermissions.load(repository);

			if (logger.isDebugEnabled()) {
				logger.debug("Loading permissions for <" + repository + "> from " + branchPermissions);
			}

			defaultInheritance = branchPermissions.getDefaultInheritance();

			//list of branches having a branch permission setting
			for (String branch : branchPermissions.getBranches().keySet()) {
				BranchPermissions.BranchPermission permissions = branchPermissions.getBranches().get(branch);
				BranchSettings setting = new BranchSettings();
				// put replaces any entry that the lazy map had already created for this branch.
				settings.put(branch, setting);
				InheritanceOptions inherit = determineInheritance(branchPermissions, permissions);
				setting.inheritance = inherit;

				if (permissions.getOwnerPermissions() != null && permissions.getOwnerPermissions().contains(this.permission)) {
					setting.ownerPermissions = Boolean.TRUE;
				}

				// If the stored role map is null the setting keeps its own empty set; a missing
				// entry for this permission also yields an empty set.
				if (permissions.getRolesWithPermission() != null) {
					Set<Integer> roles = permissions.getRolesWithPermission().get(this.permission);
					if (roles == null) {
						roles = new HashSet<Integer>();
					}
					setting.rolesWithPermission = roles;
				}

				setting.branchToInheritFrom = permissions.getBranchToInheritFrom();
			}

			if (logger.isDebugEnabled()) {
				logger.debug("Loaded permissions " + this);
			}
		} catch (IOException ex) {
			throw new ScmException(ex);
		}
	}

	/**
	 * The checks run in order and the later ones override the earlier ones; a set
	 * branchToInheritFrom wins outright and returns from_other_branch.
	 */
	private InheritanceOptions determineInheritance(BranchPermissions repoBranchPermissions,
			BranchPermissions.BranchPermission permissions) {
		InheritanceOptions inherit = InheritanceOptions.custom;

		if (permissions.getBranchToInheritFrom() != null) {
			return InheritanceOptions.from_other_branch;
		}

		if (permissions.getInheritance() == BranchPermissions.Inheritance.from_same_branch_in_parent_repository) {
			inherit = InheritanceOptions.from_same_branch_in_parent_repository;
		}
		if (permissions.getInheritance() == BranchPermissions.Inheritance.from_default_branch_in_same_repository) {
			inherit = InheritanceOptions.from_default_branch_in_same_repository;
		}

		// Matching the repository default overrides the specific choice; for example,
		// from_default_branch_in_same_repository with a default of the same value becomes
		// use_default, and null inheritance with a null default also becomes use_default.
		if (permissions.getInheritance() == repoBranchPermissions.getDefaultInheritance()) {
			inherit = InheritanceOptions.use_default;
		}
		return inherit;
	}

	/**
	 * Merges the form settings into saveTo instead of rebuilding it, so branches absent from
	 * settings keep their stored permissions.
	 */
	public void saveBranchPermissions(BranchPermissions saveTo) {

		if (logger.isDebugEnabled()) {
			logger.debug("Saving permissions " + this + ", to:" + saveTo);
		}

		saveTo.setDefaultInheritance(defaultInheritance);
		for (String branch : settings.keySet()) {
			BranchSettings setting = settings.get(branch);
			InheritanceOptions inherit = setting.inheritance;
			// Creates the branch entry when it is missing; the default case below removes it
			// again.
			BranchPermissions.BranchPermission branchPermission = saveTo.getOrCreateBranchPermissions(branch);

			switch (inherit) {
				case from_same_branch_in_parent_repository:
					branchPermission.setInheritance(Inheritance.from_same_branch_in_parent_repository);
					break;
				case from_default_branch_in_same_repository:
					branchPermission.setInheritance(Inheritance.from_default_branch_in_same_repository);
					break;
				case from_other_branch:
					// Only the source branch is written here; the stored inheritance value is not
					// changed.
					branchPermission.setBranchToInheritFrom(setting.branchToInheritFrom);
					break;
				case custom:
					// Clears both inheritance fields so the explicit owner and role values below
					// apply.
					branchPermission.setInheritance(null);
					branchPermission.setBranchToInheritFrom(null);

					Boolean value = setting.ownerPermissions;

					if (Boolean.TRUE.equals(value)) {
						branchPermission.getOwnerPermissions().add(this.permission);
					} else {
						branchPermission.getOwnerPermissions().remove(this.permission);
					}

					Set<Integer> roles = setting.rolesWithPermission;
					if (roles == null) {
						roles = new HashSet<Integer>(0);
					}
					// Replaces the stored role set for the push permission; null becomes an empty
					// set, which grants the permission to no role.
					branchPermission.getRolesWithPermission().put(this.permission, roles);
					break;
				// Reached by use_default: the branch entry is removed so the branch falls back to
				// the repository's default inheritance.
				default:
					saveTo.getBranches().remove(branch);
					break;
			}
		}
	}

	/**
	 * Example: branches [dev, main, feature] with default main become [main, dev, feature]; when
	 * the default is null or is not a listed branch the order stays as returned.
	 */
	private void loadBranches(ScmRepositoryManager scmRepositoryManager) throws ScmException {
		List<ScmSymbol> branchSymbols = scmRepositoryManager.findBranchesByRepository(repository);

		if (branchSymbols != null) {
			for (ScmSymbol sym : branchSymbols) {
				branches.add(sym.getName());
			}
		}

		defaultBranch = scmRepositoryManager.getDefaultBranchOrTag(repository, true);

		if (defaultBranch != null) {
			int idx = branches.indexOf(defaultBranch);
			if (idx != -1) {
				branches.add(0, branches.remove(idx));
			}
		}
	}

	/**
	 * canUpdate comes from the superclass model, which init fills.
	 */
	void checkPermissions() throws AccessRightsException {
		if (!canUpdate) {
			throw new AccessRightsException("No permission to manage repository <" + repository + ">");
		}
	}

	public Inheritance getDefaultInheritance() {
		return defaultInheritance;
	}

	public void setDefaultInheritance(Inheritance defaultInheritance) {
		this.defaultInheritance = defaultInheritance;
	}

	public ScmRepositoryDto getRepository() {
		return repository;
	}

	public List<String> getBranches() {
		return branches;
	}

	public void setBranches(List<String> branches) {
		this.branches = branches;
	}

	public String getDefaultBranch() {
		return defaultBranch;
	}

	/**
	 * Stored inheritance values, offered alongside the form-level InheritanceOptions.
	 */
	public Inheritance[] getInheritances() {
		return BranchPermissions.Inheritance.values();
	}

	public ScmRepositoryPermission getPermission() {
		return permission;
	}
}
