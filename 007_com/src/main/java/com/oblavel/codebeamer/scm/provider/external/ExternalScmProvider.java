package com.oblavel.codebeamer.scm.provider.external;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.scm.chain.CommitProcessor;
import com.oblavel.codebeamer.scm.chain.client.ChangeSetInfo;
import com.oblavel.codebeamer.scm.provider.external.dto.ExternalPushObject;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.context.ApplicationContext;

/**
 * Abstract implementation of external SCM POST-handlers.
 * 
 * @param <T> class of SCM-specific webhook DTO. 
 */
public abstract class ExternalScmProvider<T> {

	private static final Logger logger = Logger.getLogger(ExternalScmProvider.class);

	/**
	 * Filled lazily on the first request from the Spring context, then reused for the life of the
	 * class.
	 */
	private static Collection<ExternalScmProvider> implementations = null;
	private static final Object MUTEX = new Object();

	/** Authenticate the incoming request based on the request parameters.
	 * Log the request.
	 * @param request the received HTTP request containing the POST data
	 * @return request wrapper holding the authenticated user, or null if no provider handles the request
	 */
	public static ExternalScmRequestWrapper authenticateByExternalScm(HttpServletRequest request) throws IOException, ExternalScmException {
		ExternalScmRequestWrapper requestWrapper = null;
		// Double-checked lock so the bean lookup runs once; the field is not volatile, so a thread
		// may run the lookup again under the lock.
		if (implementations == null) {
			synchronized (MUTEX) {
				if (implementations == null) {
					ApplicationContext springContext = ControllerUtils.getApplicationContext(request.getServletContext());

					// the dispatcher's context: the providers are beans of the application's (its parent)
					implementations = BeanFactoryUtils.beansOfTypeIncludingAncestors(springContext, ExternalScmProvider.class).values();
				}
			}
		}

		// The first provider that recognises the request handles it; later ones are never asked.
		for (ExternalScmProvider implementation : implementations) {
			SupportedExternalScmProvider provider = implementation.isRelatedRequest(request);

			if (provider == null) {
				continue;
			}

			requestWrapper = new ExternalScmRequestWrapper(request);
			// The push object is read before authentication, so the request is logged even when
			// authentication then throws.
			ExternalPushObject pushObject = implementation.getPushObject(requestWrapper, provider);
			logger.info("Incoming External SCM request: " + buildRequestLogMessage(pushObject, provider));

			// authenticate
			UserDto user = implementation.authenticate(requestWrapper, provider);
			requestWrapper.setUser(user);

			// One request maps to a single provider, so the loop stops after the first match.
			break;
		}

		// Null when no provider recognised the request.
		return requestWrapper;
	}

	private static String buildRequestLogMessage(ExternalPushObject pushObject, SupportedExternalScmProvider provider) {
		StringBuilder sb = new StringBuilder();

		sb.append(" Provider: ").append(provider.name());

		sb.append(" Pusher: ");
		// Pusher and repository may be missing from the payload; the change set URL is appended
		// even when null.
		if (pushObject.getPusher() != null) {
			sb.append(pushObject.getPusher().getName());
		}
		if (pushObject.getRepository() != null) {
			sb.append(" Repository: ").append(pushObject.getRepository().getId())
				.append(" name: ").append(pushObject.getRepository().getName())
				.append(" url: ").append(pushObject.getRepository().getUrl());
		}

		sb.append(" Change Set url: ").append(pushObject.getChangeSetUrl());

		return sb.toString();
	}

	/** Determines whether the incoming request belongs to this provider.
	 * @param request the received HTTP request
	 * @return the provider type handling this request, or null if this provider does not handle it
	 */
	protected abstract SupportedExternalScmProvider isRelatedRequest(HttpServletRequest request);

	 /** Convenience method to authenticate the POST request
	 * @param request the wrapped HTTP request
	 * @param externalScmProvider the provider type of the request
	 * @return The user object of the pusher to authorise the eventual update to commit the new revisions
	 * @throws ExternalScmException if the authentication fails
	 */
	protected abstract UserDto authenticate(ExternalScmRequestWrapper request, SupportedExternalScmProvider externalScmProvider) throws ExternalScmException;

	/**
	 * The adapter for this {@link ExternalScmProvider}-implementation
	 *
	 * @return the adapter
	 */
	protected abstract ExternalScmAdapter getAdapter();

	/**
	 * Store the Changes provided by the ChangeSetInfo.
	 *
	 * @param info the information about the ChangeSets to be stored
	 * @param repositoryDto the durable information about the SCM Repository.
	 * @param request the HttpServletRequest holding the REST request
	 * @param pusher the user who pushed the change
	 * @throws AccessRightsException In case of invalid access rights or other
	 *             error
	 */
	protected void storeChanges(ChangeSetInfo info, ScmRepositoryDto repositoryDto, HttpServletRequest request, UserDto pusher) throws AccessRightsException {
		// Returns before authorization, so an empty push never calls authorize and never throws.
		if (info.getChangesets() == null || info.getChangesets().isEmpty()) {
			logger.warn("Empty push.");
			return;
		}

		// check authorization
		String authMessage = getAdapter().authorize(repositoryDto, pusher);
		// A non-null message means access is denied, and that message is what the exception
		// carries.
		if (authMessage != null) {
			throw new AccessRightsException(authMessage);
		}

		// make sure commit only with tracker item id
		boolean commitOnlyWithTaskId = repositoryDto.isCommitOnlyWithTaskId();
		String taskExpr = Config.getScmTaskIdExpression();

		// filter out changes without tracker item id
		if (commitOnlyWithTaskId && StringUtils.isNotBlank(taskExpr)) {
			// remove changesets that don't have tracker item id
			Set<TrackerItemDto> trackerItems = new TreeSet<>();
			// Removes through the iterator, so the filter changes info's own change set
			// collection.
			Iterator<ScmChangeSetDto> it = info.getChangesets().iterator();

			while (it.hasNext()) {
				ScmChangeSetDto changeset = it.next();

				// trackerItems is shared across the loop and collects ids from every change set.
				if (!getAdapter().parseTrackerItemIds(trackerItems, changeset.getDescription())) {
					logger.warn("Invalid tracker item reference in: " + changeset.getId());
					it.remove();
				}
			}
		}
		
		
		// store changes if there are anything to store
		if (info.getChangesets() != null && !info.getChangesets().isEmpty()) {
			CommitProcessor.getInstance().storeChanges(info, request);
		}
	}

	/** Construct the {@link ExternalPushObject} for the SCM-specific implementation.
	 * @param request the wrapped HTTP request
	 * @param externalScmProvider the provider type parsing the request
	 * @return the {@link ExternalPushObject} for generic handling in this class
	 * @throws IOException if the request cannot be read
	 */
	protected ExternalPushObject getPushObject(ExternalScmRequestWrapper request, SupportedExternalScmProvider externalScmProvider) throws IOException {
		return externalScmProvider.getPushObject(request);
	}
}
