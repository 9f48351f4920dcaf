package com.oblavel.codebeamer.review;

import com.oblavel.codebeamer.config.PropertyInjectorConfig;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

/**
 * Review related configuration
 */
public class ReviewConfig {
	
	private static final String TAG_NAME = "review";
		
	/**
	 * Use default constructor for programmatically configuration
	 * or use the version with the Configuration object for XML based parameterization 
	 */
	public ReviewConfig() {
	}
	
	/**
	 * Constructor with Configuration object to read the parameters from the XML
	 * @param config configuration object
	 */
	public ReviewConfig(final Configuration config) {
		try {
			// Fills this object's setters from the "review" section of the configuration; a
			// failure is rethrown unchecked so a misconfigured review cannot be silently ignored.
			new PropertyInjectorConfig(config, TAG_NAME, this);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}		
	}
	
	/**
	 * Field defaults apply when the configuration has no value for them or the no-argument
	 * constructor is used.
	 */
	private boolean hideTrackerItemReview = true;

	/**
	 * Hide the /tracker/review/<trackerId> feature
	 * Default is true.
	 */
	public boolean isHideTrackerItemReview() {
		return hideTrackerItemReview;
	}

	public void setHideTrackerItemReview(boolean hideTrackerItemReview) {
		this.hideTrackerItemReview = hideTrackerItemReview;
	}
	
	public String toString() {
		// Lists the fields via reflection, so new settings show up without changing this method.
		return ReflectionToStringBuilder.toString(this);
	}
}
