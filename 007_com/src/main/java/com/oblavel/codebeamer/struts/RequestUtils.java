package com.oblavel.codebeamer.struts;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Request helpers for Struts actions.
 */
public class RequestUtils {

	/**
	 * Puts each entry of the model into the request as an attribute, so the forwarded page can read it.
	 */
	public static void putMapToRequest(Map<String, ?> model, HttpServletRequest request) {
		for (Map.Entry<String, ?> entry : model.entrySet()) {
			// A null value removes the attribute, as setAttribute with null does.
			request.setAttribute(entry.getKey(), entry.getValue());
		}
	}
}
