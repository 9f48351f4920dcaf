package com.oblavel.codebeamer.scm;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Writer for Mercurial web configuration file.
 */
public class HgWebConfigurationWriter extends HgConfigurationWriter {

	public HgWebConfigurationWriter(File config) {
		// -1 means no project lookup, so the permission items fall back to their project-less
		// defaults.
		super(config, -1);
	}


	/**
	 * HgWeb configuration example:
	 *
	 * <pre>
	 * [collections]
	 * hg = hg/
	 * </pre>
	 *
	 */
	@Override
	protected void createConfigToMap() {
		// Replaces the whole default hgrc layout with a single [collections] section mapping "hg"
		// to "hg/".
		hgConfig = new HashMap<String, Map<String, String>>();
		Map<String, String> items = new HashMap<>();
		items.put("hg", "hg/");
		hgConfig.put("collections", items);
	}
}
