/*
 * Looks up a host given in the "host" parameter and puts the results on the request for the
 * "success" view. It first loads an optional user from "user_id", then resolves the host's
 * canonical name, runs a whois query and flattens the result into a list of property/value maps,
 * and finally looks up a geographic location for the host's IP address. The name and location
 * steps each swallow their own failures, so a partial result still reaches the view. An outer
 * catch logs any other failure, and the forward is "success" either way.
 */
package com.oblavel.codebeamer.servlet.search;

import com.oblavel.codebeamer.persistence.dao.impl.UserDaoImpl;
import com.oblavel.codebeamer.persistence.dto.GeoLocationDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.search.GeoLocation;
import com.oblavel.codebeamer.search.GeoLocationImpl;
import com.oblavel.codebeamer.search.Whois;
import com.oblavel.codebeamer.utils.Common;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class WhoisAction extends Action {

	private static final Logger logger = Logger.getLogger(WhoisAction.class);

	/**
	 * One geo lookup service held in a static field and shared by every request to this action.
	 */
	private static final GeoLocation geoLocation = GeoLocationImpl.getInstance();

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {

		// A missing or non-numeric user_id becomes -1, and the "user" attribute is set only when
		// findById returns a user for that id.
		int user_id = NumberUtils.toInt(request.getParameter("user_id"), -1);
		UserDto user = UserDaoImpl.getInstance().findById(new Integer(user_id));
		if (user != null) {
			request.setAttribute("user", user);
		}
		
		Whois whois = new Whois();
		try {
			
			// A blank or whitespace-only host becomes null; the steps below still run with it, and
			// anything they throw is caught.
			String host = StringUtils.trimToNull(request.getParameter("host"));
			
			try {
				String hostName = Common.getCanonicalHostName(host);
				request.setAttribute("hostName", hostName);
			} catch (Throwable ex) {
				// ignore
			}
			
			
			// If the query throws, the outer catch skips the whois list, the geo lookup and the
			// count log together.
			Map result = whois.query(host);
			
			List data = new ArrayList();
			// Each whois entry becomes its own map, e.g. entry netname=X becomes
			// {property=netname, value=X}; order follows the map's key iteration.
			for (Iterator it = result.keySet().iterator(); it.hasNext(); ) {
				String property = (String) it.next();
				Object value = result.get(property);
				Map keyValue = new HashMap();
				keyValue.put("property", property);
				keyValue.put("value", value);
				data.add(keyValue);
			}
			request.setAttribute("whois", data);

			try {
				// An unresolvable host throws here, which leaves "geoLocation" unset while "whois"
				// stays on the request.
				String ipAddress = InetAddress.getByName(host).getHostAddress();
				GeoLocationDto location = geoLocation.findByIpAddress(ipAddress);
				request.setAttribute("geoLocation", location);
			} catch (Throwable ex) {
				// ignore unidentified hosts
			}
			
			logger.info("Found properties: " + (result == null ? -1 : result.size()));
		}
		catch (Throwable ex) {
			logger.error(ex.getMessage(), ex);
		}
		
		ActionForward forw = mapping.findForward("success");
		logger.info("Forward - name: " + forw.getName() + " path: <" + forw.getPath() + ">");
		return forw;
	}

}
