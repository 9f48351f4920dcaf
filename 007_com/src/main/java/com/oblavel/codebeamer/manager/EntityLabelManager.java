package com.oblavel.codebeamer.manager;

import com.google.common.base.Function;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.manager.support.EntityIndexingManager;
import com.oblavel.codebeamer.persistence.dao.EntityLabelDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.EntityResolver;
import com.oblavel.codebeamer.persistence.dto.EntityLabelDto;
import com.oblavel.codebeamer.persistence.dto.LabelDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserPermission;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.WriteControlledDto;
import com.oblavel.codebeamer.persistence.util.predicate.LabelNameAndAccessEqualsPredicate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Service for handling entity labels (tagging)
 */
public class EntityLabelManager extends AbstractEntityManagerImpl {
	private static final Logger log = Logger.getLogger(EntityLabelManager.class);
	/**
	 * Eagerly created singleton; the Autowired fields stay null on this instance unless the
	 * container injects into it.
	 */
	private static EntityLabelManager instance = new EntityLabelManager();

	/**
	 * Name of the per-user favourites label. validateLabel marks any label with exactly this name
	 * as hidden, and findOrCreateFavouritePrivateLabel keeps the user's copy hidden.
	 */
	public static final String STARRED_LABEL = "Starred";

	@Autowired
	protected EntityLabelDao entityLabelDao;

	@Autowired
	private EntityIndexingManager entityIndexingManager;

	/**
	 * Hidden constructor for singleton
	 */
	protected EntityLabelManager() {
	}

	public static EntityLabelManager getInstance() {
		return instance;
	}

	/**
	 * Create a label
	 * 
	 * @param user
	 * @param label
	 * @throws AccessRightsException
	 */
	public void createLabel(UserDto user, LabelDto label) throws AccessRightsException {
		// Anonymous callers get a silent no-op rather than an exception, so callers cannot tell
		// that nothing was created.
		if (Config.isAnonymousUser(user)) {
			log.warn("Ignoring createLabel() by anonymous user");
			return;
		}

		// Validation runs before the permission check because it may fill in createdBy, and
		// checkLabelAdminPermission reads the creator's id for private labels.
		validateLabel(user, label);
		checkLabelAdminPermission(user, label);
		entityLabelDao.createLabel(label);
	}

	public LabelDto createLabelIfNotExists(final UserDto user, final String tag, final boolean privateLabel) {
		return createLabelIfNotExists(user, tag, privateLabel, null);
	}

	/**
	 * @param user
	 * @param tag
	 * @param builder
	 * @return existing or newly created tag, or null for anonymous users or if no tag could be created
	 */
	public LabelDto createLabelIfNotExists(final UserDto user, final String tag, final boolean privateLabel,
			Function<LabelDto, LabelDto> builder
	) {
		// Returns null for anonymous users, the same value returned when the name is blank or the
		// builder rejects the label.
		if (Config.isAnonymousUser(user)) {
			log.warn("Ignoring createLabelIfNotExists() by anonymous user");
			return null;
		}

		LabelDto result = findTagByName(user, tag);
		// Only creates when no existing label matches, the user has an id and the tag is not
		// blank; otherwise the lookup result, possibly null, is returned unchanged.
		if (result == null && user != null && user.getId() != null && StringUtils.isNotBlank(tag)) {
				result = new LabelDto();
				result.setCreatedBy(user);
				result.setName(tag);
				result.setPrivateLabel(privateLabel);
				if (builder != null) {
					// The builder may replace the label or return null; a null result skips
					// creation, so nothing is persisted and null is returned.
					result = builder.apply(result);
				}
				if (result != null) {
					entityLabelDao.createLabel(result);
				}
		}
		return result;
	}

	/**
	 * Mutates the passed label: defaults the creator to the current user and forces hidden for the
	 * "Starred" name. The name match is case sensitive.
	 */
	private void validateLabel(UserDto user, LabelDto label) {
		if (label.getCreatedBy() == null || label.getCreatedBy().getId() == null) {
			label.setCreatedBy(user);
		}

		if (StringUtils.isBlank(label.getName())) {
			throw new IllegalArgumentException("Missing label name: " + label);
		}

		if (label.getName().equals(STARRED_LABEL)) {
			label.setHidden(true);
		}
	}

