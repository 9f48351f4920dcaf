/*
 * Builds an ordered action menu for the requesting user. The first entry shows the current time in
 * the user's own date/time format, or the default one. If the client's IP address resolves to a
 * location, a second entry links to that location's map. A failed location lookup is logged and
 * only drops that entry.
 */
package com.oblavel.codebeamer.custom;

import com.oblavel.codebeamer.persistence.dto.GeoLocationDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.search.GeoLocation;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionMenuBuilder;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class DynamicActionMenuBuilder implements ActionMenuBuilder<ActionItem> {

	private static final Logger logger = Logger.getLogger(DynamicActionMenuBuilder.class);

	@Autowired
	private GeoLocation geoLocation;

	@Override
	public Map<String, ActionItem> build(HttpServletRequest request, UserDto user, ActionItem subject) throws Exception {
		// LinkedHashMap keeps insertion order, so "time" always comes before "location".
		Map<String, ActionItem> actions = new LinkedHashMap<>();

		// Falls back to FastDateFormat's default pattern when there is no user or the user has no
		// format set.
		FastDateFormat fdf = (user != null && user.getDateTimeFormat() != null)
				? user.getDateTimeFormat()
				: FastDateFormat.getInstance();

		String timeFormattedForUser = fdf.format(new Date());
		actions.put("time", new ActionItem("Current time is " + timeFormattedForUser, "http://www.timeanddate.com/worldclock/"));

		// Any exception from the lookup is caught below, so the returned map still holds the time
		// entry.
		try {
			String remoteAddr = request.getRemoteAddr();
			GeoLocationDto location = geoLocation.findByIpAddress(remoteAddr);
			// A null result means the location is unknown, and no "location" entry is added.
			if (location != null) {
				String url = location.getMapUrl();
				actions.put("location", new ActionItem("You are in " + location.getCity() + ", " + location.getCountry(), url));
			}
		} catch (Exception ex) {
			logger.info("Can not determine user location, skipping menu", ex);
		}

		return actions;
	}

}
