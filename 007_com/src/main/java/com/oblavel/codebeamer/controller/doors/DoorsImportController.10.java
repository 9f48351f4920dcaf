package com.oblavel.codebeamer.controller.doors;

import com.fasterxml.jackson.databind.JsonNode;
import com.oblavel.codebeamer.controller.RemoteSynchronizationController;
import com.oblavel.codebeamer.manager.reqif.DoorsTableManager;
import com.oblavel.codebeamer.manager.util.ArtifactConfiguration;
import com.oblavel.codebeamer.manager.util.ImportStatistics;
import com.oblavel.codebeamer.manager.util.ImporterSupport;
import com.oblavel.codebeamer.manager.util.Numbers;
import com.oblavel.codebeamer.manager.util.ProjectConfiguration;
import com.oblavel.codebeamer.manager.util.TrackerImportConfigurationDto;
import com.oblavel.codebeamer.manager.util.TrackerItemHistoryConfiguration;
import com.oblavel.codebeamer.manager.util.TrackerItemRevisionConfiguration;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.FieldUpdateOp;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.persistence.util.DtoComparator;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.doorsbridge.DoorsBridge;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
@Lazy(value = false)
public class DoorsImportController extends RemoteSynchronizationController<DoorsImportConfiguration, DoorsBridge>
{
	public static final Logger logger = Logger.getLogger(DoorsImportController.class);

	/**
	 * A cell attachment is named "O<number>-T...". It counts as a cell attachment only when the
	 * number is parseable and differs from tableId. A name like "O12-T3" with tableId 12 returns
	 * false.
	 */
	protected static boolean isCellAttachment(final ArtifactDto attachment, final Integer tableId) {
		if (attachment != null && StringUtils.startsWith(attachment.getName(), "O")) {
			final int idx = attachment.getName().indexOf("-T");
			if (idx > 0) {
				// NumberUtils.createInteger throws NumberFormatException on a non-numeric prefix
				// such as "Oabc-T".
				final Integer cellId = NumberUtils.createInteger(attachment.getName().substring(1, idx));
				return cellId != null && !cellId.equals(tableId);
			}
		}
		return false;
	}

	/**
	 * Returns the parent even when it is new and was not resolved. The item is re-pointed to the
	 * cached parent only when the item is not read-only.
	 */
	protected TrackerItemDto getParent(final TrackerItemDto item, final TrackerItemFieldHandler resolver) {
		TrackerItemDto parent = null;
		// Assignments inside the condition: parent is first the item's own reference, then
		// replaced by the cached instance. If the cache lookup returns null, null is returned.
		if (item != null && (parent = item.getParentItem()) != null && !newItem.apply(parent)
				&& (parent = resolver.getEntityCache().getTrackerItem(parent)) != null && !(item instanceof ReadOnlyDto)) {
			item.setParent(parent);
		}
		return parent;
	}

	/**
	 * Each table appears in the list once. An existing table is cloned, with children cleared, and
	 * the clone is recorded as updated, so rows added later go to the clone and not to the cached
	 * original. Returns the instance stored in the list.
	 */
	protected TrackerItemDto addTable(final List<TrackerItemDto> tables, TrackerItemDto table, final TrackerItemNumbers numbers) {
		if (tables != null && table != null) {
			final int index = tables.indexOf(table);
			if (index == -1) {
				if (!newItem.apply(table) && numbers != null) {
					numbers.addUpdated(table, table = table.clone());
					table.setChildren(null);
				}
				tables.add(table);
			} else {
				table = tables.get(index);
			}
		}
		return table;
	}

	/**
	 * Rows are only attached under tables that existed before, unless force is set. When the table
	 * is skipped, the row itself is still returned.
	 */
	protected TrackerItemDto addTableRow(final List<TrackerItemDto> tables, TrackerItemDto row, final TrackerItemFieldHandler resolver, final TrackerItemNumbers numbers, final boolean force, final boolean clone) {
		final TrackerItemDto table = addTable(tables, getParent(row, resolver), numbers);
		if (table != null && (force || !newItem.apply(table))) {
			List<TrackerItemDto> rows = table.getChildren();
			// An empty children list is replaced as well, so rows are never appended to a list
			// shared with the original table.
			if (rows == null || rows.isEmpty()) {
				table.setChildren(rows = new ArrayList<>());
			}
			final int index = rows.indexOf(row);
			if (index == -1) {
				// An existing row is cloned, re-parented and emptied, so cells collected for this
				// update do not mix with its stored children.
				if (!newItem.apply(row) && clone) {
					row = row.clone();
					row.setParent(table);
					row.setChildren(null);
				}
				rows.add(row);
			} else {
				row = rows.get(index);
			}
		}
		return row;
	}

