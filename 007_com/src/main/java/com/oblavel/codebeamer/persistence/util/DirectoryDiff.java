/*
 * Holds the outcome of comparing two artifact revisions: the two compared revisions and a list of
 * per-artifact changes, which toString renders line by line. Each ArtifactDiff records a change
 * type and a path, and for Modified or Moved entries also the diff of the earlier revision.
 * TrackerDiff adds per-type item counts. ProjectMemberDiff builds its path, icon and link from a
 * member and a role that are set after construction.
 */
package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("serial")
public class DirectoryDiff {

	public static class ArtifactDiff<T extends ArtifactDto> extends ArtifactRevision<T> {

		/**
		 * Each change kind carries a display color; Modified and Moved share the same color.
		 */
		public enum Type {
			Added("green"),
			Removed("red"),
			Modified("blue"),
			Moved("blue");

			private String color;

			private Type(String color) {
				this.color = color;
			}

			public String getColor() {
				return color;
			}
		}

		private Type type;

		/**
		 * Protected so that ProjectMemberDiff can fill it lazily in its getPath override.
		 */
		protected String path;

		/**
		 * Only valid for Modified type included moved ones
		 */
		private ArtifactDiff<T> oldRevision;

		public ArtifactDiff(Type type, String path, Integer id, Integer revision, Baseline baseline, ArtifactDiff<T> oldRevision) {
			super(id, revision, baseline);
			this.type = type;
			this.path = path;
			// The old revision is kept only for Modified and Moved; for Added or Removed the
			// argument is dropped and the field stays null, which is what toString uses to pick
			// its format.
			if (type == Type.Modified || type == Type.Moved) {
				this.oldRevision = oldRevision;
			}
		}

		/**
		 * @return the type
		 */
		public Type getType() {
			return type;
		}

		/**
		 * @return the path
		 */
		public String getPath() {
			return path;
		}

		/**
		 * @return the oldRevision
		 */
		public ArtifactDiff<T> getOldRevision() {
			return oldRevision;
		}

		@Override
		public String getInterwikiLink() {
			// Combines this artifact's id with the id of the baseline root, e.g. id 42 in a
			// baseline whose root id is 7 gives "[DOC:42/7]"; a baseline must be present.
			StringBuilder buf = new StringBuilder(24);
			buf.append("[DOC:").append(getId()).append("/")
			.append(getBaseline().getRoot().getId()).append("]");

			return buf.toString();
		}

		@Override
		public String toString() {
			StringBuilder buf = new StringBuilder(64);

			// For an old path a/b at version 3 and a new version 4 this gives "Moved a/b#3 to
			// c/b#4", "Modified a/b#3 to #4" (the new path is added only for Moved), or, with no
			// old revision, "Added a/b#4".
			buf.append(type.name()).append(" ");
			if (oldRevision != null) {
				buf.append(oldRevision.getPath())
				.append("#").append(oldRevision.getVersion()).append(" to ");
				if (type == Type.Moved) {
					buf.append(path);
				}
			} else {
				buf.append(path);
			}
			buf.append("#").append(getVersion());

			return buf.toString();
		}

		@Override
		public void setDto(T dto) {
			super.setDto(dto);
			if (oldRevision != null) {
				// The old revision gets the same DTO, but its version is saved first and set back
				// afterwards, so it keeps its own earlier version number.
				Integer oldVersion = oldRevision.getVersion();
				oldRevision.setDto(dto);

				// restore version
				oldRevision.setVersion(oldVersion);
			}
		}
	}

	/**
	 * One count of tracker items per change type, listed within a TrackerDiff.
	 */
	public static class TrackerItemDiff implements Serializable {
		private ArtifactDiff.Type type;

		private int count;

		/**
		 * @param type
		 * @param count
		 */
		public TrackerItemDiff(ArtifactDiff.Type type, int count) {
			super();
			this.type = type;
			this.count = count;
		}

		/**
		 * @return the type
		 */
		public ArtifactDiff.Type getType() {
			return type;
		}

		/**
		 * @return the count
		 */
		public int getCount() {
			return count;
		}
	}

	public static class TrackerDiff<T extends TrackerDto> extends ArtifactDiff<T> {
		/**
		 * not null
		 */
		private List<TrackerItemDiff> itemDiffs;