	/**
	 * Remove a label by ID
	 * 
	 * @param user
	 * @param labelId
	 * @throws AccessRightsException
	 */
	public void deleteLabel(UserDto user, Integer labelId) throws AccessRightsException {
		if (Config.isAnonymousUser(user)) {
			log.warn("Ignoring deleteLabel() by anonymous user");
			return;
		}
		
		// The label is looked up before deletion so the permission check and the index removal
		// still have its data after the row is gone.
		LabelDto label = entityLabelDao.findById(labelId);
		checkLabelAdminPermission(user, label);
		entityLabelDao.deleteLabel(labelId);
		// Removes the deleted label from the search index.
		indexer.delete(label);
	}

	/**
	 * Delete all labels of an artifact (document/wiki page/tracker item)
	 * 
	 * @param user
	 * @param entityTypeId
	 * @param entityId
	 */
	public void deleteEntityLabelsByEntity(UserDto user, Integer entityTypeId, Integer entityId) {
		if (Config.isAnonymousUser(user)) {
			log.warn("Ignoring deleteEntityLabelsByEntity() by anonymous user");
			return;
		}

		entityLabelDao.deleteEntityLabelsByEntityTypeIdAndEntityId(entityTypeId, entityId);
	}

	/**
	 * Delete all labels of an artifacts (tracker items)
	 *
	 * @param user
	 * @param entityTypeId
	 * @param entityIds
	 */
	public void deleteEntityLabelsByEntities(UserDto user, Integer entityTypeId, Collection<Integer> entityIds) {
		if (Config.isAnonymousUser(user)) {
			log.warn("Ignoring deleteEntityLabelsByEntity() by anonymous user");
			return;
		}

		entityLabelDao.deleteEntityLabelsByEntityTypeIdAndEntityIds(entityTypeId, entityIds);
	}

	/**
	 * Update label by ID
	 * 
	 * @param user
	 * @param label
	 * @throws AccessRightsException
	 */
	public void updateLabel(UserDto user, LabelDto label) throws AccessRightsException {
		if (Config.isAnonymousUser(user)) {
			log.warn("Ignoring updateLabel() by anonymous user");
			return;
		}
		
		checkLabelAdminPermission(user, entityLabelDao.findById(label.getId()));
		checkLabelAdminPermission(user, label);
		entityLabelDao.updateLabel(label);
		// Re-indexes every entity carrying this label so search reflects the changed label.
		indexTaggedEntities(label);
	}

	/**
	 * Get public labels
	 * 
	 * @return
	 */
	public List<LabelDto> findAllPublicLabels() {
		return entityLabelDao.findAllPublicLabels();
	}

	/**
	 * Get private labels by user
	 * 
	 * @param user
	 * @return
	 */
	public List<LabelDto> findAllPrivateLabels(UserDto user) {
		return entityLabelDao.findPrivateLabelsByUser(user);
	}

	/**
	 * Find label suggestions by prefix. A label suggestion is available if the
	 * label is public and its prefix match or if the user is the owner of the
	 * label
	 * 
	 * @param user
	 * @param labelPrefix
	 * @return List of label names (String)
	 */
	public List<String> findLabelSuggestions(UserDto user, String labelPrefix) {
		List<String> result = Collections.emptyList();
		// A null or blank prefix yields an immutable empty list. A non-blank prefix is trimmed
		// before matching.
		if ((labelPrefix = StringUtils.trimToNull(labelPrefix)) != null) {
			List<LabelDto> labels = entityLabelDao.findLabelStats(user, true, false, null);
			if (labels != null && labels.size() > 0) {
				result = new ArrayList<String>(labels.size());
				for (LabelDto label : labels) {
					// Matching is case insensitive on the display name, e.g. prefix "req" matches
					// "Requirement".
					if (StringUtils.startsWithIgnoreCase(label.getDisplayName(), labelPrefix)) {
						result.add(label.getDisplayName());
					}
				}
			}
		}		
		return result;
	}

