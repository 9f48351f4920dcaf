/*
 * Manages chat channels tied to a project, the association links between a channel and other
 * entities, and the chat thread ids recorded per tracker item. Storage goes through ChatOpsDao and
 * AssociationDao, and channel artifacts are created and removed through ArtifactManager. Creating
 * a channel runs in one transaction: it removes channels with the same name, creates the new one,
 * then optionally links one initial reference. Adding objects links only references the channel
 * does not already target, and removing deletes RELATED links. A null result from a user-scoped
 * lookup is reported as an AccessRightsException.
 */
package com.oblavel.codebeamer.controller.support.chat;

import com.oblavel.codebeamer.manager.AbstractEntityManagerImpl;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.persistence.dao.AssociationDao;
import com.oblavel.codebeamer.persistence.dao.ChatOpsDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.ChatOpsChannelDto;
import com.oblavel.codebeamer.persistence.dto.ChatOpsThreadDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.TransactionStatus;

public class ChatOpsSupport extends AbstractEntityManagerImpl {

	private static final ChatOpsSupport instance = new ChatOpsSupport();

	@Autowired
	private ArtifactManager artifactManager;

	@Autowired
	private AssociationDao associationDao;

	@Autowired
	private ChatOpsDao chatOpsDao;

	public static ChatOpsSupport getInstance() {
		return instance;
	}

	/**
	 * Requires a non-null project and a non-blank external channel id, and throws
	 * IllegalArgumentException before anything is written. It then stamps the project and the
	 * owner onto the caller's channelDto, so that object is changed even if the transaction later
	 * fails.
	 */
	public void createChannel(HttpServletRequest request, UserDto user, ChatOpsChannelDto channelDto,
								 ProjectDto project, ReferenceDto initialReference) {
		if (project == null) {
			throw new IllegalArgumentException("Project is required!");
		}

		if (StringUtils.isBlank(channelDto.getExternalChannelId())) {
			throw new IllegalArgumentException("External id is required!");
		}

		channelDto.setProject(project);
		channelDto.setOwner(user);
		doInTransaction(new TransactionCallback<Void>() {
			@Override
			public Void doInTransaction(TransactionStatus transaction) throws Exception {
				// Channels with the same name are removed first, so the new channel replaces them.
				// Removal, creation and linking share one transaction and are rolled back
				// together.
				List<ChatOpsChannelDto> sameChannels = chatOpsDao.findChannelsByName(channelDto.getName());
				if (sameChannels != null) {
					artifactManager.remove(user, PersistenceUtils.grabIds(sameChannels), request);
				}
				// create channel
				artifactManager.create(user, channelDto, null, request);
				// The helper builds one association per reference, so for this singleton list
				// get(0) is the only entry. It runs after create because the association's source
				// uses the channel id.
				if (initialReference != null) {
					List<AssociationDto<ChatOpsChannelDto, ReferenceDto>> associations = createConnectionBetweenChannelAndObject(channelDto, Collections.singletonList(initialReference), user);
					associationDao.create(associations.get(0));
				}
				return null;
			}
		});
	}

	/**
	 * Builds unsaved RELATED associations from the channel, addressed as an artifact, to each
	 * reference, with no version on either end and the user as submitter. An empty refs list
	 * yields an empty result. Callers persist the entries through associationDao.create.
	 */
	private List<AssociationDto<ChatOpsChannelDto, ReferenceDto>> createConnectionBetweenChannelAndObject(ChatOpsChannelDto channel, List<ReferenceDto> refs, UserDto userDto) {
		AssociationTypeDto type = associationDao.getTypeById(AssociationTypeDto.RELATED);
		List<AssociationDto<ChatOpsChannelDto, ReferenceDto>> result = new ArrayList<>(refs.size());
		for (ReferenceDto ref : refs) {
			AssociationDto<ChatOpsChannelDto, ReferenceDto> currentAssociation = new AssociationDto<>();
			currentAssociation.setFrom(new VersionReferenceDto(EntityCache.ARTIFACT_TYPE, channel.getId(), null));
			currentAssociation.setTo(new VersionReferenceDto(ref.getTypeId(), ref.getId(), null));
			currentAssociation.setType(type);
			currentAssociation.setSubmitter(userDto);
			result.add(currentAssociation);
		}
		return result;
	}

