package com.oblavel.codebeamer.wiki.hook;

import com.calsanix.jspwiki.StringTransmutator;
import com.calsanix.jspwiki.WikiContext;
import com.oblavel.codebeamer.Config;

import org.apache.log4j.Logger;

/**
 * Converts URLs missing the application base (not starting with <code>http://</code>) to an absolute URL
 * with the base value obtained from <code>Config</code> (<code>http://base/CB/...</code>).
 * 
 *
 */
public class RelativeUrlToAbsoluteUrlConverterHook implements StringTransmutator {

	private static final Logger log = Logger.getLogger(RelativeUrlToAbsoluteUrlConverterHook.class);
	
	@Override
	public String mutate(WikiContext context, String source) {
		// add application root to URL
		if (source.startsWith("/")) {
			source = Config.getCodeBeamerBaseUrl(false) + source;
			log.debug("URL converted to <" + source + ">");
		}
		return source;
	}
}