	/**
	 * Find labels that can be administrated by the user. Private and public
	 * labels created by the user plus public labels created by all user if user
	 * has appropriated permissions
	 * 
	 * @param user
	 * @return
	 */
	public List<LabelDto> findAllAdministrateableLabels(UserDto user) {
		// Users with public-label admin permission also see public labels made by others; everyone
		// else sees only their own.
		boolean admin = EntityCache.getInstance(user).hasPermission(UserPermission.label_public_admin);
		return entityLabelDao.findLabelStats(user, admin, false, null);
	}

	/**
	 * Find label by ID
	 * 
	 * @param labelId
	 * @return
	 */
	public LabelDto findLabelById(Integer labelId) {
		return entityLabelDao.findById(labelId);
	}

	/**
	 * Find label by name. If label with given name and created by user exists
	 * that is returned, otherwise the name is matched against a public label.
	 * <i>Note that this implicitly means trying to make public labels out of
	 * private labels with the same name.</i>
	 * 
	 * @param user
	 * @param name
	 * @return
	 */
	public LabelDto findTagByName(UserDto user, String name) {
		return entityLabelDao.findTagByName(user, name);
	}

	public List<LabelDto> findTagsByName(UserDto user, Collection<?> names) {
		return entityLabelDao.findTagsByName(user, names);
	}

	/**
	 * Find label by <b>case insensitive</b> name and access.
	 * 
	 * @param user
	 * @param name
	 *            label name
	 * @param isPrivateLabel
	 *            if <code>null</code> then both public and private are
	 *            matched, <code>true</code> means private, <code>false</code>
	 *            means public. <i>If it is <code>false</code>
	 *            returned result will be a public label
	 * @return
	 */
	public LabelDto findLabelByCaseInsensitiveNameAndAccess(UserDto user, String name, Boolean isPrivateLabel) {
		LabelDto result = null;

		if (isPrivateLabel == null) {
			result = findTagByName(user, name);
		} else if (!isPrivateLabel) {
			result = entityLabelDao.findPublicLabelByCaseInsensitiveName(name);
		} else {
			// Private lookup needs a user id; without one the result stays null.
			if (user != null && user.getId() != null) {
				result = entityLabelDao.findPrivateLabelByCaseInsensitiveName(name, user.getId());
			}
		}

		return result;
	}

	/**
	 * Find most recent labels by user
	 * 
	 * @param user
	 * @return
	 */
	public List<LabelDto> findMostRecentLabelsByUser(UserDto user) {
		return entityLabelDao.findMostRecentLabelsByUser(user);
	}

	/**
	 * Find most popular labels by user
	 * 
	 * @param user
	 * @return
	 */
	public List<LabelDto> findMostPopularLabelsByUser(UserDto user) {
		return entityLabelDao.findMostPopularLabelsByUser(user);
	}

	/**
	 * Find most recent labels by user, excluding labels for specified artifact
	 * 
	 * @param excludeEntityTypeId
	 * @param excludeEntityId
	 * @param user
	 * @return
	 */
	public List<LabelDto> findMostRecentLabelsByUserExcluding(Integer excludeEntityTypeId, Integer excludeEntityId, UserDto user) {
		return entityLabelDao.findMostRecentLabelsByUserExcluding(user, excludeEntityTypeId, excludeEntityId);
	}

	/**
	 * Find most popular labels by user, excluding labels for specified artifact
	 * 
	 * @param excludeEntityTypeId
	 * @param excludeEntityId
	 * @param user
	 * @return
	 */
	public List<LabelDto> findMostPopularLabelsByUserExcluding(Integer excludeEntityTypeId, Integer excludeEntityId, UserDto user) {
		return entityLabelDao.findMostPopularLabelsByUserExcluding(user, excludeEntityTypeId, excludeEntityId);
	}

	/**
	 * Find most relevant tags by given parameters
	 *
	 * @param user
	 * @param maxResultSize
	 * @return
	 */
	public List<LabelDto> findMostRelevantLabelsByUser(UserDto user, Integer maxResultSize) {
		List<LabelDto> result = entityLabelDao.findLabelStats(user, true, false, maxResultSize);

		//sort tags by name only if top n tag is selected. This is to return tag list contents in the right order even
		//if only one DB query is performed
		if (maxResultSize != null) {
			if (result != null && result.size() > 1) {
				Collections.sort(result, new NamedDto.NameComparator());
			}
		}

		return result;
	}

