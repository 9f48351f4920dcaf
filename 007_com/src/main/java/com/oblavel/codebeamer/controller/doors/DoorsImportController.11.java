package com.oblavel.codebeamer.controller.doors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.common.base.Predicate;
import com.oblavel.codebeamer.controller.RemoteSynchronizationController;
import com.oblavel.codebeamer.manager.UserGroup;
import com.oblavel.codebeamer.manager.reqif.DoorsTableManager;
import com.oblavel.codebeamer.manager.util.ArtifactConfiguration;
import com.oblavel.codebeamer.manager.util.AssociationImportConfiguration;
import com.oblavel.codebeamer.manager.util.ImporterSupport;
import com.oblavel.codebeamer.manager.util.ProjectConfiguration;
import com.oblavel.codebeamer.manager.util.TrackerItemHistoryConfiguration;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableFieldValueDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceAdapter;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.doorsbridge.DoorsBridge;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
@Lazy(false)
public class DoorsImportController extends RemoteSynchronizationController<DoorsImportConfiguration, DoorsBridge> {

	public static final Logger logger = Logger.getLogger(DoorsImportController.class);

	/** Type ID of references to DOORS objects */
	public static final Integer DOORS_MODULE_TYPE_ID = "DOORS".hashCode();

	@Override
	protected boolean addNewDelta(TrackerItemDto item, TrackerLayoutLabelDto field, Object result, TrackerItemHistoryConfiguration conf) {
		// Wiki text fields get a new delta only when there is no history configuration yet. Every
		// other field uses the inherited rule.
		if (item != null && field.isWikiTextField()) {
			// Wiki text fields only get a new delta if there is no history configuration yet
			return (conf == null);
		}
		return super.addNewDelta(item, field, result, conf);
	}

	protected void resolveConflicts(ProjectConfiguration project, DoorsImportConfiguration tracker, TrackerItemDto item, boolean update,
			Map<Integer, List<IdentifiableFieldValueDto>> localChanges, DoorsBridge bridge, ImporterSupport importer, TrackerItemFieldHandler resolver) {
		TrackerItemDto existing = null;
		// The DOORS revisions travel on the item under choice list 8998. They are taken off and
		// cleared before conflict resolution, so they are never saved as a field value.
		List<TrackerItemRevisionDto> doorsChanges = (List<TrackerItemRevisionDto>) item.getChoiceList(8998);
		item.setChoiceList(8998, null);
		if (update) {
			existing = resolver.getEntityCache().getTrackerItem(item.getId());
			resolveConflicts(project, tracker, item, existing, localChanges, doorsChanges, bridge, importer, resolver);
		}
		cleanupItemHistory(tracker, item, existing, doorsChanges, importer, resolver);
		// Custom field 6792 records the version the item was synchronized at. needsUpdate compares
		// it, so a version change alone still forces an update.
		item.setCustomField(6792, item.getVersion().toString());
	}

	@Override
	protected boolean needsUpdate(TrackerItemDto item, TrackerItemDto orig) {
		// The item is also written when table cell metadata or the recorded version in field 6792
		// differs, even if the ordinary fields match.
		return super.needsUpdate(item, orig) || DoorsTableManager.isCellMetaDataDifferent(item, orig)
				|| !StringUtils.equals(item.getCustomField(6792), orig.getCustomField(6792));
	}

	@Override
	protected Object exportNamedDto(ProjectConfiguration project, DoorsImportConfiguration tracker, TrackerItemDto item, TrackerLayoutLabelDto field,
			NamedDto value, DoorsBridge bridge, TrackerLayoutLabelDto doorsField, ImporterSupport importer, TrackerItemFieldHandler resolver) {
		Object result = null;
		if (value instanceof UserDto) {
			UserDto user = (UserDto) value;
			// A user mapped by the importer is exported under the mapped user's name instead of
			// the local one.
			if (importer.hasUserReference(user.getId())) {
				user = importer.getUserReference(user.getId(), null);
			}
			result = user.getName();
		} else {
			result = super.exportNamedDto(project, tracker, item, field, value, bridge, doorsField, importer, resolver);
		}
		return result;
	}

