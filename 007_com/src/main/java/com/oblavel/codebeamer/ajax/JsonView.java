/*
 * Holds a JSON body, either set as a string or produced by serializing an object with Jackson, and
 * `render` writes it to the response as UTF-8. Strings can optionally be HTML-escaped while
 * serializing. Before the body is written, `render` applies no-cache headers (unless disabled),
 * then any extra headers, then the content type. Setters return `this` so calls can be chained.
 * `TRUE` and `FALSE` are shared static instances carrying the fixed success bodies.
 */
package com.oblavel.codebeamer.ajax;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.oblavel.codebeamer.controller.ControllerUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.View;
import org.springframework.web.util.HtmlUtils;

/**
 * This View renders a JSON response, given either as a string or as an object serialized
 * with Jackson via the chained setter calls.
 */
public class JsonView implements View {

	public static final String JSON_CONTENTTYPE = "application/json";

	public static final String SUCCESS_FALSE = "{\"success\":false}";

	public static final String SUCCESS_TRUE = "{\"success\":true}";

    public static final Map<String, Object> SUCCESS_TRUE_MAP = Collections.singletonMap("success", Boolean.TRUE);

    public static final Map<String, Object> SUCCESS_FALSE_MAP = Collections.singletonMap("success", Boolean.FALSE);

	/**
	 * A single instance shared by every caller that returns the fixed success body.
	 */
	public static final JsonView TRUE = new JsonView(SUCCESS_TRUE);

	public static final JsonView FALSE = new JsonView(SUCCESS_FALSE);

	/**
	 * Insertion order is kept, so headers reach the response in the order `addHeader` was called.
	 * Adding a name a second time replaces its earlier value.
	 */
	private Map<String, String> headers = new LinkedHashMap<>();

	protected String contentType = JSON_CONTENTTYPE;

	/**
	 * The JSON serialized object.
	 */
	private String json;

	/**
	 * Defaults to true, so `render` calls `setNoCache` unless a caller turns it off.
	 */
	private boolean disableCaching = true;

	public JsonView() {
		super();
	}

	public JsonView(String json) {
		this.json = json;
	}

	@Override
	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getJson() {
		return json;
	}

	public JsonView setJson(String json) {
		this.json = json;
		return this;
	}


	/**
	 * Wraps one key/value pair in a one-entry map without HTML escaping, e.g. ("count", 3) becomes
	 * {"count":3}.
	 */
	public JsonView setJsonObject(String key, Object value) throws JsonGenerationException, JsonMappingException, IOException {
		Map<String, Object> result = new HashMap<String, Object>(1);
		result.put(key, value);
		return setJsonObject(result);
	}

	/**
	 * Replaces Jackson's default String serializer so each string value is HTML-escaped, e.g.
	 * "<b>" is written as "&lt;b&gt;".
	 */
	public static class JsonHtmlXssSerializer extends StdSerializer<String> {
		protected JsonHtmlXssSerializer() {
			super(String.class);
		}

		@Override
		public void serialize(String value, JsonGenerator jsonGenerator, SerializerProvider serializerProvider)
				throws IOException, JsonProcessingException {
			if (value != null) {
				String encodedValue = encodeHtml(value);
				jsonGenerator.writeString(encodedValue);
			}
		}

		private String encodeHtml(String value) {
			return HtmlUtils.htmlEscape(value);
		}
	}

	/**
	 * Registered on a mapper only when `escapeHtml` is true.
	 */
	public static SimpleModule HtmlEscaperModule = new SimpleModule("HtmlEscaper", new Version(1, 0, 0, "FINAL", null, null)) {
		{
			addSerializer(new JsonHtmlXssSerializer());
		}
	};


	/**
	 * Renders the object to a JSON object using Jackson.
	 */
	public JsonView setJsonObject(Object jsonObj) throws JsonGenerationException, JsonMappingException, IOException {
		return setJsonObject(jsonObj, false);
	}


	public static String toJSON(Object jsonObj, boolean escapeHtml)
			throws JsonGenerationException, JsonMappingException, IOException {
		// A new mapper is built on each call, so registering the escaping module affects only this
		// one serialization.
		ObjectMapper jsonMapper = new ObjectMapper();

		if (escapeHtml) {
			jsonMapper.registerModule(HtmlEscaperModule);
		}

		return jsonMapper.writeValueAsString(jsonObj);
	}

	/**
	 * Replaces any JSON previously set on this view.
	 */
	public JsonView setJsonObject(Object jsonObj, boolean escapeHtml)
			throws JsonGenerationException, JsonMappingException, IOException {
		String jsonStr = toJSON(jsonObj, escapeHtml);
		return setJson(jsonStr);
	}

	/**
	 * Indicates if caching on the client should be disabled.
	 */
	public boolean isDisableCaching() {
		return disableCaching;
	}

	public JsonView setDisableCaching(boolean disableCaching) {
		this.disableCaching = disableCaching;
		return this;
	}

	/**
	 * A pair with a null name or null value is dropped without notice.
	 */
	public void addHeader(String name, String value) {
		if (name == null || value == null) {
			return;
		}
		headers.put(name, value);
	}

	@Override
	public void render(Map<String, ?> model, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// not to be cached on the client
		if (disableCaching) {
			ControllerUtils.setNoCache(response);
		}

		for(String name:headers.keySet()) {
			response.addHeader(name, headers.get(name));
		}

		// The content type is set after the extra headers, so it wins over any Content-Type added
		// through `addHeader`.
		response.setContentType(getContentType());

		String jsonOut = getJson();

		// With no JSON set, the response carries only headers and an empty body.
		if(jsonOut != null) {
			response.getOutputStream().write(jsonOut.getBytes("UTF-8"));
		}
	}


}
