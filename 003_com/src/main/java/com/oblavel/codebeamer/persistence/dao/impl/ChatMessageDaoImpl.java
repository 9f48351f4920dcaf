/*
 * Reads and writes chat messages through named SQL statements on the shared DAO base, using one
 * shared instance. Creation stamps the submit time and requires a chat with an id. Deletion
 * removes all messages of the given chats through an IN clause on chat_id. Every find path ends in
 * findByChatId, which takes an optional since date and row limit and returns the list sorted. A
 * stats query takes a project, a fixed chat type and today's date.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.ChatMessageDao;
import com.oblavel.codebeamer.persistence.dto.ChatMessageDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;

public class ChatMessageDaoImpl extends AbstractDao implements ChatMessageDao {
    private static final Logger log = Logger.getLogger(ChatMessageDaoImpl.class);

    private static ChatMessageDaoImpl instance = new ChatMessageDaoImpl();

    /**
     * get the ChatMessageDao singleton
     */
    public static ChatMessageDao getInstance() {
        return instance;
    }

    /**
     * {@inheritDoc}
     */
    public void create(ChatMessageDto chatMessage) {
        // A null message is ignored. For a valid message, submittedAt is always overwritten with
        // the current time before the insert.
        if (chatMessage == null) {
            return;
        }
        if (chatMessage.getChat() == null || chatMessage.getChat().getId() == null) {
            // Chat musn't be empty
            throw new IllegalArgumentException("Chat musn't be empty");
        }
        chatMessage.setSubmittedAt(new Date());
        super.create("createChatMessage", chatMessage);
    }

    /**
     * {@inheritDoc}
     */
    public void delete(Integer chatId) {
        if (chatId == null) {
            return;
        }
        // The single id is wrapped in a list, so both delete paths share the IN clause builder.
        List list = new ArrayList();
        list.add(chatId);
        delete(list);
    }

    /**
     * {@inheritDoc}
     */
    public void delete(List chatIds) {
        // A null or empty id list returns early, so no delete runs with an empty id set. Rows
        // match on chat_id, so these ids select chats, not single messages.
        chatIds = PersistenceUtils.grabIds(chatIds);
        if (chatIds == null || chatIds.isEmpty()) {
            return;
        }

        super.delete("deleteChatMessage", DatabaseProviderFactory.getProvider().getInClause("chat_id", chatIds));
    }

    /**
     * {@inheritDoc}
     */
    public List findAll() {
        // Passes a null chat id, and findByChatId returns an empty list for null.
        return findByChatId(null);
    }

    /* (non-Javadoc)
     * @see com.oblavel.codebeamer.persistence.dao.ChatMessageDao#findByChatId(java.lang.Integer)
     */
    public List findByChatId(Integer chatId) {
        return findByChatId(chatId, null);
    }

    //get the recent messages on this chat = at most 20 messages since 30-35 minutes ago
    public List findRecentByChatId(Integer chatId) {
        Calendar date = DateUtils.truncate(Calendar.getInstance(), Calendar.MINUTE);
        date.add(Calendar.MINUTE, -30);
        // Rounds down to a multiple of five minutes. Example: at 10:47:30, truncation gives 10:47,
        // minus 30 gives 10:17, and minus 17 % 5 = 2 gives 10:15.
        date.add(Calendar.MINUTE, -(date.get(Calendar.MINUTE) % 5));

        return findByChatId(chatId, date.getTime(), 20);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public List findByChatId(Integer chatId, Date since) {
        return findByChatId(chatId, since, -1);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public List findByChatId(Integer chatId, Date since, int last) {
        // A null chat id returns an empty list without querying.
        if (chatId == null) {
            return Collections.emptyList();
        }

        Map params = new HashMap();
        params.put("chatId", chatId);

        if (since != null) {
            params.put("since", since);
        }
        // The limit is passed to findList with offset 0; the two-argument overload passes -1. The
        // result is sorted by its natural ordering, so the elements must be Comparable.
        List result = super.findList("findChatMessage", params, 0, last);
        Collections.sort(result);
        return result;
    }

    public List findChatStatsByProjectId(Integer projectId) {
        // The project id is passed as given, even when null, together with chat type 4 and today's
        // date.
        Map params = new HashMap();
        params.put("projectId", projectId);
        params.put("chatType", new Integer(4));
        params.put("currentDate", PersistenceUtils.getToday());
        return super.findList("findChatStats", params);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Logger getLogger() {
        return log;
    }
}
