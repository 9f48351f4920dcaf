/*
 * Holds the settings of a trends chart. It defaults to the last 50 days at 800 by 400, and it
 * carries a limit and a wiki id. isPeriodSupported acts as a bean-validation constraint that fails
 * for any other shape of period.
 */
package com.oblavel.codebeamer.wiki.plugins.command;

import com.oblavel.codebeamer.utils.AnchoredPeriod;
import com.oblavel.codebeamer.utils.AnchoredPeriod.Anchor;
import com.oblavel.codebeamer.utils.CalendarUnit;
import com.oblavel.codebeamer.wiki.plugins.command.base.AbstractTimeIntervalDisplayOptionCommand;

import javax.validation.constraints.AssertTrue;

public class JenkinsTrendsCommand extends AbstractTimeIntervalDisplayOptionCommand {

	private int limit;
	private int wikiId;

	public JenkinsTrendsCommand() {
		super();
		setPeriod(new AnchoredPeriod(Anchor.Last, 50, CalendarUnit.Day));
		setHeight(400);
		setWidth(800);
	}

	@AssertTrue(message="{resource.trend.period.supported}")
	public boolean isPeriodSupported() {
		AnchoredPeriod prd = getPeriod();
		Anchor anchor = prd.getAnchor();
		int size = prd.getSize();

		// True only for a Current, Last or Past anchor, a size of 1, 10, 50 or 100, and a Day
		// unit. For example, Last 50 Day passes and Last 7 Day fails, so the constructor default
		// is valid.
		return (anchor == Anchor.Current || anchor == Anchor.Last || anchor == Anchor.Past) &&
				(size == 1 || size == 10 || size == 50 || size == 100) &&
				prd.getUnit().equals(CalendarUnit.Day);
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

    public int getWikiId() {
        return wikiId;
    }

    public void setWikiId(int wikiId) {
        this.wikiId = wikiId;
    }
 }
