package com.oblavel.codebeamer.export.infrastructure.loader.rest.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Map;

/**
 * Depth-first walk over a JSON tree. Every element is visited once on enter (before its children)
 * and once on leave (after them). The key is the member name the element is stored under; the
 * elements of an array get the key of the array, and the root gets null.
 */
public class JsonTraversal {

	/**
	 * Called for one element of the tree.
	 */
	@FunctionalInterface
	public interface Visitor {
		void visit(String key, JsonElement value, JsonTraversalContext context);
	}

	private final JsonTraversalContext context;
	private final Visitor onEnter;
	private final Visitor onLeave;

	/**
	 * Either visitor may be null, then that side is not called.
	 */
	public JsonTraversal(JsonTraversalContext context, Visitor onEnter, Visitor onLeave) {
		this.context = context;
		this.onEnter = onEnter;
		this.onLeave = onLeave;
	}

	public void traverse(JsonElement root) {
		traverse(null, root);
	}

	private void traverse(String key, JsonElement value) {
		// Absent values and JSON nulls are neither visited nor descended into.
		if (value == null || value.isJsonNull()) {
			return;
		}
		if (onEnter != null) {
			// onEnter runs before the members are copied, so members it adds to this object are
			// walked too.
			onEnter.visit(key, value, context);
		}
		if (value.isJsonObject()) {
			JsonObject jsonObject = value.getAsJsonObject();
			// a copy, so visitors may add or replace members of the objects they visit
			for (Map.Entry<String, JsonElement> member : new ArrayList<>(jsonObject.entrySet())) {
				traverse(member.getKey(), member.getValue());
			}
		} else if (value.isJsonArray()) {
			JsonArray jsonArray = value.getAsJsonArray();
			for (JsonElement element : jsonArray) {
				// Array elements get the array's key, so the key alone does not tell an element
				// from its array.
				traverse(key, element);
			}
		}
		if (onLeave != null) {
			// onLeave sees the element after all its children, with whatever changes their
			// visitors made.
			onLeave.visit(key, value, context);
		}
	}
}
