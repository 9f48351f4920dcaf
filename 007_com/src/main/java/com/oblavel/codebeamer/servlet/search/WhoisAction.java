/*
 * Handles a whois lookup request and feeds the view through request attributes. It first loads the
 * user named by the user_id parameter. Then, for the host parameter, it resolves a canonical host
 * name, runs a Whois query and reshapes its result map into a list of property/value maps. Last,
 * it looks up a geographic location for the host's IP address. Each lookup catches its own
 * failures so the others still run, and every outcome forwards to "success".
 */
package com.oblavel.codebeamer.servlet.search;

import com.oblavel.codebeamer.persistence.dao.impl.UserDaoImpl;
import com.oblavel.codebeamer.persistence.dto.GeoLocationDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.search.GeoLocation;
import com.oblavel.codebeamer.search.Whois;
import com.oblavel.codebeamer.struts.AutowiringAction;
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
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.springframework.beans.factory.annotation.Autowired;

public class WhoisAction extends AutowiringAction {

	/** Logger for this class */
	private static final Logger logger = Logger.getLogger(WhoisAction.class);

	@Autowired
	private GeoLocation geoLocation;

	@Override
	public ActionForward doExecute( ActionMapping mapping, ActionForm form,
	                          HttpServletRequest request, HttpServletResponse response) {

		// A missing or non-numeric user_id becomes -1, and the "user" attribute is set only when a
		// user is found.
		int user_id = NumberUtils.toInt(request.getParameter("user_id"), -1);
		UserDto user = UserDaoImpl.getInstance().findById(user_id);
		if (user != null) {
			request.setAttribute("user", user);
		}
		
		Whois whois = new Whois();
		try {
			// A blank or whitespace-only host becomes null before any lookup uses it.
			String host = StringUtils.trimToNull(request.getParameter("host"));
			try {
				String hostName = Common.getCanonicalHostName(host);
				request.setAttribute("hostName", hostName);
			} catch (Throwable e) {
				//silently ignore
			}
			
			Map result = whois.query(host);
			// The view gets a list instead of a map: e.g. {"Registrar" -> "X"} becomes [{property:
			// "Registrar", value: "X"}], in the map's key iteration order.
			List data = new ArrayList();
			Iterator it = result.keySet().iterator();
			while (it.hasNext()) {
				String property = (String)it.next();
				Object value = result.get(property);
				Map keyValue = new HashMap();
				keyValue.put("property", property);
				keyValue.put("value", value);
				data.add(keyValue);
			}
			request.setAttribute("whois", data);
			
			try {
				// Resolves the host through DNS to a textual IP address; a host that is already a
				// literal IP comes back unchanged.
				String ipAddress = InetAddress.getByName(host).getHostAddress();
				GeoLocationDto location = this.geoLocation.findByIpAddress(ipAddress);
				request.setAttribute("geoLocation", location);
			} catch (Throwable e) {
				//silently ignore
			}
		
			logger.info("Found properties: " + (result == null ? -1 : result.size()));
		} catch (Throwable ex) {
			logger.error(ex.getMessage(), ex);
		}

		ActionForward forw = mapping.findForward("success");
		logger.info("Forward - name: " + forw.getName() + " path: <" + forw.getPath() + ">");
		return forw;
	}
}