	/**
	 * Set entity labels
	 * 
	 * @param user
	 * @param entityId
	 * @param entityTypeId
	 * @param labels
	 * @throws AccessRightsException
	 */
	public void setEntityLabels(UserDto user, Integer entityTypeId, Integer entityId, List<LabelDto> labels)
			throws AccessRightsException {
		// Missing or anonymous users and missing entity coordinates return silently without
		// changing anything.
		if (user == null || user.getId() == null || Config.isAnonymousUser(user)) {
			return;
		}
		
		if (entityTypeId == null || entityId == null) {
			return;
		}
		
		if (log.isDebugEnabled()) {
			log.debug("Setting entity labels <" + labels + "> on " + entityTypeId + "-" + entityId + " for " + user);
		}
		
		List<LabelDto> currentLabels = findLabelsByEntityAndUser(user, entityTypeId, entityId);
		// Validation compares the requested labels with the ones this user currently sees on the
		// entity, so adds and removals are both detected.
		ActionMessages errors = validateLabelAssignments(user, entityTypeId, entityId, labels, currentLabels);
		if (!errors.isEmpty()) {
			StringBuffer buffer = new StringBuffer("Invalid label assignment(s): ");
			for (Iterator iter = errors.get(); iter.hasNext();) {
				buffer.append(iter.next());
				if (iter.hasNext()) {
					buffer.append(", ");
				}
			}
			
			String msg = buffer.toString();
			log.warn(msg);
			// Any single invalid assignment rejects the whole request; no label is changed.
			throw new AccessRightsException(msg);
		}

		entityLabelDao.setEntityLabels(user, new ReferenceDto<>(entityTypeId, entityId), labels);
		for (LabelDto label : labels) {
			// Re-indexing is triggered once, only if some label is visible or public. A list
			// holding only hidden private labels, such as "Starred", skips it.
			if (label != null && (!label.isHidden() || !label.isPrivateLabel())) {
				entityIndexingManager.setIndexed(entityTypeId, entityId, false, true);
				break;
			}
		}

		NamedDto entity = EntityCache.getInstance(user).get(entityTypeId, entityId);
		// A project home page shares its labels with its project, so the same list is written to
		// the project and the project is re-indexed too.
		if (entity instanceof WikiPageDto) {
			WikiPageDto wikiPage = (WikiPageDto) entity;
			if (wikiPage.isProjectHomePage()) {
				ProjectDto project = wikiPage.getProject();
				entityLabelDao.setEntityLabels(user, ReferenceDto.of(project), labels);
				entityIndexingManager.setIndexed(project, false, true);
			}
		}
	}

	public void mergeEntityLabels(UserDto user, Integer labelIdTarget, Integer labelIdSource)
			throws AccessRightsException {
		// Both labels must pass the admin check before merging; any failure aborts before the DAO
		// merge.
		List<LabelDto> labels = entityLabelDao.findById(Arrays.asList(labelIdSource, labelIdTarget));
		for (LabelDto label : labels) {
			checkLabelAdminPermission(user, label);
		}

		entityLabelDao.mergeEntityLabels(labelIdTarget, labelIdSource);
	}
	/**
	 * Find artifact labels
	 * 
	 * @param entityTypeId
	 * @param entityIds
	 * @return
	 */
	public List<EntityLabelDto> findEntityLabelsByEntity(Integer entityTypeId, List entityIds) {
		return entityLabelDao.findEntityLabelsByEntity(entityTypeId, entityIds);
	}

	/**
	 * Find artifact labels
	 * 
	 * @param user
	 * @param entityTypeId
	 * @param entityId
	 * @return
	 */
	public List<EntityLabelDto> findEntityLabelsByEntityAndUser(UserDto user, Integer entityTypeId, Integer entityId) {
		return entityLabelDao.findEntityLabelsByEntityAndUser(user, entityTypeId, entityId);
	}

