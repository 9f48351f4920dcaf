/*
 * Builds the data behind a tracker item's relations view and its history panel.
 * populateModelWithRelationsData collects associations and field references into two sets of
 * RelationItem, one incoming and one outgoing. It then filters and sorts them and puts them into
 * the model next to an identity entry for the item itself. Each RelationItem later renders its
 * summary and description through DescriptionRenderer, which reads the static messageSource that
 * only populateModelWithRelationsData assigns, so that call must come first. Separately,
 * findReferencingTrackersViaAllowedFields narrows which fields may reference an item, and
 * createHistoryEntryVersionReferences groups baseline and branch entries under the history
 * versions they belong to.
 */
package com.oblavel.codebeamer.controller.support;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.branch.BranchSupport;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.UserPhotoManager;
import com.oblavel.codebeamer.manager.testmanagement.TestSet;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.AssociationDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.BaseDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.utils.BaseDtoComparator;
import com.oblavel.codebeamer.utils.FancyDate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;

/**
 * TrackerItemDetailsController helper functions
 */
@Component
public class TrackerItemDetailsControllerSupport {

	@Autowired
	private AssociationDao associationDao;

	@Autowired
	private TrackerItemDao trackerItemDao;

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private BranchSupport branchSupport;

	@Autowired
	private ArtifactDao artifactDao;

	@Autowired
	private UserPhotoManager userPhotoManager;

	/**
	 * Static, so it is shared by every instance and request and overwritten on each
	 * populateModelWithRelationsData call; it is null until the first such call, so getSummary and
	 * getDescription fail before then.
	 */
	private static MessageSource messageSource = null;

	public void populateModelWithRelationsData(final HttpServletRequest request, Map<String, Object> model, final UserDto user, final TrackerItemDto item, final TrackerItemRevisionDto revision) {
		messageSource = ControllerUtils.getMessageSource(request);

		// Deduplication uses RelationItem.equals, which compares every field, so one target
		// reached through two different fields or associations gives two entries.
		Set<RelationItem> connectedTo = new HashSet<RelationItem>();
		Set<RelationItem> connectedFrom = new HashSet<RelationItem>();

		// Order matters: findReferringAndReferredItems filters connectedTo in place, so
		// associations added here that point to release or worklog items are removed as well.
		findAssociations(connectedFrom, connectedTo, user, item, revision);
		findReferringAndReferredItems(connectedFrom, connectedTo, user, item);

		List<RelationItem> sortedConnectedTo = new ArrayList<RelationItem>(connectedTo);
		Collections.sort(sortedConnectedTo, referenceComparator);

		List<RelationItem> sortedConnectedFrom = new ArrayList<RelationItem>(connectedFrom);
		Collections.sort(sortedConnectedFrom, referenceComparator);

		// The identity entry has the item as both origin and target and is never part of the
		// sorted lists.
		model.put("relationsHierarchyOrigin", Collections.singletonList(RelationItem.newIdentity(user, item)));
		model.put("relationsHierarchyTo", sortedConnectedTo);
		model.put("relationsHierarchyFrom", sortedConnectedFrom);
	}

	private void findAssociations(Set<RelationItem> connectedFrom, Set<RelationItem> connectedTo, final UserDto user, final TrackerItemDto item, final TrackerItemRevisionDto revision) {
		VersionReferenceDto<?> versionReferenceDto;
		if (revision != null) {
			final Baseline baseline = revision.getBaseline();
			// With a revision, associations are looked up for that version, using the baseline id
			// when there is one and null otherwise; without one, the item's current version is
			// used.
			versionReferenceDto = new VersionReferenceDto(revision.getTypeId(), revision.getId(), baseline != null ? baseline.getId() : null);
		} else {
			versionReferenceDto = VersionReferenceDto.of(item);
		}
		final List<AssociationDto<?, ?>> associations = associationDao.findByItem(user, versionReferenceDto, true);
		for (final AssociationDto<?, ?> association: associations) {
			if (association != null) {
				final VersionReferenceDto<? extends ReferableDto> to = association.getTo();
				final VersionReferenceDto<? extends ReferableDto> from = association.getFrom();
				if (from != null && to != null) {
					// An association whose two ends both differ from the item is ignored; if the
					// item is the from end, it is recorded as outgoing even when it is also the to
					// end.
					if (item.equals(from.getDto())) {
						connectedTo.add(RelationItem.newAssociation(user, item, to.getDto(), association));
					} else if (item.equals(to.getDto())) {
						connectedFrom.add(RelationItem.newAssociation(user, item, from.getDto(), association));
					}
				} else if (association.getUrl() != null) {
					connectedTo.add(RelationItem.newUrlAssociation(user, item, association));
				}
			}
		}
	}

