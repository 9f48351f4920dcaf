/*
 * Adds chat channel artifacts of type 37 to the generic artifact DAO: setArtifactDao registers
 * this object as an extension, and the artifact DAO then calls its hooks while creating, updating
 * and deleting channel artifacts. Each channel carries an external channel id, which moves between
 * the DTO and the artifact's JSON attributes under the key externalId, is required before create,
 * and cannot change afterwards. The mapping of a channel to its external id is stored in its own
 * table, and links between tracker items and chat threads are kept there too.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.ChatOpsDao;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.ChatOpsChannelDto;
import com.oblavel.codebeamer.persistence.dto.ChatOpsThreadDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyChatOpsChannelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.transaction.TransactionStatus;

public class ChatOpsDaoImpl extends AbstractReferableDaoImpl<ChatOpsChannelDto> implements ChatOpsDao, ArtifactDao.Extension<ChatOpsChannelDto> {

	private static final ChatOpsDaoImpl instance = new ChatOpsDaoImpl();

	private ArtifactDao artifactDao;

	public static ChatOpsDao getInstance() {
		return instance;
	}

	protected ChatOpsDaoImpl() {
		super(EntityCache.ARTIFACT_TYPE, ChatOpsChannelDto.class, ReadOnlyChatOpsChannelDto.class);
	}

	/**
	 * The extension is registered only when a non-null DAO is set; until then artifactDao stays
	 * null.
	 */
	public void setArtifactDao(ArtifactDaoImpl artifactDao) {
		this.artifactDao = artifactDao;
		if (artifactDao != null) {
			artifactDao.registerExtension(this);
		}
	}

	@Override
	protected List<ChatOpsChannelDto> findListByIds(UserDto user, Collection<Integer> objIds) {
		Map<String, Object> params = new HashMap<>();
		// With fewer than 500 ids they are passed as a list parameter; larger sets go into an IN
		// clause built over OBJ.id.
		if (objIds.size() < 500) {
			params.put("channelIds", new ArrayList<Integer>(objIds));
		} else {
			params.put("channelIdInClause", getInClause("OBJ.id", objIds));
		}
		List<ChatOpsChannelDto> channels = findList("findChatOpsChannels", params);
		if (channels != null) {
			for (ChatOpsChannelDto channel : channels) {
				// A channel without a mapped external id falls back to the externalId attribute
				// stored with the artifact.
				if (StringUtils.isBlank(channel.getExternalChannelId())) {
					channel.setExternalChannelId((String) channel.getAttribute("externalId"));
				}
			}
		}
		return channels;
	}

	@Override
	public int getArtifactType() {
		return 37;
	}

	@Override
	public ArtifactDao.Extension<? super ChatOpsChannelDto> getSuperExtension() {
		return null;
	}

	@Override
	public void prepare(ChatOpsChannelDto artifact, BinaryStreamDto content, boolean existing) {
		if (artifact.getProject() == null) {
			throw new IllegalArgumentException("Project is required!");
		}
		if (StringUtils.isBlank(artifact.getExternalChannelId())) {
			throw new IllegalArgumentException("External id is required!");
		}
	}

	@Override
	public void bind(ChatOpsChannelDto channelDto, ObjectNode attributes) {
		if (channelDto != null && attributes != null) {
			// The key is taken out of the attributes, so it is held only in the DTO field; a
			// non-text value is dropped and a blank one becomes null.
			JsonNode externalId = attributes.remove("externalId");
			if (externalId != null && externalId.isTextual()) {
				channelDto.setExternalChannelId(StringUtils.trimToNull(externalId.asText()));
			}
		}
	}

	@Override
	public void addAttributes(ChatOpsChannelDto channelDto, Map<String, Object> attributes) {
		if (channelDto != null && attributes != null) {
			// Writes the trimmed external id back under externalId, or removes the key when it is
			// blank, so the attributes never hold an empty id.
			String externalChannelId = StringUtils.trimToNull(channelDto.getExternalChannelId());
			if (externalChannelId != null) {
				attributes.put("externalId", externalChannelId);
			} else {
				attributes.remove("externalId");
			}
		}
	}

	@Override
	public void create(TransactionStatus transaction, ChatOpsChannelDto channelDto, BinaryStreamDto content) throws Exception {
		create("createChatOpsChannelMapping", channelDto);
	}

	@Override
	public void copy(TransactionStatus transaction, VersionReferenceDto<? extends ChatOpsChannelDto> source,
			ChatOpsChannelDto target) throws Exception {
		// nothing to do:
	}

	@Override
	public void needsNewRevision(ChatOpsChannelDto head, ChatOpsChannelDto channel, List<String> diff) {
		// A changed external id is reported as a difference, although update then rejects that
		// change.
		if (NamedDto.compareString(head.getExternalChannelId(), channel.getExternalChannelId()) != 0) {
			diff.add("externalId");
		}
	}

	@Override
	public void update(TransactionStatus transaction, ChatOpsChannelDto head, ChatOpsChannelDto channel,
			BinaryStreamDto content) throws Exception {
		// The external id is fixed once created; any difference from the head revision fails the
		// update.
		if (NamedDto.compareString(head.getExternalChannelId(), channel.getExternalChannelId()) != 0) {
			throw new IllegalArgumentException("It is not possible to change external id!");
		}
	}

	@Override
	public void remove(TransactionStatus transaction, Collection<Integer> objectIds) throws Exception {
		// nothing to do:
	}

	@Override
	public void restore(TransactionStatus transaction, Collection<Integer> objectIds) throws Exception {
		// nothing to do:
	}

	@Override
	public void delete(TransactionStatus transaction, Collection<Integer> objectIds) throws Exception {
		// Only the channel mapping rows are deleted here; the artifact rows are left to the
		// artifact DAO.
		String in = getInClause("channel_id", objectIds);
		Map<String, Object> param = new HashMap<>();
		param.put("channelIds", in);
		delete("deleteChatOpsChannelMapping", param);
	}

	@Override
	public void removeFromCache(Integer artifactId) {
		// nothing to do:
	}

	@Override
	public List<AccessPermissionDto> prepareAccessPermissions(Integer artifactId,
			List<AccessPermissionDto> accessPermissions, Set<Integer> objectIds) {
		return accessPermissions;
	}

	@Override
	public void getAccessPermissions(Set<Integer> artifactIds,
			Map<Integer, Map<Integer, List<AccessPermissionDto>>> result) {
		// nothing to do:
	}

	@Override
	public ChatOpsChannelDto findChannelByExternalId(UserDto user, String externalId) {
		Map<String, Object> param = new HashMap<>();
		param.put("externalChannelId", externalId);
		ChatOpsChannelDto found = (ChatOpsChannelDto) findFirstObject("findChatOpsChannels", param);
		// The result is returned as the per-user entity cache's put gives it back for the found
		// channel.
		return EntityCache.getInstance(user).put(EntityCache.ARTIFACT_TYPE, found);
	}

	@Override
	public List<ChatOpsChannelDto> findChannelsByAssociatedObject(UserDto user, ReferenceDto associatedObject) {
		Map<String, Object> param = new HashMap<>();
		param.put("associatedObjectId", associatedObject.getId());
		param.put("associatedObjectType", associatedObject.getTypeId());
		List<ChatOpsChannelDto> found = findList("findChatOpsChannelsByAssociatedObject", param);
		return EntityCache.getInstance(user).put(EntityCache.ARTIFACT_TYPE, found);
	}

	@Override
	public List<ChatOpsChannelDto> findChannelsByName(String name) {
		Map<String, Object> param = new HashMap<>();
		// Names are lowercased before matching, so name must not be null.
		param.put("channelName", name.toLowerCase());
		return findList("findChatOpsChannels", param);
	}

	@Override
	public void saveThreadIdToTrackerItem(ChatOpsThreadDto threadInformation) {
		// Both the item id and a non-blank thread id are required; the creation time is set to now
		// before the link is inserted.
		if(threadInformation.getItemId() != null && !StringUtils.isBlank(threadInformation.getThreadId())) {
			threadInformation.setCreatedAt(new Date());
			create("createItemThreadConnection", threadInformation);
		} else {
			throw new IllegalArgumentException("Item id or thread is is null! Item:" + threadInformation.getItemId() + " Thread: " + threadInformation.getThreadId());
		}
	}

	@Override
	public ChatOpsThreadDto findThreadByItem(Integer itemId) {
		Map<String, Object> params = new HashMap<>();

		params.put("itemId", itemId);

		// Returns the first matching thread link for the item, or whatever findFirstObject returns
		// when none exists.
		return (ChatOpsThreadDto) findFirstObject("findThread", params);
	}

	@Override
	public void deleteThreadIdByTracker(Integer trackerId) {
		delete("deleteThreadIdByTracker", trackerId);
	}

	@Override
	public void deleteThreadIdByItems(Collection<Integer> itemIds) {
		Map<String, Object> param = new HashMap<>();
		// The item ids are turned into an IN clause over item_id and sent as one statement
		// parameter.
		param.put("itemIdsClause", getInClause("item_id", itemIds));
		delete("deleteThreadIdByItems", param);
	}
	
}
