/*
 * For one inbox, builds the two policies the mail poller works with: an evaluator that decides
 * which sender addresses are accepted, and a resolver that maps an address to a user. Both
 * interface methods call init, which rebuilds the pair from the inbox's allowed-emails mode
 * ("all", "all_cb", "project_members") and its extra address list. Each call therefore overwrites
 * what the previous call built. The evaluator that covers all users is cached in static fields and
 * shared by every instance for up to five minutes.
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

public class DefaultUserEmailResolvingStrategy implements IUserEmailResolvingStrategy {

	private static final Logger logger = Logger.getLogger(DefaultUserEmailResolvingStrategy.class);
	
	/**
	 * Cache lifetime in seconds; it is multiplied by 1000 before being compared with millisecond
	 * timestamps.
	 */
	private static long cacheTimeOut = 5 * 60; // 5 minutes

	private static long cacheinitialized = System.currentTimeMillis();
	
	private static AllCbUsersEmailAllowed allCbUserAllowed = null;
	
	/*
	 * INPUTS
	 */
	private InboxDto inbox;
	

	/*
	 * OUTPUTS
	 */
	private IUserEmailResolver userEmailResolver = null;
	
	private IAllowedEmailEvaluator allowedEmailsEvaluator = null;
	
	
	
	public DefaultUserEmailResolvingStrategy(InboxDto inbox) {
		this.inbox = inbox;
	}
	

	/**
	 * Returns the cached evaluator, creating a new one when none exists or when it is older than
	 * 300000 ms. Example: created at t=0, a call at t=300001 ms finds 300001 > 300000, rebuilds
	 * the evaluator and resets the timestamp to 300001.
	 */
	private static AllCbUsersEmailAllowed createAllCbUsersEmailAllowed() {
		long now = System.currentTimeMillis();
		boolean cacheexpired = now - cacheinitialized > cacheTimeOut * 1000;
		
		if (allCbUserAllowed == null || cacheexpired) {
			allCbUserAllowed = new AllCbUsersEmailAllowed();
			cacheinitialized = now;
		}
		return allCbUserAllowed;
	}
	
	/**
	 * Clearing the instance forces the next createAllCbUsersEmailAllowed call to build a new one,
	 * whatever the timestamp says.
	 */
	public static void expireCaches() {
		allCbUserAllowed = null;
	}
	
	/**
	 * Resets both outputs first, so a mode that sets neither leaves them null instead of keeping
	 * values from an earlier call.
	 */
	private void init(IdentifiableDto emailcontext) {
		userEmailResolver = null;
		allowedEmailsEvaluator = null;
		
		Integer projectId = null;
		
		// For a default inbox the project comes from the email context: a ProjectAwareDto gives
		// its project's id (or null if it has no project), and a ProjectDto gives its own id. A
		// null context leaves projectId null. Any other inbox uses its own project.
		if (inbox.isDefaultInbox()) {
			if (emailcontext != null && emailcontext instanceof ProjectAwareDto) {
				ProjectAwareDto prjectAwareContext = (ProjectAwareDto) emailcontext;
				projectId = prjectAwareContext.getProject()!=null ? prjectAwareContext.getProject().getId() : null;
			}
			if (emailcontext instanceof ProjectDto ) {
				projectId = ((ProjectDto) emailcontext).getId();
			}
		} else {
			// inbox is bound to single project.
			projectId = inbox.getProject()!=null ? inbox.getProject().getId() : null;
		}
		
		String allowed_emails = inbox.getAllowedEmails();
		// equals is called on the allowed-emails value, so it must not be null. A value matching
		// none of the three keywords leaves both outputs null unless extra addresses are
		// configured.
		boolean allEmailsAllowed = allowed_emails.equals("all");
		boolean allUsersAllowed = allowed_emails.equals("all_cb");
		boolean allProjectMembersAllowed = allowed_emails.equals("project_members");
		
		if (allEmailsAllowed) {
			allowedEmailsEvaluator = new AllEmailAllowed();
			// In "all" mode the resolver receives the inbox's default user id, while in "all_cb"
			// mode it receives null.
			userEmailResolver = new ScanAllUsersWithDefaultEmailResolver(inbox.getDefaultUserId());
		} else if (allUsersAllowed) {
			allowedEmailsEvaluator = createAllCbUsersEmailAllowed();
			userEmailResolver = new ScanAllUsersWithDefaultEmailResolver(null);
		} else if (allProjectMembersAllowed) {
			// When there is no project, a default inbox falls back to accepting every user's
			// address with no resolver. A project-bound inbox without a project gets neither
			// policy.
			if (projectId!=null) {
				AllProjectMembersAllowed allProjectMembers = new AllProjectMembersAllowed(projectId);
				allowedEmailsEvaluator = allProjectMembers;
				userEmailResolver = new ProjectMembersResolver(projectId);
			} else {
				if (inbox.isDefaultInbox()) {
						// default to allow to scan all users, even if is it a project-dedicated inbox. 
						logger.debug("Allowing all codebeamer-users for project-dependent inbox, " +
							"because we must read all emails to determine which is the related project.");
						allowedEmailsEvaluator = createAllCbUsersEmailAllowed();
						userEmailResolver = null;
				}
			}
		}
		
		String extra_allowed_emails = inbox.getExtraAllowedEmails();
		// A non-blank extra list is OR-combined with the evaluator and chained after the resolver;
		// either of these may still be null at this point. Example: "all_cb" plus a list accepts
		// all users or the listed addresses.
		if (StringUtils.trimToNull(extra_allowed_emails) != null) {
			DelimiterSeparatedEmailListAllowed extra_allowed = new DelimiterSeparatedEmailListAllowed(extra_allowed_emails, inbox.getDefaultUserId());
			allowedEmailsEvaluator = new OrCompositeAllowedEmailEvaluator(allowedEmailsEvaluator, extra_allowed);
	
			userEmailResolver = new ChainEmailResolver(userEmailResolver, extra_allowed);
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug("Email resolving is used for inbox: "+inbox+" is: (allowedEmailsEvaluator = " +
					allowedEmailsEvaluator+", userEmailResolver="+userEmailResolver+")");
		}
		
	}



	@Override
	public IAllowedEmailEvaluator createAllowedEmailEvaluator() {
		// With a null context, a default inbox in "project_members" mode always takes the
		// all-users fallback branch.
		init(null);
		return allowedEmailsEvaluator;
	}



	@Override
	public IUserEmailResolver createUserEmailResolver(IdentifiableDto emailcontext) {
		// Uses the email's resolved context so that project membership can apply. This also
		// replaces any evaluator built earlier on the same instance.
		init(emailcontext);
		return userEmailResolver;
	}



}
