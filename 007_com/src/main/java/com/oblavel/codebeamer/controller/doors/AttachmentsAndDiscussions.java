package com.oblavel.codebeamer.controller.doors;

import com.oblavel.codebeamer.manager.util.ArtifactConfiguration;
import com.oblavel.codebeamer.manager.util.ProjectConfiguration;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Sorts an item's existing artifacts into DOORS attachments and discussions by name, tracks
 * changed copies by id, and in finish() merges them back into the item and project.
 */
public class AttachmentsAndDiscussions {

	/** The DOORS object type */
	public static final String DOORS_OBJECT_TYPE = "DOORS";

	/**
	 * Values of the DOORS integer property on an artifact that mark what kind of DOORS object it
	 * stands for.
	 */
	public static final Integer DOORS_ATTACHMENT = 1;
	public static final Integer DOORS_DISCUSSION = 2;
	public static final Integer DOORS_COMMENT = 3;

	/** All of the existing attachments of an item */
	private Map<String, ArtifactDto> attachments = Collections.emptyMap();

	/** All of the existing discussions of an item */
	private Map<String, ArtifactDto> discussions = Collections.emptyMap();

	/** All of the existing/new attachments/discussions */
	private Map<Integer, ArtifactDto> modified = new HashMap<Integer, ArtifactDto>();

	/** The user of the actual modification */
	private UserDto modifier;

	/** The date of the actual modification */
	private Date modifiedAt;


	/**
	 * Creates helper instance
	 *
	 * @param user
	 * @param date
	 * @param item
	 * @param importAttachments
	 * @param importDiscussions
	 */
	public AttachmentsAndDiscussions(UserDto user, Date date, TrackerItemDto item,
			boolean importAttachments, boolean importDiscussions) {
		modifier   = user;
		modifiedAt = date;

		// With no attachments, the attachment and discussion maps stay immutable empty maps, while
		// the modified map stays a mutable empty map.
		if (item == null || item.getAttachments() == null || item.getAttachments().size() <= 0) {
			return;
		}

		modified = new HashMap<Integer, ArtifactDto>(item.getAttachments().size());

		if (importAttachments) {
			List<ArtifactDto> noAttachment = new ArrayList<ArtifactDto>(item.getAttachments().size());

			attachments = new HashMap<String, ArtifactDto>(item.getAttachments().size());

			if (importDiscussions) {
				discussions = new HashMap<String, ArtifactDto>(item.getAttachments().size());
			}

			for (ArtifactDto artifact : item.getAttachments()) {
				if (artifact != null && artifact.getId() != null) {
					Integer doorsType = artifact.getInteger(DOORS_OBJECT_TYPE);

					if (DOORS_ATTACHMENT.equals(doorsType)) {
						attachments.put(artifact.getName(), artifact);
					} else {
						if (importDiscussions && DOORS_DISCUSSION.equals(doorsType)) {
							discussions.put(artifact.getName(), artifact);
						}

						noAttachment.add(artifact);
					}
				}
			}

			// DOORS attachments are taken off the item here and are only put back through finish()
			// if they were modified.
			item.setAttachments(noAttachment);
		} else {
			if (importDiscussions) {
				discussions = new HashMap<String, ArtifactDto>(item.getAttachments().size());

				for (ArtifactDto artifact : item.getAttachments()) {
					if (artifact != null && artifact.getId() != null) {
						Integer doorsType = artifact.getInteger(DOORS_OBJECT_TYPE);

						if (DOORS_DISCUSSION.equals(doorsType)) {
							discussions.put(artifact.getName(), artifact);
						}
					}
				}
			}
		}
	}


	/**
	 * Get the existing attachment of an item looked up by its unique name
	 *
	 * @param name The name of the request item
	 * @return The attachment if exists
	 */
	public ArtifactDto getAttachment(String name) {
		ArtifactDto attachment = null;

		if (name != null && attachments.size() > 0) {
			// Removing the entry marks the attachment as still present in DOORS; whatever is left
			// in the map is reported by finish() as obsolete.
			attachment = attachments.remove(name);
		}

		return attachment;
	}


