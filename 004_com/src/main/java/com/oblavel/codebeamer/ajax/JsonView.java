/*
 * A Spring View that writes a prepared JSON string as the response body. The JSON is set either
 * directly or by serializing an object with a fresh Jackson mapper, optionally with every String
 * HTML-escaped. When rendering, no-cache headers are applied if enabled (the default), then the
 * added headers are copied in insertion order. Finally the content type is set and the JSON is
 * written as UTF-8 bytes; the model argument is not used.
 */
package com.oblavel.codebeamer.ajax;

import com.oblavel.codebeamer.controller.ControllerUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.Version;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializerProvider;
import org.codehaus.jackson.map.module.SimpleModule;
import org.codehaus.jackson.map.ser.std.SerializerBase;
import org.springframework.web.servlet.View;
import org.springframework.web.util.HtmlUtils;

/**
 * JSON view that serializes beans to JSON by using Jackson JSON mapper
 *
 */
public class JsonView implements View {

	/**
	 * JSON content type.
	 */
	public static final String JSON_CONTENTTYPE = "application/json";

	public static final String SUCCESS_FALSE = "{\"success\":false}";
	public static final String SUCCESS_TRUE = "{\"success\":true}";

	/**
	 * Shared static instances: calling setJson, addHeader or any other setter on them changes the
	 * response for every user of the constant.
	 */
	public static final JsonView TRUE = new JsonView(SUCCESS_TRUE);
	public static final JsonView FALSE = new JsonView(SUCCESS_FALSE);

	/**
	 * Insertion-ordered, so headers are sent in the order added; adding the same name twice keeps
	 * only the last value.
	 */
	private Map<String, String> headers = new LinkedHashMap<String, String>();

	protected String contentType = JSON_CONTENTTYPE;
	private String json;
	private boolean disableCaching = true;

	public JsonView() {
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

	public JsonView setJsonObject(String key, Object value) throws JsonGenerationException, JsonMappingException, IOException {
		// Wraps the value in a one-entry map, so ("items", list) serializes as {"items":[...]}.
		Map<String,Object> result = new HashMap<String, Object>(1);
		result.put(key, value);
		return setJsonObject(result);
	}
	
	/**
	 * A Json serializer that escapes all and every HTML from JSON fields.
	 */
	public static class JsonHtmlXssSerializer extends SerializerBase<String> {
		protected JsonHtmlXssSerializer() {
			super(String.class);
		}

		@Override
		public void serialize(final String value, final JsonGenerator jsonGenerator, final SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
			if (value != null) {
				// Escapes HTML special characters, e.g. "<b>" is written as "&lt;b&gt;".
				final String encodedValue = encodeHtml(value);
				jsonGenerator.writeString(encodedValue);
			}
		}

		private String encodeHtml(final String value) {
	        return HtmlUtils.htmlEscape(value);
		}
	}
	
	/**
	 * Anonymous subclass whose initializer block registers the escaping serializer for String
	 * values.
	 */
	public static SimpleModule HtmlEscaperModule = new SimpleModule("HtmlEscaper", new Version(1, 0, 0, "FINAL")) {{
		addSerializer(new JsonHtmlXssSerializer());
	}};

	public JsonView setJsonObject(Object jsonObj) throws JsonGenerationException, JsonMappingException, IOException {
		return setJsonObject(jsonObj, false);
	}
	
	public JsonView setJsonObject(Object jsonObj, boolean escapeHtml) throws JsonGenerationException, JsonMappingException, IOException {
		// A new mapper per call keeps the escaping module from carrying over to calls that did not
		// ask for it.
		final ObjectMapper jsonMapper = new ObjectMapper();
		if (escapeHtml) {
			jsonMapper.registerModule(HtmlEscaperModule);
		}		
		final String jsonStr = jsonMapper.writeValueAsString(jsonObj);
		return setJson(jsonStr);
	}

	public boolean isDisableCaching() {
		return disableCaching;
	}

	public JsonView setDisableCaching(boolean disableCaching) {
		this.disableCaching = disableCaching;
		return this;
	}

	public void addHeader(String name, String value) {
		// A null name or value is skipped silently rather than sent.
		if (name == null || value == null) {
			return;
		}
		headers.put(name, value);
	}

	@Override
	public void render(Map<String, ?> model, HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (disableCaching) {
			ControllerUtils.setNoCache(response);
		}

		for (String name : headers.keySet()) {
			response.addHeader(name, headers.get(name));
		}

		// Headers and content type are set before the body is written, because a response can be
		// committed once output starts.
		response.setContentType(getContentType());
		response.getOutputStream().write(getJson().getBytes("UTF-8"));
	}

}
