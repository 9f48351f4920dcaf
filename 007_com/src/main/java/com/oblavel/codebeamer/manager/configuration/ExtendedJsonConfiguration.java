/*
 * Loads JSON into a commons-configuration node tree and writes it back out, so JSON can be queried
 * like hierarchical XML. On load, nested maps and lists become child nodes. The entry named by
 * textNodeName, "text" by default, becomes a node's value, and other scalar entries become
 * attributes. On write, constructMap reverses this: attributes are sorted, their strings are
 * turned back into booleans or numbers, and repeated sibling names are gathered into lists before
 * Jackson pretty-prints the map.
 */
package com.oblavel.codebeamer.manager.configuration;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.HierarchicalConfiguration;
import org.apache.commons.configuration2.JSONConfiguration;
import org.apache.commons.configuration2.SubsetConfiguration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.tree.ImmutableNode;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.BooleanUtils;

/**
 * JSON configuration, which supports hierarchical configuration.
 */
public class ExtendedJsonConfiguration extends JSONConfiguration {

	/**
	 * Name of the JSON key that maps to a node's value rather than to an attribute. It is matched
	 * ignoring case on load and written exactly as given.
	 */
	private String textNodeName;

	public ExtendedJsonConfiguration() {
		this("text");
	}

	public ExtendedJsonConfiguration(String textNodeName) {
		this.textNodeName = textNodeName;
	}

	public ExtendedJsonConfiguration(HierarchicalConfiguration<ImmutableNode> configuration) {
		this("text", configuration);
	}

	public ExtendedJsonConfiguration(String textNodeName, HierarchicalConfiguration<ImmutableNode> configuration) {
		super(configuration);
		this.textNodeName = textNodeName;
	}

	@Override
	public Configuration subset(String prefix) {
		// Uses "." as the subset delimiter, so subset("a") exposes "a.b" as "b".
		return new SubsetConfiguration(this, prefix, ".");
	}

	protected void load(Map<String, Object> map) {
		List<ImmutableNode> roots = constructHierarchy("", map);
		// A top-level map yields exactly one node, named "", which becomes the root.
		getNodeModel().setRootNode(roots.get(0));
	}

	private List<ImmutableNode> constructHierarchy(String key, Object elem) {
		if (elem instanceof Map<?, ?>) {
			return parseMap((Map<String, Object>) elem, key);
		}

		if (elem instanceof Collection<?>) {
			return parseCollection((Collection<Object>) elem, key);
		}

		return Collections.singletonList(
				new ImmutableNode.Builder().name(key).value(elem).create());
	}

	/**
	 * Every element gets the same key, so the JSON {"x":[{...},{...}]} becomes two sibling nodes
	 * named "x". A nested list is flattened into the same siblings.
	 */
	private List<ImmutableNode> parseCollection(Collection<Object> col, String key) {
		List<ImmutableNode> nodes = new ArrayList<>(col.size());
		for (Object elem : col) {
			nodes.addAll(constructHierarchy(key, elem));
		}
		return nodes;
	}

	/**
	 * Builds a node from the map: maps and collections become children, the text entry becomes
	 * the node value and other scalar entries become attributes.
	 */
	private List<ImmutableNode> parseMap(Map<String, Object> map, String key) {
		ImmutableNode.Builder subtree = new ImmutableNode.Builder().name(key);
		boolean hasText = false;
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			if (entry.getValue() instanceof Map<?, ?>
					|| entry.getValue() instanceof Collection<?>) {
				List<ImmutableNode> children = constructHierarchy(entry.getKey(),
						entry.getValue());
				for (ImmutableNode child : children) {
					subtree.addChild(child);
				}
			} else {
				// A node that has any scalar entry gets a value of "", unless the text entry has
				// already set its value.
				if (!hasText) {
					subtree.value("");
				}
				if (StringUtils.equalsIgnoreCase(entry.getKey(), textNodeName)) {
					subtree.value(entry.getValue());
					hasText = true;
				} else if (entry.getValue() instanceof String) {
					// The list delimiter handler may split the string. A single piece stays a
					// scalar attribute, while several pieces are stored as a collection.
					Collection<String> splitedValues = getListDelimiterHandler()
							.split((String) entry.getValue(), true);
					subtree.addAttribute(entry.getKey(),
							splitedValues.size() == 1
									? Iterables.getFirst(splitedValues, null)
									: splitedValues);
				} else {
					subtree.addAttribute(entry.getKey(), entry.getValue());
				}
			}
		}

