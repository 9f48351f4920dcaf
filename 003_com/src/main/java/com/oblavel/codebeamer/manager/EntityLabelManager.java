package com.oblavel.codebeamer.manager;

import com.oblavel.codebeamer.persistence.dao.EntityLabelDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.EntityLabelDto;
import com.oblavel.codebeamer.persistence.dto.LabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.WriteControlledDto;
import com.oblavel.codebeamer.persistence.util.predicate.LabelNameAndAccessEqualsPredicate;
import com.oblavel.codebeamer.search.Indexer;
import com.oblavel.codebeamer.security.acl.Acl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Singleton facade over labels and their assignments to entities. Every change is followed by
 * reindexing the labels, and admin operations are checked against ownership or the public-label
 * admin permission.
 */
public class EntityLabelManager {

	private static final Logger log = Logger.getLogger(EntityLabelManager.class);

	private static EntityLabelManager instance = new EntityLabelManager();

	protected EntityLabelDao entityLabelDao;
	private Indexer indexer;

	protected EntityLabelManager() {
		super();
	}

	public static EntityLabelManager getInstance() {
		return instance;
	}

	public void setEntityLabelDao(EntityLabelDao entityLabelDao) {
		this.entityLabelDao = entityLabelDao;
	}

	public void setIndexer(Indexer indexer) {
		this.indexer = indexer;
	}

	/**
	 * Register a new label
	 * createLabel.
	 * @param user User
	 * @param label LabelDto
	 * @throws AccessRightsException
	 */
	public void createLabel(UserDto user, LabelDto label) throws AccessRightsException {
		// The creator is set before the permission check because the check compares the creator
		// with the user. Without it, a new private label would need the public admin permission.
		if (label.getCreatedBy() == null || label.getCreatedBy().getId() == null) {
			label.setCreatedBy(user);
		}
		checkLabelAdminPermission(user, label);
		entityLabelDao.createLabel(label);

		// Refresh the index files
		indexer.indexArtifacts(label.getClass());
	}

	/**
	 * Delete a label by its ID
	 * deleteLabel.
	 * @param user User
	 * @param labelId Integer
	 * @throws AccessRightsException
	 */
	public void deleteLabel(UserDto user, Integer labelId) throws AccessRightsException {
		// The label is loaded first so that its owner and privacy can be checked before deletion.
		// An unknown id fails in the check on a null label.
		LabelDto label = entityLabelDao.findLabelById(labelId);
		checkLabelAdminPermission(user, label);

		entityLabelDao.deleteLabel(labelId);

		// Remove the label from the index
		indexer.delete(label);
	}

	/**
	 * Delete all EntityLabel records by the given entity ID 
	 * deleteEntityLabelsByEntity.
	 * @param user UserDto
	 * @param entityTypeId Integer
	 * @param entityId Integer
	 */
	public void deleteEntityLabelsByEntity(UserDto user, Integer entityTypeId, Integer entityId) {
		entityLabelDao.deleteEntityLabelsByEntityTypeIdAndEntityId(entityTypeId, entityId);

		// Refresh the index files
		indexer.indexArtifacts(LabelDto.class);
	}

	/**
	 * Update an existing label
	 * updateLabel.
	 * @param user User
	 * @param label LabelDto
	 * @throws AccessRightsException
	 */
	public void updateLabel(UserDto user, LabelDto label) throws AccessRightsException {
		checkLabelAdminPermission(user, entityLabelDao.findLabelById(label.getId()));
		checkLabelAdminPermission(user, label);
		entityLabelDao.updateLabel(label);

		// Refresh the index files
		indexer.indexArtifacts(label.getClass());
	}

	/**
	 * Get all public labels
	 * findAllPublicLabels.
	 * @return List<LabelDto>
	 */
	public List<LabelDto> findAllPublicLabels() {
		return entityLabelDao.findAllPublicLabels();
	}

	/**
	 * Get all private labels of the given user
	 * findAllPrivateLabels.
	 * @param user UserDto
	 * @return List<LabelDto>
	 */
	public List<LabelDto> findAllPrivateLabels(UserDto user) {
		return entityLabelDao.findPrivateLabelsByUser(user);
	}

