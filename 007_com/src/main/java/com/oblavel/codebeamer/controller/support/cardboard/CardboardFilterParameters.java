/*
 * Carries the criteria a cardboard filter works with: the acting user, a list of issues, role,
 * user and type id lists, domains, a release id and a modified-in string. Values come in through
 * either the eight-argument constructor or the fluent Builder, whose build() passes its fields in
 * the constructor's order. The setters let callers change any criterion afterwards. No value is
 * checked or copied, so any field may be null and lists are held by reference, shared with whoever
 * passed them.
 */
package com.oblavel.codebeamer.controller.support.cardboard;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.List;

public class CardboardFilterParameters {

	private UserDto       user;
	private List<TrackerItemDto> issues;
	private List<Integer> roleIds;
	private List<Integer> userIds;
	private Integer       releaseId;
	private String        modifiedIn;
	private List<Integer> typeIds;
	private List<String> domains;

	/**
	 * Arguments are positional and three share the type List<Integer>, so swapping roleIds,
	 * userIds or typeIds still compiles; the Builder's named setters avoid that mistake.
	 */
	public CardboardFilterParameters(final UserDto user,
									 final List<TrackerItemDto> issues,
									 final List<Integer> roleIds,
									 final List<Integer> userIds,
									 final Integer releaseId,
									 final String modifiedIn,
									 final List<Integer> typeIds,
									 final List<String> domains) {
		this.user       = user;
		this.issues     = issues;
		this.roleIds    = roleIds;
		this.userIds    = userIds;
		this.releaseId  = releaseId;
		this.modifiedIn = modifiedIn;
		this.typeIds    = typeIds;
		this.domains    = domains;
	}

	/**
	 * Returns a fresh Builder on every call, with all fields starting as null.
	 */
	public static Builder builder() {
		return new Builder();
	}

	public UserDto getUser() {
		return user;
	}

	public void setUser(UserDto user) {
		this.user = user;
	}

	public List<TrackerItemDto> getIssues() {
		return issues;
	}

	public void setIssues(List<TrackerItemDto> issues) {
		this.issues = issues;
	}

	public List<Integer> getRoleIds() {
		return roleIds;
	}

	public void setRoleIds(List<Integer> roleIds) {
		this.roleIds = roleIds;
	}

	public List<Integer> getUserIds() {
		return userIds;
	}

	public void setUserIds(List<Integer> userIds) {
		this.userIds = userIds;
	}

	public Integer getReleaseId() {
		return releaseId;
	}

	public void setReleaseId(Integer releaseId) {
		this.releaseId = releaseId;
	}

	public String getModifiedIn() {
		return modifiedIn;
	}

	public void setModifiedIn(String modifiedIn) {
		this.modifiedIn = modifiedIn;
	}

	public List<Integer> getTypeIds() {
		return typeIds;
	}

	public void setTypeIds(List<Integer> typeIds) {
		this.typeIds = typeIds;
	}

	public List<String> getDomains() {
		return domains;
	}

	public void setDomains(List<String> domains) {
		this.domains = domains;
	}

	/**
	 * Each setter returns this so calls chain, for example
	 * builder().setUser(u).setReleaseId(5).build(); any field never set reaches the constructor as
	 * null.
	 */
	public static class Builder {

		private UserDto       user;
		private List<TrackerItemDto> issues;
		private List<Integer> roleIds;
		private List<Integer> userIds;
		private Integer       releaseId;
		private String        modifiedIn;
		private List<Integer> typeIds;
		private List<String>  domains;

		/**
		 * May be called more than once; each call creates a new instance, but all of them hold the
		 * same list references.
		 */
		public CardboardFilterParameters build() {
			return new CardboardFilterParameters(user, issues, roleIds, userIds, releaseId, modifiedIn, typeIds, domains);
		}

		public Builder setUser(UserDto user) {
			this.user = user;

			return this;
		}

		public Builder setIssues(List<TrackerItemDto> issues) {
			this.issues = issues;

			return this;
		}

		public Builder setRoleIds(List<Integer> roleIds) {
			this.roleIds = roleIds;

			return this;
		}

		public Builder setUserIds(List<Integer> userIds) {
			this.userIds = userIds;

			return this;
		}

		public Builder setReleaseId(Integer releaseId) {
			this.releaseId = releaseId;

			return this;
		}

		public Builder setModifiedIn(String modifiedIn) {
			this.modifiedIn = modifiedIn;

			return this;
		}

		public Builder setTypeIds(List<Integer> typeIds) {
			this.typeIds = typeIds;

			return this;
		}

		public Builder setDomains(List<String> domains) {
			this.domains = domains;

			return this;
		}
	}
}
