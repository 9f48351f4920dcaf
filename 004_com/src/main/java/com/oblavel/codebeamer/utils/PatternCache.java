package com.oblavel.codebeamer.utils;

import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.collections.map.ReferenceMap;

/**
 * Cache for regular expressions to avoid recompiling the same pattern more then necessary.
 */
public class PatternCache {
    /**
     * Soft keys let the garbage collector drop entries under memory pressure, so a pattern may be
     * compiled again later.
     */
    private Map<String, Pattern> regexpCache = new ReferenceMap(ReferenceMap.SOFT, ReferenceMap.HARD);

    /**
     * @return Returns a cached version of producing a {@link Pattern} object. If there was no
     *         cached version of this, it produces a new one, and adds it to the cache for future
     *         usage.
     */
    public Pattern compileRegexp(String regexp) {
        // A null regexp yields null and is never cached.
        if (regexp == null) {
            return null;
        } else {
            // Check-then-put is not atomic; concurrent callers may compile the same pattern twice.
            Pattern p = this.regexpCache.get(regexp);
            // use cached pattern if available 
            if (p == null) {
                p = Pattern.compile(regexp);
                this.regexpCache.put(regexp, p);
            }

            return p;
        }
    }

    /**
     * Clears the internal cache.
     */
    public void clear() {
        this.regexpCache.clear();
    }

}