	/**
	 * Builds the table, row and cell tree bottom-up from a cell. Unlike rows, cells are never
	 * cloned or de-duplicated, so adding the same cell twice lists it twice.
	 */
	protected void addTableCell(final List<TrackerItemDto> tables, final TrackerItemDto cell, final TrackerItemFieldHandler resolver, final TrackerItemNumbers numbers, final boolean force) {
		final TrackerItemDto row = addTableRow(tables, getParent(cell, resolver), resolver, numbers, force, true);
		if (row != null && (force || !newItem.apply(row))) {
			List<TrackerItemDto> cells = row.getChildren();
			if (cells == null || cells.isEmpty()) {
				row.setChildren(cells = new ArrayList<>());
			}
			cells.add(cell);
		}
	}

	// Import a Module Baseline
	protected ArtifactDto importBaseline(final TrackerDto tracker, final JsonNode node, final DoorsBridge bridge, final ImporterSupport importer) {
		ArtifactDto baseline = null;
		if (node != null && node.isObject()) {
			final Date createdOn = bridge.getDate(node, "Created On");
			final UserDto createdBy = importer.getUserReference(null, getString(node, "Created By"));

			baseline = new ArtifactDto();
			// Baselines and module heads use artifact type 12; attachments, discussions and
			// comments use type 15.
			baseline.setTypeId(12);
			baseline.setParent(tracker);
			baseline.setProject(tracker.getProject());
			baseline.setName(getString(node, "id"));
			baseline.setDescription(getString(node, "description"));
			baseline.setDescriptionFormat("");
			baseline.setOwner(createdBy != null ? createdBy : importer.getUser());
			baseline.setCreatedAt(createdOn);

			// Later imported data is dated at this baseline's creation time.
			importer.setDate(createdOn);
		}
		return baseline;
	}

	// Create the initial import baseline of a DOORS module
	protected ArtifactDto importModuleHead(final UserDto user, final TrackerDto tracker, final JsonNode module, final Date lastModifiedOn) {
		ArtifactDto head = new ArtifactDto();
		head.setTypeId(12);
		head.setParent(tracker);
		head.setProject(tracker.getProject());
		head.setName("Initial DOORS Import");
		head.setDescription("Initial Import of DOORS Module: " + getString(module, "name") + " (" + getString(module, "id") + ")");
		head.setDescriptionFormat("");
		head.setOwner(user);
		head.setCreatedAt(lastModifiedOn);
		return head;
	}

	/**
	 * Import the attachments of a DOORS object
	 */
	protected void importAttachments(final ProjectConfiguration project, final DoorsImportConfiguration tracker, final TrackerItemDto item, final AttachmentsAndDiscussions existing,
		final JsonNode node, final DoorsBridge bridge, final ImporterSupport importer, final ImportStatistics statistics) {
		if (node != null && node.isObject() && node.size() > 0) {
			List<ArtifactConfiguration> artifacts = project.getArtifacts();
			if (artifacts == null || artifacts.isEmpty()) {
				// The shared artifact list is replaced only when it is null or empty, so entries
				// already collected by other items are kept.
				project.setArtifacts(artifacts = new ArrayList<>(Math.max(node.size(), 100)));
			}
			List<ArtifactDto> attachments = (List<ArtifactDto>) item.getAttachments();
			if (attachments == null) {
				item.setAttachments(attachments = new ArrayList<>(node.size()));
			}
			for (final Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext();) {
				final Map.Entry<String, JsonNode> field = it.next();
				final ArtifactConfiguration attachment = importAttachment(project, tracker, item, existing, field.getKey(), field.getValue(), bridge, importer, statistics);
				if (attachment != null && attachment.getArtifact() != null) {
					attachment.setItem(item);
					artifacts.add(attachment);
					attachments.add(attachment.getArtifact());
				}
			}
		}
	}