	/**
	 * Return the display names of all labels that start with the given prefix (case insensitive)
	 * findLabelSuggestions.
	 * @param user Current user
	 * @param labelPrefix Prefix for the name of labels
	 * @return List<String>
	 */
	public List<String> findLabelSuggestions(UserDto user, String labelPrefix) {
		// A null, empty or whitespace-only prefix returns an empty immutable list without
		// querying.
		if (StringUtils.isBlank(labelPrefix)) {
			return Collections.emptyList();
		}

		List<LabelDto> labels = entityLabelDao.findLabelStats(user, true, null);
		// The prefix is trimmed but display names are not, and matching ignores case. For example,
		// " Bu" matches "build" and "BUG". The original display name is returned, not the
		// lowercased one.
		String labelPrefixLowerCase = labelPrefix.toLowerCase().trim();
		List<String> labelSuggestions = new ArrayList<String>(labels.size());

		for (LabelDto label : labels) {
			String displayName = StringUtils.lowerCase(label.getDisplayName());
			if (displayName != null && displayName.startsWith(labelPrefixLowerCase)) {
				labelSuggestions.add(label.getDisplayName());
			}
		}
		
		return labelSuggestions;
	}
	
	/**
	 * Returns all labels user can administrate.
	 * findAllAdministrateableLabels.
	 * @param user User
	 * @return List<LabelDto>
	 */
	public List<LabelDto> findAllAdministrateableLabels(UserDto user) {
		// Users with the public admin permission also get the public labels; others get only what
		// findLabelStats returns for false.
		List<LabelDto> result = entityLabelDao.findLabelStats(user, Acl.hasUserPermission(user, "label_public_admin"), null);

		return result;
	}

	/**
	 * findLabelById.
	 * @param labelId Integer
	 * @return LabelDto
	 */
	public LabelDto findLabelById(Integer labelId) {
		return entityLabelDao.findLabelById(labelId);
	}

	/**
	 * Get a label by name and private flag (case insensitive)
	 * findLabelByCaseInsensitiveNameAndAccess.
	 * @param user Current user
	 * @param labelName The name of the label
	 * @param isPrivateLabel true if a private label is looking for, false if public label is looking for
	 * @return A label 
	 */
	public LabelDto findLabelByCaseInsensitiveNameAndAccess(UserDto user, String labelName, Boolean isPrivateLabel) {
		// Unboxing throws a NullPointerException for a null flag. A private lookup also needs a
		// non-null user.
		if (!isPrivateLabel) {
			return entityLabelDao.findPublicLabelByCaseInsensitiveName(labelName);
		} 
		return entityLabelDao.findPrivateLabelByCaseInsensitiveName(labelName, user.getId());
	}

	/**
	 * Get the most recently used labels by the given user
	 * findMostRecentLabelsByUser.
	 * @param user The target user
	 * @return The most recently used labels
	 */
	public List<LabelDto> findMostRecentLabelsByUser(UserDto user) {
		return entityLabelDao.findMostRecentLabelsByUser(user);
	}

	/**
	 * Get the most popular labels by the given user
	 * findMostPopularLabelsByUser.
	 * @param user The target user
	 * @return The most popular labels
	 */
	public List<LabelDto> findMostPopularLabelsByUser(UserDto user) {
		return entityLabelDao.findMostPopularLabelsByUser(user);
	}

	/**
	 * Get the most recently used labels by the given user excluding the labels attached to the given entity
	 * findMostRecentLabelsByUserExcluding.
	 * @param excludeEntityTypeId The entity type ID of the entity that does not have such labels
	 * @param excludeEntityId The ID of the entity that does not have such labels
	 * @param user The target user
	 * @return The most recently used labels
	 */
	public List<LabelDto> findMostRecentLabelsByUserExcluding(Integer excludeEntityTypeId, Integer excludeEntityId, UserDto user) {
		return entityLabelDao.findMostRecentLabelsByUserExcluding(user, excludeEntityTypeId, excludeEntityId);
	}

