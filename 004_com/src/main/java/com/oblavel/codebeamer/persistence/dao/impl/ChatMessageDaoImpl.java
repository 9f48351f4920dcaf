/*
 * Reads and writes chat messages through named SQL map statements. Messages are created with a
 * server-side submission time and must reference a chat with an ID. Every query method funnels
 * into the three-argument findByChatId, which swaps each message's chat and submitter for
 * instances from EntityCache. Per-project chat statistics are rebuilt the same way around cached
 * artifacts.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.ChatMessageDao;
import com.oblavel.codebeamer.persistence.dto.ChatMessageDto;
import com.oblavel.codebeamer.persistence.dto.ChatStatsDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;

/**
 * DAO for chat messages.
 */
public class ChatMessageDaoImpl extends AbstractDao implements ChatMessageDao {

    private static final Logger log = Logger.getLogger(ChatMessageDaoImpl.class);

    /** the single instance of the ChatMessageDaoImpl class */
    private static ChatMessageDaoImpl instance = new ChatMessageDaoImpl();

    /**
     * Returns the instance of this DAO class.
     */
    public static ChatMessageDao getInstance() {
        return instance;
    }

    /**
     * Creates a chat message.
     * The method will automatically set the {@link ChatMessageDto#setSubmittedAt(Date)} property
     * to the current date.
     */
    public void create(ChatMessageDto chatMessage) {
        // A null message is silently ignored rather than rejected.
        if (chatMessage == null) {
            return;
        }

        // The chat check runs before the timestamp is set, so a rejected message is left
        // unmodified.
        if (chatMessage.getChat() == null || chatMessage.getChat().getId() == null) {
            throw new IllegalArgumentException("Chat musn't be empty");
        }

        // Any submission time set by the caller is overwritten with the current time.
        chatMessage.setSubmittedAt(new Date());
        super.create("createChatMessage", chatMessage);
    }

    public void delete(Integer chatId) {
        if (chatId != null) {
            delete("deleteChatMessage", chatId);
        }
    }

    public void delete(Collection<?> chatIds) {
        // PersistenceUtils.grabIds turns the given collection into IDs, which are deleted as one
        // batch through the same statement as the single delete.
        batch(3, "deleteChatMessage", PersistenceUtils.grabIds(chatIds));
    }

    /**
     * A null chat ID adds no chatId parameter, and findByChatId(Integer) passes a null since and
     * -1 as last, so no filter is applied.
     */
    public List<ChatMessageDto> findAll() {
        return findByChatId(null);
    }

    public List<ChatMessageDto> findByChatId(Integer chatId) {
        return findByChatId(chatId, null);
    }
    public List<ChatMessageDto> findRecentByChatId(Integer chatId) {
        // messages of the last half hour, the start rounded down to a five minute boundary
        Calendar date = DateUtils.truncate(Calendar.getInstance(), Calendar.MINUTE);
        date.add(Calendar.MINUTE, -30);
        // Example: at 10:47:23 truncation gives 10:47:00, minus 30 gives 10:17, and 17 % 5 = 2
        // moves it back to 10:15.
        date.add(Calendar.MINUTE, -(date.get(Calendar.MINUTE)%5));

        return findByChatId(chatId, date.getTime(), 20);
    }

    public List<ChatMessageDto> findByChatId(Integer chatId, Date since) {
        return findByChatId(chatId, since, -1);
    }

    public List<ChatMessageDto> findByChatId(Integer chatId, Date since, int last) {
        // Only non-null filters go into the map, so the statement sees an absent key instead of a
        // null value.
        Map<String,Object> params = new HashMap<String, Object>(4);
        if (chatId != null) {
            params.put("chatId", chatId);
        }
        if (since != null) {
            params.put("since", since);
        }
        List<ChatMessageDto> result = findList("findChatMessage", params, 0, last);
        if (result != null && result.size() > 0) {
            EntityCache cache = EntityCache.getInstance(null);
            for (ChatMessageDto message : result) {
                // Elements are changed in place, so the returned list holds the cached chat and
                // user objects.
                message.setChat(cache.getArtifact(message.getChat()));
                message.setSubmitter(cache.getUser(message.getSubmitter()));
            }
        }
        return result;
    }

    public List<ChatStatsDto> findChatStatsByProjectId(Integer projectId) {
        Map<String,Object> params = new HashMap<String, Object>(4);
        params.put("projectId", projectId);
        // Fixed chat type value and today's date are passed as query parameters.
        params.put("chatType", Integer.valueOf(4));
        params.put("currentDate", PersistenceUtils.getToday());

        List<ChatStatsDto> found = findList("findChatStats", params);
        if (found != null && found.size() > 0) {
            EntityCache cache = EntityCache.getInstance(null);
            // All artifacts are loaded in one call before the loop, so each getArtifact lookup
            // below is served from the cache.
            cache.load(EntityCache.ARTIFACT_TYPE, PersistenceUtils.grabIds(found));
            for (ListIterator<ChatStatsDto> it = found.listIterator(); it.hasNext();) {
                ChatStatsDto stats = it.next();
                // ListIterator.set replaces each entry with a new DTO that holds the cached
                // artifact and copies both post counts.
                it.set(new ChatStatsDto(cache.getArtifact(stats), stats.getTodayPosts(), stats.getTotalPosts()));
            }
        }
        return found;
    }

    @Override
    protected Logger getLogger() {
        return log;
    }
}
