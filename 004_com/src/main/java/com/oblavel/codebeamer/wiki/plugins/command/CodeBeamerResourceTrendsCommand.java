package com.oblavel.codebeamer.wiki.plugins.command;

import com.oblavel.codebeamer.utils.AnchoredPeriod;
import com.oblavel.codebeamer.utils.AnchoredPeriod.Anchor;
import com.oblavel.codebeamer.utils.CalendarUnit;
import com.oblavel.codebeamer.wiki.plugins.command.base.AbstractTimeIntervalDisplayOptionCommand;

import javax.validation.constraints.AssertTrue;

public class CodeBeamerResourceTrendsCommand extends AbstractTimeIntervalDisplayOptionCommand {

    /**
     * Initialize to hold only data between the last 1 day
     */
    public CodeBeamerResourceTrendsCommand() {
	super();
	// The default of last 1 day passes isPeriodSupported, so a command left at its defaults
	// validates.
	setPeriod(new AnchoredPeriod(Anchor.Last, 1, CalendarUnit.Day));

	setHeight(400);
	setWidth(1000);
    }

    /**
     * Is period parameter valid regarding the actual implementation.
     */
    @AssertTrue(message = "{resource.trend.period.supported}")
    public boolean isPeriodSupported() {
	// The check rejects any period that is not a Current, Last or Past anchor with a size of 1, 2,
	// 3 or 7 days, so weeks, months or other day counts fail validation with the
	// resource.trend.period.supported message.
	AnchoredPeriod period = this.getPeriod();
	Anchor anchor = period.getAnchor();
	int size = period.getSize();
	return
	// In the past
	(anchor == Anchor.Current || anchor == Anchor.Last || anchor == Anchor.Past)
	// Only periods of 1, 2, 3 or 7 days
		&& (size == 1 || size == 2 || size == 3 || size == 7) && period.getUnit().equals(CalendarUnit.Day);

    }

}