	/**
	 * The channel is loaded through the user-aware findById, and a null result is treated as
	 * missing permission. Only references not already targeted by one of the channel's
	 * associations are linked.
	 */
	public void addObjectToChannel(HttpServletRequest request, UserDto user, Integer channelId, List<ReferenceDto> newReferences) throws AccessRightsException {
		ChatOpsChannelDto channel = chatOpsDao.findById(user, channelId);
		if (channel == null) {
			throw new AccessRightsException(artifactManager.getText(request, "error.access.to.entity.denied",
					"User \"{0}\" has no permission to access {1} with id = {2}", user.getName(),
					artifactManager.getText(request, "document.label", "Document"),
					channelId));
		}

		// group the incoming references by their type ID and ID
		Map<Integer, Map<Integer, ReferenceDto>> referenceLookup = new HashMap<>();
		// Indexes the input by type id, then by id. Duplicate references collapse into one entry,
		// with the last one kept. For example, (9,5), (9,5), (9,7) become {9: {5, 7}}.
		for (ReferenceDto newReference : newReferences) {
			Map<Integer, ReferenceDto> typeGroup = referenceLookup.get(newReference.getTypeId());
			if (typeGroup == null) {
				typeGroup = new HashMap<>();
				referenceLookup.put(newReference.getTypeId(), typeGroup);
			}
			typeGroup.put(newReference.getId(), newReference);
		}

		// find all existing associations of the channel
		List<AssociationDto<?, ?>> associations = associationDao.findByItem(user, new ReferenceDto(channel), false);
		// Removes from the index every reference that an existing association already points to,
		// comparing the association's target type id and id. For example, if the channel already
		// links (9,5), only (9,7) is left.
		for (AssociationDto<?, ?> association : associations) {
			// check if the reference exists in the lookup
			Map<Integer, ReferenceDto> typeGroup = referenceLookup.get(association.getTo().getTypeId());
			if (typeGroup != null) {
				ReferenceDto existed = typeGroup.get(association.getTo().getId());
				if (existed != null) {
					// if it exists, remove it from the lookup
					typeGroup.remove(association.getTo().getId());
				}
			}
		}

		// flatten the references group
		List<ReferenceDto> notExistedNewReferences = new ArrayList<>();
		for (Map<Integer, ReferenceDto> groupRefs : referenceLookup.values()) {
			notExistedNewReferences.addAll(groupRefs.values());
		}

		// create new associations from the not existing references
		final List<AssociationDto<ChatOpsChannelDto, ReferenceDto>> newAssociations = createConnectionBetweenChannelAndObject(channel, notExistedNewReferences, user);

		// Only the inserts run inside the transaction. The lookups and filtering above run before
		// it, so an empty list commits nothing.
		doInTransaction(new TransactionCallback<Void>() {
			@Override
			public Void doInTransaction(TransactionStatus transaction) throws Exception {
				for (AssociationDto<ChatOpsChannelDto, ReferenceDto> newAssociation : newAssociations) {
					associationDao.create(newAssociation);
				}
				return null;
			}
		});
	}

	/**
	 * Deletes only RELATED associations between the channel and each given reference, one DAO call
	 * per reference. The channel is checked for access the same way as in addObjectToChannel.
	 */
	public void removeObjectFromChannel(HttpServletRequest request, UserDto user, Integer channelId, List<ReferenceDto> deleteReferences) throws AccessRightsException {
		ChatOpsChannelDto channel = chatOpsDao.findById(user, channelId);
		if (channel == null) {
			throw new AccessRightsException(artifactManager.getText(request, "error.access.to.entity.denied",
					"User \"{0}\" has no permission to access {1} with id = {2}", user.getName(),
					artifactManager.getText(request, "document.label", "Document"),
					channelId));
		}
		for (ReferenceDto deleteReference : deleteReferences) {
			associationDao.deleteBetween(user, new ReferenceDto<>(channel), deleteReference, AssociationTypeDto.RELATED);
		}
	}