	private void findReferringAndReferredItems(Set<RelationItem> connectedFrom, Set<RelationItem> connectedTo, final UserDto user, final TrackerItemDto item) {
		// Copying into a HashSet drops duplicate referring items before their fields are scanned.
		Set<TrackerItemDto> referringIssues = new HashSet<TrackerItemDto>(trackerItemDao.getReferringIssues(user, item.getId(), null, null, null, null, 0));
		connectedFrom.addAll(RelationItem.packToIncomingRelations(user, referringIssues, item));

		final TrackerLayoutDto layout = trackerManager.getBasicLayout(item.getTracker().getId());
		for (TrackerLayoutLabelDto field: layout.getFields()) {
			if (field.isDynamicChoice()) {
				Object values = field.getValue(item);
				// Only List values are expanded, so single-valued fields yield nothing; null list
				// elements become null RelationItems, which the filter below removes.
				if (values != null && values instanceof List) {
					List<BaseDto> array = (List<BaseDto>) values;
					connectedTo.addAll(RelationItem.packToOutgoingRelations(user, array, item, field));
				}
			}
		}
		// Outgoing relations to release or worklog tracker items are removed. Tracker items
		// without a tracker and null entries are removed too. Non-tracker-item targets and URL
		// associations are kept.
		final Set<TrackerTypeDto> typesToExclude = new HashSet<TrackerTypeDto>(Arrays.asList(TrackerTypeDto.RELEASE, TrackerTypeDto.WORKLOG));
		// Collections2.filter returns a live view backed by connectedTo, so it is copied into a
		// new set first; clearing connectedTo without the copy would also empty the view.
		Set<RelationItem> newConnectedTo = new HashSet<RelationItem>(Collections2.filter(connectedTo, new Predicate<RelationItem>() {
			@Override
			public boolean apply(@Nullable RelationItem referenceItem) {
				// A tracker item target is kept only when it has a tracker whose type is not
				// excluded; any other non-null target, including a URL association with no item,
				// is kept.
				if (referenceItem != null && referenceItem.getItem() instanceof TrackerItemDto) {
					final TrackerItemDto trackerItem = (TrackerItemDto) referenceItem.getItem();
					return trackerItem.getTracker() != null && !typesToExclude.contains(trackerItem.getTracker().getType());
				}
				return referenceItem != null;
			}
		}));
		connectedTo.clear();
		connectedTo.addAll(newConnectedTo);
	}

	/**
	 * Returns the result of trackerManager.findReferencingTrackers, using the predicate to decide
	 * which candidate fields count as references.
	 */
	public Map<String, List<TrackerDto>> findReferencingTrackersViaAllowedFields(final UserDto user, final TrackerItemDto sourceItem) {
		TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance();
		return trackerManager.findReferencingTrackers(user, sourceItem.getTracker().getId(), new org.apache.commons.collections.Predicate() {
			@Override
			public boolean evaluate(Object o) {
				if (!(o instanceof TrackerLayoutLabelDto)) {
					return false;
				}
				final TrackerLayoutLabelDto field = (TrackerLayoutLabelDto) o;
				// A field with id 82 is always rejected, and the tracker lookup below is skipped
				// for it.
				final boolean isTemplateField = field.getId().equals(82);
				// exclude fields of a test set's test case table which contain references to this test case
				boolean isTestSetToTestCasesReference = false;
				if (!isTemplateField) {
					// A tracker lookup runs for each field evaluated, not once per tracker.
					final TrackerDto referencingTracker = trackerManager.findById(user, field.getTracker().getId());
					final boolean isTestReference = sourceItem.getTracker().getType().equals(TrackerTypeDto.TESTCASE)
							&& referencingTracker.getType().equals(TrackerTypeDto.TESTSET);
					if (isTestReference) {
						int tableIndex = field.getTableIndex();
						// A negative table index means the field is not in a table, so it is kept.
						if (tableIndex >= 0) {
							// The table index is turned into the id of the table field itself, and
							// TEST_CASE_TABLE_FINDER on that field decides whether the whole
							// column is rejected.
							int tableId = TrackerLayoutLabelDto.getTableId(tableIndex);
							ReadOnlyLayoutDto layout = fieldHandler.getTrackerLayout(referencingTracker.getId());
							TrackerLayoutLabelDto tableField = layout.getField(tableId);
							if (TestSet.TEST_CASE_TABLE_FINDER.apply(tableField)) {
								isTestSetToTestCasesReference = true;
							}
						}
					}
				}
				return !isTemplateField && !isTestSetToTestCasesReference;
			}
		});
	}