	/**
	 * Get the most popular labels by the given user excluding the labels attached to the given entity
	 * findMostPopularLabelsByUserExcluding.
	 * @param excludeEntityTypeId The entity type ID of the entity that does not have such labels
	 * @param excludeEntityId The ID of the entity that does not have such labels
	 * @param user The target user
	 * @return The most popular labels
	 */
	public List<LabelDto> findMostPopularLabelsByUserExcluding(Integer excludeEntityTypeId, Integer excludeEntityId, UserDto user) {
		return entityLabelDao.findMostPopularLabelsByUserExcluding(user, excludeEntityTypeId, excludeEntityId);
	}

	/**
	 * Get the most relevant labels by the given user
	 * findMostRelevantLabelsByUser.
	 * @param user The target user
	 * @param limit The maximum number of labels that should returned (optional)
	 * @return The most relevant labels
	 */
	public List<LabelDto> findMostRelevantLabelsByUser(UserDto user, Integer limit) {
		List<LabelDto> result = entityLabelDao.findLabelStats(user, true, limit);

		// Only limited results are re-sorted by name, so the limit picks the most relevant labels
		// while the display stays alphabetical. Unlimited results keep the DAO order.
		if (limit != null && result != null && result.size() > 1) {
			// Sort the limited results by name
			Collections.sort(result, new NamedDto.NameComparator());
		}

		return result;
	}

	/**
	 * Set the label of an entity
	 * setEntityLabels.
	 * @param user Current user
	 * @param entityTypeId Entity type ID
	 * @param entityId Entity ID
	 * @param labels User-specific and private labels
	 * @throws AccessRightsException
	 */
	public void setEntityLabels(UserDto user, Integer entityTypeId, Integer entityId, List<LabelDto> labels) throws AccessRightsException {
		List<LabelDto> currentLabels = findLabelsByEntityAndUser(user, entityTypeId, entityId);
		// The full new list is compared against the current one, so both additions and removals
		// are validated. Any error rejects the whole assignment before anything is written.
		ActionMessages errors = validateLabelAssignments(user, entityTypeId, entityId, labels, currentLabels);
		
		if (!errors.isEmpty()) {
			StringBuffer buffer = new StringBuffer("Invalid label assignment(s): ");
			for (Iterator it = errors.get(); it.hasNext();) {
				buffer.append(it.next());
				if (it.hasNext()) {
					buffer.append(", ");
				}
			}
			String msg = buffer.toString();
			log.warn(msg);
			throw new AccessRightsException(msg);
		}

		entityLabelDao.setEntityLabels(user, entityTypeId, entityId, labels);

		// Refresh the index files
		indexer.indexArtifacts(LabelDto.class);
	}

	/**
	 * Merge two labels
	 * mergeEntityLabels.
	 * @param user Current user
	 * @param labelIdTarget The ID of the label that must be kept
	 * @param labelIdSource The ID of the label that must be deleted and replaced with labelIdTarget
	 * @throws AccessRightsException
	 */
	public void mergeEntityLabels(UserDto user, Integer labelIdTarget, Integer labelIdSource) throws AccessRightsException {
		// Both labels must pass the admin check, because the source is removed and its uses move
		// to the target.
		LabelDto labelTarget = entityLabelDao.findLabelById(labelIdTarget);
		checkLabelAdminPermission(user, labelTarget);
		LabelDto labelSource = entityLabelDao.findLabelById(labelIdSource);
		checkLabelAdminPermission(user, labelSource);

		entityLabelDao.mergeEntityLabels(labelIdTarget, labelIdSource);

		// Refresh the index files
		indexer.indexArtifacts(LabelDto.class);
	}

	/**
	 * findEntityLabelsByEntity.
	 * @param entityTypeId Integer
	 * @param entityIds List
	 * @return List<EntityLabelDto>
	 */
	public List<EntityLabelDto> findEntityLabelsByEntity(Integer entityTypeId, List entityIds) {
		return entityLabelDao.findEntityLabelsByEntity(entityTypeId, entityIds);
	}

	/**
	 * findEntityLabelsByEntityAndUser.
	 * @param user UserDto
	 * @param entityTypeId Integer
	 * @param entityId Integer
	 * @return List<EntityLabelDto>
	 */
	public List<EntityLabelDto> findEntityLabelsByEntityAndUser(UserDto user, Integer entityTypeId, Integer entityId) {
		return entityLabelDao.findEntityLabelsByEntityAndUser(user, entityTypeId, entityId);
	}