	protected ArtifactConfiguration importAttachment(final ProjectConfiguration project, final DoorsImportConfiguration tracker, final TrackerItemDto item, final AttachmentsAndDiscussions existing, final String name,
		final JsonNode file, final DoorsBridge bridge, final ImporterSupport importer, final ImportStatistics statistics) {
		ArtifactConfiguration result = null;
		if (name != null && file != null && file.isTextual()) {
			// Matching is by attachment name. A known attachment is updated in place and counted
			// as updated, not imported.
			ArtifactDto artifact = existing != null ? existing.getAttachment(name) : null;
			if (artifact != null) {
				artifact = existing.getModified(artifact, item.getModifier(), item.getModifiedAt());
				if (tracker.isIncremental()) {
					statistics.items("objects", true).updateOf(item).updated(TrackerImportConfigurationDto.ATTACHMENT, FieldUpdateOp.Set, artifact);
				} else {
					statistics.numbers("attachments").addUpdated();
				}
			} else {
				artifact = new ArtifactDto();
				artifact.setId(importer.pseudoArtifactId());
				artifact.setTypeId(15);
				artifact.setName(name);
				artifact.setProject(project);
				artifact.setInteger("DOORS", AttachmentsAndDiscussions.DOORS_ATTACHMENT);
				artifact.setOwner(item.getModifier());
				artifact.setCreatedAt(item.getModifiedAt());
			
				if (tracker.isIncremental()) {
					statistics.items("objects", true).updateOf(item).updated(TrackerImportConfigurationDto.ATTACHMENT, FieldUpdateOp.Add, artifact);
				} else {
					statistics.numbers("attachments").addImported();					
				}
			}
			// Files received as non-textual JSON are ignored, and null is returned.
			result = new ArtifactConfiguration(artifact, new DoorsAttachment(bridge, name, file.asText()));
		}
		return result;
	}

	/**
	 * Import the discussions of a DOORS object, together with their comments
	 */
	protected void importDiscussions(final ProjectConfiguration project, final DoorsImportConfiguration config, final TrackerItemDto item, final AttachmentsAndDiscussions existing, final JsonNode node,
			final DoorsBridge bridge, final ImporterSupport importer, final ImportStatistics statistics) {
		if (node != null && node.isArray() && node.size() > 0) {
			List<ArtifactConfiguration> artifacts = project.getArtifacts();
			if (artifacts == null || artifacts.isEmpty()) {
				project.setArtifacts(artifacts = new ArrayList<>(Math.max(node.size(), 100)));
			}
			List<ArtifactDto> attachments = (List<ArtifactDto>) item.getAttachments();
			if (attachments == null) {
				item.setAttachments(attachments = new ArrayList<>(node.size()));
			}
			for (final JsonNode element : node) {
				if (element != null && element.isObject()) {
					final String name = getString(element, "name");
					final Date createdOn = bridge.getDate(element, "Created On");
					final UserDto createdBy = importer.getUserReference(null, getString(element, "Created By"));
					final Date modifiedOn = bridge.getDate(element, "Last Modified On");
					final UserDto modifiedBy = importer.getUserReference(null, getString(element, "Last Modified By"));

					// Discussion identity comes from the creation timestamp. Two discussions
					// created at the same second map to one name and are matched together on
					// re-import.
					final String cbName = "Discussion-" + getInt(element, "Created On");

					ArtifactDto discussion = existing != null ? existing.getDiscussion(cbName) : null;
					if (discussion != null) {
						// The modification date moves forward only if the remote date is later
						// than the stored one; otherwise the importer date is used.
						discussion = existing.getModified(discussion, modifiedBy, modifiedOn != null && modifiedOn.after(discussion.getLastModifiedAt()) ? modifiedOn : importer.getDate());
						if (config.isIncremental()) {
							statistics.items("objects", true).updateOf(item).updated(DoorsImportConfiguration.DISCUSSION, FieldUpdateOp.Set, discussion);
						} else {
							statistics.numbers("discussions").addUpdated();
						}
					} else {
						discussion = new ArtifactDto();
						discussion.setId(importer.pseudoArtifactId());
						discussion.setTypeId(15);
						discussion.setName(cbName);
						discussion.setProject(project);
						discussion.setOwner(createdBy);
						discussion.setCreatedAt(createdOn);
						discussion.setLastModifiedAt(modifiedOn != null ? modifiedOn : importer.getDate());
						discussion.setLastModifiedBy(modifiedBy != null ? modifiedBy : importer.getUser());
						discussion.setInteger("DOORS", AttachmentsAndDiscussions.DOORS_DISCUSSION);
						discussion.setDescription(name);
						discussion.setDescriptionFormat("");
						// Only new discussions are added to the item's attachments; existing ones
						// are changed in place.
						attachments.add(discussion);

						if (config.isIncremental()) {
							statistics.items("objects", true).updateOf(item).updated(DoorsImportConfiguration.DISCUSSION, FieldUpdateOp.Add, discussion);
						} else {
							statistics.numbers("discussions").addImported();
						}
					}

					// The status is applied to both new and existing discussions.
					discussion.setStatus(config.getDiscussionStatus(getString(element, "status")));

					final ArtifactConfiguration artifact = new ArtifactConfiguration(discussion);
					artifact.setItem(item);
					artifacts.add(artifact);

					// Comments are always created as new artifacts. They are not matched against
					// existing ones, so re-importing a discussion adds its comments again.
					importComments(config, item, discussion, element.get("comments"), artifacts, bridge, importer, statistics);
				}
			}
		}
	}

