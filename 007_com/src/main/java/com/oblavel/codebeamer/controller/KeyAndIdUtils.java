/*
 * Builds display labels for entities. renderKeyAndId derives a key-id string from an interwiki
 * link or, for tracker items, from a configured Velocity template or the item's own key-and-id.
 * getBranchNameWithTrackerName assembles project, tracker and master-tracker names joined by a »
 * separator. Tracker names are localized through a request-bound SimpleMessageResolver or through
 * a Spring MessageSource, whichever the caller supplies.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.controller.support.shared.XSSPreventionTools;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.VelocityContext;
import org.springframework.context.MessageSource;

/**
 * Utility class for getting key and id of various dto objects
 */
public class KeyAndIdUtils {

	/**
	 * A single shared renderer evaluates every key-and-id template.
	 */
	private static TemplateRenderer templateRenderer = TemplateRenderer.getInstance();

	/**
	 * Label parts are joined as a space, the » character, and a space.
	 */
	private static final String SEPARATOR = " \u00bb ";

	/**
	 * Returns the key-id of the given dto object.
	 * @param dto the object
	 * @return the key-id string
	 */
	public static String renderKeyAndId(ReferableDto dto) {
		return renderKeyAndId(dto, false);
	}

	/**
	 * Returns the key-id of the given dto object.
	 * @param dto the object
	 * @param useKeyInLabel if true, the PROJ/TRACKER prefix of projects and trackers is replaced by their key name
	 * @return the key-id string
	 */
	public static String renderKeyAndId(ReferableDto dto, boolean useKeyInLabel) {
		String itemKeyAndIdTemplate = Config.getItemKeyAndIdTemplate();

		// '-' is returned for null input and is kept when nothing below derives a label.
		String result = "-";
		if (dto == null)
			return result;

		if (StringUtils.isNotBlank(dto.getInterwikiLink())) {
			// Drops the first and last character of the link and turns ':' into '-', so a link
			// written as [ISSUE:42] gives ISSUE-42.
			result = dto.getInterwikiLink().substring(1, dto.getInterwikiLink().length() - 1);
			result = result.replace(":", "-");

			if (useKeyInLabel) {
				if (dto instanceof ProjectDto)
					result = StringUtils.replace(result, "PROJ", ((ProjectDto) dto).getKeyName());
				if (dto instanceof TrackerDto)
					result = StringUtils.replace(result, "TRACKER", ((TrackerDto) dto).getKeyName());
			}
		}

		// For tracker items any interwiki-based result is overwritten, either by the template
		// output or by getKeyAndId.
		if (dto instanceof TrackerItemDto) {
			TrackerItemDto trackerItemDto = (TrackerItemDto)dto;
			if (StringUtils.isNotEmpty(itemKeyAndIdTemplate)) {
				VelocityContext ctx = new VelocityContext();

				// Branch items with a known master get their own id and key, the HTML-escaped
				// branch name and the branch id, plus masterId and masterKey from the master item.
				// All other items put their own id and key under masterId and masterKey, so a
				// template written against the master values works for both cases.
				if (trackerItemDto.isBranchItem() && trackerItemDto.getBranchMasterItem() != null) {
					ctx.put("id", trackerItemDto.getId());
					ctx.put("key", trackerItemDto.getTracker().getKeyName());
					ctx.put("branchName", StringEscapeUtils.escapeHtml(trackerItemDto.getBranch().getName()));
					ctx.put("branchId", trackerItemDto.getBranch().getId());
					if (trackerItemDto.getBranchMasterItem() != null) {
						ctx.put("masterId", trackerItemDto.getBranchMasterItem().getId());
						ctx.put("masterKey", trackerItemDto.getBranchMasterItem().getTracker().getKeyName());
					}
				}
				else {
					ctx.put("masterId", trackerItemDto.getId());
					ctx.put("masterKey", trackerItemDto.getTracker().getKeyName());
				}

				// Rendering uses Locale.US, so the output does not depend on the user's locale.
				result = templateRenderer.render(itemKeyAndIdTemplate,
						ctx, new TemplateRenderer.Parameters(Locale.US));
			}
			else {
				// Without a configured template, the item's own key-and-id is used, or '-' when
				// that is blank.
				result = trackerItemDto != null && StringUtils.isNotBlank(trackerItemDto.getKeyAndId()) ? trackerItemDto.getKeyAndId() : "-";
			}
		}
		else if (dto instanceof VersionReferenceDto && ((VersionReferenceDto) dto).getDto() instanceof TrackerItemDto) {
			// A version reference wrapping a tracker item takes the key-and-id of the wrapped
			// item.
			VersionReferenceDto<TrackerItemDto> versionReferenceDto = (VersionReferenceDto<TrackerItemDto>) dto;
			TrackerItemDto trackerItemDto = versionReferenceDto.getDto();
			result = trackerItemDto != null && StringUtils.isNotBlank(trackerItemDto.getKeyAndId()) ? trackerItemDto.getKeyAndId() : "-";
		}
		return result;
	}

