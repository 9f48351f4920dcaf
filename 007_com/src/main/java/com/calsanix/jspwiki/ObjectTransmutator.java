package com.calsanix.jspwiki;

/**
 * A hook the markup parser calls with the object it built from the markup (for a plugin call
 * its {@link com.calsanix.jspwiki.parser.PluginContent}); it returns the object to use.
 */
public interface ObjectTransmutator {
	/**
	 * If the result is not JDOM Content, the parser adds the original plugin content instead.
	 */
	Object mutate(WikiContext context, Object source);
}