	/**
	 * The result is keyed by item version, and each list holds the baseline and branch entries
	 * tied to that version; versions with neither get no key.
	 */
	public Map<Integer, List<HistoryEntryVersionReferenceDto>> createHistoryEntryVersionReferences(
			final UserDto user,
			final TrackerItemDto trackerItem,
			final List<TrackerItemRevisionDto> history) {
		final Map<Integer, List<HistoryEntryVersionReferenceDto>> results = new HashMap<Integer, List<HistoryEntryVersionReferenceDto>>();
		
		final Map<Integer, TrackerItemRevisionDto> historyMap =	new HashMap<Integer, TrackerItemRevisionDto>(history.size());
		for(TrackerItemRevisionDto trackerItemRevisionDto : history) {
			historyMap.put(trackerItemRevisionDto.getVersion(), trackerItemRevisionDto);
		}

		//Process baseline versions referencing this tracker version
		final List<TrackerItemRevisionDto> baselinedTrackerItemVersions = trackerItemDao.findTrackerItemBaselines(user, trackerItem);
		if (CollectionUtils.isNotEmpty(baselinedTrackerItemVersions)) {
			for (TrackerItemRevisionDto trackerItemRevisionDto : baselinedTrackerItemVersions) {
				// The key is the item version the baseline captured, while the revision's own
				// version is used as the baseline artifact id below.
				final Integer trackerItemVersion = trackerItemRevisionDto.getDto().getVersion();
				List<HistoryEntryVersionReferenceDto> versionSublist = results.get(trackerItemVersion);
				if (versionSublist == null) {
					versionSublist = new ArrayList<HistoryEntryVersionReferenceDto>();
					results.put(trackerItemVersion, versionSublist);
				}

				final ArtifactDto baseline = artifactDao.findById(trackerItemRevisionDto.getVersion());
				// Date, owner name and photo all come from the baseline artifact's owner.
				final FancyDate createdAt = new FancyDate(baseline.getCreatedAt(), baseline.getOwner(), false);
				final String photoUrl = userPhotoManager.getUserPhotoUrl(baseline.getOwner().getId(), false);
				versionSublist.add(
						new HistoryEntryVersionReferenceDto(
								trackerItem.getId(),
								baseline.getName(),
								trackerItemVersion,
								trackerItemRevisionDto.getVersion(),
								baseline.getUrlLink(),
								baseline.getOwner().getName(),
								baseline.getOwner().getUrlLink(),
								createdAt.toString(),
								photoUrl,
								createdAt));
			}
		}

		//Process branched versions referencing this tracker version
		final List<TrackerItemDto> branchedTrackerItemVersions = branchSupport.findItemVariants(user, trackerItem, false);
		if (CollectionUtils.isNotEmpty(branchedTrackerItemVersions)) {

			//Create a cache of each branch with the most relevant data possible
			final List<HistoryEntryVersionReferenceDto> branchEntries = new ArrayList<HistoryEntryVersionReferenceDto>();
			for (TrackerItemDto branchedTrackerItemDto : branchedTrackerItemVersions) {

				//Skip items which are not linked to the master item anymore
				if (branchedTrackerItemDto.getBranchMasterItem() == null) {
					// Variants whose branch master item is null are skipped, so a branch whose
					// link to this item was removed is not shown.
					continue;
				}

				final BranchDto branch = branchedTrackerItemDto.getBranch();
				// Name and link come from the branch, but the modification time and user come from
				// the association artifact linking the variant to this item.
				final ArtifactDto associationArtifact = branchedTrackerItemDto.getBranchMasterItem().getReferenceDataDto().getAssociationArtifact();

				// Unlike baseline entries, the date is formatted for the current user.
				final FancyDate lastModificationDate = new FancyDate(associationArtifact.getLastModifiedAt(), user, false);
				final String photoUrl = userPhotoManager.getUserPhotoUrl(associationArtifact.getLastModifiedBy().getId(), false);
				branchEntries.add(
						new HistoryEntryVersionReferenceDto(
								trackerItem.getId(),
								branch.getName(),
								null,
								null,
								branch.getUrlLink(),
								associationArtifact.getLastModifiedBy().getName(),
								branch.getOwner().getUrlLink(),
								lastModificationDate.toString(),
								photoUrl,
								lastModificationDate));
			}

			// Associate each branch with the first history entry (in the given order)
			// that was submitted before the branch was last modified.
			if (CollectionUtils.isNotEmpty(branchEntries)) {
				// Example: history v3 (submitted t=30), v2 (t=20), v1 (t=10) and a branch modified
				// at t=25: v3 fails because 25 is not after 30, v2 matches, so the branch is
				// listed under v2.
				for (TrackerItemRevisionDto historyEntry : history) {
					Iterator<HistoryEntryVersionReferenceDto> it = branchEntries.iterator();
					while (it.hasNext()) {
						HistoryEntryVersionReferenceDto historyEntryVersionReferenceDto = it.next();
						// The comparison is strict, so a branch modified at exactly the submission
						// time does not match that entry.
						if (historyEntryVersionReferenceDto.getFancyDate().after(historyEntry.getSubmittedAt())) {
							List<HistoryEntryVersionReferenceDto> versionSublist = results.get(historyEntry.getVersion());
							if (versionSublist == null) {
								versionSublist = new ArrayList<HistoryEntryVersionReferenceDto>();
								results.put(historyEntry.getVersion(), versionSublist);
							}
							versionSublist.add(new HistoryEntryVersionReferenceDto(
									historyEntryVersionReferenceDto.getItemId(),
									historyEntryVersionReferenceDto.getName(),
									historyEntry.getVersion(),
									null,
									historyEntryVersionReferenceDto.getUrl(),
									historyEntryVersionReferenceDto.getOwnerName(),
									historyEntryVersionReferenceDto.getOwnerUrl(),
									historyEntryVersionReferenceDto.getDate(),
									historyEntryVersionReferenceDto.getPhotoUrl(),
									historyEntryVersionReferenceDto.getFancyDate()));
							// Removing the matched entry attaches each branch at most once, to the
							// first match; a branch not modified after any entry is never
							// attached.
							it.remove();
						}
					}
				}
			}
		}

		for (List<HistoryEntryVersionReferenceDto> historyEntryVersionReferenceDtos : results.values()) {
			// Each list is sorted by the reverse of HistoryEntryVersionReferenceDto's natural
			// ordering.
			Collections.sort(historyEntryVersionReferenceDtos, Collections.reverseOrder());
		}

		return results;
	}

