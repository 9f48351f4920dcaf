package com.oblavel.codebeamer.event.test;

import com.oblavel.codebeamer.manager.TrackerItemNotificationManager.NotificationReason;
import com.oblavel.codebeamer.manager.TrackerItemNotificationManager.NotificationReasonsMap;
import com.oblavel.codebeamer.manager.test.AbstractManagerTests;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.velocity.VelocityContext;

/**
 * Checks the sentences that the trackerItemReason Velocity macro renders for each notification
 * reason a recipient can have.
 */
public class TrackerItemNotificationEmailContentTest extends AbstractManagerTests {
    private VelocityContext ctx;
	private UserDto user;
	private TrackerItemDto trackerItem;
	private TemplateRenderer templateRenderer = TemplateRenderer.getInstance();
	
    @Override
    protected void onSetUp() throws Exception {
        super.onSetUp();
        
        ctx = new VelocityContext();
        
        trackerItem = findPopulatedTrackerItem();
        // Assumes the populated project has at least one member other than the submitter;
        // otherwise next() throws NoSuchElementException.
        Set<UserDto> users = new HashSet<>(findPopulatedProjectMembers());
        // --- the recipient is a user who didn't submit the item;
        //     the submitter is used later to test "submitted by you"
        users.remove(trackerItem.getSubmitter());
        user = users.iterator().next();
    
        ctx.put("trackerItem", trackerItem);
        ctx.put("recipient", user);
    }
    
    public static Set<NotificationReason> createSet(NotificationReason[] reason) {
        return new HashSet<NotificationReason>(Arrays.asList(reason));
    }
    
    public void testReasonRendering() {
    	String template = "#trackerItemReason( ${trackerItem} )";
    	
    	// The reasons map is put into the context once and then changed in place, so every render
    	// below sees its current state.
    	NotificationReasonsMap reasons = new NotificationReasonsMap();
    	ctx.put("notificationReasons", reasons);
    	String rendered = null;
    	
		// --- no users are associated with item
    	rendered = templateRenderer.render(template, ctx);
    	// With an empty map the macro must still render something instead of failing.
    	assertNotNull(rendered);
        
    	// --- item submitted by recipient
    	ctx.put("recipient", trackerItem.getSubmitter());
    	rendered = templateRenderer.render(template, ctx);
    	assertContains(rendered, "submitted by you");
    	// The recipient is set back before the next steps, which expect a recipient who did not
    	// submit the item.
    	ctx.put("recipient", user);
    	
    	// --- item assigned to recipient
    	reasons.put(user, createSet(new NotificationReason[]{ NotificationReason.ASSIGNED_TO_USER }));
    	rendered = templateRenderer.render(template, ctx);
    	assertContains(rendered, "assigned to you");

    	// --- item assigned to recipient and other user/group
    	reasons.put(trackerItem.getSubmitter(), createSet(new NotificationReason[]{ NotificationReason.ASSIGNED_TO_USER }));
    	rendered = templateRenderer.render(template, ctx);
    	assertContains(rendered, "assigned to you and some other users");
    	
    	// --- item assigned to role of recipient
    	reasons.put(user, createSet(new NotificationReason[]{ NotificationReason.ASSIGNED_TO_ROLE }));
    	rendered = templateRenderer.render(template, ctx);
    	assertContains(rendered, "assigned to your role");

    	// --- item supervised by user recipient
    	reasons.put(user, createSet(new NotificationReason[]{ NotificationReason.OWNER_AS_USER }));
    	rendered = templateRenderer.render(template, ctx);
    	assertContains(rendered, "supervised by you");
    	
    	// --- item supervised by a role of recipient
    	reasons.put(user, createSet(new NotificationReason[]{ NotificationReason.OWNER_AS_ROLE }));
    	rendered = templateRenderer.render(template, ctx);
    	// Role ownership uses the same text as direct ownership.
    	assertContains(rendered, "supervised by you");
    	
    	// --- item subscribed by recipient
    	reasons.put(user, createSet(new NotificationReason[]{ NotificationReason.SUBSCRIBED_BY_USER }));
    	rendered = templateRenderer.render(template, ctx);
    	assertContains(rendered, "you have subscribed");

    	// --- item subscribed by a role of recipient
    	reasons.put(user, createSet(new NotificationReason[]{ NotificationReason.SUBSCRIBED_BY_ROLE }));
    	rendered = templateRenderer.render(template, ctx);
    	// Role subscription uses the same text as direct subscription.
    	assertContains(rendered, "you have subscribed");

    	// --- item notification have multiple reasons to be posted; use assigned to role...
    	reasons.put(user, createSet(new NotificationReason[]{ 
    			NotificationReason.ASSIGNED_TO_ROLE,
    			NotificationReason.OWNER_AS_USER,
    			NotificationReason.SUBSCRIBED_BY_USER }));
    	rendered = templateRenderer.render(template, ctx);
    	// When reasons are combined, the assigned-to-role text is the one expected.
    	assertContains(rendered, "assigned to your role");
    }
    
}
