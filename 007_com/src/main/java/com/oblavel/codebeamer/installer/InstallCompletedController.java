/*
 * Answers every GET request one path segment below /installer/ by rendering the completion page
 * with an empty model.
 */
package com.oblavel.codebeamer.installer;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class InstallCompletedController {

	/**
	 * The single-segment wildcard matches paths such as /installer/step2 but not nested ones like
	 * /installer/a/b.
	 */
	@RequestMapping(value = "/installer/*", method = RequestMethod.GET)
	public ModelAndView installIsCompleted(HttpServletRequest request) {
		// The page receives no attributes.
		Map<String, String> model = new HashMap<>();
		return new ModelAndView("/installer/completed.jsp", model);
	}

}
