/*
 * Turns a tracker item's attachment artifacts into TrackerItemAttachmentGroup objects, each a key
 * artifact (the comment) plus a list of TrackerItemAttachmentRevision file entries. The static
 * group method copies and sorts the artifacts, merges neighbouring ones into groups, and emits the
 * groups either as a depth-first reply tree with nesting levels or in reversed order at level 0.
 * getReplyTo and removeAttachments work on one group after it has been built.
 */
package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.commons.lang.StringUtils;

public class TrackerItemAttachmentGroup extends TrackerItemAttachmentRevision {

    /**
     * Stays an immutable empty list unless the constructor gets at least one artifact;
     * setAttachments may also store null, which hasAttachments tolerates.
     */
    private List<TrackerItemAttachmentRevision> attachments = Collections.emptyList();

	public TrackerItemAttachmentGroup(TrackerItemDto owner, ArtifactDto comment, Baseline userBaseline, int level, List<? extends ArtifactDto> artifacts) {
		super(owner, comment, userBaseline, level);

        if (artifacts != null && artifacts.size() > 0) {
			this.attachments = new ArrayList<TrackerItemAttachmentRevision>(artifacts.size());
			for (ArtifactDto artifact : artifacts) {
				// Artifacts without an id or file size are skipped, so the list can be empty even
				// when artifacts were passed.
				if (artifact != null && artifact.getId() != null && artifact.getFileSize() != null) {
					this.attachments.add(new TrackerItemAttachmentRevision(owner, artifact, userBaseline, level));
				}
			}
        }
	}

	public TrackerItemAttachmentGroup getReplyTo() {
		TrackerItemAttachmentGroup replyTo = null;

		final ArtifactDto comment = getDto();
		if (comment.getParent() != null && comment.getParent().getId() != null) {
			// The parent comment is wrapped as a fresh level-0 group with no files; the result is
			// null when there is no parent or it has no id.
			replyTo = new TrackerItemAttachmentGroup(getTrackerItem(), comment.getParent(), this.getBaseline(), 0, null);
		}

		return replyTo;
	}

	public boolean hasAttachments() {
		return this.attachments != null && this.attachments.size() > 0;
	}

	public List<TrackerItemAttachmentRevision> getAttachments() {
		return this.attachments;
	}

	public void setAttachments(List<TrackerItemAttachmentRevision> attachments) {
		this.attachments = attachments;
	}

	/**
	 * Removes any attachments with the ArtifactDto ids and returns the removed attachments.
	 * If the group's own attachment was removed, the first remaining attachment becomes the group's dto.
	 */
	public Map<Integer, TrackerItemAttachmentRevision> removeAttachments(Set<Integer> ids) {
		// The shared empty map is returned when nothing matches; a TreeMap is created on the first
		// match, so removed entries come back ordered by id.
		Map<Integer, TrackerItemAttachmentRevision> removedAttachments = Collections.emptyMap();

		if (this.hasAttachments() && ids != null && ids.size() > 0) {

			for (final Iterator<TrackerItemAttachmentRevision> i = this.attachments.iterator(); i.hasNext();) {
				final TrackerItemAttachmentRevision attachment = i.next();

				if (attachment != null && ids.contains(attachment.getId())) {
					if (removedAttachments.isEmpty()) {
						removedAttachments = new TreeMap<Integer, TrackerItemAttachmentRevision>();
					}

					removedAttachments.put(attachment.getId(), attachment);

					i.remove();
				}
			}

			// If the group's own id was removed and files remain, the first remaining file becomes
			// the dto; if every file was removed, the dto is left unchanged.
			if (removedAttachments.containsKey(this.getId()) && this.attachments.size() > 0) {
				// change root dto with other remaining ones
				this.setDto(this.attachments.get(0).getDto());
			}
		}

		return removedAttachments;
	}