	public List<LabelDto> findLabelsByEntityAndUser(UserDto user, Integer entityTypeId, Integer entityId) {
		return entityLabelListToLabelList(entityLabelDao.findEntityLabelsByEntityAndUser(user, entityTypeId, entityId));
	}

	/**
	 * findEntititesByLabel.
	 * @param labelId Integer
	 * @return List<EntityLabelDto>
	 */
	public List<EntityLabelDto> findEntititesByLabel(Integer labelId) {
		return entityLabelDao.findEntititesByLabel(labelId);
	}

	public List<EntityLabelDto> findAndResolveEntitiesByLabel(UserDto user, Integer labelId) {
		// This copies the DAO result into a new list before the cache resolves it in place.
		List<EntityLabelDto> entities = new ArrayList<EntityLabelDto>(entityLabelDao.findEntititesByLabel(labelId));
		EntityCache.getInstance(user).resolve(entities, true);

		return entities;
	}

	protected void checkLabelAdminPermission(UserDto user, LabelDto label) throws AccessRightsException {
		// The creator may always administer own private labels
		if (label.getPrivateLabel() && label.getCreatedBy().getId().equals(user.getId())) {
			return;
		}

		if (!Acl.hasUserPermission(user, "label_public_admin")) {
			String msg = "Account <" + user.getName() + "> is not authorized to administer public labels";
			log.warn(msg);
			throw new AccessRightsException(msg);
		}
	}
	
	public ActionMessages validateLabelAssignments(UserDto user, Integer entityTypeId, Integer entityId, List<LabelDto> newLabels, List<LabelDto> currentLabels) {
		// An entity that is missing or not write-controlled is treated as read-only, so any public
		// label change is reported.
		NamedDto entity = EntityCache.getInstance(user).get(entityTypeId, entityId); 
		boolean hasWriteAccess = false;
		if (entity instanceof WriteControlledDto) {
			hasWriteAccess = ((WriteControlledDto)entity).isWritable();
		} else {
			log.error("Couldn't find writecontrolled with type ID " + entityTypeId + " and ID " + entityId);
		}
		boolean canCreateNewPublicLabel = Acl.hasUserPermission(user, "label_public_create");
		
		ActionMessages errors = new ActionErrors();
		
		for (LabelDto label : newLabels) {
			// Only public labels not already on the entity need checks. Without write access they
			// are denied. Otherwise, a user lacking the create permission may attach only an
			// already existing public label.
			if (!label.getPrivateLabel() && CollectionUtils.find(currentLabels, new LabelNameAndAccessEqualsPredicate(label)) == null) {
				if (!hasWriteAccess) {
					errors.add("org.apache.struts.action.MESSAGE", new ActionMessage("label.assignPublic.denied", user.getName(), label.getDisplayName()));
				} else if (!canCreateNewPublicLabel) {
					LabelDto labelFound = findLabelByCaseInsensitiveNameAndAccess(user, label.getName(), Boolean.FALSE);
					if (labelFound == null) {
						errors.add("org.apache.struts.action.MESSAGE", new ActionMessage("label.createNewPublic.denied", user.getName(), label.getDisplayName()));
					}
				}
			}
		}
		// Removing a public label also needs write access. Private labels can always be added or
		// removed.
		if (!hasWriteAccess) {
			for (LabelDto currentLabel : currentLabels) {
				if (!currentLabel.getPrivateLabel() && CollectionUtils.find(newLabels, new LabelNameAndAccessEqualsPredicate(currentLabel)) == null) {
					errors.add("org.apache.struts.action.MESSAGE", new ActionMessage("label.removePublic.denied", user.getName(), currentLabel.getDisplayName()));
				}
			}
		}
		
		return errors;
	}

	protected static List<LabelDto> entityLabelListToLabelList(List<EntityLabelDto> entityLabels) {
		// A set removes duplicate labels across entity-label rows, which relies on LabelDto
		// equality. The resulting order is unspecified.
		Set<LabelDto> labels = new HashSet<LabelDto>();
		for (EntityLabelDto entity : entityLabels) {
			labels.add(entity.getLabel());
		}
		return new ArrayList<LabelDto>(labels);
	}
}
