package com.oblavel.codebeamer.utils;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/** Cache of compiled regular expressions, so the same expression is not compiled again and again. */
public class PatternCache {
	/** pattern --> Pattern cache. */
    private LoadingCache<String, Pattern> regexpCache = CacheBuilder.newBuilder()
			.expireAfterAccess(1, TimeUnit.HOURS)
			.maximumSize(1000)
			.build(
					new CacheLoader<String, Pattern>() {
						@Override
						public Pattern load(String pattern) throws Exception {
							return Pattern.compile(pattern);
						}
					});

	/** Compile String to regexp. */
    public Pattern compileRegexp(String pattern) {
    	// Null is passed through; an invalid regexp surfaces as an unchecked exception from
    	// getUnchecked.
    	if (pattern == null) {
    		return null;
    	}

    	return regexpCache.getUnchecked(pattern);
    }

    public void clear() {
    	regexpCache.invalidateAll();
    }
}
