/*
 * Emails a forum's subscribers when a post is created; update and delete events do nothing.
 * sendNotificationEmail gets recipients from getSubscribers and removes the originator. It then
 * reloads the post and its forum and, when the forum has an inbox address, uses that address as
 * the sender. Finally it hands a Velocity context holding the post to EmailNotifications.
 * getSubscribers turns subscriptions into users either by project role or by direct user
 * reference.
 */
package com.oblavel.codebeamer.event.impl;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.ForumPostListener;
import com.oblavel.codebeamer.event.util.EmailNotifications;
import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.persistence.dao.ForumDao;
import com.oblavel.codebeamer.persistence.dao.ForumPostDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.ForumDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.ForumPostDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.UserDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ForumDto;
import com.oblavel.codebeamer.persistence.dto.ForumNotificationDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;

/**
 * Default listener to forum post events.
 */
public class DefaultForumPostListener extends Properties implements ForumPostListener {

    protected static final Logger log = Logger.getLogger(DefaultForumPostListener.class);

    private static final UserDao userDao = UserDaoImpl.getInstance();
    private static final ForumDao forumDao = ForumDaoImpl.getInstance();
    private static final ForumPostDao forumPostDao = ForumPostDaoImpl.getInstance();

    public void forumPostCreated(BaseEvent<ForumPostDto, Void, Void> event) throws VetoException {
        // Only the post-event sends mail; the pre-operation call returns at once.
        if (event.isPreEvent()) {
            return;
        }

        ForumPostDto post = event.getSource();

        log.debug("Forum post created: " + post);

        sendNotificationEmail(event.getUser(), "forum_post_created_notification_script.groovy",
                              "forum_post_created_notification_email_subject.vm",
                              "forum_post_created_notification_email_body.vm", post);
    }

    public void forumPostUpdated(BaseEvent<ForumPostDto, ForumPostDto, Void> event) throws VetoException {
    }

    public void forumPostDeleted(BaseEvent<ForumPostDto, Void, Void> event) throws VetoException {
    }


    protected void sendNotificationEmail(UserDto originator, String scriptFilename,
                                         String subjectTemplateFilename, String bodyTemplateFilename, ForumPostDto post) {

        // The returned set is either the shared immutable empty set or a fresh HashSet; the remove
        // below only runs when it is non-empty.
        Set<UserDto> to = getSubscribers(post.getForum());
        if (to.size() > 0) {
            // don't notify the originator
            to.remove(originator);

            if (to.size() > 0) {
                // The post is reloaded by id and replaces the parameter, and the forum is then
                // loaded by the reloaded post's forum id.
                post = forumPostDao.findById(post.getId());
                ForumDto forum = forumDao.findById(post.getForum().getId());

                if (StringUtils.isNotBlank(forum.getInboxEmail())) {
                    try {
                        // use InboxEmail as the from address
                        originator = (UserDto) BeanUtils.cloneBean(originator);
                        originator.setEmail(forum.getInboxEmail());
                    } catch (Throwable ex) {
                        // ignored
                    }
                }

                VelocityContext context = new VelocityContext();
                // Add the forum post to the velocity context
                context.put("forumPost", post);

                EmailNotifications.getInstance()
                    .sendNotificationEmails(originator, to, scriptFilename, subjectTemplateFilename, bodyTemplateFilename,
                                            context, ReferenceDto.of(post), false);
            }
        }
    }


    /**
     * Returns Collections.emptySet() when the forum or its id is null or there are no
     * subscriptions, otherwise a new HashSet that the caller modifies.
     */
    public static Set<UserDto> getSubscribers(ForumDto forum) {
        Set<UserDto> subscribers = Collections.emptySet();

        if (forum != null && forum.getId() != null) {
            // Asks for a one-element id list and takes this forum's entry from the returned map; a
            // missing entry counts as no subscriptions.
            List<ForumNotificationDto> subscriptions = (List) forumDao.findForumNotifications(Collections.singletonList(forum.getId()), null, null).get(forum.getId());
            // calculate subscribers: targeted users and members
            if (subscriptions != null && subscriptions.size() > 0) {
                // check if notifications go only to project members
                boolean onlyMembers = Config.isNotificationMailsOnlyToProjectMembers();

                // A HashSet merges users reached through several subscriptions, so a user matched
                // by two roles appears once.
                subscribers = new HashSet<UserDto>();
                // iterate over the subscriptions
                for (ForumNotificationDto subscription : subscriptions) {
                    // if the role is set get all users that belong to the role and the project
                    if (subscription.getRole() != null) {
                        // Role subscriptions add nobody when the forum has no project id; the
                        // config flag is passed inverted as the last argument of the role query.
                        if (forum.getProject() != null && forum.getProject().getId() != null) {
                            subscribers.addAll(userDao.findByProjectIdAndRoles(null, forum.getProject().getId(),
                                                                               PersistenceUtils.createSingleItemList(subscription.getRole()),
                                                                               !onlyMembers));
                        }
                    }
                    // if the user is only set add to the list of subscribers
                    else if (subscription.getUser() != null) {
                        // Because of the else-if, a subscription with both a role and a user is
                        // resolved only by role; direct users are reloaded by id.
                        subscribers.add(userDao.findById(subscription.getUser().getId()));
                    }
                }
            }
        }
        return subscribers;
    }
}
