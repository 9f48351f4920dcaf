package com.oblavel.codebeamer.wiki.plugins.base;

import java.util.Map;

public interface ImportableWikiPlugin {

	public static final String ID_PARAM = "id";

	public static final String RELEASE_ID_PARAM = "releaseId";

	public static final String TEAM_PARAM = "team";

	/** @return a map where keys are the wiki plugin parameter names, values are default object types */
	Map<String, Integer> getReferenceParameterMappings();

}