	@Override
	protected VersionReferenceDto<TrackerItemDto> getRemoteItemReference(JsonNode object) {
		VersionReferenceDto<TrackerItemDto> result = null;

		if (object != null && !object.isNull()) {
			final String moduleId;
			final Integer objectId;
			// A non-object node carries no module, so the reference is built from the id alone. A
			// node without an id yields null.
			if (object.isObject()) {
				moduleId = getString(object, "module");
				objectId = getInteger(object, "id");
			} else {
				moduleId = null;
				objectId = getInteger(object, "id");
			}
			if (objectId != null) {
				result = getObjectReference(moduleId, objectId);
			}
		}

		return result;
	}

	@Override
	protected VersionReferenceDto<TrackerItemDto> resolveTrackerItem(DoorsImportConfiguration config, VersionReferenceDto<TrackerItemDto> object,
			ImporterSupport importer) {
		VersionReferenceDto<TrackerItemDto> result = null;

		// References of another type, or without a version (the DOORS key), resolve to null. With
		// no id, the version is looked up as an external key of this import. If that fails, a
		// reference is made through the importer.
		if (object != null && DOORS_MODULE_TYPE_ID.equals(object.getTypeId()) && object.getVersion() != null) {
			if (object.getId() == null) {
				Integer targetItemId = config.lookupExternalKey(object.getVersion());
				if (targetItemId != null) {
					result = new VersionReferenceDto<TrackerItemDto>(EntityCache.TRACKER_ITEM_TYPE, targetItemId, null);
				} else {
					result = new ReferenceAdapter<TrackerItemDto>(importer.getTrackerItemReference(config.getTracker(), object.getVersion(), null), null);
				}
			} else if ((result = getImportedItemReference(object)) == null) {
				importer.addUnresolvedReference(object);
				result = object;
			}
		}

		return result;
	}

	@Override
	protected AssociationDto<TrackerItemDto, TrackerItemDto> getAssociation(ProjectConfiguration project,
			DoorsImportConfiguration config, JsonNode link, DoorsBridge bridge, ImporterSupport importer) {
		AssociationDto<TrackerItemDto, TrackerItemDto> result = null;

		if (link != null && link.isObject()) {
			final String type = getString(link, "type");
			final JsonNode target = link.get("to");
			final AssociationImportConfiguration mapping = config.getAssocMapping(type);
			if (mapping != null && target != null && !target.isNull()) {
				final String name = getString(link, "name");
				final String descr = getString(link, "description");
				final String targetUrl;
				final String moduleId;
				final Integer targetId;
				if (target.isTextual()) {
					targetUrl = target.asText();
					moduleId = null;
					targetId = null;
				} else if (target.isObject()) {
					targetUrl = null;
					moduleId = getString(target, "module");
					targetId = getInteger(target, "id");
				} else {
					targetUrl = null;
					moduleId = null;
					targetId = getInteger(target, "id");
				}
				// Capacity estimate only: type, module id and two dashes plus up to 10 digits for
				// the id. A longer URL just makes the builder grow. The key takes the form
				// "type-module-id", "type-id" or "type-url".
				int len = type.length() + StringUtils.length(moduleId) + 12;
				StringBuilder doorsId = new StringBuilder(len);
				doorsId.append(type).append('-');
				if (moduleId != null) {
					doorsId.append(moduleId).append('-');
				}
				if (targetId != null) {
					doorsId.append(targetId);
				} else {
					doorsId.append(targetUrl);
				}

				result = new AssociationDto<TrackerItemDto, TrackerItemDto>();
				result.setType(mapping);
				if (targetUrl != null) {
					result.setUrl(targetUrl);
				} else {
					result.setTo(resolveTrackerItem(config, getObjectReference(moduleId, targetId), importer));
					result.setUrl(config.getObjectURL(moduleId, targetId));
				}
				final ArtifactDto attributes = result.getAttributes();
				attributes.setAttribute("DOORS", doorsId.toString());
				// Name and description are joined as "name - description" when both are present.
				// Otherwise whichever one is non-null is used, or null if neither is.
				attributes.setDescription(name != null ? (descr != null ? name + " - " + descr : name) : descr);
				attributes.setDescriptionFormat("");
				attributes.setComment(null);

				setAssociationFieldValues(project, config, result, attributes, link, mapping.getAttribs(), bridge, importer);

				// Links last modified before the "newer than" cutoff are flagged so they are left
				// out of statistics.
				if (config.getNewerThan() != null && attributes.getLastModifiedAt() != null && attributes.getLastModifiedAt().before(config.getNewerThan())) {
					attributes.setAttribute("NoStatistics", Boolean.TRUE);
				}
			}
		}

		return result;
	}

