/*
 * Keeps an MPXJ Duration as a Double amount plus the int value of its TimeUnit, so the pair can be
 * serialized and a new Duration rebuilt from it on each getDuration call.
 */
package com.oblavel.codebeamer.importer.msproject;

import java.io.Serializable;

import net.sf.mpxj.Duration;
import net.sf.mpxj.TimeUnit;

/**
 * Serializable {@link Duration} implementation.
 * To avoid: "java.io.NotSerializableException: net.sf.mpxj.Duration"
 */
public class SerializableDuration implements Serializable {

	private Double duration = null;
	private int timeUnit;

	public SerializableDuration(Duration duration) {
		setDuration(duration);
	}


	public void setDuration(Duration duration) {
		if (duration == null) {
			// The unit code is left as it was. This is harmless because getDuration checks only
			// the amount and returns null.
			this.duration = null;
		} else {
			this.duration = duration.getDuration();
			this.timeUnit = duration.getUnits().getValue();
		}
	}

	public Duration getDuration() {
		if (duration == null) {
			return null;
		} else {
			// The stored int is mapped back to its TimeUnit, so the rebuilt Duration has the same
			// amount and unit as the one passed in.
			return Duration.getInstance(duration.doubleValue(), TimeUnit.getInstance(this.timeUnit));
		}
	}

	@Override
	public String toString() {
		Duration dur = getDuration();
		// A null duration prints as an empty string rather than "null".
		return dur == null ? "" : dur.toString();
	}

}