	/**
	 * Import the comments of a discussion
	 */
	protected void importComments(final DoorsImportConfiguration config, final TrackerItemDto item, final ArtifactDto discussion, final JsonNode node, final List<ArtifactConfiguration> artifacts,
			final DoorsBridge bridge, final ImporterSupport importer, final ImportStatistics statistics) {
		if (node != null && node.isArray() && node.size() > 0) {
			List<ArtifactDto> attachments = (List<ArtifactDto>) item.getAttachments();
			if (attachments == null) {
				item.setAttachments(attachments = new ArrayList<>(node.size()));
			}
			for (final JsonNode element : node) {
				if (element != null && element.isObject()) {
					final Date date = bridge.getDate(element, "date");
					final UserDto author = importer.getUserReference(null, getString(element, "author"));
					final String text = getString(element, "text");
					// Comments without text are skipped entirely and are not counted.
					if (text != null) {
						final ArtifactDto comment = new ArtifactDto();
						comment.setId(importer.pseudoArtifactId());
						comment.setTypeId(15);
						comment.setName("Comment-" + getInt(element, "date"));
						comment.setProject(item.getProject());
						comment.setParent(discussion);
						comment.setOwner(author);
						comment.setCreatedAt(date);
						comment.setDescription(text);
						comment.setDescriptionFormat("");
						comment.setInteger("DOORS", AttachmentsAndDiscussions.DOORS_COMMENT);
						attachments.add(comment);

						final ArtifactConfiguration artifact = new ArtifactConfiguration(comment);
						artifact.setItem(item);
						artifacts.add(artifact);

						if (config.isIncremental()) {
							statistics.items("objects", true).updateOf(item).updated(TrackerImportConfigurationDto.COMMENT, FieldUpdateOp.Add, comment);							
						} else {
							statistics.numbers("comments").addImported();
						}
					}
				}
			}
		}
	}

