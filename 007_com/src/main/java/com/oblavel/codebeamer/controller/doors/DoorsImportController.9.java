package com.oblavel.codebeamer.controller.doors;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.oblavel.codebeamer.controller.RemoteSynchronizationController;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.reqif.DoorsTableManager;
import com.oblavel.codebeamer.manager.util.ImportStatistics;
import com.oblavel.codebeamer.manager.util.ImporterSupport;
import com.oblavel.codebeamer.manager.util.ProjectConfiguration;
import com.oblavel.codebeamer.manager.util.SyncStatistics;
import com.oblavel.codebeamer.manager.util.TrackerImportConfigurationDto;
import com.oblavel.codebeamer.manager.util.TrackerItemChangeLog;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.FieldUpdateOp;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableFieldValueDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceAdapter;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.Directory;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.doorsbridge.DoorsBridge;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import javax.servlet.http.HttpServletRequest;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.TransactionStatus;

@Controller
@Lazy(false)
public class DoorsImportController extends RemoteSynchronizationController<DoorsImportConfiguration, DoorsBridge> {
	/** A marker type identifying potential references that point to DOORS modules. */
	public static final Integer DOORS_MODULE_TYPE_ID = "DOORS".hashCode();

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private DoorsTableManager doorsTableManager;

	/**
	 * Imports the incoming data of a remote DOORS module into a tracker.
	 * @param request   the servlet HTTP request
	 * @param transaction   the transaction status
	 * @param user   the user who initiated the import
	 * @param config   the import configuration
	 * @param date   the current server time
	 * @param bridge   a remote synchronization bridge for the DOORS system
	 * @param content   the DOORS module contents in JSON format
	 * @return   the statistics of the import operation
	 * @throws Exception   in case of any issues
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected SyncStatistics importDoorsContent(HttpServletRequest request, TransactionStatus transaction, UserDto user,
			DoorsImportConfiguration config, Date date,
			DoorsBridge bridge, JsonNode content) throws Exception {
		final ImporterSupport importer = new ImporterSupport();
		final SyncStatistics result = new SyncStatistics();
		importer.setRequest(request);
		importer.setUser(user);
		importer.setDate(date);
		if (content != null && content.isObject()) {
			final ReferenceDto<ReferableDto> moduleRef = getModuleReference(getString(content, "id"));
			TrackerDto tracker = config.getTracker();
			boolean mirror = config.isMirroring();
			final ImportStatistics imported = result.imported();

			// Step 1: Import the known users
			if (config.importUsers()) {
				importUsers(content.get("users"), bridge, importer, imported);
			}

			Date created;
			// The tracker's creation date is moved back only on a full import, because an
			// incremental import does not carry the module's original creation date as a reliable
			// source.
			if (!config.isIncremental() && (created = bridge.getDate(content, "Created On")) != null) {
				// Update the creation time of the tracker if the module has an earlier creation date
				if (created.before(tracker.getCreatedAt())) {
					// The tracker is cloned so the backdated revision does not change the
					// configured tracker instance that later steps still use.
					tracker = (TrackerDto) tracker.clone();
					tracker.setLastModifiedBy(user);
					tracker.setComment("Creation of associated DOORS Module: " + getString(content, "name") + " (" + getString(content, "id") + ")");
					tracker.setDate("configDate", date);
					((ArtifactDaoImpl) artifactDao).createRevisionAt(tracker, null, created);
				}
			}

			// Step 2: Import the baseline revision of the module if it's a baseline import
			ArtifactDto baseline = importBaseline(tracker, content.get("baseline"), bridge, importer);

			// Step 3: Without a baseline, import the module head as of its last modification
			if (baseline == null) {
				Date lastModifiedOn = bridge.getDate(content, "Last Modified On");
				// The head is dated at the module's last modification only when that lies in the
				// past, so the imported items never get a future timestamp.
				if (lastModifiedOn != null && lastModifiedOn.before(date)) {
					importer.setDate(lastModifiedOn);
					if (!config.isIncremental()) {
						baseline = importModuleHead(user, tracker, content, lastModifiedOn);
						// Importing the module head always creates a baseline in step 5, whatever
						// the mirroring setting is.
						mirror = true;
					}
				}
			}

			final ProjectConfiguration project = new ProjectConfiguration(tracker.getProject());
			project.setLastModifiedBy(user);
			project.setLastModifiedAt(importer.getDate());
			project.addTracker(config);

			// Step 4: Import the incoming Module Objects into the tracker
			final JsonNode objects = content.get("objects");
			if (objects != null && objects.isArray() && objects.size() > 0) {
				// One second is added to the last import time so that timestamps clamped to
				// "since" fall strictly after the previous import; for example 10:00:00 becomes
				// 10:00:01.
				final Date since = config.getNewerThan() != null ? new Date(config.getNewerThan().getTime() + 1000L) : null;
				final Date until = importer.getDate();
				final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance((UserDto)null);
				final TrackerItemNumbers numbers = new TrackerItemNumbers(config.isIncremental());
				Directory outline = null;
				TrackerItemDto root = new TrackerItemDto();

				List<TrackerItemDto> moved = new ArrayList<>();
				List<TrackerItemDto> tables = new ArrayList<>();
				List<TrackerItemDto> updates = new ArrayList<>(objects.size());
				List<TrackerItemRevisionDto> revisions = new ArrayList<>(objects.size());
				TreeMap<Date, Set<ArtifactDto>> obsolete = new TreeMap<>();	// obsolete attachments and associations by removal date
				Map<Object, Integer> externalIds = getExternalIds(config, "id");
				Map<Integer, List<AssociationDto<?, ?>>> itemAssocs = prepareItemImport(config, objects, "id", resolver);
				Map<ReferenceDto<ReferableDto>, ReferenceDto<TrackerItemDto>> importedItems = new HashMap<>(objects.size());

				imported.put("objects", numbers);
				root.setTracker(tracker);
				root.setSubmitter(user);
				root.setSubmittedAt(until);
				trackerItemManager.initialize(request, user, root, config.getFields(), null, null);
				config.setNewItemTemplate(root);
				config.setDoorsURL(getString(content, "url"));
				for (JsonNode object : objects) {
					final Integer id = getInteger(object, "id");
					final Integer pid = getInteger(object, "pid");
					final Integer pos = getInteger(object, "pos");
					final int type = getInt(object, "type");
					final boolean deleted = getBoolean(object, "deleted");
					// Marks where this object's history revisions start in the shared list, so
					// exactly its own new revisions can be attached to the item after the history
					// import.
					final int firstRev = revisions.size();
					final Integer itemId = externalIds.get(id);
					TrackerItemDto item = importer.getTrackerItemReference(id);

					if (getBoolean(object, "outline")) {
						if (outline == null) {
							outline = trackerItemDao.getTrackerOutline(tracker.getId(), true);
						}
						Directory.Node node = outline.getNode(itemId);
						if (node != null) {
							// DOORS positions are 1-based and tracker ordinals 0-based, so a
							// position of 3 becomes ordinal 2; a missing, zero or negative
							// position maps to ordinal 0.
							final int ordinal = (pos != null) && (pos > 0) ? pos.intValue() - 1 : 0;
							TrackerItemDto parent = importer.getTrackerItemReference(pid);
							final Integer parentId = parent != null ? parent.getId() : externalIds.get(pid);
							// For an outline-only object the node's type slot is compared as the
							// current ordinal, so the item is cloned and rewritten only when its
							// parent or its position actually changed.
							if (IdentifiableDto.compareInteger(parentId, node.getParentId()) != 0 || ordinal != node.getType()) {
								final TrackerItemDto orig = resolver.getEntityCache().getTrackerItem(itemId);
								if (orig != null) {
									item = orig.clone();
									item.setModifiedAt(until);
									item.setModifier(user);
									item.setOrdinal(ordinal);
									item.setChildren(null);
									// A parent change goes through the full update path under
									// root, while a change of position alone is only collected for
									// the later ordinal update.
									if (IdentifiableDto.compareInteger(parentId, node.getParentId()) != 0) {
										parent = parentId == null ? null : (parent != null ? parent : resolver.getEntityCache().getTrackerItem(parentId));
										item.setParent(parent);
										List<TrackerItemDto> items = root.getChildren();
										if (items == null || items.isEmpty()) {
											root.setChildren(items = new ArrayList<>());
										}
										items.add(item);
										updates.add(item);
									} else {
										moved.add(item);
									}
	
									switch (type) {
									case 4: // table row
										addTableRow(tables, item, resolver, numbers, true, false);
										break;
									case 5: // table cell
										addTableCell(tables, item, resolver, numbers, true);
										break;
									default:
										if (!deleted) {
											numbers.addUpdated(orig, item);
										}
									}
								}
							}
							// Proxies and unresolved references are replaced by a bare DTO
							// carrying just the tracker and the known id, so later children of
							// this object can point to it without loading it.
							if (item == null || item instanceof ImporterSupport.TrackerItemProxy) {
								if (itemId != null) {
									item = new TrackerItemDto();
									item.setTracker(tracker);
									item.setId(itemId);
								}
							}
							importer.addTrackerItemReference(id, item);
						}
					} else {
						if (item == null || item instanceof ImporterSupport.TrackerItemProxy) {
							if ((item = resolver.getEntityCache().getTrackerItem(itemId)) != null) {
								final TrackerItemDto orig = item;
								item = item.clone();
								// Types below 4 are counted as regular objects; tables, rows and
								// cells are counted by the table helpers, not here.
								if (type < 4) {
									if (deleted && !item.isDeleted()) {
										numbers.addDeleted(item);
									} else if (!deleted) {
										numbers.addUpdated(orig, item);
									}
								}
							} else {
								// An object with no local counterpart starts as a copy of the
								// new-item template, so it inherits the tracker, the submitter and
								// the initialized default field values.
								item = root.clone();
								item.setId(id);
								if (type < 4 && !deleted) {
									numbers.addImported(item);
								}
							}
							item.setModifiedAt(until);
							item.setModifier(user);
							item.setChildren(null);
						}
						setRemoteId(item, id);
						DoorsTableManager.setDoorsType(item, type, deleted);
						TrackerItemDto parent = importer.getTrackerItemReference(pid);
						if (parent != null) {
							item.setParent(parent);
						} else {
							parent = root;
						}
						item.setDeleted(deleted);
						switch (type) {
						// A cell first registers with its table and takes its cell metadata, then
						// falls through to take its name and text like a heading or an object.
						case 5: // table cell, falls through to also take name and text
							addTableCell(tables, item, resolver, numbers, false);
							DoorsTableManager.setCellMetaData(item, object);
						case 1:
						case 2:
							item.setName(getString(object, "name"));
							item.setDescription(getWikiText(object.get("text"), bridge));
							item.setDescriptionFormat("W");
							break;
						case 4: // table row
							addTableRow(tables, item, resolver, numbers, false, false);
							// Rows are stored as deleted items; their content is rendered into the
							// table's wiki description instead.
							item.setDeleted(true);
							break;
						}
						if (type == 2) {
							config.setHeadingOption(item);
						} else if (type == 3) {
							addTable(tables, item, null);
						}
						importer.addTrackerItemReference(id, item);
						importItemFieldValues(project, config, item, object, bridge, importer, imported, resolver);

						if (newItem.apply(item)) {
							// The submission time is clamped into the window from "since" to
							// "until", so imported items never appear older than the previous
							// import or newer than this one.
							if (item.getSubmittedAt() == null || item.getSubmittedAt().after(until)) {
								item.setSubmittedAt(until);
							} else {
								if (since != null && item.getSubmittedAt().before(since)) {
									item.setSubmittedAt(since);
								}
							}
							importedItems.put(new VersionReferenceDto<>(moduleRef, id), new ReferenceAdapter<>(item, null));
						} else {
							updates.add(item);
						}
						if (item.getModifiedAt() == null || item.getModifiedAt().after(until)) {
							item.setModifiedAt(until);
						} else {
							if (since != null && item.getModifiedAt().before(since)) {
								item.setModifiedAt(since);
							}
						}

						// Import the Attachments and the Discussions
						if (config.importAttachments() || config.importDiscussions()) {
							// Only existing items need a snapshot of their current attachments and
							// comments, so the ones no longer present in DOORS can be found
							// afterwards.
							final AttachmentsAndDiscussions existing = newItem.apply(item) ? null : new AttachmentsAndDiscussions(user, until, item, config.importAttachments(), config.importDiscussions());
							if (config.importAttachments()) {
								importAttachments(project, config, item, existing, object.get("attachments"), bridge, importer, imported);
							}
							if (config.importDiscussions()) {
								importDiscussions(project, config, item, existing, object.get("discussions"), bridge, importer, imported);
							}
							if (existing != null) {
								Set<ArtifactDto> oldAttachments = existing.finish(project, item);
								if (oldAttachments != null && oldAttachments.size() > 0) {
									// For a table, attachments that belong to one of its cells are
									// kept, because they are not listed under the table object
									// itself.
									if (type == 3) {
										Iterator<ArtifactDto> it = oldAttachments.iterator();
										while (it.hasNext()) {
											if (isCellAttachment(it.next(), id)) {
												it.remove();
											} 
										}
									} 
									if (oldAttachments.size() > 0) {
										final TrackerItemChangeLog itemLog = numbers.updateOf(item);
										// Removed attachments are grouped by the item's
										// modification time, so each group can be deleted at a
										// matching revision date.
										Set<ArtifactDto> removedAt = obsolete.get(item.getModifiedAt());
										if (removedAt == null) {
											obsolete.put(item.getModifiedAt(), removedAt = new HashSet<>(Math.max(oldAttachments.size(), 16)));
										}
										for (ArtifactDto attachment : oldAttachments) {
											itemLog.updated(TrackerImportConfigurationDto.ATTACHMENTS, FieldUpdateOp.Remove, attachment);
											removedAt.add(attachment);
										}
										imported.numbers("attachments").addDeleted(oldAttachments.size());
									}
								}
							}
						}

						// Import the item history as new tracker item revisions
						if (config.isImportingHistory()) {
							importHistory(project, config, item, object.get("history"), since, until, revisions, bridge, importer, imported.numbers("history"));
							if (revisions.size() > firstRev) {
								// The new revisions of this item travel in a reserved choice-list
								// slot on the item itself until the whole batch is written.
								item.setChoiceList(8998, new ArrayList<>(revisions.subList(firstRev, revisions.size())));
							}
						}

						parent = item.getParentItem();
						// Items whose parent is an existing tracker item are attached under root,
						// so only new parents build nested children lists.
						if (!newItem.apply(parent)) {
							parent = root;
						}
						List<TrackerItemDto> children = parent.getChildren();
						if (children == null || children.isEmpty()) {
							parent.setChildren(children = new ArrayList<>());
						}
						if (pos != null && pos.intValue() > 0) {
							item.setOrdinal(pos.intValue() - 1);
						} else if (newItem.apply(item)) {
							item.setOrdinal(children.size());
						}
						children.add(item);
					}
					if (item != null && config.isImportingAssociations() && type != 4) {
						// Associations that DOORS still lists are taken out of the lookup by the
						// import, so whatever is left over is obsolete and is removed at "until".
						Map<String, AssociationDto<?, ?>> lookup = createLookupMap(newItem.apply(item) ? null : itemAssocs.get(item.getId()), "DOORS", String.class);

						importAssociations(project, config, item, lookup, "DOORS", object.get("links"), bridge, importer, imported);
						if (lookup.size() > 0) {
							Set<ArtifactDto> removedAt = obsolete.get(until);
							if (removedAt == null) {
								obsolete.put(until, removedAt = new HashSet<>(Math.max(lookup.size(), 16)));
							}
							for (AssociationDto<?, ?> removed : lookup.values()) {
								imported.numbers("links").addDeleted();
								removedAt.add(removed.getAttributes());
							}
						}
					}
				}
				
				// Add the embedded DOORS tables to the tracker
				if (tables != null && tables.size() > 0) {
					for (TrackerItemDto table : tables) {
						table.setDescriptionFormat("W");
						if (newItem.apply(table)) {
							table.setDescription(DoorsTableManager.toWiki(table, RemoteIdAccessor));
						} else {
							// An existing table is rendered from its stored outline merged with
							// the imported rows and cells; the children are then cleared, so only
							// the table's description and attachments get written.
							if (table.getChildren() != null && table.getChildren().size() > 0) {
								if (outline == null) {
									outline = trackerItemDao.getTrackerOutline(tracker.getId(), true);
								}
								TrackerItemDto renderTable = doorsTableManager.getTable(table, resolver, outline); 
								table.setDescription(DoorsTableManager.toWiki(renderTable, RemoteIdAccessor));
								table.setAttachments(renderTable.getAttachments());
								for (TrackerItemDto row : table.getChildren()) {
									if (!newItem.apply(row)) {
										row.setChildren(null);
									}
								}
								table.setChildren(null);
							}
							TrackerItemDto parent = table.getParentItem();
							if (!newItem.apply(parent)) {
								parent = root;
							}
							List<TrackerItemDto> children = parent.getChildren();
							if (children == null || children.isEmpty()) {
								parent.setChildren(children = new ArrayList<>());
							}
							// The check keeps a table from being queued twice when it was already
							// added as an ordinary child above.
							if (!children.contains(table)) {
								children.add(table);
								updates.add(table);
							}
						}
					}
					tables.clear();
				}
				
				config.setTrackerItemRevisions(revisions);
				if (importedItems != null && importedItems.size() > 0) {
					for (ReferenceDto<TrackerItemDto> newItemRef : importedItems.values()) {
						resolveConflicts(project, config, newItemRef.getDto(), false, null, bridge, importer, resolver);
					}
				}
				if (updates != null && updates.size() > 0) {
					// Local revisions are looked up once for the whole tracker and then shared by
					// the conflict check of every updated item.
					final Map<Integer, SortedMap<Integer, TrackerItemRevisionDto>> localItemHistory = trackerItemHistoryDao.findTrackerItemRevisionsNewerThanCustomFieldValue(tracker.getId(), 6792);
					for (TrackerItemDto item : updates) {
						Map<Integer, List<IdentifiableFieldValueDto>> localChanges = getLocalChanges(config, item, null, true, localItemHistory, resolver);
						resolveConflicts(project, config, item, true, localChanges, bridge, importer, resolver);
					}
					updates.clear();
					// Conflict resolution can change the revision list held in the configuration,
					// so that list is read back again below instead of keeping the local one.
					removeUnnecessaryUpdates(root.getChildren(), config.getTrackerItemRevisions(), resolver);
				}
				revisions = config.getTrackerItemRevisions();

				// Remove the obsolete attachments and associations
				if (obsolete != null && obsolete.size() > 0) {
					// Removals are dated at least one second before "until", so they come before
					// the revisions written by this import, and never before "since".
					Date removedUntil = new Date(until.getTime() - 1000L);
					for (Map.Entry<Date, Set<ArtifactDto>> removed : obsolete.entrySet()) {
						Date removedAt = removed.getKey();
						if (removedAt.after(removedUntil)) {
							removedAt = removedUntil;
						} else {
							if (since != null && removedAt.before(since)) {
								removedAt = since;
							}
						}
						artifactDao.remove(user, removedAt, PersistenceUtils.grabIdSet(new Collection[]{removed.getValue()}));
					}
					obsolete.clear();
				}
				
				final Predicate<ArtifactDto> newArtifact = Predicates.or(newObject, importer.pseudoArtifactIdPredicate());
				checkCreationAndModificationDates(project.getArtifacts(), newArtifact, since, until);
				rewriteRemoteItemReferences(project.getAssociations(), DOORS_MODULE_TYPE_ID, importedItems);
				// On a full import the callback gets the ids of the created items; an incremental
				// import passes none.
				trackerItemManager.createOrUpdate(request, user, transaction, tracker, root.getChildren(), revisions, project.getArtifacts(), project.getAssociations(), newItem, newArtifact, config.isIncremental() ? null : new ImportedItemIdSetter(tracker, root.getChildren(), newItem));
				// Items that only changed position skip createOrUpdate, and their ordinals are
				// written here directly.
				trackerItemDao.updateOrdinals(moved);
				addRemoteToImportedItemReferences(transaction, importedItems);
				numbers.render(request, user, config, "ForeignID");
			}
			
			// Step 5: Create a baseline revision in the CodeBeamer tracker
			if (baseline != null && mirror) {
				baseline.setDate("configDate", date);
				trackerItemManager.createTrackerDocument(user, tracker.getId(), baseline);
				artifactDao.create(baseline);
				imported.numbers("baselines").addImported();
			}
			
			// Remap the unresolved DOORS references to the CodeBeamer tracker items (if any)
			remapUnresolvedReferences(transaction, importer.getUnresolvedReferences());
		}
		return result;
	}
}