	/**
	 * Get the existing discussion of an item looked up by its unique name
	 *
	 * @param name The name of the request item
	 * @return The discussion if exists
	 */
	public ArtifactDto getDiscussion(String name) {
		ArtifactDto discussion = null;

		if (name != null && discussions.size() > 0) {
			// Discussions are only looked up and never removed, so one discussion can be fetched
			// any number of times.
			discussion = discussions.get(name);
		}

		return discussion;
	}


	/**
	 * If an exists and if found in the <code><i>modified</i></code> array then
	 * it can be modified but not yet persisted so we check first there if its
	 * copy is available. If it is not in the array then we will move it there
	 * with the clone of its modification data. If <code><i>artifact</i></code>
	 * is <code>null</code> then we will return <code>null</code>, otherwise we
	 * always return a non-<code>null</code> instance.
	 *
	 * @param artifact An attachment or discussion from the DOORS bridge
	 * @return A clone of the artifact for modification that we can persist
	 */
	public ArtifactDto getModified(ArtifactDto artifact, UserDto user, Date date) {
		ArtifactDto result = null;

		if (artifact == null || artifact.getId() == null) {
			return result;
		}

		// The first call for an id creates the copy; later calls return that same copy and ignore
		// the user and date passed in.
		if ((result = modified.get(artifact.getId())) == null) {
			result = artifact.clone();

			result.setLastModifiedBy(user != null ? user : modifier);
			result.setLastModifiedAt(date != null ? date : modifiedAt);
			result.setComment(null);

			modified.put(artifact.getId(), result);
		}

		return result;
	}


	/**
	 * After all of the items are processed from the DOORS bridge we need to
	 * add all of the newly added attachments/discussions to the <code><i>
	 * item</i></code>, to the <code><i>project</i></code> to make them
	 * persistable. This is a one large multi value  operation on the attachment
	 * DTO's (ArtifactDto) and it worth to do it only after and only once.
	 *
	 * @param project The project where the item is located
	 * @param item The item that we are building
	 * @return A set of all of the attachments those exists but NOT imported
	 */
	public Set<ArtifactDto> finish(ProjectConfiguration project, TrackerItemDto item) {
		Set<ArtifactDto> obsolete = new TreeSet<ArtifactDto>();

		if (attachments.size() > 0) {
			for (ArtifactDto attachment : attachments.values()) {
				// Obsolete attachments are taken out of the modified set so they are not attached
				// again.
				modified.remove(attachment.getId());

				obsolete.add(attachment);
			}

			attachments.clear();
		}

		discussions.clear();

		if (modified.size() > 0) {
			List<ArtifactConfiguration> artifacts = project.getArtifacts();

			if (artifacts == null || artifacts.isEmpty()) {
				// A capacity of at least 100 leaves room for artifacts of further items added to
				// the same project.
				project.setArtifacts(artifacts = new ArrayList<ArtifactConfiguration>(Math.max(modified.size(), 100)));
			}

			List<ArtifactDto> attached = (List<ArtifactDto>) item.getAttachments();

			if (attached == null || attached.isEmpty()) {
				item.setAttachments(attached = new ArrayList<ArtifactDto>(modified.size()));
			}

			for (ArtifactDto artifact : modified.values()) {
				// The contains check stops an artifact already on the item from being added to the
				// project a second time.
				if (!attached.contains(artifact)) {
					ArtifactConfiguration artifactConfig = new ArtifactConfiguration(artifact);

					artifactConfig.setItem(item);

					artifacts.add(artifactConfig);
					attached.add(artifact);
				}
			}

			if (attached.size() > 1) {
				Collections.sort(attached);
			}

			// Clearing the maps makes a repeated call to finish() do nothing apart from returning
			// an empty set.
			modified.clear();
		}

		return obsolete;
	}
}
