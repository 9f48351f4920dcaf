/*
 * Holds a SubscriptionDto for an entity and a hideUnsubscribed setting for a subscription info
 * tag, and returns the constant wrapper JSP path.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.persistence.dto.SubscriptionDto;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

public class SubscriptionInfoWrapper extends TagFileWrapperBean implements TagFileWrapper {

	public SubscriptionDto	entitySubscription;
	public String			hideUnsubscribed;

	@Override
	public String getJSPWrapper() {
		return "/gen/tagwrappers/ui/subscriptionInfo_wrapper.jsp";
	}

}