		return Collections.singletonList(subtree.create());
	}

	/**
	 * Attributes come first in key order, then the text value, then the children. A child that
	 * produces an empty map, with no attributes and a blank value, is left out of the output.
	 */
	protected Map<String, Object> constructMap(ImmutableNode node) {
		Map<String, Object> map = new LinkedHashMap<>();
		map.putAll(convert(node.getAttributes()));

		if (isValidTextValue(node)) {
			map.put(textNodeName, node.getValue());
		}

		for (ImmutableNode cNode : node.getChildren()) {
			Map<String, Object> value;

			if (cNode.getChildren().isEmpty()) {
				Map<String, Object> nodeValues = new LinkedHashMap<>(
						convert(cNode.getAttributes()));
				if (isValidTextValue(cNode)) {
					nodeValues.put(textNodeName, cNode.getValue());
				}
				value = nodeValues;
			} else {
				value = constructMap(cNode);
			}

			if (!value.isEmpty()) {
				addEntry(map, cNode.getNodeName(), value);
			}
		}

		return map;
	}

	/**
	 * Rejects the "" placeholder that parseMap sets, so it is not written back as a text entry.
	 */
	private boolean isValidTextValue(ImmutableNode node) {
		return node.getValue() != null
				&& StringUtils.isNotBlank(node.getValue().toString());
	}

	private Map<String, Object> convert(Map<String, Object> attributes) {
		Map<String, Object> typeContainingMap = new TreeMap<>();
		for (Map.Entry<String, Object> entry : attributes.entrySet()) {
			typeContainingMap.put(entry.getKey(), getValue(entry.getValue()));
		}
		return typeContainingMap;
	}

	/**
	 * Everything passes through toString, so even typed values are re-parsed. "TRUE" becomes
	 * Boolean true, "007" becomes Integer 7, and "1.5" becomes Double 1.5. Text that fails every
	 * parse stays a String.
	 */
	private Object getValue(Object value) {
		if (value == null) {
			return null;
		}

		String stringValue = value.toString();

		if (!(StringUtils.equalsIgnoreCase(stringValue, "true")
				|| StringUtils.equalsIgnoreCase(stringValue, "false"))) {
			// Integer is tried before Long and Double, so "5" stays an int. A whole number too
			// large for int becomes a long, so "3000000000" stays 3000000000.
			if (isInteger(stringValue)) {
				return new Integer(stringValue);
			}

			if (isLong(stringValue)) {
				return new Long(stringValue);
			}

			if (isDouble(stringValue)) {
				return new Double(stringValue);
			}

			if (isFloat(stringValue)) {
				return new Float(stringValue);
			}
			return stringValue;
		} else {
			return new Boolean(BooleanUtils.toBoolean(value.toString()));
		}
	}

	private boolean isInteger(String stringValue) {
		try {
			Integer.parseInt(stringValue);
		} catch (NumberFormatException ex) {
			return false;
		}

		return true;
	}

	private boolean isDouble(String stringValue) {
		try {
			Double.parseDouble(stringValue);
		} catch (NumberFormatException ex) {
			return false;
		}

		return true;
	}

	private boolean isLong(String stringValue) {
		try {
			Long.parseLong(stringValue);
		} catch (NumberFormatException ex) {
			return false;
		}

		return true;
	}

	private boolean isFloat(String stringValue) {
		try {
			Float.parseFloat(stringValue);
		} catch (NumberFormatException ex) {
			return false;
		}

		return true;
	}

	/**
	 * The first value under a key is stored as is, a second turns the entry into an ArrayList
	 * holding both, and any later values are appended to that list.
	 */
	private void addEntry(Map<String, Object> map, String key, Object value) {
		Object oldValue = map.get(key);
		if (oldValue == null) {
			map.put(key, value);
		} else if (oldValue instanceof Collection) {
			Collection<Object> values = (Collection<Object>) oldValue;
			values.add(value);
		} else {
			Collection<Object> values = new ArrayList<>();
			values.add(oldValue);
			values.add(value);
			map.put(key, values);
		}
	}

    /**
     * Writes the whole tree, starting from the root node, as indented JSON.
     */
    public void write(Writer out) throws ConfigurationException, IOException
    {
        ObjectMapper mapper = new ObjectMapper();
        mapper.writerWithDefaultPrettyPrinter().writeValue(
                out, constructMap(getNodeModel().getNodeHandler().getRootNode()));
    }

}
