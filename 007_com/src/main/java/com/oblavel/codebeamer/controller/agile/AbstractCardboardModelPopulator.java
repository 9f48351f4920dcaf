/*
 * Builds the page model for a cardboard view whose subject is a tracker, a report artifact or a
 * tracker item, with one concrete subclass per subject kind. Callers obtain an instance through
 * the static factory, which picks the subclass from the subject's runtime type. addAttributes
 * writes the attributes every board shares and then hands the same map to the subclass hook.
 * getSwimlaneOptions is independent of the subject: it builds the localized list of swimlane
 * grouping choices from the request's messages.
 */
package com.oblavel.codebeamer.controller.agile;

import com.oblavel.codebeamer.controller.support.CardboardSupport;
import com.oblavel.codebeamer.controller.support.PlannerSupport;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.tuple.Pair;

public abstract class AbstractCardboardModelPopulator<T extends IdentifiableDto> {

	/**
	 * The entity the board is built for; addAttributes tolerates it being null.
	 */
	protected T subject;
	protected CardboardSupport cardboardSupport;
	protected PlannerSupport plannerSupport;
	protected UserDto user;

	protected AbstractCardboardModelPopulator(T subject, UserDto user, CardboardSupport cardboardSupport, PlannerSupport plannerSupport) {
		this.subject = subject;
		this.cardboardSupport = cardboardSupport;
		this.plannerSupport = plannerSupport;
		this.user = user;
	}

	/**
	 * Factory method to create a concrete populating instance for all the supported entities
	 */
	@SuppressWarnings({ "rawtypes" })
	public static <U extends IdentifiableDto> AbstractCardboardModelPopulator getPopulator(U subject, UserDto user,
			CardboardSupport cardboardSupport, PlannerSupport plannerSupport) {
		// The checks run in order and the first match wins. A null subject fails every isInstance
		// test, as does an unsupported type, so both fall through to return null and callers must
		// check for it.
		if (TrackerDto.class.isInstance(subject)) {
			return new TrackerCardboardModelPopulator((TrackerDto) subject, user, cardboardSupport, plannerSupport);
		} else if (ArtifactDto.class.isInstance(subject)) {
			return new ReportCardboardModelPopulator((ArtifactDto) subject, user, cardboardSupport, plannerSupport);
		} else if (TrackerItemDto.class.isInstance(subject)) {
			return new ReleaseCardboardModelPopulator((TrackerItemDto) subject, user, cardboardSupport, plannerSupport);
		}

		return null;
	}

	/**
	 * Add our extra attributes
	 */
	public final void addAttributes(Map<String, Object> model) throws Exception {
		model.put("subject", subject);
		// A null subject yields an empty-string id instead of a NullPointerException.
		model.put("subjectId", subject != null ? subject.getId() : "");
		model.put("type", getType());
		model.put("menuSubject", getMenuSubject());
		// The subclass hook runs last, so any key it puts again replaces the shared value written
		// above.
		addSpecificAttributes(model);
	}

	protected abstract void addSpecificAttributes(Map<String, Object> model) throws Exception;

	/**
	 * The tracker items that belong to this cardboard
	 */
	public abstract List<TrackerItemDto> getIssues() throws Exception;

	public abstract TrackerDto getTracker();

	public T getSubject() {
		return subject;
	}

	public abstract String getBaseUrl();

	public abstract String getType();

	/**
	 * Defaults to the subject itself; subclasses may return something else for the menu.
	 */
	public Object getMenuSubject() {
		return getSubject();
	}

	public Map<String, Object> getSwimlaneOptions(HttpServletRequest request) {
		List<Pair<String, String>> fields = new ArrayList<Pair<String, String>>();
		SimpleMessageResolver resolver = SimpleMessageResolver.getInstance(request);
		// leave grouping empty
		fields.add(Pair.of((String) null, resolver.getMessage("cardboard.no.grouping.label")));
		fields.add(Pair.of(CardboardSupport.SwimlanesBy.assignee.name(), resolver.getMessage("cardboard.field.assign.by.member.label")));
		fields.add(Pair.of(CardboardSupport.SwimlanesBy.team.name(), resolver.getMessage("cardboard.field.assign.by.team.label")));
		fields.add(Pair.of(CardboardSupport.SwimlanesBy.priority.name(), resolver.getMessage("tracker.field.Priority.label")));
		fields.add(Pair.of(CardboardSupport.SwimlanesBy.release.name(), resolver.getMessage("tracker.field.Target Version.label")));
		fields.add(Pair.of(CardboardSupport.SwimlanesBy.modifiedAt.name(), resolver.getMessage("tracker.field.Modified at.label")));
		fields.add(Pair.of(CardboardSupport.SwimlanesBy.submittedAt.name(), resolver.getMessage("tracker.field.Submitted at.label")));
		fields.add(Pair.of(CardboardSupport.SwimlanesBy.escalationDate.name(), resolver.getMessage("cardboard.field.Escalation Date.label")));
		fields.add(Pair.of(CardboardSupport.SwimlanesBy.requirement.name(), resolver.getMessage("cardboard.field.assign.by.requirement.label")));
		fields.add(Pair.of(CardboardSupport.SwimlanesBy.userStory.name(), resolver.getMessage("cardboard.field.assign.by.userstory.label")));

		// Wraps the list under the single key "groupingFields". The raw cast widens the map's
		// value type to Object, and singletonMap returns an immutable map, so callers cannot add
		// further entries to it.
		return (Map)Collections.singletonMap("groupingFields", fields);
	}
}
