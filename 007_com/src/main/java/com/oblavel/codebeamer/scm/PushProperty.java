/*
 * Base type for a pushed change: package-visible old and new revision strings, plus flags saying
 * whether the branch or tag is new. Subclasses supply the branch and tag. The setters return this
 * so calls can be chained. Equality and hashing use the two revisions and both flags, but not the
 * branch or tag.
 */
package com.oblavel.codebeamer.scm;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

abstract class PushProperty {

	private boolean newBranch = false;
	private boolean newTag = false;
	String oldRevision;
	String newRevision;

	public abstract String getBranch();
	public abstract String getTag();

	public boolean isNewBranch() {
		return newBranch;
	}

	public PushProperty setNewBranch(boolean newBranch) {
		this.newBranch = newBranch;
		return this;
	}

	public boolean isNewTag() {
		return newTag;
	}

	public PushProperty setNewTag(boolean newTag) {
		this.newTag = newTag;
		return this;
	}

	@Override
	public String toString() {
		// Reflection lists every field, including the subclass's, without hand-written formatting.
		return ReflectionToStringBuilder.toString(this);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (newBranch ? 1231 : 1237);
		result = prime * result + ((newRevision == null) ? 0 : newRevision.hashCode());
		result = prime * result + (newTag ? 1231 : 1237);
		result = prime * result + ((oldRevision == null) ? 0 : oldRevision.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Comparing exact classes means instances of different subclasses are never equal, even
		// with identical fields.
		if (getClass() != obj.getClass()) {
			return false;
		}
		PushProperty other = (PushProperty) obj;
		if (newBranch != other.newBranch) {
			return false;
		}
		if (newRevision == null) {
			if (other.newRevision != null) {
				return false;
			}
		} else if (!newRevision.equals(other.newRevision)) {
			return false;
		}
		if (newTag != other.newTag) {
			return false;
		}
		if (oldRevision == null) {
			if (other.oldRevision != null) {
				return false;
			}
		} else if (!oldRevision.equals(other.oldRevision)) {
			return false;
		}
		return true;
	}
}