	/**
	 * Find artifact labels
	 * 
	 * @param user
	 * @param entityTypeId
	 * @param entityId
	 * @return
	 */
	public List<LabelDto> findLabelsByEntityAndUser(UserDto user, Integer entityTypeId, Integer entityId) {
		return entityLabelListToLabelList(entityLabelDao.findEntityLabelsByEntityAndUser(user, entityTypeId, entityId));
	}

	/**
	 * Find all elements labeled with the specific label
	 * 
	 * @param labelId
	 * @return
	 */
	public List<EntityLabelDto> findEntititesByLabel(Integer labelId) {
		return entityLabelDao.findEntititesByLabel(labelId);
	}

	/**
	 * Find all elements labeled with the specific label
	 * 
	 * @param user
	 * @param labelId
	 * @return
	 */
	public List<EntityLabelDto> findAndResolveEntitiesByLabel(UserDto user, Integer labelId) {
		List<EntityLabelDto> entities = new ArrayList<EntityLabelDto>(entityLabelDao.findEntititesByLabel(labelId));
		EntityCache.getInstance(user).resolve(entities, true);
		return entities;
	}

	/**
	 * Find all tracker items labeled with the specific label
	 * 
	 * @param labelId
	 * @param trackerId
	 * @return
	 */
	public List<EntityLabelDto> findAndResolveTrackerItemEntitiesByLabelAndTracker(Integer labelId, Integer trackerId) {
		List<EntityLabelDto> entities = new ArrayList<EntityLabelDto>(entityLabelDao.findTrackerItemEntitiesByLabelAndTracker(labelId, trackerId));
		EntityCache.getInstance().resolve(entities, true);
		return entities;
	}

	/**
	 * Test if user is permitted to administrate label
	 * 
	 * @param user
	 * @param label
	 * @throws AccessRightsException 
	 */
	protected void checkLabelAdminPermission(UserDto user, LabelDto label) throws AccessRightsException {
		/* check if label is private and user is the owner */
		if (label.isPrivateLabel() && label.getCreatedBy().getId().equals(user.getId())) {
			return;
		}

		/* check if user has permission to administrate public labels */
		if (!Config.isAnonymousUser(user) && EntityCache.getInstance(user).hasPermission(UserPermission.label_public_admin)) {
			return;
		}

		String msg = getMessageSource().getMessage("tag.admin.public.permission.missing.warning", new Object[] { user.getName() }, user.getLocale());
		log.warn(msg);
		throw new AccessRightsException(msg);
	}

	/**
	 * Test if given labels can be changed on given entity by user. Write
	 * permission on the entity is needed since for adding the type of the label
	 * does not matter. And for deleting as well, since it it is equivalent to
	 * adding a label with different type. Also permission to create is needed
	 * if a public label is requested.
	 * 
	 * @param entityTypeId
	 * @param entityId
	 * @param labels
	 * @return
	 */
	public ActionMessages validateLabelAssignments(UserDto user, Integer entityTypeId, Integer entityId, List<LabelDto> labels, List<LabelDto> currentLabels) {
		NamedDto entity = EntityCache.getInstance(user).get(entityTypeId, entityId);
		// Anonymous users never have write access. Entities that do not control writes count as
		// writable for everyone else.
		boolean hasWriteAccess = !Config.isAnonymousUser(user);
		if (entity instanceof WriteControlledDto) {
			hasWriteAccess = hasWriteAccess  && ((WriteControlledDto)entity).isWritable();
		}
		
		boolean canCreateNewPublicLabel = !Config.isAnonymousUser(user)
			&& EntityCache.getInstance(user).hasPermission(UserPermission.label_public_create);
		
		ActionMessages errors = new ActionErrors();
		//validate newly assigned labels
		for (LabelDto label : labels) {
			// Only public labels not already on the entity, matched by name and access, are
			// checked. Re-submitting an existing public label always passes.
			if (!label.isPrivateLabel() && CollectionUtils.find(currentLabels, new LabelNameAndAccessEqualsPredicate(label)) == null) {
				if (!hasWriteAccess) {
					errors.add("org.apache.struts.action.MESSAGE", new ActionMessage("label.assignPublic.denied", user.getName(), label.getDisplayName()));
				} else if (!canCreateNewPublicLabel && findLabelByCaseInsensitiveNameAndAccess(user, label.getName(), Boolean.FALSE) == null) {
					errors.add("org.apache.struts.action.MESSAGE", new ActionMessage("label.createNewPublic.denied", user.getName(), label.getDisplayName()));
				}
			}
		}
		//check public label removals if read-only user
		if (!hasWriteAccess) {
			for (LabelDto currentLabel : currentLabels) {
				if (!currentLabel.isPrivateLabel() && CollectionUtils.find(labels, new LabelNameAndAccessEqualsPredicate(currentLabel)) == null) {
					errors.add("org.apache.struts.action.MESSAGE", new ActionMessage("label.removePublic.denied", user.getName(), currentLabel.getDisplayName()));
				}
			}
		}
		return errors;
	}