		/**
		 * @param type
		 * @param path
		 * @param id
		 * @param revision
		 * @param baseline
		 * @param itemDiffs if null then will be empty list
		 * @param oldRevision
		 */
		public TrackerDiff(ArtifactDiff.Type type, String path, Integer id, Integer revision, Baseline baseline,
				List<TrackerItemDiff> itemDiffs, TrackerDiff<T> oldRevision) {
			super(type, path, id, revision, baseline, oldRevision);

			// A null or empty list becomes the shared empty list, otherwise a read-only view is
			// stored, so getItemDiffs never returns null.
			this.itemDiffs = itemDiffs != null && itemDiffs.size() > 0
					? Collections.unmodifiableList(itemDiffs) : Collections.emptyList();
		}

		/**
		 * @return the itemDiffs
		 */
		public List<TrackerItemDiff> getItemDiffs() {
			return itemDiffs;
		}
	}

	public static class ProjectMemberDiff extends ArtifactDiff<ArtifactDto> {

		/*
		 * below are used to display member and
		 * role tags which were removed
		 */
		private NamedDto member;

		private RoleDto role;

		public ProjectMemberDiff(Type type, Integer id,
				Integer revision, Baseline baseline,
				ArtifactDiff<ArtifactDto> oldRevision) {
			// No path is passed here; getPath derives it from the role and the member.
			super(type, null, id, revision, baseline, oldRevision);
		}

		@Override
		public Type getType() {
			ArtifactDto membership = getDto();
			Type result = super.getType();
			// A Modified membership whose DTO has no status is reported as Removed.
			if (result == Type.Modified && membership != null && membership.getStatus() == null) {
				result = Type.Removed;
			}
			return result;
		}

		/**
		 * @return the member
		 */
		public NamedDto getMember() {
			return member;
		}

		/**
		 * @param member the member to set
		 */
		public void setMember(NamedDto member) {
			this.member = member;
		}

		/**
		 * @return the role
		 */
		public RoleDto getRole() {
			return role;
		}

		/**
		 * @param role the role to set
		 */
		public void setRole(RoleDto role) {
			this.role = role;
		}

		@Override
		public String getPath() {
			if (this.path == null) {
				// Computed on first call as "RoleName: MemberName" and cached in path, so setRole
				// and setMember must have been called before then.
				this.path = role.getName() + ": " + member.getName();
			}

			return this.path;
		}

		@Override
		public String getIconUrl() {
			// A user member gets the single-person icon; any other member type gets the group
			// icon.
			return member instanceof UserDto ? "/images/person.gif" : "/images/persons.gif";
		}

		@Override
		public String getUrlLink() {
			// Uses the same user-versus-other check as the icon to pick the member type code for
			// the role editor link.
			return "/proj/editMemberRoles.spr?proj_id=" + getProject().getId() + "&member_type="
			+ (member instanceof UserDto ? EntityCache.USER_TYPE : EntityCache.ARTIFACT_TYPE)
			+ "&member_id=" + member.getId();
		}

	}

	private ArtifactRevision<? extends ArtifactDto> first, second;

	private List<ArtifactDiff<? extends ArtifactDto>> diffs;

	public DirectoryDiff(ArtifactRevision<? extends ArtifactDto> first, ArtifactRevision<? extends ArtifactDto> second,
			List<ArtifactDiff<? extends ArtifactDto>> diffs) {
		this.first = first;
		this.second = second;
		this.diffs = diffs;
	}

	public ArtifactRevision<? extends ArtifactDto> getFirst() {
		return first;
	}

	public ArtifactRevision<? extends ArtifactDto> getSecond() {
		return second;
	}

	public List<ArtifactDiff<? extends ArtifactDto>> getDiffs() {
		return diffs;
	}

	@Override
	public String toString() {
		// estimated buffer size: 160 characters plus 96 per diff
		StringBuilder buf = new StringBuilder(160 + (diffs != null ? diffs.size() * (24 + 72) : 0));

		// A missing revision is printed as "null"; the trailing colon and the diff lines appear
		// only when the list is not empty.
		buf.append(first != null ? first.getShortDescription() : null);
		buf.append(" <-> ");
		buf.append(second != null ? second.getShortDescription() : null);

		if (diffs != null && diffs.size() > 0) {
			buf.append(":\n");

			for (ArtifactDiff<? extends ArtifactDto> diff : diffs) {
				buf.append(diff.toString()).append("\n");
			}
		}

		return buf.toString();
	}

}
