/*
 * Builds, for one inbox, two helpers: one decides which sender addresses may post, the other maps
 * an address to a user. Both public factory methods call init. init rebuilds both fields from the
 * inbox's allowed-emails setting and the project chosen by findWhichProjectId, then widens them
 * with the inbox's extra address list if one is set. The all_cb evaluator is held in a static
 * cache, rebuilt after cacheTimeOut seconds or after expireCaches.
 */
package com.oblavel.codebeamer.inbox;

import com.oblavel.codebeamer.inbox.allowedemails.AllCbUsersEmailAllowed;
import com.oblavel.codebeamer.inbox.allowedemails.AllEmailAllowed;
import com.oblavel.codebeamer.inbox.allowedemails.AllProjectMembersAllowed;
import com.oblavel.codebeamer.inbox.allowedemails.DelimiterSeparatedEmailListAllowed;
import com.oblavel.codebeamer.inbox.allowedemails.IAllowedEmailEvaluator;
import com.oblavel.codebeamer.inbox.allowedemails.OrCompositeAllowedEmailEvaluator;
import com.oblavel.codebeamer.inbox.emailresolver.ChainEmailResolver;
import com.oblavel.codebeamer.inbox.emailresolver.IUserEmailResolver;
import com.oblavel.codebeamer.inbox.emailresolver.ProjectMembersResolver;
import com.oblavel.codebeamer.inbox.emailresolver.ScanAllUsersWithDefaultEmailResolver;
import com.oblavel.codebeamer.persistence.dto.InboxDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This determines whether an {@link InboxDto} allows an arbitrary user,
 * or only users from the related project, to send emails
 *  and also which email address will be answered for which user. 
 */
public class DefaultUserEmailResolvingStrategy implements IUserEmailResolvingStrategy{
	private static final Logger logger = Logger.getLogger(DefaultUserEmailResolvingStrategy.class);
	/**
	 * Seconds; multiplied by 1000 before comparing with a millisecond difference.
	 */
	private static long cacheTimeOut = 300; //cache time-out is 5 minutes by default.
	private static long cacheinitialized = System.currentTimeMillis(); //when cache initialized
	private static AllCbUsersEmailAllowed allCbUserAllowed = null;
	
	private InboxDto 				inbox;
	private IUserEmailResolver 		userEmailResolver = null;
	private IAllowedEmailEvaluator 	allowedEmailsEvaluator = null;
	
	public DefaultUserEmailResolvingStrategy(InboxDto inbox) {
		this.inbox = inbox;
	}
	
	//necessary for caching, because in this case it may not be needed to rescan all Users.
	private static AllCbUsersEmailAllowed createAllCbUsersEmailAllowed() {
		long now = System.currentTimeMillis();
		// With the cache built at 0 ms, a call at 300001 ms exceeds 300 * 1000 and builds a new
		// instance, while a call at 300000 ms reuses the old one.
		boolean cacheexpired = (now - cacheinitialized > cacheTimeOut * 1000); 
		if (allCbUserAllowed == null || cacheexpired) {
			allCbUserAllowed = new AllCbUsersEmailAllowed(); 
			cacheinitialized = now;
		}
		return allCbUserAllowed;
	}
	
	public static void expireCaches() {
		// Dropping the instance makes the next createAllCbUsersEmailAllowed call rebuild it
		// whatever its age.
		allCbUserAllowed = null;
	}
	
	private void init(IdentifiableDto emailcontext) {
		// Both fields are reset, so a setting that matches no branch leaves them null rather than
		// keeping objects from an earlier call.
		userEmailResolver = null;
		allowedEmailsEvaluator = null;
		
		//Which projectId is associated with this mail. 
		Integer projectId = findWhichProjectId(emailcontext);
		String allowed_emails = inbox.getAllowedEmails();
		// The setting must not be null, since equals is called on it. Any value other than these
		// three selects no branch.
		boolean allEmailsAllowed = allowed_emails.equals("all");
		boolean allUsersAllowed = allowed_emails.equals("all_cb");
		boolean allProjectMembersAllowed = allowed_emails.equals("project_members");
		
		if (allEmailsAllowed) {
			allowedEmailsEvaluator = new AllEmailAllowed();
			userEmailResolver = new ScanAllUsersWithDefaultEmailResolver( inbox.getDefaultUserId() );
		} else if (allUsersAllowed) {
			allowedEmailsEvaluator = createAllCbUsersEmailAllowed();
			userEmailResolver = new ScanAllUsersWithDefaultEmailResolver( null );
		} else if (allProjectMembersAllowed) {
			if (projectId != null) {
				AllProjectMembersAllowed allProjectMembers = new AllProjectMembersAllowed(projectId);
				allowedEmailsEvaluator = allProjectMembers;
				userEmailResolver = new ProjectMembersResolver(projectId); 	
			} else if (inbox.isDefaultInbox()) {
				//Even if project membership is required, we cannot reject a message, 
				//because we do not know which project it belongs to.
				logger.debug("Allowing all codebeamer-users for project-dependent inbox, because we must read all emails to determine which is the related project.");
				allowedEmailsEvaluator = createAllCbUsersEmailAllowed();
				userEmailResolver = null;
			}
		}
		
		//then in order to broaden, accept a list of extra emails.
		String extra_allowed_emails = inbox.getExtraAllowedEmails();
		if (StringUtils.trimToNull(extra_allowed_emails) != null) {
			DelimiterSeparatedEmailListAllowed extra_allowed = new DelimiterSeparatedEmailListAllowed( extra_allowed_emails, inbox.getDefaultUserId() );
			// The extra list only widens the base choice: an address passes if either evaluator
			// accepts it. The resolver chain puts the base resolver before the list, which is
			// built with the inbox's default user id. The base parts may be null at this point.
			allowedEmailsEvaluator = new OrCompositeAllowedEmailEvaluator( allowedEmailsEvaluator, extra_allowed );
			userEmailResolver = new ChainEmailResolver(userEmailResolver, extra_allowed);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Email resolving is used for inbox: " + inbox + " is: (allowedEmailsEvaluator = " + allowedEmailsEvaluator + ", userEmailResolver="+userEmailResolver+")");
		}
	}
	
	private Integer findWhichProjectId(IdentifiableDto emailcontext) {
		Integer projectId = null;
		if (inbox.isDefaultInbox()) {
			if (emailcontext != null && (emailcontext instanceof ProjectAwareDto)) {
				ProjectAwareDto projectAwareContext = (ProjectAwareDto) emailcontext;
				projectId = projectAwareContext.getProject() != null ? projectAwareContext.getProject().getId() : null;
			}
			// A ProjectDto context is its own project and overrides any id found above.
			if (emailcontext instanceof ProjectDto) {
				projectId = ((ProjectDto) emailcontext).getId();
			}
		} else {
			// Non-default inboxes ignore the context and always use their own project.
			projectId = inbox.getProject()!= null ? inbox.getProject().getId() : null ;
		}
		return projectId;
	}
	
	@Override
	public IAllowedEmailEvaluator createAllowedEmailEvaluator() {
		// With no context, a default inbox has no project, so a project_members setting there
		// yields the all_cb evaluator. A non-default inbox still uses its own project.
		init(null);
		return allowedEmailsEvaluator;
	}

	@Override
	public IUserEmailResolver createUserEmailResolver(IdentifiableDto emailcontext) {
		// Each call overwrites the shared fields, so the returned resolver depends only on this
		// call's context.
		init(emailcontext);
		return userEmailResolver;
	}

}
