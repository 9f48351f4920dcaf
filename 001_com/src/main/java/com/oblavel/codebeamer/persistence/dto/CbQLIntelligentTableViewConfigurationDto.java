/*
 * Plain bean holding the settings for a query's intelligent table view: the rendering method, the
 * field ids shown at first, and a LevelSetting per integer key. CbQLDto converts it to and from
 * JSON with Jackson, which relies on the public no-arg constructors and getter/setter pairs here.
 * Collections start empty, and setters and constructors store the given references without
 * copying.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CbQLIntelligentTableViewConfigurationDto implements BaseDto {
	/**
	 * Jackson writes and reads this enum by constant name.
	 */
	public enum RenderingMethod {
		HORIZONTALLY,
		VERTICALLY,
		DISABLED
	}

	/**
	 * Holds entity ids, tracker-qualified field ids and two direction flags that both default to
	 * false.
	 */
	public static class LevelSetting {

		/**
		 * Identifies a field together with a tracker id; both may be null after the no-arg
		 * constructor.
		 */
		public static class FieldId {
			private Integer trackerId;
			private Integer fieldId;

			public FieldId() {
			}

			/**
			 * Takes the field id first and the tracker id second, the reverse of the field
			 * declaration order.
			 */
			public FieldId(Integer fieldId, Integer trackerId) {
				this.fieldId = fieldId;
				this.trackerId = trackerId;
			}

			public Integer getTrackerId() {
				return trackerId;
			}

			public void setTrackerId(Integer trackerId) {
				this.trackerId = trackerId;
			}

			public Integer getFieldId() {
				return fieldId;
			}

			public void setFieldId(Integer fieldId) {
				this.fieldId = fieldId;
			}
		}

		private List<Integer> entityIds = new ArrayList<>();
		private List<FieldId> fieldIds = new ArrayList<>();
		private boolean upstream = false;
		private boolean downstream = false;

		public LevelSetting() {
		}

		public LevelSetting(List<Integer> entityIds, List<FieldId> fieldIds) {
			this.entityIds = entityIds;
			this.fieldIds = fieldIds;
		}

		public List<Integer> getEntityIds() {
			return entityIds;
		}

		public void setEntityIds(List<Integer> entityIds) {
			this.entityIds = entityIds;
		}

		public List<FieldId> getFieldIds() {
			return fieldIds;
		}

		public void setFieldIds(List<FieldId> fieldIds) {
			this.fieldIds = fieldIds;
		}

		public boolean isUpstream() {
			return upstream;
		}

		public void setUpstream(boolean upstream) {
			this.upstream = upstream;
		}

		public boolean isDownstream() {
			return downstream;
		}

		public void setDownstream(boolean downstream) {
			this.downstream = downstream;
		}
	}

	/**
	 * A mutable public static: reassigning it changes the default only for instances created
	 * afterwards through the no-arg constructor.
	 */
	static public RenderingMethod DEFAULT_RENDERING_METHOD = RenderingMethod.HORIZONTALLY;

	private RenderingMethod renderingMethod = DEFAULT_RENDERING_METHOD;
	private List<Integer> initialFieldIds = new ArrayList<>();
	/**
	 * Keyed by integer; a key without an entry has no LevelSetting, so lookups return null.
	 */
	private Map<Integer, LevelSetting> levelSettings = new HashMap<>();

	public CbQLIntelligentTableViewConfigurationDto() {
	}

	/**
	 * Passing null for any argument leaves that property null instead of the empty or horizontal
	 * default.
	 */
	public CbQLIntelligentTableViewConfigurationDto(RenderingMethod renderingMethod, List<Integer> initialFieldIds, Map<Integer, LevelSetting> levelSettings) {
		this.renderingMethod = renderingMethod;
		this.initialFieldIds = initialFieldIds;
		this.levelSettings = levelSettings;
	}

	public RenderingMethod getRenderingMethod() {
		return renderingMethod;
	}

	public void setRenderingMethod(RenderingMethod renderingMethod) {
		this.renderingMethod = renderingMethod;
	}

	public List<Integer> getInitialFieldIds() {
		return initialFieldIds;
	}

	public void setInitialFieldIds(List<Integer> initialFieldIds) {
		this.initialFieldIds = initialFieldIds;
	}

	public Map<Integer, LevelSetting> getLevelSettings() {
		return levelSettings;
	}

	public void setLevelSettings(Map<Integer, LevelSetting> levelSettings) {
		this.levelSettings = levelSettings;
	}
}
