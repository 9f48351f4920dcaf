/*
 * Builds an HTML span that marks a document as subscribed and/or locked, using labels resolved for
 * the request's locale settings.
 */
package com.oblavel.codebeamer.ui.view;

import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.persistence.dto.SubscriptionDto;

import javax.servlet.http.HttpServletRequest;

/**
 * A class to render subscription and lock for documents, the views 
 */
public class SubscriptionAndLockRenderer {
	
	public static String render(SubscriptionDto subscription, ArtifactManager.LockInfo lock, HttpServletRequest request) {
		
		StringBuilder builder = new StringBuilder("<span class=\"subscriptionandlock\">");
		SimpleMessageResolver resolver = SimpleMessageResolver.getInstance(request);

		// The subscribed label appears only when write events are subscribed, falling back to
		// "Subscribed" if no message is found.
		if (subscription != null && subscription.getWriteEventSetting().isSubscribed()) {
			builder.append(resolver.getMessage("document.subscribed.label", "Subscribed"));
		}

    	// Any non-null lock adds the label without inspecting its details.
    	if (lock != null) {
    		builder.append(resolver.getMessage("document.locked.label") + " ");
    	}
    	// With neither condition met, an empty span is returned.
    	builder.append("</span>");
    	
		return builder.toString();
	}
	
}
