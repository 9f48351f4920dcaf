package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.ChatMessageDto;
import com.oblavel.codebeamer.persistence.dto.ChatStatsDto;

import java.util.Date;
import java.util.List;

/**
 * DAO to access to ChatMessageDto
 */
public interface ChatMessageDao {

	/**
	 * save the chat message to persistence
	 * @param chatMessageDto
	 */
	void create(ChatMessageDto chatMessageDto);

	/**
	 * Removes all messages of the chat with the given id.
	 */
	void delete(Integer chatId);

	/**
	 * find all chat message. No security checking. USE THIS WITH CAUTION !
	 * @return
	 */
	List<ChatMessageDto> findAll();

	/**
	 * find all chat messages based on the chatId
	 * @param chatId
	 * @return
	 */
	List<ChatMessageDto> findByChatId(Integer chatId);

	/**
	 * find all chat messages based on the chatId and from
	 * @param chatId
	 * @param since for diff read
	 * @return
	 */
	List<ChatMessageDto> findByChatId(Integer chatId, final Date since);

	List<ChatMessageDto> findByChatId(Integer chatId, Date since, int last);

	/**
	 * find 1 page of recent chat messages based on the chatId.
	 * @param chatId
	 */
	List<ChatMessageDto> findRecentByChatId(Integer chatId);

	/**
	 * find all chat rooms and the number of participants by projectId
	 * @param projectId
	 * @return
	 */
	List<ChatStatsDto> findChatStatsByProjectId(Integer projectId);
}
