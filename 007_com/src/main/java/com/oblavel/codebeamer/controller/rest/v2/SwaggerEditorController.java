/*
 * Serves a Swagger editor page and the OpenAPI JSON document for the REST API. The editor and
 * console URLs both render the same JSP view. The JSON endpoint builds the document once through
 * SwaggerV3Generator. It takes the title, description and contact URL from the message source in
 * English and the server's base URL as root. The result is kept in a static field, so later
 * requests write the stored text directly.
 */
package com.oblavel.codebeamer.controller.rest.v2;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.rest.SwaggerV3Generator;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.models.info.Contact;
import io.swagger.v3.oas.models.info.Info;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller to handle edge operation of swagger.
 */
@Controller
@OpenAPIDefinition
public class SwaggerEditorController extends AbstractRestController  {

	private static final String FORM_JSP = "/admin/swagger/editor.jsp";

	/**
	 * Shared by all instances of the controller. It stays null until the first JSON request fills
	 * it, and within this class it is never reset afterwards.
	 */
	private static String generatedJson = null;

    /**
     * To retrieve internationalized messages.
     */
	@Autowired
	private MessageSource messageSource;

	/**
	 * Run swagger editor in browser.
	 */
    @RequestMapping(value = "/v2/swagger/editor.spr", method = RequestMethod.GET)
    protected ModelAndView viewSwaggerEditor() {
        return new ModelAndView(FORM_JSP);
    }

    /**
     * Run swagger editor in browser.
     */
    @RequestMapping(value = "/v2/swagger/console.spr", method = RequestMethod.GET)
    protected ModelAndView viewSwaggerConsole() {
        return new ModelAndView(FORM_JSP);
    }

    /**
     * Return swagger json, generated once and cached afterwards.
     */
    @RequestMapping(value = "/v2/swagger.json", method = RequestMethod.GET)
    protected void viewSwaggerJson(HttpServletResponse response) throws IOException {
    	// A blank string counts as not cached, so an empty generator result would be rebuilt on
    	// every request.
    	if(StringUtils.isNotBlank(generatedJson)) {
    		writeToOutput(response, generatedJson);
    		return;
    	}
    
    	Info info = new Info()
                .title(getMessage("swagger.editor.info.title"))
                .version("2.0")
                .description(getMessage("swagger.editor.info.description"))
                .contact(new Contact().url(getMessage("swagger.editor.info.contact.url")))
                ;

    	// The base URL is read only while building, so the cached document keeps the root that was
    	// in effect on the first request.
    	String root = Config.getLocationURL().getCodeBeamerBaseUrl(true);
    	SwaggerV3Generator openapi = new SwaggerV3Generator();
    	generatedJson = openapi.generate(info, root);
       	writeToOutput(response, generatedJson);
    }

    /**
     * Sets no content type or status; it only writes the text with IOUtils and flushes the stream
     * so the body is sent before the handler returns.
     */
    private void writeToOutput(HttpServletResponse response, String json) throws IOException {
		IOUtils.write(json, response.getOutputStream());
		response.getOutputStream().flush();
	}

	/**
	 * Passes no message arguments and a fixed English locale, so the document text does not follow
	 * the requester's locale. A missing code makes MessageSource throw rather than return null.
	 */
	private String getMessage(String code) {
		return messageSource.getMessage(code, null, Locale.ENGLISH);
	}

}