	@Override
	protected UserDto getUser(JsonNode user) {
		UserDto result = null;
		if (user != null && user.isObject()) {
			result = new UserDto(null, getString(user, "name"));
			result.setUnused0("DOORS: " + StringUtils.defaultIfBlank(getString(user, "id"), result.getName()));
			result.setAddress(getString(user, "address"));
			result.setPhone(getString(user, "telephone"));
			result.setEmail(getString(user, "email"));

			String fname;
			String lname;
			fname = getString(user, "forename");
			lname = getString(user, "surname");
			// Explicit forename and surname win. Otherwise the full name is split on whitespace:
			// the last token is the surname and the rest is the first name. For example, "Ann
			// Marie Smith" gives "Ann Marie" and "Smith".
			if (fname == null && lname == null) {
				final String fullName = getString(user, "fullName");
				if (fullName != null) {
					final String[] names = StringUtils.split(fullName);
					if (names != null && names.length > 0) {
						fname = StringUtils.join(ArrayUtils.subarray(names, 0, names.length - 1), ' ');
						lname = names[names.length - 1];
					} else {
						fname = "User";
						lname = result.getName();
					}
				} else {
					// With no full name, the login is split on '.', '_' and space and each part is
					// capitalized. For example, "john.doe" gives "John" and "Doe". A login with a
					// single part becomes first name "User" and the login as the surname.
					final String[] names = StringUtils.split(result.getName(), "._ ");
					if (names != null && names.length > 1) {
						for (int i = 0; i < names.length; ++i) {
							names[i] = StringUtils.capitalize(names[i]);
						}
						fname = StringUtils.join(ArrayUtils.subarray(names, 0, names.length - 1), ' ');
						lname = names[names.length - 1];
					} else {
						fname = "User";
						lname = result.getName();
					}
				}
			}
			result.setFirstName(fname);
			result.setLastName(lname);
		}
		return result;
	}

	@Override
	protected UserGroup getGroup(JsonNode user) {
		return null;
	}

	@Override
	protected TrackerItemDto getWorkItem(JsonNode item) {
		return null;
	}

	@Override
	protected JsonNode getFieldValueArray(TrackerLayoutLabelDto field, JsonNode value) {
		if (field != null && field.isChoiceField() && value != null && value.isTextual()) {
			final String valueStr = value.asText();
			// Support multiline fields
			if (StringUtils.contains(valueStr, '\n')) {
				ArrayNode array = jsonMapper.createArrayNode();
				StringTokenizer parser = new StringTokenizer(valueStr, "\n");
				while (parser.hasMoreTokens()) {
					array.add(parser.nextToken());
				}
				return array;
			}
		}

		return super.getFieldValueArray(field, value);
	}

	/**
	 * Clamps the dates of each artifact into [since, until]. A missing date becomes until. since
	 * may be null, meaning no lower bound, but until must not be null. Creation dates are clamped
	 * only for artifacts the predicate accepts as new.
	 */
	protected void checkCreationAndModificationDates(List<ArtifactConfiguration> artifacts, Predicate<ArtifactDto> newArtifact, final Date since, final Date until) {
		if (artifacts != null && artifacts.size() > 0) {
			for (ArtifactConfiguration configuration : artifacts) {
				if (configuration != null) {
					ArtifactDto artifact = configuration.getArtifact();
					if (artifact != null) {
						if (newArtifact.apply(artifact)) {
							// Keep the creation date of new artifacts between since and until
							Date createdAt = artifact.getCreatedAt();
							if (createdAt == null || createdAt.after(until)) {
								artifact.setCreatedAt(until);
							} else if (since != null && (createdAt.before(since))) {
								artifact.setCreatedAt(since);
							}
						}

						Date modifiedAt = artifact.getLastModifiedAt();
						if (modifiedAt == null || modifiedAt.after(until)) {
							artifact.setLastModifiedAt(until);
						} else if (since != null && (modifiedAt.before(since))) {
							artifact.setLastModifiedAt(since);
						}
					}
				}
			}
		}
	}

	@Override
	protected Date getDate(JsonNode node, DoorsBridge doorsBridge) {
		return doorsBridge.getDate(node, null);
	}

	@Override
	protected Object exportDate(final Date date, DoorsBridge doorsBridge, TrackerLayoutLabelDto doorsField) {
		// Dates go to DOORS as epoch milliseconds. A null date stays null.
		return date != null ? new Long(date.getTime()) : null;
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}

	public interface DoorsBridgeAction<T> extends RemoteAction<DoorsBridge, T> {
	}

}
