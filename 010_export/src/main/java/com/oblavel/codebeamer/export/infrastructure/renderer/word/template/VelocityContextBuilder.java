/*
 * Builds one Velocity context over its lifetime and lets JSON objects be put into it as plain
 * maps, so templates can read their properties by key; getContext returns that same live context,
 * not a copy.
 */
package com.oblavel.codebeamer.export.infrastructure.renderer.word.template;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.util.Map;

import org.apache.velocity.VelocityContext;

/**
 * Velocity context builder.
 */
public class VelocityContextBuilder {

	private final VelocityContext context;

	public VelocityContextBuilder() {
		super();
		this.context = new VelocityContext();
	}

	public VelocityContext getContext() {
		return context;
	}

	/**
	 * Adds an object to the context as a map.
	 */
	public void addToContext(String key, JsonObject jsonObject) {
 	    Gson gson = new Gson();
	    String objectAsString = gson.toJson(jsonObject);
	    // Gson round-trips the JSON through a string into a Map<String, Object>, so nested objects
	    // become maps, arrays become lists and numbers become Doubles.
	    Type mapType = new TypeToken<Map<String, Object>>(){}.getType();
	    Map<String, Object> itemAsMap = gson.fromJson(objectAsString, mapType);
	    context.put(key, itemAsMap);
	}

}