	@SuppressWarnings("unchecked")
	public static List<TrackerItemAttachmentGroup> group(TrackerItemDto trackerItem, Baseline userBaseline, List<? extends ArtifactDto> attachments, final Locale locale, boolean decentContentSorting) {
		List<TrackerItemAttachmentGroup> result = Collections.emptyList();

		if (attachments != null && attachments.size() > 0) {
			// Works on a copy, because the copy is sorted and later pruned with i.remove().
			attachments = new ArrayList<ArtifactDto>(attachments);
			result = new ArrayList<TrackerItemAttachmentGroup>(attachments.size());

			if (attachments.size() > 1) {

				// Orders by creation time, then owner, then parent, then the artifact's own
				// identity, so uploads from one comment tend to sit next to each other.
				Collections.sort(attachments, new Comparator<ArtifactDto>() {
					@Override
					public int compare(ArtifactDto att1, ArtifactDto att2) {
						int diff = att1.getCreatedAt().compareTo(att2.getCreatedAt());
						if (diff == 0 && (diff = IdentifiableDto.compare(att1.getOwner(), att2.getOwner())) == 0
								&& (diff = IdentifiableDto.compare(att1.getParent(), att2.getParent())) == 0) {
							diff = IdentifiableDto.compare(att1, att2);
						}
						return diff;
					}
				});

				Map<ArtifactDto, List<ArtifactDto>> groups = new LinkedHashMap<ArtifactDto, List<ArtifactDto>>(attachments.size());
				List<ArtifactDto> fileGroups = null;

				final NamedDto.NameComparator fileNameComparator = new NamedDto.NameComparator(locale, false);
				ArtifactDto fileGroupKey = null;
				// Only consecutive artifacts are merged. For example, with A and B sharing owner,
				// time, parent and description, followed by C, B joins A's list and is removed,
				// and C starts a new group. Afterwards attachments holds only the group keys.
				for (Iterator<? extends ArtifactDto> i = attachments.iterator(); i.hasNext();) {
					final ArtifactDto attachment = i.next();

					if (fileGroupKey == null) {
						fileGroupKey = attachment;

						fileGroups = new ArrayList<ArtifactDto>();
						fileGroups.add(attachment);
					}
					else if (IdentifiableDto.equals(fileGroupKey.getOwner(), attachment.getOwner())
							&& fileGroupKey.getCreatedAt().equals(attachment.getCreatedAt())
							&& IdentifiableDto.equals(fileGroupKey.getParent(), attachment.getParent())
							&& StringUtils.equals(fileGroupKey.getDescription(), attachment.getDescription())) {
						fileGroups.add(attachment);
						i.remove();
					}
					else {
						// Before a group is stored, its files are sorted by name using the
						// locale-aware comparator.
						if (fileGroups.size() > 1) {
							Collections.sort(fileGroups, fileNameComparator);
						}
						groups.put(fileGroupKey, fileGroups);

						fileGroupKey = attachment;
						fileGroups = new ArrayList<ArtifactDto>();
						fileGroups.add(attachment);
					}
				}
				// The loop stores a group only when the next one starts, so the last group is
				// flushed here.
				if (fileGroups.size() > 1) {
					Collections.sort(fileGroups, fileNameComparator);
				}
				groups.put(fileGroupKey, fileGroups);

				if (decentContentSorting) {
					// Builds a tree of the group keys linked by parent id; every node starts as a
					// root and is dropped from the roots once it has a parent.
					Map<Integer, DefaultMutableTreeNode> nodeMap = new LinkedHashMap<Integer, DefaultMutableTreeNode>(attachments.size());
					List<DefaultMutableTreeNode> commentRoots = new ArrayList<DefaultMutableTreeNode>(attachments.size());

					for (ArtifactDto attachment : attachments) {
						final DefaultMutableTreeNode node = new DefaultMutableTreeNode(attachment, true);
						nodeMap.put(attachment.getId(), node);
						commentRoots.add(node);
					}

					for (final DefaultMutableTreeNode node : nodeMap.values()) {
						final ArtifactDto att = (ArtifactDto) node.getUserObject();
						if (att.getParent() != null) {
							DefaultMutableTreeNode parentNode = nodeMap.get(att.getParent().getId());
							if (parentNode != null) {
								parentNode.add(node);
							}
							commentRoots.remove(node);
						}
					}
					for (DefaultMutableTreeNode commentRoot : commentRoots) {
						// The preorder walk yields each comment before its replies, and getLevel()
						// gives the nesting depth, which is 0 for a root.
						Enumeration<?> e = commentRoot.preorderEnumeration(); // depth-first
						while (e.hasMoreElements()) {
							DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
							fileGroupKey = (ArtifactDto) node.getUserObject();
							fileGroups = groups.get(fileGroupKey);
							result.add(new TrackerItemAttachmentGroup(trackerItem, fileGroupKey, userBaseline, node.getLevel(), fileGroups));
						}
					}
					nodeMap.clear();
					commentRoots.clear();
				}
				else {
					for (ArtifactDto attachment : attachments) {
						fileGroups = groups.get(attachment);
						result.add(new TrackerItemAttachmentGroup(trackerItem, attachment, userBaseline, 0, fileGroups));
					}
					// The keys are in ascending creation order, so reversing puts the newest group
					// first.
					Collections.reverse(result); // we want the newest first using decentContentSorting = false
				}

				groups.clear();
			}
			else {
				// With a single artifact it becomes both the key and the only file, subject to the
				// constructor's id and size filter.
				result.add(new TrackerItemAttachmentGroup(trackerItem, attachments.get(0), userBaseline, 0, attachments));
			}
		}

        return result;
	}
}