	///////////////////////////////////////////////////////////////////////////////////
	// line visualisation helper data structures

	public static class RelationItem {
		private final UserDto user;
		private final BaseDto origin;
		private final BaseDto item;
		private final Type type;
		/**
		 * Filled lazily by getDescription and part of equals and hashCode, so the hash changes
		 * once it is set; it is still null while items sit in the sets above.
		 */
		private String description;
		private final AssociationDto association;
		private final TrackerLayoutLabelDto field;
		/**
		 * Null only for IDENTITY items; toString unboxes it for every other type.
		 */
		private final Boolean incoming;

		public enum Type {ASSOCIATION, REFERENCE, IDENTITY}

		/**
		 * Incoming is true when the origin equals the association's to end; a null item marks a
		 * URL association, which is never incoming.
		 */
		public static RelationItem newAssociation(UserDto user, ReferableDto origin, ReferableDto item, AssociationDto association) {
			// if there is no item is given, we have an url association
			final boolean isUrlAssociation = item == null;

			final boolean isIncoming = !isUrlAssociation && (association.getTo() != null) && origin.equals(association.getTo().getDto());
			return new RelationItem(user, origin, item, Type.ASSOCIATION, isIncoming, association, null);
		}

		public static RelationItem newUrlAssociation(UserDto user, ReferableDto origin, AssociationDto association) {
			return new RelationItem(user, origin, null, Type.ASSOCIATION, Boolean.FALSE, association, null);
		}

		public static RelationItem newReference(UserDto user, BaseDto origin, BaseDto item, boolean isIncoming, TrackerLayoutLabelDto field) {
			return new RelationItem(user, origin, item, Type.REFERENCE, isIncoming, null, field);
		}

