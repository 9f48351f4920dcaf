package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class ReleaseActivityTrendsController {

	/**
	 * Returns the burn-down chart of one release rendered as HTML from wiki markup.
	 */
	@RequestMapping(value = "/releaseActivityTrends/getBurnDownChart.spr", method = RequestMethod.GET)
	@ResponseView
	public String export(HttpServletRequest request, @RequestParam Integer releaseId) {
		WikiMarkupProcessor wikiMarkupProcessor = WikiMarkupProcessor.getInstance();
		String markup = null;

		// A null releaseId leaves markup null, which is passed on to the wiki processor unchanged.
		if (releaseId != null) {
			// showChartOnly - Indicates that only the burn-down chart should be shown with no textual info (velocity, number of open/all items).
			// showBurnDown -  Send "true" to show the burn-down chart, otherwise the new items chart will be shown.
			// disableNewRendering  - Indicates if should use the new chart render engine or the jFreeChart.

			markup = "[{BurnDownChart releaseId='" + releaseId + "' showChartOnly=true disableLegend=true width=50 height=22 showBurnDown=true showNew=false showVelocity=false disableNewRendering=true}]";
		}

		return wikiMarkupProcessor.transformToHtml(request, markup, "W");
	}

}