	public static String getBranchNameWithTrackerName(HttpServletRequest request, UserDto user, TrackerDto tracker, boolean prependProjectName) {
		return getBranchNameWithTrackerName(request, null, user, tracker, prependProjectName, true);
	}

	public static String getBranchNameWithTrackerName(MessageSource messageSource, UserDto user, TrackerDto tracker, boolean prependProjectName) {
		return getBranchNameWithTrackerName(null, messageSource, user, tracker, prependProjectName, true);
	}

	/**
	 * Returns null for a null tracker. When request is null the messageSource is used, so at least
	 * one of the two must be given. With project P, branch tracker B of master M and
	 * prependProjectName true, the result is "P » B » M". The escape flag decides whether the
	 * tracker and project names are HTML-encoded or only stripped of XSS code.
	 */
	public static String getBranchNameWithTrackerName(HttpServletRequest request, MessageSource messageSource, UserDto user, TrackerDto tracker, boolean prependProjectName, boolean escape) {
		if (tracker == null) {
			return null;
		}

		SimpleMessageResolver resolver = request == null
				? null : SimpleMessageResolver.getInstance(request);

		String trackerName = getTrackerName(resolver, messageSource, tracker);
		String result = escape ? XSSPreventionTools.removeXSSCodeAndHtmlEncode(trackerName)
									: XSSPreventionTools.removeXSSCode(trackerName);

		if (tracker.isBranch()) {
			// The master tracker is looked up through the user's EntityCache, using the tracker id
			// that BranchDto derives from the branch.
			TrackerDto masterTracker = EntityCache.getInstance(user).getTracker(BranchDto.getTrackerIdOfBranch(tracker));

			String masterTrackerName = getTrackerName(resolver, messageSource, masterTracker);

			// The master tracker name is HTML-encoded whatever the escape flag says.
			result += SEPARATOR + (XSSPreventionTools.removeXSSCodeAndHtmlEncode(masterTrackerName));
		}

		if (prependProjectName) {
			String projectName = escape ? XSSPreventionTools.removeXSSCodeAndHtmlEncode(tracker.getProject().getName())
											: XSSPreventionTools.removeXSSCode(tracker.getProject().getName());

			result = projectName + SEPARATOR + result;
		}

		return result;
	}

	private static String getTrackerName(SimpleMessageResolver resolver, MessageSource messageSource, TrackerDto dto) {
		// Looks up the key tracker.<name>.label and falls back to the raw tracker name. The
		// MessageSource call passes a null locale.
		String trackerName = resolver != null
				? resolver.getMessage("tracker." + dto.getName() + ".label", new Object[]{}, dto.getName())
				: messageSource.getMessage("tracker." + dto.getName() + ".label", new Object[]{}, dto.getName(), null);
		return trackerName;
	}

}