	/**
	 * Converts a list of EntityLabel DTO-s to unique Label DTO list
	 * 
	 * @param entityLabels
	 * @return
	 */
	public static List<LabelDto> entityLabelListToLabelList(List<EntityLabelDto> entityLabels) {
		// Deduplicates labels that appear on several entity-label rows. Resulting order follows
		// the HashSet, not the input.
		Set<LabelDto> labels = new HashSet<LabelDto>();
		for (EntityLabelDto entity : entityLabels) {
			labels.add(entity.getLabel());
		}

		return new ArrayList<LabelDto>(labels);
	}

	/**
	 * Creates or find the hidden, private user's label called <i>Starred</i>
	 * 
	 * @param user
	 * @return
	 * @see #STARRED_LABEL
	 */
	public LabelDto findOrCreateFavouritePrivateLabel(UserDto user) {
		LabelDto found = null;
		if (user != null && user.getId() != null) {
			found = entityLabelDao.findPrivateLabelByCaseInsensitiveName(STARRED_LABEL, user.getId());
			if (found == null) {
				found = new LabelDto();
				found.setCreatedBy(user);
				found.setName(STARRED_LABEL);
				found.setPrivateLabel(true);
				found.setHidden(true);
				entityLabelDao.createLabel(found);
			}

			// An existing "Starred" label that lost its hidden flag is repaired and saved.
			if (!found.isHidden()) {
				found.setHidden(true);
				entityLabelDao.updateLabel(found);
			}
		}

		return found;
	}

	/**
	 * Apply or disapply tag on the entity itself as logged by <i>user</i>
	 * 
	 * @param user
	 * @param label
	 * @param entity
	 * @param apply
	 */
	public void setTagApplied(UserDto user, LabelDto label, ReferenceDto<?> entity, boolean apply) throws AccessRightsException {
		// May change the label, e.g. set its creator or hidden flag, before comparison.
		validateLabel(user, label);

		List<EntityLabelDto> labelsBefore = findEntityLabelsByEntityAndUser(user, entity.getTypeId(), entity.getId());
		List<LabelDto> labels = entityLabelListToLabelList(labelsBefore);
		List<LabelDto> newLabels = new ArrayList<LabelDto>(labels.size() + 1);
		boolean found = false;
		for (LabelDto l : labels) {
			// Labels are matched by display name. Applying an existing label keeps the stored
			// instance; removing drops every label of that name.
			if (label.getDisplayName().equals(l.getDisplayName())) {
				found = true;
				if (apply) {
					newLabels.add(l);
				}
			} else {
				newLabels.add(l);
			}
		}

		if (!found && apply) {
			newLabels.add(label);
		}

		// Goes through setEntityLabels, so the same permission validation and re-indexing apply.
		setEntityLabels(user, entity.getTypeId(), entity.getId(), newLabels);
	}

	public boolean isTagged(UserDto user, ReferenceDto entityRef, String tagName, Boolean hidden) {
		List<LabelDto> labels = findLabelsByEntityAndUser(user, entityRef.getTypeId(), entityRef.getId());
		for (LabelDto label : labels) {
			if (label.getDisplayName().equals(tagName)) {
				// A null hidden matches either state; otherwise only labels whose hidden flag
				// equals it count.
				if (hidden != null && hidden.booleanValue() != label.isHidden()) {
					continue;
				}

				if (log.isDebugEnabled()) {
					log.debug("Entity is tagged with <" + tagName + "> on <" + entityRef + "> for user <" + user + ">");
				}
				return true;
			}
		}

		if (log.isDebugEnabled()) {
			log.debug("Entity is not tagged with <" + tagName + "> on <" + entityRef + "> for user <" + user + ">");
		}
		return false;
	}

