/*
 * Holds everything needed to render one notification: the activity (when, by whom, what type, on
 * which target), the Groovy script and the subject and body template file names, the Velocity
 * context, an optional subject post-processor, an image reference resolver and a flag for allowing
 * images. NotificationRenderer reads these, runs the script against the context, then renders both
 * templates and applies the post-processor. The file name and context setters return this so they
 * can be chained, and those fields are also public for direct access. Cloning is shallow, so a
 * copy shares the same activity, context and post-processor.
 */
package com.oblavel.codebeamer.event.util;

import com.google.common.base.Function;
import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.persistence.dto.ActivityLogEntryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.wiki.ReferenceElement;
import com.oblavel.codebeamer.wiki.plugins.recentactivities.Activity;

import java.util.Date;

import org.apache.velocity.VelocityContext;

/**
 * Represents a notification prior rendering
 */

public class NotificationContext<T extends IdentifiableDto> implements Cloneable {

	/**
     * Activity that will be translated to notification
     */
    private Activity<T> activity = new Activity<T>(new Date(), (UserDto)null, null, (T)null);

    /** the groovy script to be executed right before the rendering */
    public String scriptFilename;

    /** subject template file name */
    public String subjectTemplateFilename;

    /** body template file name */
    public String bodyTemplateFilename;

	/** velocity context for the rendering process */
    public VelocityContext context = new VelocityContext();

    /** generic subject post processor */
    private Function<String, String> subjectPostProcessor = null;

    /**
     * Null unless set; NotificationRenderer installs it on the wiki context only when non-null.
     */
    private ReferenceElement.IReferenceNotFoundRenderer imageReferenceResolver;

    /**
     * False by default, in which case NotificationRenderer rewrites the image tags of the rendered
     * body.
     */
    private boolean allowImages;

    /**
     * Keeps the default activity: current time with null user, type and target.
     */
    public NotificationContext() {
    }

    public NotificationContext(Date happened, UserDto madeBy, ActivityLogEntryDto.Type type, T target) {
    	this.activity = new Activity<T>(happened, madeBy, type, target);
    }

    /**
     * Takes the user and source from the event, stamps the current time and leaves the activity
     * type null.
     */
    public NotificationContext(BaseEvent<? extends T, ?, ?> event) {
        this(new Date(), event.getUser(), null, event.getSource());
    }

    public Activity<T> getActivity() {
        return activity;
    }

    public void setActivity(Activity<T> activity) {
        this.activity = activity;
    }

    public String getScriptFilename() {
        return scriptFilename;
    }

    /**
     * Returns this so setup can be chained, e.g. new
     * NotificationContext(event).setScriptFilename(a).setBodyTemplateFilename(b).
     */
    public NotificationContext<T> setScriptFilename(String scriptFilename) {
        this.scriptFilename = scriptFilename;
        return this;
    }

    public String getSubjectTemplateFilename() {
        return subjectTemplateFilename;
    }

    public NotificationContext<T> setSubjectTemplateFilename(String subjectTemplateFilename) {
        this.subjectTemplateFilename = subjectTemplateFilename;
        return this;
    }

    public String getBodyTemplateFilename() {
        return bodyTemplateFilename;
    }

    public NotificationContext<T> setBodyTemplateFilename(String bodyTemplateFilename) {
        this.bodyTemplateFilename = bodyTemplateFilename;
        return this;
    }

    public VelocityContext getContext() {
        return context;
    }

    /**
     * Replacing the context drops every value put into the previous one.
     */
    public NotificationContext<T> setContext(VelocityContext context) {
        this.context = context;
        return this;
    }

    public Function<String, String> getSubjectPostProcessor() {
    	return this.subjectPostProcessor;
    }

    /**
     * Null means NotificationRenderer uses the rendered subject unchanged.
     */
    public void setSubjectPostProcessor(Function<String, String> subjectPostProcessor) {
    	this.subjectPostProcessor = subjectPostProcessor;
    }

    /**
     * Object.clone copies fields shallowly: the clone shares the VelocityContext, so values put
     * into one copy's context show up in the other.
     */
    @Override
    /**
    * This implementation is the same like the default one,
    * {@link java.lang.Object#clone()}. The generated exception
    * is propagated, no wrapping.
    */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

    public ReferenceElement.IReferenceNotFoundRenderer getImageReferenceResolver() {
        return imageReferenceResolver;
    }

    public void setImageReferenceResolver(ReferenceElement.IReferenceNotFoundRenderer imageReferenceResolver) {
        this.imageReferenceResolver = imageReferenceResolver;
    }

    public boolean isAllowImages() {
        return allowImages;
    }

    public void setAllowImages(boolean allowImages) {
        this.allowImages = allowImages;
    }
}
