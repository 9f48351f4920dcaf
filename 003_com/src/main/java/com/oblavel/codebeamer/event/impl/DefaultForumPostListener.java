package com.oblavel.codebeamer.event.impl;

import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.ForumPostListener;
import com.oblavel.codebeamer.event.util.EmailContext;
import com.oblavel.codebeamer.event.util.ListenerUtils;
import com.oblavel.codebeamer.persistence.dao.ForumDao;
import com.oblavel.codebeamer.persistence.dao.ForumPostDao;
import com.oblavel.codebeamer.persistence.dao.impl.ForumDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.ForumPostDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ForumDto;
import com.oblavel.codebeamer.persistence.dto.ForumNotificationDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;

/**
 * Event listener implementation for discussion forum.
 * 
 */
public class DefaultForumPostListener extends Properties implements ForumPostListener {

    /**
     * The Common Logging instance used by this class.
     */
    protected static final Logger log = Logger.getLogger(DefaultForumPostListener.class);

	/**
	 * The forum data access object implementation.
	 */
	private static final ForumDao forumDao = ForumDaoImpl.getInstance();

	/**
	 * The forum post data access object implementation.
	 */
	private static final ForumPostDao forumPostDao = ForumPostDaoImpl.getInstance();

    /**
     * {@inheritDoc}
     */
    @Override
    public void identifiableCreated(BaseEvent event) {
	    if (event.isPreEvent()) {
		    return;
	    }

	    ForumPostDto post = (ForumPostDto) event.getSource();

        log.debug("Forum post created: " + post);

        sendNotificationEmail(event.getUser(),
                "forum_post_created_notification_script.groovy",
                "forum_post_created_notification_email_subject.vm",
                "forum_post_created_notification_email_body.vm",
                post);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void identifiableUpdated(BaseEvent event) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void identifiableDeleted(BaseEvent event) {
    }

	/**
	 * Sends proper notification email according to the parameters.
	 *
	 * @param originator
	 *            the user who triggered the operation.
	 * @param scriptFilename
	 *            the filename of the Velocity model script. It is used to
	 *            populate the context, if available.
	 * @param subjectTemplateFilename
	 *            the filename of the Velocity template for the subject.
	 * @param bodyTemplateFilename
	 *            the filename of the Velocity template for the body.
	 * @param post
	 *            the created forum post.
	 */
    protected void sendNotificationEmail(UserDto originator, String scriptFilename,
            String subjectTemplateFilename, String bodyTemplateFilename, ForumPostDto post) {
	    // The originator is left out, so a poster is never mailed about their own post.
	    Set<UserDto> to = collectSubscribers(post.getForum().getId(), originator);

	    if (!to.isEmpty()) {
		    // The post and its forum are reloaded only after recipients exist, which avoids
		    // database reads when nobody subscribes.
		    post = forumPostDao.findById(post.getId());
		    ForumDto forum = forumDao.findById(post.getForum().getId());

		    // set the from email to be the inbox email address, if available
		    if (StringUtils.isNotBlank(forum.getInboxEmail())) {
			    try {
				    // The originator is cloned before the email is changed, so the caller's user
				    // object keeps its real address.
				    originator = (UserDto) BeanUtils.cloneBean(originator);
				    originator.setEmail(forum.getInboxEmail());
			    } catch (Throwable t) {
			    	// it can fail - do nothing
			    }
		    }

		    VelocityContext context = new VelocityContext();
		    context.put("forumPost", post);

		    ListenerUtils.sendNotificationEmails(originator, to, scriptFilename, subjectTemplateFilename,
		        bodyTemplateFilename, context, new EmailContext(post), false);
	    }
    }

    /**
     * Collects the set of notification subscribers that will get the
     * notification, except the originator.
     *
     * @param forumId
     *            the notified discussion board id.
     * @param orig
     *            the originator of the action.
     * @return the set of notification subscribers that will get the
     *         notification.
     */
    protected static Set collectSubscribers(Integer forumId, UserDto orig) {
        // A HashSet relies on UserDto equality, so duplicate subscriptions of one user yield a
        // single mail.
        Set<UserDto> to = new HashSet<UserDto>();

        List<ForumNotificationDto> users = forumDao.findNotificationConfig(forumId);

        for (ForumNotificationDto notif : users) {
            UserDto user = notif.getUser();
            // This throws a NullPointerException if a notification entry has no user; orig may be
            // null.
            if (!user.equals(orig)) {
            	to.add(user);
            }
        }

        return to;
    }
}
