package com.oblavel.codebeamer.text.html;

/**
 * The pre handler is used unless the node carries a plugin source or wiki error class.
 */
public class PreTagWithRawWikiHandling extends TagHandlerChain {
	public PreTagWithRawWikiHandling() {
		// the default handling: render as preformatted block
		setDefaultHandler(new PreTag());

		// special handling: do not escape plugin content
		addHandler(new PluginSourceHandler());
	}
}
