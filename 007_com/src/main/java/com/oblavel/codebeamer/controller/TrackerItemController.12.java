package com.oblavel.codebeamer.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.oblavel.codebeamer.controller.support.ResponseViewHandler;
import com.oblavel.codebeamer.datatransfer.Clipboard;
import com.oblavel.codebeamer.manager.TrackerItemCopyOpts;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.AssociationDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.TrackerViewDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.ReferringIssueStats;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationRuleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemStatsDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.Directory;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldMapping;
import com.oblavel.codebeamer.persistence.util.WorkTimeCalendar;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
public class TrackerItemController extends AbstractJsonController {
	private static Logger logger = Logger.getLogger(TrackerItemController.class);

	public static final Integer REMINDER_PREDICATE_TYPE;

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private TrackerItemDao trackerItemDao;

	@Autowired
	private TrackerViewDao trackerViewDao;

	@Autowired
	private ArtifactDao artifactDao;

	@Autowired
	private AssociationDao associationDao;

	/**
	 * Returns the attachments of item that were uploaded together with attachment, judged by
	 * matching owner, creation time and description. The given attachment is included if it is
	 * among the item's attachments. Null item, null attachment or no attachments give an immutable
	 * empty list.
	 */
	public static List<ArtifactDto> getTrackerItemAttachmentGroup(final TrackerItemDto item, final ArtifactDto attachment) {
		List<ArtifactDto> result = Collections.emptyList();
		if (item != null && attachment != null) {
			final List<? extends ArtifactDto> attachements = item.getAttachments();
			if (attachements != null && attachements.size() > 0) {
				result = new ArrayList<>(attachements.size());
				for (final ArtifactDto artifact : attachements) {
					// getCreatedAt() is dereferenced on each candidate, so an attachment with a
					// null creation time fails here instead of being skipped.
					if (artifact != null &&
						IdentifiableDto.equals(artifact.getOwner(), attachment.getOwner()) &&
						artifact.getCreatedAt().equals(attachment.getCreatedAt()) &&
						StringUtils.equals(artifact.getDescription(), attachment.getDescription()))
					{
						result.add(artifact);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns null, not an empty list, when there are no stats. The "Total" entry always comes
	 * first; the other fields follow in locale collation order of their translated labels.
	 */
	protected List<ReferringIssueStats> localize(final Map<String, TrackerItemStatsDto> statsPerField, final Locale locale) {
		List<ReferringIssueStats> result = null;
		if (statsPerField != null && statsPerField.size() > 0) {
			result = new ArrayList<ReferringIssueStats>(statsPerField.size());
			final TrackerItemStatsDto itemsStats = statsPerField.get("Total");
			if (itemsStats != null) {
				result.add(new ReferringIssueStats("Total", trackerItemManager.getText(locale, "tracker.allItems.label", "Total"), itemsStats));
			}
			// Keyed by the translated label, so two fields whose labels translate to the same text
			// collapse into one entry and only the last one survives.
			final Map<String, ReferringIssueStats> localized = new TreeMap<String, ReferringIssueStats>(Collator.getInstance(locale));
			for (final Map.Entry<String, TrackerItemStatsDto> field : statsPerField.entrySet()) {
				if (!"Total".equals(field.getKey())) {
					final String label = trackerItemManager.getText(locale, "tracker.field." + field.getKey() + ".label", field.getKey());
					localized.put(label, new ReferringIssueStats(field.getKey(), label, field.getValue()));
				}
			}
			result.addAll(localized.values());
		}
		return result;
	}

	/**
	 * Finds the user's private "Reminder" view under the wiki homepage, creating and storing it on
	 * first use, so repeated calls return the same stored view.
	 */
	public TrackerViewDto getReminderPredicate(final UserDto user) {
		TrackerViewDto predicate = trackerViewDao.findByName(user, user.getWikiHomepageId(), "Reminder", REMINDER_PREDICATE_TYPE);
		if (predicate == null) {
			predicate = new TrackerViewDto();
			predicate.setOwner(user);
			predicate.setCreatedAt(new Date());
			predicate.setParent(new ArtifactDto(user.getWikiHomepageId(), null));
			predicate.setViewTypeId(REMINDER_PREDICATE_TYPE);
			predicate.setName("Reminder");
			predicate.setPublic(false);
			trackerViewDao.create(predicate);
		}
		return predicate;
	}

	/**
	 * Reads a spec like {"in": 2, "unit": {"id": ...}}. A missing or non-numeric "in" or a missing
	 * unit id gives null.
	 */
	protected Date calculateDueDate(final TrackerItemDto issue, final JsonNode when) {
		Date result = null;
		if (issue != null && issue.getTracker() != null &&
			when != null && when.isObject())
		{
			final JsonNode in = when.get("in");
			final Integer unit = getInteger(when.get("unit"), "id");
			if (in != null && in.isNumber() && unit != null) {
				result = calculateDueDate(issue, new Double(in.asDouble(0.0)), unit);
			}
		}
		return result;
	}

	/**
	 * Returns null unless the offset is strictly positive. The due date counts from the current
	 * time. When the tracker has a work time calendar, only working time is counted; otherwise
	 * plain calendar time is added.
	 */
	protected Date calculateDueDate(final TrackerItemDto issue, final Number offset, final Integer unit) {
		Date result = null;
		if (issue != null && issue.getTracker() != null &&
			offset != null && offset.floatValue() > 0.0F &&
			unit != null)
		{
			final WorkTimeCalendar worktime = trackerManager.getWorkTimeCalender(null, issue.getTracker().getId());
			final Calendar calendar = Calendar.getInstance();
			if (TrackerItemEscalationRuleDto.DAYS.equals(unit)) {
				// The offset is rounded to whole days, so 0.4 days becomes 0. In that case the
				// calendar only moves into working hours, or stays unchanged without a calendar.
				final int days = Math.abs(Math.round(offset.floatValue()));
				if (worktime != null) {
					if (days == 0) {
						worktime.scrollToHours(calendar, true);
					}
					else {
						worktime.scrollWorkdays(calendar, days);
					}
				}
				else if (days != 0) {
					calendar.add(Calendar.DAY_OF_MONTH, days);
				}
			}
			else {
				// Sub-day units are converted to seconds. Without a calendar the value is cast to
				// int for Calendar.add, so offsets above Integer.MAX_VALUE seconds would wrap.
				final long secs = TrackerItemEscalationRuleDto.getOffset(offset, unit, TimeUnit.SECONDS);
				if (worktime != null) {
					if (secs == 0L) {
						worktime.scrollToHours(calendar, true);
					}
					else {
						worktime.scroll(calendar, secs, TimeUnit.SECONDS);
					}
				}
				else if (secs != 0L) {
					calendar.add(Calendar.SECOND, (int)secs);
				}
			}
			result = calendar.getTime();
		}
		return result;
	}

	/**
	 * Throws on a missing, non-array or empty array. Entries without an id are skipped, so the
	 * result can still be empty. The TreeSet removes duplicates and sorts ids in ascending order.
	 */
	protected Set<Integer> getItemIds(final JsonNode items) {
		if (items == null || !items.isArray() || items.size() == 0) {
			throw new IllegalArgumentException("No items specified");
		}
		final Set<Integer> itemIds = new TreeSet<Integer>();
		for (Iterator<JsonNode> it = items.iterator(); it.hasNext();) {
			final Integer itemId = getInteger(it.next(), "id");
			if (itemId != null) {
				itemIds.add(itemId);
			}
		}
		return itemIds;
	}

	/**
	 * Bundles the optional baseline with the item ids as a single pair. The baseline may be null
	 * when none is given.
	 */
	protected Map.Entry<Baseline, Set<Integer>> getItemsToTransfer(final JsonNode transfer) {
		if (transfer == null || !transfer.isObject()) {
			throw new IllegalArgumentException("transferTrackerItems: transfer specification missing or invalid");
		}
		final Set<Integer> itemIds = getItemIds(transfer.get("items"));
		if (itemIds == null || itemIds.isEmpty()) {
			throw new IllegalArgumentException("transferTrackerItems: No items to transfer specified");
		}
		final Baseline baseline = artifactDao.getBaseline(getInteger(transfer.get("baseline"), "id"));
		return (Map.Entry<Baseline, Set<Integer>>)Collections.singletonMap(baseline, itemIds).entrySet().iterator().next();
	}

	/**
	 * Copies or moves items, or only places them on the clipboard. When the field mapping would
	 * lose data and no explicit "mapping" is sent, this returns early with only the mapping
	 * proposal and transfers nothing. The caller must then resend with a mapping.
	 */
	protected Map<String, Object> transferTrackerItems(final HttpServletRequest request, TrackerDto tracker, final Set<Integer> items, final Baseline baseline, final boolean copy, final JsonNode transfer) throws Exception {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final Locale locale = request.getLocale();
		Map<String, Object> result = Collections.emptyMap();

		if (transfer != null && transfer.isObject()) {
			final JsonNode destinationNode = transfer.get("destination");
			if (destinationNode != null && destinationNode.isObject()) {
				final JsonNode ignoreEmptyFieldsNode = transfer.get("ignoreEmptyFields");
				final boolean ignoreEmptyFields = ignoreEmptyFieldsNode == null ? false : ignoreEmptyFieldsNode.booleanValue();

				// Assigning to a primitive boolean unboxes the result; this assumes getBoolean
				// with a null default never returns null for an absent node.
				final boolean transferToClipboard = getBoolean(destinationNode.get("clipboard"), (Boolean)null);
				if (transferToClipboard) {
					Clipboard.copyToClipboard(request, tracker.getId(), items, baseline != null ? baseline.getId() : null, !copy);
				} else {
					// A destination id names an item as the anchor, and "position" is carried in
					// the name field. With no id, only the tracker is the target.
					final TrackerItemDto destination = new TrackerItemDto(getInteger(destinationNode, "id"));
					destination.setTracker(trackerManager.findById(user, getInteger(destinationNode.get("tracker"), "id")));
					destination.setName(getString(destinationNode.get("position"), (String)null));

					if (destination.getId() != null) {
						final TrackerItemDto destItem = trackerItemManager.findById(user, destination.getId());
						if (destItem == null) {
							throw new IllegalArgumentException("transferTrackerItems: transfer destination id is invalid");
						}
						if (destination.getTracker() == null) {
							destination.setTracker(destItem.getTracker());
						} else if (!IdentifiableDto.equals(destination.getTracker(), destItem.getTracker())) {
							throw new IllegalArgumentException("transferTrackerItems: transfer destination id and tracker are inconsistent");
						}
					}

					if (destination.getTracker() == null) {
						throw new IllegalArgumentException("transferTrackerItems: transfer destination id and tracker are missing");
					}

					// Both trackers are localized before the compatibility check so that the error
					// message and the response show the translated tracker names.
					tracker = trackerManager.localize(locale, tracker);
					destination.setTracker(trackerManager.localize(locale, destination.getTracker()));
					if (!TrackerTypeDto.isCompatible(tracker.getType(), destination.getTracker().getType())) {
						throw new IllegalArgumentException(trackerItemManager.getText(locale, "issue.copy.move.target.incompatible", "{0} cannot be copied/moved to {1}: Types incompatible", tracker.getName(), destination.getTracker().getName()));
					}

					result = new LinkedHashMap<String, Object>(8);
					result.put("copy", copy);
					result.put("origin", ResponseViewHandler.prepare(tracker, "TrackerInfo", user, request, locale, trackerItemManager.getMessageSource()));
					result.put("items", items);
					if (baseline != null) {
						result.put("baseline", ResponseViewHandler.prepare(baseline.getRoot(), "NamedDto", user, request, locale, trackerItemManager.getMessageSource()));
					}
					result.put("destination", ResponseViewHandler.prepare(destination, "TransferDestination", user, request, locale, trackerItemManager.getMessageSource()));

					final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
					// The default mapping is computed per source and target tracker. Entries in
					// "mapping" are then applied on top of it.
					final TrackerItemFieldMapping fieldMapping = resolver.getDefaultFieldMapping(tracker.getId(), destination.getTracker().getId());
					final JsonNode mapping = transfer.get("mapping");
					if (mapping != null && mapping.isObject()) {
						for (final Iterator<Map.Entry<String, JsonNode>> it = mapping.fields(); it.hasNext();) {
							final Map.Entry<String, JsonNode> field = it.next();
							final Integer targetFieldId = getInteger(field.getValue(), "id");
							// Only numeric source field ids with a positive target id are applied.
							// A bad entry is logged and skipped rather than aborting the whole
							// transfer.
							if (StringUtils.isNumeric(field.getKey()) && targetFieldId != null && targetFieldId.intValue() > 0) {
								try {
									fieldMapping.resolveMapping(NumberUtils.createInteger(field.getKey()), targetFieldId);
								} catch (final Throwable ex) {
									logger.warn("Invalid field mapping: " + field, ex);
								}
							}
						}
					} else if (!fieldMapping.isLossless()) {
						final Map<String, Object> fields = new HashMap<String, Object>(4);
						if (fieldMapping.getPossible() != null && fieldMapping.getPossible().size() > 0) {
							fields.put("possible", ResponseViewHandler.prepare(fieldMapping.getPossible().entrySet(), "PossibleFieldMapping", user, request, locale, trackerItemManager.getMessageSource()));
						}
						// Lost fields are dropped from the warning when they are empty in every
						// item being transferred, because nothing would actually be lost. This
						// removal changes fieldMapping itself, which the isLossless check below
						// relies on.
						if (ignoreEmptyFields && fieldMapping.getLost() != null && fieldMapping.getLost().size() > 0) {
							final List<TrackerItemDto> dtos = trackerItemDao.findById(items);
							for (Iterator<TrackerLayoutLabelDto> it = fieldMapping.getLost().iterator(); it.hasNext();) {
								final TrackerLayoutLabelDto field = it.next();
								boolean emptyInAllItems = true;
								for (final TrackerItemDto item : dtos) {
									if (field.getValue(item) != null) {
										emptyInAllItems = false;
										break;
									}
								}
								if (emptyInAllItems) {
									it.remove();
								}
							}
							if (fieldMapping.getLost().size() > 0) {
								fields.put("lost", ResponseViewHandler.prepare(fieldMapping.getLost(), "EmbeddedTableColumn", user, request, locale, trackerItemManager.getMessageSource()));
							}
						}

						// Rechecked because pruning the empty lost fields above may have made the
						// mapping lossless, in which case the transfer continues.
						if (!fieldMapping.isLossless()) {
							result.put("mapping", fields);
							return result;
						}
					} else if (getBoolean(transfer.get("checkOnly"), (Boolean)null)) {
						return result;
					}

					Map<TrackerItemDto, TrackerItemDto> transferred = Collections.emptyMap();
					if (copy) {
						AssociationDto<TrackerItemDto, TrackerItemDto> association = null;
						final JsonNode assocSpec = transfer.get("association");
						if (assocSpec != null && assocSpec.isObject()) {
							final AssociationTypeDto type = associationDao.getTypeById(getInteger(assocSpec.get("type"), "id"));
							if (type != null) {
								association = new AssociationDto<>();
								association.setType(type);
								association.setDescription(getString(assocSpec.get("description"), (String)null));
								association.setDescriptionFormat(getString(assocSpec.get("descFormat"), (String)null));
								association.setPropagatingSuspects(getBoolean(assocSpec.get("propagatingSuspects"), (Boolean)null));
							}
						}
						// The copies can be linked to their originals through an association of
						// the requested type. Copied children are not listed in the result.
						transferred = trackerItemManager.copy(request, user, items, destination, baseline, fieldMapping.getMapping(), new TrackerItemCopyOpts().setLinkCopiedItems(association).setAddCopiedChildrenToResult(false));
					} else {
						transferred = trackerItemManager.move(request, user, items, destination, fieldMapping.getMapping());
					}

					final boolean clearClipboard = getBoolean(transfer.get("clearClipboard"), (Boolean)null);
					if (clearClipboard) {
						Clipboard.clearClipboard(request);
					}

					// Replaces the "items" id set stored earlier with the transfer result, which
					// maps each original to its copy or its moved form.
					result.put("items", ResponseViewHandler.prepare(transferred.entrySet(), "TransferredTrackerItem", user, request, locale, trackerItemManager.getMessageSource()));
				}
			} else {
				throw new IllegalArgumentException("transferTrackerItems: transfer destination missing or invalid");
			}
		} else {
			throw new IllegalArgumentException("transferTrackerItems: transfer specification missing or invalid");
		}
		return result;
	}

	/**
	 * With flat set, the whole tree is listed depth first up to maxDepth, sized by the outline's
	 * node count. Otherwise only the top-level nodes are listed.
	 */
	protected List<OutlineNode> getTrackerOutline(TrackerDto tracker, final boolean inclParagraphs, final boolean flat, final Integer maxDepth) {
		List<OutlineNode> result = Collections.emptyList();
		if (tracker != null && trackerManager.hasOutline(tracker.getId())) {
			final Directory outline = trackerItemDao.getTrackerOutline(tracker.getId());
			if (outline != null) {
				final List<Directory.Node> roots = outline.getRoot().getChildren();
				if (roots.size() > 0) {
					final Map<Integer, ReleaseId> paragraphs = inclParagraphs ? trackerItemDao.getTrackerItemParagraphs(tracker.getId()) : null;
					result = new ArrayList<TrackerItemController.OutlineNode>(flat ? outline.size() : roots.size());
					addNodes(0, roots, paragraphs, result, flat, maxDepth, 0);
				}
			}
		}
		return result;
	}

	/**
	 * Lists the subtree below item. Its depth is passed as rootDepth so nodes report depth
	 * relative to this item.
	 */
	protected List<OutlineNode> getTrackerItemOutline(final TrackerItemDto item, final boolean inclParagraphs, final boolean flat, final Integer maxDepth) {
		List<OutlineNode> result = Collections.emptyList();
		if (item != null && trackerManager.hasOutline(item.getTracker().getId())) {
			final Directory outline = trackerItemDao.getTrackerOutline(item.getTracker().getId());
			if (outline != null) {
				final Directory.Node node = outline.getNode(item);
				if (node != null) {
					final List<Directory.Node> children = node.getChildren();
					if (children.size() > 0) {
						final Map<Integer, ReleaseId> paragraphs = inclParagraphs ? trackerItemDao.getTrackerItemParagraphs(item.getTracker().getId()) : null;
						result = new ArrayList<TrackerItemController.OutlineNode>(flat ? 40 : children.size());
						addNodes(0, children, paragraphs, result, flat, maxDepth, node.getDepth() + 1);
					}
				}
			}
		}
		return result;
	}

	protected void addNodes(final int depth, final List<Directory.Node> nodes, final Map<Integer, ReleaseId> paragraphs, final List<OutlineNode> result, final boolean flat, final Integer maxDepth, final int rootDepth) {
		// depth counts from 0 at the given nodes. maxDepth of 0 keeps only those nodes, and null
		// means no limit.
		if (nodes != null && nodes.size() > 0 && (maxDepth == null || depth <= maxDepth)) {
			for (final Directory.Node node : nodes) {
				if (node != null) {
					result.add(new OutlineNode(node, paragraphs, rootDepth, maxDepth, flat));
					if (flat) {
						addNodes(depth + 1, node.getChildren(), paragraphs, result, flat, maxDepth, rootDepth);
					}
				}
			}
		}
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}

	/**
	 * For a branch tracker, the item counts as belonging to it through its branch, not through its
	 * own tracker.
	 */
	private boolean isSameTracker(final TrackerDto tracker, final TrackerItemDto trackerItem) {
		boolean result;
		if (tracker.isBranch()) {
			result = IdentifiableDto.equals(tracker, trackerItem.getBranch());
		} else {
			result = IdentifiableDto.equals(tracker, trackerItem.getTracker());
		}
		return result;
	}
}
