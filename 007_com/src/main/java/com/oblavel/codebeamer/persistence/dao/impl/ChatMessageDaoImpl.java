package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.ChatMessageDao;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ChatMessageDto;
import com.oblavel.codebeamer.persistence.dto.ChatStatsDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.Restrictions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.displaytag.properties.SortOrderEnum;

/**
 * ChatMessage DAO implementation.
 * The ChatMessage instances are mapped to artifacts.
 *
 * The owner is the submitter.
 * The description holds the message.
 * The creation time records the submission time.
 *
 */
public class ChatMessageDaoImpl extends AbstractDao implements ChatMessageDao {

	private static final Logger log = Logger.getLogger(ChatMessageDaoImpl.class);

	/**
	 * The singleton instance.
	 */
	private static final ChatMessageDaoImpl instance = new ChatMessageDaoImpl();

	public static ChatMessageDao getInstance() {
		return instance;
	}

	private static final Integer MESSAGE_TYPE = 13;

	private ArtifactDao artifactDao;

	public void setArtifactDao(ArtifactDao artifactDao) {
		this.artifactDao = artifactDao;
	}

	@Override
	public void create(ChatMessageDto chatMessage) {
		if (chatMessage == null) {
			// no message? do nothing
			return;
		}
		if (chatMessage.getChat() == null || chatMessage.getChat().getId() == null) {
			throw new IllegalArgumentException("Chat musn't be empty");
		}

		// set the submission time
		chatMessage.setSubmittedAt(new Date());

		// Blank or whitespace-only text creates no artifact, though the submission time is still
		// set on the passed DTO.
		if (StringUtils.isNotBlank(chatMessage.getMessage())) {
			ArtifactDto message = new ArtifactDto();
			message.setTypeId(MESSAGE_TYPE);
			message.setParent(chatMessage.getChat());
			message.setCreatedAt(chatMessage.getSubmittedAt());
			message.setOwner(chatMessage.getSubmitter());
			// The name is the submission time in milliseconds, e.g. "MSG-1700000000000"; two
			// messages stored in the same millisecond get the same name.
			message.setName("MSG-" + chatMessage.getSubmittedAt().getTime());
			message.setDescription(chatMessage.getMessage());
			message.setDescriptionFormat("");

			// create the message artifact
			artifactDao.create(message);
		}
	}

	/**
	 * Removes every artifact under the chat with the message type id; a null id does nothing.
	 */
	@Override
	public void delete(Integer chatId) {
		if (chatId != null) {
			// find the ids of the chat's messages by an SQL condition, then delete them
			List<Integer> messageIds = getSqlSession().selectList("findChildArtifactIds",
					"parent_id = " + chatId + " AND type_Id = " + MESSAGE_TYPE);
			artifactDao.delete(null, messageIds);
		}
	}

	/**
	 * Passes null, so this always returns an empty list.
	 */
	@Override
	public List<ChatMessageDto> findAll() {
		return findByChatId(null);
	}

	@Override
	public List<ChatMessageDto> findByChatId(Integer chatId) {
		// Null chat id yields the empty immutable list, not a query.
		List<ArtifactDto> messages = Collections.emptyList();

		if (chatId != null) {
			messages = artifactDao.findByScopeAndName(null, null, chatId, null, Boolean.FALSE, false,
					Collections.singletonList(MESSAGE_TYPE));
		}
		return narrow(messages);
	}

	@Override
	public List<ChatMessageDto> findRecentByChatId(Integer chatId) {
		// get at most 20 recent messages, newest at first
		Calendar date = DateUtils.truncate(Calendar.getInstance(), Calendar.MINUTE);

		// last 30 minutes rounded to 5 minutes
		date.add(Calendar.MINUTE, -30);
		date.add(Calendar.MINUTE, - (date.get(Calendar.MINUTE) % 5));
		// Newest first comes from the descending id sort in the three-argument lookup.
		return findByChatId(chatId, date.getTime(), 20);
	}

	@Override
	public List<ChatMessageDto> findByChatId(Integer chatId, Date since) {
		// A limit of -1 is passed as the page size to mean no limit.
		return findByChatId(chatId, since, -1);
	}

	@Override
	public List<ChatMessageDto> findByChatId(Integer chatId, Date since, int last) {
		List<ChatMessageDto> result = Collections.emptyList();

		ArtifactDto chat = this.artifactDao.findById(chatId);
		if (chat == null || !chat.isA(4) || chat.getProject() == null) {
			// no chat found or the type is unsupported
			return result;
		}

		// criteria to match the chat msg by the given chat Id
		Criteria criteria = new Criteria();
		criteria.add(Restrictions.eq("OBJ.parent_id", chatId));
		criteria.add(Restrictions.eq("OBJ.type_id", MESSAGE_TYPE));
		if (since != null) {
			// Inclusive lower bound on creation time, which create() sets to the submission time.
			criteria.add(Restrictions.ge("OBJ.created_at", since));
		}
		// artifacts order and limit
		PaginatedDtoList<ArtifactDto> page = new PaginatedDtoList<ArtifactDto>(1, last,
				Collections.EMPTY_LIST, 0);
		// Sorting by descending id is how "most recent" is chosen, so it depends on ids growing
		// with insertion order.
		page.setSortCriterion("id");
		page.setSortDirection(SortOrderEnum.DESCENDING);

		// read messages
		page = artifactDao.findByCriteria(null, chat.getProject().getId(), criteria, page);
		if (page != null) {
			result = narrow(page.getList());
		}

		return result;
	}

	@Override
	public List<ChatStatsDto> findChatStatsByProjectId(Integer projectId) {
		Map<String, Object> params = new HashMap<String, Object>(4);
		params.put("projectId", projectId);
		// The stats query counts today's posts against this date.
		params.put("currentDate", PersistenceUtils.getToday());

		List<ChatStatsDto> found = findList("findChatStats", params);
		if (found != null && found.size() > 0) {
			// load all artifacts in one bulk query
			EntityCache cache = EntityCache.getInstance(null);
			// The bulk load must come before the loop so each getArtifact call below reads from
			// the cache.
			cache.load(EntityCache.ARTIFACT_TYPE, PersistenceUtils.grabIds(new Collection[] {found}));

			// replace the results with the resolved artifacts
			for (ListIterator<ChatStatsDto> it = found.listIterator(); it.hasNext(); ) {
				ChatStatsDto stats = it.next();
				// Replaced in place through the iterator so the list keeps its order and size.
				it.set(new ChatStatsDto(cache.getArtifact(stats), stats.getTodayPosts(), stats.getTotalPosts()));
			}
		}
		return found;
	}

	/**
	 * Convert the list of artifacts to ChatMessage instances.
	 *
	 * @param messages the message artifacts, could be NULL
	 * @return the list of narrowed ChatMessages
	 */
	protected List<ChatMessageDto> narrow(List<ArtifactDto> messages) {
		List<ChatMessageDto> result = Collections.emptyList();
		if (messages != null && messages.size() > 0) {
			result = new ArrayList<ChatMessageDto>(messages.size());
			for (ArtifactDto message: messages) {
				ChatMessageDto chatMessage = new ChatMessageDto();
				chatMessage.setChat(message.getParent());
				chatMessage.setSubmittedAt(message.getCreatedAt());
				chatMessage.setSubmitter(message.getOwner());
				chatMessage.setMessage(message.getDescription());

				result.add(chatMessage);
			}
		}
		return result;
	}

	@Override
	protected Logger getLogger() {
		return log;
	}

}
