/*
 * Declares one callback that receives a Commons Configuration.
 */
package com.oblavel.codebeamer.config;

import org.apache.commons.configuration2.Configuration;

public interface IConfigLoadListener {
	void onConfigLoad(Configuration config);
}
