/*
 * Holds the static list of script languages provided by the engine factories of ScriptingCache's
 * ScriptEngineManager. The list is built once in the static initializer, and each entry is a
 * PropertyValue whose name and value are both the language name. A separately settable default
 * script type is also kept; it is not checked against the list.
 */
package com.oblavel.codebeamer.utils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.oblavel.codebeamer.utils.scripting.ScriptingCache;

import java.util.ArrayList;
import java.util.List;

import javax.script.ScriptEngineFactory;
import javax.script.ScriptEngineManager;

import org.apache.log4j.Logger;
import org.springframework.beans.PropertyValue;

/** The class encapsulate methods for handling scripts. */
public class Scripts {

    private static final Logger logger = Logger.getLogger(Scripts.class);
    /**
     * Replaced by a new list, not appended to, whenever initScriptLanguages runs.
     */
    @JsonIgnore
	static transient List<PropertyValue> scriptLanguages = new ArrayList<>();
    
    private static String defaultScriptType;

    static {
        initScriptLanguages();
    }

    public static String getDefaultScriptType() {
    	return defaultScriptType;
    }

	public static void setDefaultScriptType(String defaultScriptType) {
		Scripts.defaultScriptType = defaultScriptType;
	}

    private static void initScriptLanguages() {
        scriptLanguages = new ArrayList<>();
        ScriptEngineManager scriptEngineManager = ScriptingCache.get().getScriptEngineManager();
        for (ScriptEngineFactory fact : scriptEngineManager.getEngineFactories()) {
            if (logger.isDebugEnabled()) { logger.debug("Engine available:" + fact.getLanguageName() + ":" + fact.getEngineName() + ":" + fact); }
            String name = fact.getLanguageName();
            // Engines reporting ECMAScript are listed as JavaScript. Names are not deduplicated,
            // so two engines for the same language give two entries.
            if ("ECMAScript".equals(name)) {
                name = "JavaScript"; // list ECMAScript under the name JavaScript
            }
            scriptLanguages.add(new PropertyValue( name, name));
        }
    }

    /** The available script languages; e.g. Groovy, Javascript, etc. */
    @JsonIgnore
    public static List<PropertyValue> getScriptLanguages() {
        // Only a null field triggers a rebuild; an empty list from initialization is returned as
        // it is.
        if (scriptLanguages == null) {
            initScriptLanguages();
        }
        return scriptLanguages;
    }
}