	public ChatOpsChannelDto findChannelByExternalId(UserDto user, String externalId) {
		return chatOpsDao.findChannelByExternalId(user, externalId);
	}

	public List<ChatOpsChannelDto> findChannelsById(UserDto user, List<Integer> channelIds){
		return chatOpsDao.findById(user, channelIds);

	}
	/**
	 * Looks up the associated object in the user-scoped EntityCache. A null result means the user
	 * cannot see it, which raises AccessRightsException before any channels are queried.
	 */
	public List<ChatOpsChannelDto> findChannelsByAssociatedObject(HttpServletRequest request, UserDto user, ReferenceDto associatedObject) throws
			AccessRightsException {
		EntityCache cache = EntityCache.getInstance(user);
		NamedDto objectWithPermissionCheck = cache.get(associatedObject.getTypeId(),
				associatedObject.getId());
		if (objectWithPermissionCheck == null) {
			throw new AccessRightsException(artifactManager.getText(request, "error.access.to.entity.denied",
					"User \"{0}\" has no permission to access {1} with id = {2}", user.getName(),
					artifactManager.getText(request, "document.label", "Document"),
					associatedObject.getId()));
		}
		return chatOpsDao.findChannelsByAssociatedObject(user, associatedObject);
	}

	public List<AssociationDto<?, ?>> findAssociatedObjectsByChannel(HttpServletRequest request, UserDto user, Integer channelId) throws AccessRightsException {
		EntityCache cache = EntityCache.getInstance(user);
		// The cached artifact is cast to ChatOpsChannelDto, so an id that belongs to a different
		// artifact type fails with ClassCastException rather than AccessRightsException.
		ChatOpsChannelDto channel = (ChatOpsChannelDto) cache.getArtifact(channelId);
		if (channel == null) {
			throw new AccessRightsException(artifactManager.getText(request, "error.access.to.entity.denied",
					"User \"{0}\" has no permission to access {1} with id = {2}", user.getName(),
					artifactManager.getText(request, "document.label", "Document"),
					channelId));
		}
		return associationDao.findByItem(user, new ReferenceDto(channel), false);
	}

	/**
	 * An item may hold at most one recorded thread. If one already exists,
	 * IllegalArgumentException names it and nothing is saved, so callers must delete the old
	 * thread id before saving a new one.
	 */
	public void saveThreadIdToTrackerItem(UserDto user, Integer itemId, String threadId) {
		ChatOpsThreadDto existingThread = chatOpsDao.findThreadByItem(itemId);
		if (existingThread != null) {
			throw new IllegalArgumentException("Item " + itemId + " has active thread: " + existingThread.getThreadId());
		}

		ChatOpsThreadDto threadInformation = new ChatOpsThreadDto();
		threadInformation.setUser(user);
		threadInformation.setItemId(itemId);
		threadInformation.setThreadId(threadId);
		chatOpsDao.saveThreadIdToTrackerItem(threadInformation);
	}

	public ChatOpsThreadDto findThreadByItem(Integer itemId) {
		return chatOpsDao.findThreadByItem(itemId);
	}

	/**
	 * A null tracker is ignored, and otherwise thread ids are deleted by the tracker's id.
	 */
	public void deleteThreadIdByTracker(TrackerDto tracker){
		if(tracker != null){
			chatOpsDao.deleteThreadIdByTracker(tracker.getId());
		}
	}
	/**
	 * Null or empty collections are skipped, so the DAO is never called with an empty id list.
	 */
	public void deleteThreadIdByItems(Collection<Integer> itemIds){
		if(itemIds != null && !itemIds.isEmpty()){
			chatOpsDao.deleteThreadIdByItems(itemIds);
		}
	}
}