		/**
		 * Origin and target are the same object and incoming stays null.
		 */
		public static RelationItem newIdentity(UserDto user, ReferableDto origin) {
			return new RelationItem(user, origin, origin, Type.IDENTITY, null, null, null);
		}

		private RelationItem(UserDto user, BaseDto origin, BaseDto item, Type type, Boolean incoming, AssociationDto association, TrackerLayoutLabelDto field) {
			this.user = user;
			this.origin = origin;
			this.item = item;
			this.type = type;
			this.association = association;
			this.field = field;
			this.incoming = incoming;
		}

		@SuppressWarnings("unchecked")
		private static Collection<RelationItem> packToIncomingRelations(UserDto userDto, Collection<TrackerItemDto> trackerItems, TrackerItemDto referenceTarget) {
			// A static method cannot use the injected manager, so the singleton is fetched
			// instead.
			final TrackerManager trackerManager = TrackerManager.getInstance();
			final Set<RelationItem> result = new HashSet<RelationItem>(trackerItems.size());
			for (TrackerItemDto item: trackerItems) {
				final TrackerLayoutDto layout = trackerManager.getBasicLayout(item.getTracker().getId());
				for (TrackerLayoutLabelDto field: layout.getFields()) {
					if (field.isDynamicChoice()) {
						final Object values = field.getValue(item);
						// Values that are Lists but not ArrayLists are skipped here.
						if (values != null && values instanceof ArrayList) {
							final ArrayList<TrackerItemDto> array = (ArrayList<TrackerItemDto>) values;
							if (array.contains(referenceTarget)) {
								result.add(RelationItem.newReference(userDto, referenceTarget, item, true, field));
							}
						}
					}
				}
			}
			return result;
		}

		private static Collection<RelationItem> packToOutgoingRelations(final UserDto userDto, Collection<BaseDto> referableItems, final BaseDto referenceTarget, final TrackerLayoutLabelDto field) {
			// The transform returns a lazy view that creates new RelationItems each time it is
			// iterated; the caller copies it once with addAll. Null inputs map to null.
			return Collections2.transform(referableItems, new Function<BaseDto, RelationItem>() {
				@Nullable
				@Override
				public RelationItem apply(@Nullable final BaseDto item) {
					return (item != null)
						? RelationItem.newReference(userDto, referenceTarget, item, false, field)
						: null;
				}
			});
		}

		public BaseDto getItem() {
			return item;
		}

		public Type getType() {
			return type;
		}

		/**
		 * Returns null for reference and identity items even if an association was set.
		 */
		public AssociationDto getAssociationObject() {
			if (!isAssociation()) {
				return null;
			}
			return association;
		}

		public boolean isAssociation() {
			return type == Type.ASSOCIATION;
		}

		public boolean isReference() {
			return type == Type.REFERENCE;
		}

		/**
		 * A named target gives its name; the identity entry gives a localized "relations.this"
		 * message filled with its type name; anything else, such as a URL association, gives the
		 * URL.
		 */
		public String getSummary() {
			if (item instanceof NamedDto) {
				if (type == Type.IDENTITY) {
					String typeName = DescriptionRenderer.getTypeName(item);
					return messageSource.getMessage("relations.this", new String[] {typeName}, user.getLocale());
				}
				return ((NamedDto) item).getName();
			}
			return getUrl();
		}

		public String getDescription() {
			if (description == null) {
				description = DescriptionRenderer.of(user, this).render();
			}
			return description;
		}

		public String getUrl() {
			// The association URL is returned only when there is no target item; otherwise the
			// result is an empty string.
			return item == null ? association.getUrl(): "";
		}

		public Boolean isIncoming() {
			return incoming;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			RelationItem that = (RelationItem) o;

			// Every field is compared, description included, so two otherwise equal items differ
			// once only one of them has rendered its description.
			if (association != null ? !association.equals(that.association) : that.association != null) return false;
			if (description != null ? !description.equals(that.description) : that.description != null) return false;
			if (field != null ? !field.equals(that.field) : that.field != null) return false;
			if (incoming != null ? !incoming.equals(that.incoming) : that.incoming != null) return false;
			if (item != null ? !item.equals(that.item) : that.item != null) return false;
			if (origin != null ? !origin.equals(that.origin) : that.origin != null) return false;
			if (type != that.type) return false;
			if (!user.equals(that.user)) return false;

			return true;
		}