	private void indexTaggedEntities(LabelDto label) {
		List<EntityLabelDto> taggedEntities = entityLabelDao.findEntititesByLabel(label.getId());
		if (taggedEntities != null) {
			List<ReferenceDto<?>> refs = new ArrayList<>(taggedEntities.size());
			for (EntityLabelDto e : taggedEntities) {
				ReferenceDto ref = new ReferenceDto(e);
				refs.add(ref);
			}
			// Tagged entities are re-indexed grouped by their own entity type.
			Map<Integer, List<ReferenceDto>> refsByType = EntityResolver.groupReferences(refs, EntityResolver.DummyAccessor);
			for (Map.Entry<Integer, List<ReferenceDto>> entry : refsByType.entrySet()) {
				List<Integer> ids = new ArrayList<>(entry.getValue().size());
				for (ReferenceDto ref : entry.getValue()) {
					ids.add(ref.getId());
				}
				entityIndexingManager.setIndexed(entry.getKey(), ids, false, true);
			}
		}
	}

	/**
	 * Batch label cache: one DAO query per entity type instead of one per entity. Entities without
	 * labels map to null, not an empty list.
	 */
	public class LabelsForDtos<T extends IdentifiableDto> {
		private Map<ReferenceDto, List<LabelDto>> labelsForEntities = new HashMap<>();
		public void fetchLabelsForDtos(List<T> dtos) {
			if (dtos == null || dtos.isEmpty()) {
				return;
			}
			List<ReferenceDto<?>> allReferences = new ArrayList<>(dtos.size());
			for (T dto : dtos) {
				// Dtos that are not ReferableDto are skipped and will get null labels.
				if (dto instanceof ReferableDto) {
					ReferenceDto ref = ReferenceDto.of((ReferableDto) dto);
					allReferences.add(ref);
				}
			}

			Map<Integer, List<ReferenceDto>> referencesGroupedByType = EntityResolver.groupReferences(allReferences, EntityResolver.DummyAccessor);
			for (Integer entityType : referencesGroupedByType.keySet()) {
				List<ReferenceDto> refs = referencesGroupedByType.get(entityType);
				Collection<Integer> entityIds = new ArrayList<>(refs.size());
				for (ReferenceDto ref : refs) {
					entityIds.add(ref.getId());
				}
				List<EntityLabelDto> labels = entityLabelDao.findEntityLabelsByEntity(entityType, entityIds);
				for (EntityLabelDto entityLabels : labels) {
					// The key is built from the entity-label row, so lookups rely on ReferenceDto
					// equality with references made from the dtos.
					ReferenceDto key = new ReferenceDto(entityLabels);
					List<LabelDto> labelsForEntity = labelsForEntities.get(key);
					if (labelsForEntity == null) {
						labelsForEntity = new ArrayList<>();
						labelsForEntities.put(key, labelsForEntity);
					}
					labelsForEntity.add(entityLabels.getLabel());
				}
			}
		}

		private List<LabelDto> getLabelsForEntity(ReferenceDto entityRef) {
			if (entityRef == null) return null;
			return labelsForEntities.get(entityRef);
		}

		public List<LabelDto> getLabelsForEntity(IdentifiableDto dto) {
			if (dto instanceof ReferableDto) {
				ReferenceDto<ReferableDto> ref = ReferenceDto.of((ReferableDto) dto);
				return getLabelsForEntity(ref);
			}
			return null;
		}
	}

	/**
	 * utility method to get all labels for many entities more efficiently than N selects
	 */
	public <T extends IdentifiableDto> LabelsForDtos<T> findLabelsOnEntities(List<T> dtos) {
		LabelsForDtos<T> labelsForDtos = new LabelsForDtos<T>();
		labelsForDtos.fetchLabelsForDtos(dtos);
		return labelsForDtos;
	}
}
