package com.oblavel.codebeamer.manager.audit;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Represents the fields of the order by sql query.
 */
public class OrderBy {

	private String fieldName;
	private String columnName;
	private Direction direction;

	/**
	 * Each direction carries a numeric index used to look it up from external input.
	 */
	public enum Direction {

		ASC(2),
		DESC(1);

		private int index;

		Direction(int index) {
			this.index = index;
		}

		/**
		 * Returns null for an index that matches no direction, so callers must handle a missing
		 * direction.
		 */
		public static Direction getInstance(int index) {
			Direction instance = null;

			for (Direction current : Direction.values()) {
				if (current.index == index) {
					instance = current;
					break;
				}
			}

			return instance;
		}
	}

	/**
	 * Constructor
	 *
	 * @param fieldName - the name of the field
	 * @param columnName - the name of the column which related to the field
	 * @param direction - the direction of the order
	 */
	public OrderBy(String fieldName, String columnName, Direction direction) {
		this.fieldName = fieldName;
		this.direction = direction;
		this.columnName = columnName;
	}

	public String getFieldName() {
		return fieldName;
	}

	public Direction getDirection() {
		return direction;
	}

	public String getColumnName() {
		return columnName;
	}

	@Override
	public int hashCode() {
		// Hash and equality compare all fields by reflection, so two instances with equal field,
		// column and direction are equal.
		return HashCodeBuilder.reflectionHashCode(this, false);
	}

	@Override
	public boolean equals(Object obj) {
		return EqualsBuilder.reflectionEquals(this, obj, false);
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}
}