		@Override
		public int hashCode() {
			int result = user != null ? user.hashCode() : 0;
			result = 31 * result + (origin != null ? origin.hashCode() : 0);
			result = 31 * result + (item != null ? item.hashCode() : 0);
			result = 31 * result + type.hashCode();
			result = 31 * result + (description != null ? description.hashCode() : 0);
			result = 31 * result + (association != null ? association.hashCode() : 0);
			result = 31 * result + (field != null ? field.hashCode() : 0);
			result = 31 * result + (incoming != null ? incoming.hashCode() : 0);
			return result;
		}

		@Override
		public String toString() {
			String toString;
			if (type == Type.IDENTITY) {
				toString = "IDENTITY";
			} else {
				// "-> this" is printed when the item is incoming and "<- this" when it is
				// outgoing.
				toString = type + ": " + (item != null ? item.toString() : "null") + (incoming ? " -> this " : " <- this ");
			}
			return "RelationItem{" + toString + '}';
		}
	}

	public static class DescriptionRenderer {
		private final UserDto user;
		private final RelationItem relation;

		private DescriptionRenderer(UserDto user, RelationItem relation) {
			this.user = user;
			this.relation = relation;
		}

		public static DescriptionRenderer of(UserDto user, RelationItem relation) {
			return new DescriptionRenderer(user, relation);
		}

		/**
		 * A tracker item gives its type name in lower case, null gives an empty string, and any
		 * other item gives "item".
		 */
		public static String getTypeName(BaseDto item) {
			String name = "";
			if (item instanceof TrackerItemDto) {
				name = ((TrackerItemDto) item).getTypeName();
			} else if (item != null) {
				name = "item";
			}

			return name.toLowerCase();
		}

		public String render() {
			String result = "";

			// IDENTITY items produce an empty description.
			if (relation.type == RelationItem.Type.ASSOCIATION) {
				result = renderAssociation();

			} else if (relation.type == RelationItem.Type.REFERENCE) {
				result = renderReference();
			}
			return result;
		}

		private String getMessage(final String key, final List<?> params) {
			// Null params are passed as null arguments to the MessageSource.
			return messageSource.getMessage(key, params != null ? params.toArray() : null, user.getLocale());
		}

		private String renderAssociation() {
			String assocTypeName = relation.association.getType().getName();
			final boolean isIncoming = Boolean.TRUE.equals(relation.isIncoming());

			// The message key is built from the direction and the association type name; for
			// example, an outgoing association of type "related" reads
			// "association.typeId.outgoing.related.short". The HTML bold tags stay in the text
			// that is passed on.
			final String statement = getTypeName(relation.item) + " <b>" +
					getMessage("association.typeId." + (isIncoming ? "incoming" : "outgoing") + "." + assocTypeName + ".short", null).toLowerCase() +
					"</b>";
			return getMessage("relations.verb.this.item", Arrays.asList(statement, getTypeName(relation.origin)));
		}

		private String renderReference() {
			final boolean isIncoming = Boolean.TRUE.equals(relation.isIncoming());
			// Produces text such as "<type> via <b>Label</b> to" for incoming references and "...
			// from" for outgoing ones, then places it in the same sentence template as
			// associations.
			final String statement = getTypeName(relation.item) + " via <b>"  + relation.field.getLabel() + "</b> " + (isIncoming ? "to" : "from");
			return getMessage("relations.verb.this.item", Arrays.asList(statement, getTypeName(relation.origin)));
		}
	}

	///////////////////////////////////////////////////////////////////////////////////
	// line visualisation helper utilities

	private static final Comparator<BaseDto> baseDtoComparator = new BaseDtoComparator();

	/**
	 * Orders relations by target using BaseDtoComparator; when both targets are null the URLs are
	 * compared, so URL associations sort among themselves.
	 */
	private static final Comparator<RelationItem> referenceComparator = new Comparator<RelationItem>() {
		@Override
		public int compare(RelationItem o1, RelationItem o2) {
			BaseDto i1 = o1.getItem();
			BaseDto i2 = o2.getItem();

			if (i1 != null && i2 != null) {
				return baseDtoComparator.compare(i1, i2);
			} else if (i1 == null && i2 == null) {
				return o1.getUrl().compareTo(o2.getUrl());
			} else {
				// A relation without a target sorts after one with a target, so URL associations
				// come last.
				return i1 == null ? 1 : -1;
			}
		}
	};

}
