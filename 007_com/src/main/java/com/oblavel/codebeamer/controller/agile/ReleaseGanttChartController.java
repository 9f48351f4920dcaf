/*
 * Serves three AJAX endpoints around a release Gantt chart. Chart rendering builds a
 * ReleaseGanttChart wiki plugin call from the request parameters and a stored user setting, then
 * turns it into HTML through the wiki markup processor, while the teaser endpoint renders a
 * Velocity template instead. The update endpoint loads a release, checks edit permission, date
 * order and the chosen release method, and saves only when all of these pass. Both user-bound
 * endpoints first deny anonymous callers through the injected responder and then return null.
 */
package com.oblavel.codebeamer.controller.agile;

import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.SpecialRequestResponder;
import com.oblavel.codebeamer.controller.usersettings.UserSetting;
import com.oblavel.codebeamer.controller.usersettings.UserSettingSupport;
import com.oblavel.codebeamer.controller.validators.parameter.RequestParameterValidator;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.taglib.UrlVersioned;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.TemplateRenderer;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;
import com.oblavel.codebeamer.wiki.plugins.releaseganttchart.ReleaseGanttChartPermissionChecker;
import com.oblavel.codebeamer.wiki.plugins.versiontrends.ReleaseFilterByTrackerTypes;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class ReleaseGanttChartController {

	private final TrackerItemDao trackerItemDao;
	private final UserSettingSupport userSettingSupport;
	/**
	 * The responder qualified as "static" is what checkUser uses to reject requests that have no
	 * current user.
	 */
	private final SpecialRequestResponder requestResponder;
	private final TemplateRenderer templateRenderer;
    /**
     * Checks the raw trackerTypes request parameter, which is then copied into the plugin markup.
     */
    private final RequestParameterValidator<String, ReleaseFilterByTrackerTypes> releaseFilterByTrackerTypesParameterValidator;
    private final ReleaseGanttChartPermissionChecker releaseGanttChartPermissionChecker;

    @Autowired
	public ReleaseGanttChartController(TrackerItemDao trackerItemDao, UserSettingSupport userSettingSupport,
			@Qualifier("static") SpecialRequestResponder requestResponder, TemplateRenderer templateRenderer,
			@Qualifier("releaseFilterByTrackerTypesParameterValidator") RequestParameterValidator<String, ReleaseFilterByTrackerTypes> releaseFilterByTrackerTypesParameterValidator,
            ReleaseGanttChartPermissionChecker releaseGanttChartPermissionChecker) {
		this.trackerItemDao = trackerItemDao;
		this.userSettingSupport = userSettingSupport;
		this.requestResponder = requestResponder;
		this.templateRenderer = templateRenderer;
        this.releaseFilterByTrackerTypesParameterValidator = releaseFilterByTrackerTypesParameterValidator;
        this.releaseGanttChartPermissionChecker = releaseGanttChartPermissionChecker;
	}

    /**
     * Example: releaseId 42, height 300 and no trackerTypes build the markup [{ReleaseGanttChart
     * releaseIds='42' dynamic='true' height='300'}], which is rendered to HTML and sent back with
     * a text/html content type.
     */
    @RequestMapping(value = "/ajax/renderGanttChart.spr", method = RequestMethod.GET)
	public JsonView renderGanttChart(HttpServletRequest request, HttpServletResponse response, @RequestParam Integer releaseId,
	        @RequestParam(required = false) Integer height, @RequestParam(required = false) String trackerTypes) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		// denyRequest is called for an anonymous user, and the method then returns without rendering.
		checkUser(request, response, user);
		if (user == null) {
			return null;
		}

		WikiMarkupProcessor wikiMarkupProcessor = WikiMarkupProcessor.getInstance();

        // The request height takes priority over the stored user setting; when neither gives a
        // value, the height attribute is left out of the markup.
        Integer finalHeight = calculateHeight(user, height);

        final StringBuilder pluginTextBuilder = new StringBuilder("[{ReleaseGanttChart releaseIds='");
        pluginTextBuilder.append(releaseId);
        pluginTextBuilder.append("'"); //closing quote for releaseIds
        pluginTextBuilder.append(" dynamic='true'");

        if (finalHeight != null) {
            pluginTextBuilder.append(" height='").append(finalHeight).append("'");
        }

        if (trackerTypes != null) {
            // The validator gets the request and response along with the value, and the value is
            // then appended verbatim inside single quotes.
            releaseFilterByTrackerTypesParameterValidator.validate(request, response, trackerTypes);
            pluginTextBuilder.append(" trackerTypes='").append(trackerTypes).append("'");
        }

        pluginTextBuilder.append("}]"); //closing bracket and the plugin bracket
		final String html = wikiMarkupProcessor.transformToHtml(request, pluginTextBuilder.toString(), "W");
		JsonView view = new JsonView(html);
        view.setContentType("text/html");
		return  view;
	}

	@RequestMapping(value = "/ajax/renderGanttChartTeaser.spr", method = RequestMethod.GET)
	public JsonView renderGanttChartTeaser(HttpServletRequest request, HttpServletResponse response) {
		// The template gets the context path and a versioned stylesheet URL, and is rendered with
		// the request locale.
		VelocityContext context = new VelocityContext();
		context.put("contextPath", request.getContextPath());
		context.put("css", request.getContextPath() + UrlVersioned.buildUrl("/stylesheet/gantt-teaser.css"));
		String html = templateRenderer.renderTemplateOnPath("releaseGanttChart-plugin-teaser.vm", context,
				new TemplateRenderer.Parameters(request.getLocale(), true));
		JsonView view = new JsonView(html);
		view.setContentType("text/html");
		return  view;
	}

	/**
	 * Returns {"success":true} only when the release exists, the user may edit it, the dates are
	 * in order and the release method is either cleared or a known choice; every other outcome
	 * returns {"success":false}. Dates arrive as yyyy-MM-dd text.
	 */
	@RequestMapping(value = "/ajax/updateRelease.spr", method = RequestMethod.POST)
	public JsonView updateReleaseDates(HttpServletRequest request, HttpServletResponse response,
			@RequestParam Integer releaseId,
			@RequestParam("startDate") @DateTimeFormat(pattern="yyyy-MM-dd") Date startDate,
			@RequestParam("endDate") @DateTimeFormat(pattern="yyyy-MM-dd") Date endDate,
			@RequestParam("releaseMethod") Integer releaseMethodId) {
		UserDto user = ControllerUtils.getCurrentUser(request);

		checkUser(request, response, user);
		if (user == null) {
			return null;
		}

		// Default answer, kept when the release is missing or any check fails.
		String result = "{\"success\":false}";
		TrackerItemDto release = trackerItemDao.findById(releaseId);

		if (release != null) {
		    // Set by any failed check; the release is written through the DAO only while this
		    // stays false.
		    boolean illegalUpdate = false;
            if (releaseGanttChartPermissionChecker.isEditAllowed(user, release)) {
                // Start and end are assigned before the release method is resolved, so an unknown
                // method still marks the update illegal after the dates were set on the loaded
                // object.
                if (isValid(startDate, endDate)) {
                    release.setStartDate(startDate);
                    release.setEndDate(endDate);
                    // A null or -1 method id clears the release method.
                    if (releaseMethodId == null || releaseMethodId.equals(-1)) {
                        release.setReleaseMethod(null);
                    } else {
                        // Looks up the option with this id among the choices of field 33 on the
                        // release's tracker; a null answer means the id is not one of its options.
                        TrackerChoiceOptionDto choiceOption = TrackerItemFieldHandler.getInstance(user)
                                .getFieldChoiceOption(release.getTracker(), 33, releaseMethodId);
                        if (choiceOption != null) {
                            release.setReleaseMethod(choiceOption);
                        } else {
                            illegalUpdate = true;
                        }
                    }
                } else {
                    illegalUpdate = true;
                }
            } else {
                illegalUpdate = true;
            }

            if (!illegalUpdate) {
                trackerItemDao.update(release);
                result = "{\"success\":true}";
            }
		}

		return new JsonView(result);
	}

    /**
     * Returns the request height when given, otherwise the RELEASE_GANTT_CHART_HEIGHT user setting
     * converted to an Integer, otherwise null.
     */
    private Integer calculateHeight(UserDto user, Integer heightFromRequest) {
        Integer height = null;
        if (heightFromRequest != null) {
            height = heightFromRequest;
        } else {
            Integer heightFromUserSettings = Common.tryToCreateInteger(userSettingSupport.getUserSetting(user, UserSetting.RELEASE_GANTT_CHART_HEIGHT));
            if (heightFromUserSettings != null) {
                height = heightFromUserSettings;
            }
        }
        return height;
    }

    /**
     * Only a start that is not strictly before the end is rejected, for example equal dates; if
     * either date is null the pair counts as valid, so an open start or end is accepted.
     */
    private boolean isValid(Date startDate, Date endDate) {
        boolean result = true;
        if (startDate != null && endDate != null && !startDate.before(endDate)) {
            result = false;
        }

        return result;
    }

	/**
	 * Only signals denial on the response; callers must still check the user themselves and
	 * return.
	 */
	private void checkUser(HttpServletRequest request, HttpServletResponse response, UserDto user) {
		if (user == null) {
			requestResponder.denyRequest(request, response);
		}
	}
}
