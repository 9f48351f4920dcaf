/*
 * Exercises the chat message DAO against a real database through one long create, query, re-create
 * and delete sequence on a single chat. The sequence only works in its written order: prepareDummy
 * must first persist the user, project and chat artifact, then two messages are added one after
 * the other, and the lists, stats and cache identity are checked after each change. Every call
 * shares the DAO fields inherited from AbstractPersistenceTests, and the data written here stays
 * in the database.
 */
package com.oblavel.codebeamer.persistence.test;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ChatMessageDto;
import com.oblavel.codebeamer.persistence.dto.ChatStatsDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.List;

/**
 * chatMessageDao, userDao, projectDao and artifactDao are inherited from AbstractPersistenceTests.
 */
public class ChatMessageDaoTests extends AbstractPersistenceTests {

    /**
     * Create CRUD test
     */
    public void testCrud() {
        List all = chatMessageDao.findAll();
        assertNotNull(all);

        // A null or unknown chat id must give an empty list, not null and not an exception.
        List result = chatMessageDao.findByChatId(null);
        assertNotNull(result);
        assertEquals(0, result.size());

        result = chatMessageDao.findByChatId(new Integer(-1));
        assertNotNull(result);
        assertEquals(0, result.size());

        result = chatMessageDao.findRecentByChatId(new Integer(-1));
        assertNotNull(result);
        assertEquals(0, result.size());

        result = chatMessageDao.findChatStatsByProjectId(new Integer(-1));
        assertNotNull(result);
        assertEquals(0, result.size());

        // The factory message refers to a chat artifact, which refers to a project, which refers
        // to its creator; none of these exist in the database yet.
        ChatMessageDto chatMessage = TestObjectFactory.createChatMessage();
        prepareDummy(chatMessage);

        // The chat now exists but has no messages, so the list must still be empty.
        result = chatMessageDao.findByChatId(chatMessage.getChat().getId());
        assertNotNull(result);
        assertEquals(0, result.size());

        // A null message is expected to be accepted silently.
        chatMessageDao.create(null);

        try {
            // A message with no chat, then one whose chat has no id, are both expected to be
            // rejected by create.
            chatMessageDao.create(new ChatMessageDto());
            fail();
        } catch (Throwable ex) { /* ignore */
        }


        try {
            ChatMessageDto msg = new ChatMessageDto();
            msg.setChat(new ArtifactDto());
            chatMessageDao.create(msg);
            fail();
        } catch (Throwable ex) { /* ignore */
        }


        chatMessageDao.create(chatMessage);

        // test stats
        result = chatMessageDao.findChatStatsByProjectId(chatMessage.getChat().getProject().getId());
        assertNotNull(result);
        // Stats have one row per chat in the project; one message gives total 1 and today 1.
        assertEquals(1, result.size());

        ChatStatsDto stat = (ChatStatsDto) result.get(0);
        assertEquals(stat.getId(), chatMessage.getChat().getId());
        assertEquals(new Integer(1), stat.getTotalPosts());
        assertEquals(new Integer(1), stat.getTodayPosts());


        result = chatMessageDao.findByChatId(chatMessage.getChat().getId());
        assertNotNull(result);
        assertEquals(1, result.size());

        List recentList = chatMessageDao.findRecentByChatId(chatMessage.getChat().getId());
        assertNotNull(result);
        assertEquals(result.size(), recentList.size());

        List result2 = chatMessageDao.findByChatId(chatMessage.getChat().getId());
        // Repeating the same query with nothing changed must return the identical list instance,
        // so findByChatId results are cached.
        assertSame(result, result2);

        ChatMessageDto chatMessage2 = (ChatMessageDto) result.get(0);
        assertBeanEquals(chatMessage, chatMessage2);

        chatMessage2.setMessage("new msg "+TestObjectFactory.getRandomString());
        try
        {
            // Waits over a second so the second message gets a later submittedAt, which the
            // ordering checks below rely on.
            Thread.sleep(1100);
        }
        catch (Exception ignore){}
        // The message loaded back from the DAO is created again with new text, which adds a second
        // row rather than changing the first.
        chatMessageDao.create(chatMessage2);

        List result3 = chatMessageDao.findByChatId(chatMessage.getChat().getId());
        assertNotNull(result3);
        // The create must have dropped the cached list, so a fresh instance comes back.
        assertNotSame(result, result3);
        assertEquals(2, result3.size());

        // Messages come back oldest first: index 0 is the first message, index 1 the second.
        ChatMessageDto chatMessage3 = (ChatMessageDto) result3.get(0);
        assertBeanEquals(chatMessage, chatMessage3);

        ChatMessageDto chatMessage4 = (ChatMessageDto) result3.get(1);
        assertBeanEquals(chatMessage2, chatMessage4);

        assertTrue(chatMessage3.getSubmittedAt().before(chatMessage4.getSubmittedAt()));

        // test stats
        result = chatMessageDao.findChatStatsByProjectId(chatMessage.getChat().getProject().getId());
        assertNotNull(result);
        assertEquals(1, result.size());

        stat = (ChatStatsDto) result.get(0);
        assertNotNull(stat.getName());
        assertTrue(stat.getName().length() > 0);
        assertEquals(stat.getId(), chatMessage.getChat().getId());
        assertEquals(2, stat.getTotalPosts().intValue());
        // After the second create the same chat row shows 2 total and 2 today posts.
        assertEquals(2, stat.getTodayPosts().intValue());

        // Deleting by chat id removes all messages of that chat.
        chatMessageDao.delete(chatMessage.getChat().getId());
        result = chatMessageDao.findByChatId(chatMessage.getChat().getId());
        assertNotNull(result);
        assertEquals(0, result.size());

        recentList = chatMessageDao.findRecentByChatId(chatMessage.getChat().getId());
        assertNotNull(result);
        assertEquals(0, result.size());
    }

    public void testIndexedInClauseLimit() {
        // Deletes a large list of non persistent ids, going through the indexed in clause
        chatMessageDao.delete( TestObjectFactory.getLargeIdList() );
    }

    /**
     * Each object is created before the one that refers to it: creator, then project, then chat
     * artifact; the project creator is then made the message submitter.
     */
    protected void prepareDummy(ChatMessageDto chatMessage) {
        ProjectDto project = chatMessage.getChat().getProject();

        userDao.create(project.getCreatedBy());

        projectDao.create(project);

        artifactDao.create(chatMessage.getChat());

        chatMessage.setSubmitter(project.getCreatedBy());
    }
}