	/**
	 * Import History
	 */
	protected Numbers importHistory(final ProjectConfiguration project, final DoorsImportConfiguration config, final TrackerItemDto item, final JsonNode node, final Date since, final Date until,
		final List<TrackerItemRevisionDto> revisions, final DoorsBridge bridge, final ImporterSupport importer, Numbers numbers) throws Exception {
		if (numbers == null) {
			numbers = new Numbers();
		}
		if (node != null && node.isArray() && node.size() > 0) {
			final int initial = revisions.size();
			// Revision numbers continue from the item's current version; each new revision takes
			// the next number, so two revisions on an item at version 4 become 5 and 6.
			int headRev = item.getVersion();
			// Custom field 6791 holds the highest history timestamp already imported; entries at
			// or below it are skipped, so re-running the import does not duplicate revisions. A
			// missing or non-numeric value counts as 0, so all entries are imported.
			final int lastTs = NumberUtils.toInt(item.getCustomField(6791));
			int nextTs = lastTs;
			TrackerItemRevisionDto revision = null;
			// Keyed by field id, so all changes to one field within a revision merge into one
			// history entry, and the TreeMap lists the entries in field id order.
			final Map<Integer, TrackerItemHistoryConfiguration> changes = new TreeMap<>();
			for (final JsonNode n : node) {
				if (n != null && n.isObject()) {
					final int ts = getInt(n, "date");
					if (ts > lastTs) {
						final String action = getString(n, "action");
						final UserDto user = importer.getUserReference(null, getString(n, "author"));
						Date date = bridge.getDate(n, "date");
						if (date != null) {
							// History dates are clamped into [since, until], so no revision is
							// dated after until or before since. A null until would throw here
							// once a date is present.
							if (date.after(until)) {
								date = until;
							} else if (since != null && date.before(since)) {
								date = since;
							}
						}
						// Only object actions become revisions; OLE and link entries still advance
						// the timestamp below, so they are not read again on the next run.
						if (StringUtils.endsWith(action, "Object")) {
							TrackerLayoutLabelDto field = null;
							Object oldVal = null;
							Object newVal = null;
							if (StringUtils.startsWith(action, "create")) {
								item.setSubmittedAt(date);
								continue; // creation only sets the submit date, no revision
							} else if (StringUtils.startsWith(action, "modify")) {
								field = config.getMappedField(getString(n, "attribute")); // null if the attribute is not mapped to a field
								oldVal = importFieldValue(project, config, item, field, n.get("old"), bridge, importer, null, null);
								newVal = importFieldValue(project, config, item, field, n.get("new"), bridge, importer, null, null);
							} else if (StringUtils.startsWith(action, "delete")) {
								field = config.getField(85);
								oldVal = TrackerItemDto.Flag.Deleted.clear(item.getFlags());
								newVal = TrackerItemDto.Flag.Deleted.set(item.getFlags());
							} else if (StringUtils.startsWith(action, "unDelete")) {
								field = config.getField(85);
								oldVal = TrackerItemDto.Flag.Deleted.set(item.getFlags());
								newVal = TrackerItemDto.Flag.Deleted.clear(item.getFlags());
							}
							if (user != null && date != null && field != null && (oldVal != null || newVal != null) && DtoComparator.CaseSensitive.compare(oldVal, newVal) != 0) {
								// A new revision starts when the author or date changes, but only
								// once the current one holds changes. Consecutive entries by the
								// same user at the same time fold into one revision. If no changes
								// are pending, the existing revision is reused and takes the new
								// author and date.
								if (revision == null || ((!IdentifiableDto.equals(revision.getSubmitter(), user) || !revision.getSubmittedAt().equals(date)) && changes.size() > 0)) {
									if (revision != null) {
										revision.setChanges(new ArrayList<>(changes.values()));
										revisions.add(revision);
										changes.clear();
										numbers.addImported();
									}
									revision = new TrackerItemRevisionConfiguration(item, ++headRev);
								}
								revision.setSubmitter(user);
								revision.setSubmittedAt(date);
								final TrackerItemHistoryConfiguration change = new TrackerItemHistoryConfiguration(revision, field, oldVal, newVal);
								final TrackerItemHistoryConfiguration existing = changes.get(field.getId());
								if (existing != null) {
									existing.merge(change);
								} else {
									changes.put(field.getId(), change);
								}
							} else if (user == null || date == null || field == null) {
								logger.warn("Object: " + getRemoteId(item) + " - importHistory(" + n + ") not possible: " + (date == null ? "Date is missing" : user == null ? "Could not resolve author to a user" : "Could not resolve attribute to a field"));
							}
						} else if (StringUtils.endsWith(action, "OLE") || StringUtils.endsWith(action, "Link")) {
							// OLE and link changes are not imported into the history
						}
						// The high-water mark advances for every entry newer than lastTs,
						// including skipped or unresolved ones, so they are never retried.
						nextTs = Math.max(nextTs, ts);
					}
				}
			}
			// Flush the last open revision; without this, the final group of changes would be
			// lost.
			if (revision != null && changes.size() > 0) {
				revision.setChanges(new ArrayList<>(changes.values()));
				revisions.add(revision);
				changes.clear();
				numbers.addImported();
			}
			// Update item ...
			if (revisions.size() > initial) {
				revision = revisions.get(revisions.size() - 1);
				item.setVersion(revision.getVersion());
				item.setCustomField(6791, String.valueOf(nextTs));
			}
		}
		return numbers;
	}

	@Override
	protected TrackerItemRevisionDto importItemRevision(final ProjectConfiguration project, final DoorsImportConfiguration tracker, final TrackerItemDto item, final int version, final JsonNode revision,
			final DoorsBridge bridge, final ImporterSupport importer, final ImportStatistics statistics, final TrackerItemFieldHandler resolver) {
		// DOORS revisions come from importHistory, not from this per-revision hook.
		return null;
	}

	@Override
	protected boolean checkRemoteFieldUpdate(final DoorsImportConfiguration tracker, final TrackerLayoutLabelDto field) {
		if (TrackerItemFieldHandler.ATTACHMENTS_LABEL_ID.equals(field.getId())) {
			return false; // Ignore attachment changes
		} else {
			return super.checkRemoteFieldUpdate(tracker, field);
		}
	}

	@Override
	protected boolean wasChangedRemotely(final DoorsImportConfiguration tracker, final TrackerItemDto item, final TrackerLayoutLabelDto field, final TrackerItemDto orig, final List<TrackerItemRevisionDto> imported) {
		if (TrackerItemFieldHandler.DESCRIPTION_LABEL_ID.equals(field.getId()) && DoorsTableManager.getDoorsType(item) == 3) {
			// Always import description updates of DOORS objects of this type
			return true;
		} else {
			return super.wasChangedRemotely(tracker, item, field, orig, imported);
		}
	}

}
