/*
 * Holds the paragraph-level changes of one tracker between two baselines and renders them as text.
 * Each ParagraphDiff is a tracker item revision tagged with a change type and a paragraph id, and
 * for Modified or Moved entries linked to the diff of the earlier revision. toString prints the
 * tracker, both baselines and one line per ParagraphDiff.
 */
package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;

import java.util.List;

/**
 * <h1>Class</h1>
 * <p>
 * The <code>DocumentViewDiff</code> holds the paragraph differences of a tracker
 * between two baselines.
 * </p>
 *
 */
@SuppressWarnings("serial")
public class DocumentViewDiff {

	public static class ParagraphDiff extends TrackerItemRevisionDto {

		public enum Type {
			Added("green"),
			Removed("red"),
			Modified("blue"),
			Moved("blue");

			private String color;

			private Type(String color) {
				this.color = color;
			}

			public String getColor() {
				return color;
			}
		}

		private Type type;

		private ReleaseId paragraph;

		private ParagraphDiff oldRevision;

		/**
		 * This constructor leaves paragraph null, so toString prints "null" where the paragraph
		 * would go.
		 */
		public ParagraphDiff(Type type, Integer id, Integer revision, Baseline baseline, ParagraphDiff oldRevision) {
			super(id, revision, baseline);
			this.type = type;
			// As in the second constructor, the old revision is kept only for Modified and Moved
			// and is dropped otherwise.
			if (type == Type.Modified || type == Type.Moved) {
				this.oldRevision = oldRevision;
			}
		}

		public ParagraphDiff(Type type, ReleaseId paragraph, TrackerItemDto dto, Integer revision, Baseline baseline, ParagraphDiff oldRevision) {
			super(dto, revision, baseline);
			this.type = type;
			this.paragraph = paragraph;
			if (type == Type.Modified || type == Type.Moved) {
				this.oldRevision = oldRevision;
			}
		}

		/**
		 * @return the type
		 */
		public Type getType() {
			return type;
		}

		/**
		 * @return the paragraph
		 */
		public ReleaseId getParagraph() {
			return paragraph;
		}

		/**
		 * @return the oldRevision
		 */
		public ParagraphDiff getOldRevision() {
			return oldRevision;
		}

		@Override
		public void setDto(TrackerItemDto dto) {
			super.setDto(dto);
			if (oldRevision != null) {
				// The old revision shares the new DTO but has its own version put back after
				// setDto.
				Integer oldVersion = oldRevision.getVersion();
				oldRevision.setDto(dto);

				// restore version
				oldRevision.setVersion(oldVersion);
			}
		}

		@Override
		public String toString() {
			StringBuilder buf = new StringBuilder(64);

			// With old paragraph 2.1 at version 3 and new version 5, a Moved entry reads "Moved
			// 2.1#3 to <paragraph>#5" and a Modified one "Modified 2.1#3 to #5"; without an old
			// revision it is "<type> <paragraph>#<version>".
			buf.append(type.name()).append(" ");
			if (oldRevision != null) {
				buf.append(oldRevision.getParagraph())
				.append("#").append(oldRevision.getVersion()).append(" to ");
				if (type == Type.Moved) {
					buf.append(paragraph);
				}
			} else {
				buf.append(paragraph);
			}
			buf.append("#").append(getVersion());

			return buf.toString();
		}
	}

	private TrackerDto tracker;
	
	private Baseline first, second;

	private List<ParagraphDiff> diffs;

	public DocumentViewDiff(TrackerDto tracker, Baseline first, Baseline second, List<ParagraphDiff> diffs) {
		this.tracker = tracker;
		this.first = first;
		this.second = second;
		this.diffs = diffs;
	}

	public TrackerDto getTracker() {
		return this.tracker;
	}

	public Baseline getFirst() {
		return first;
	}

	public Baseline getSecond() {
		return second;
	}

	public List<ParagraphDiff> getDiffs() {
		return diffs;
	}

	@Override
	public String toString() {
		// estimated buffer size: 160 characters plus 96 per diff
		StringBuilder buf = new StringBuilder(160 + (diffs != null ? diffs.size() * (24 + 72) : 0));

		// The tracker is printed via its own toString, and missing baselines as "null".
		buf.append(this.tracker).append(": ");
		buf.append(first != null ? first.getShortDescription() : null);
		buf.append(" <-> ");
		buf.append(second != null ? second.getShortDescription() : null);

		if (diffs != null && diffs.size() > 0) {
			buf.append(":\n");

			for (ParagraphDiff diff : diffs) {
				buf.append(diff.toString()).append("\n");
			}
		}

		return buf.toString();
	}
}
