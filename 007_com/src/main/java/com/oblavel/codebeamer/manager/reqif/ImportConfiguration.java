/*
 * Holds a mapping target of type T alongside ReqIF metadata, which is kept as a map under the
 * "reqIF" attribute of an AttributedDto. Static helpers read the "id", "name", DESC and "ts"
 * entries from that map, and each accepts a null map or object by returning null. The instance
 * getters apply these helpers to this object's own map. copyRefIFData passes the map on to another
 * DTO, first dropping any name or description entry that equals the receiver's own value.
 */
package com.oblavel.codebeamer.manager.reqif;

import com.oblavel.codebeamer.persistence.dto.AttributedDto;
import com.oblavel.codebeamer.persistence.dto.base.DescribeableDto;

import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * User defined entity mapping information passed to the import methods of {@link ReqIFImportExport}.
 *
 * @param <T> type of the target, which might be
 *        {@link TrackerDto}/{@link TrackerItemDto}, {@link TrackerLayoutLabelDto}, {@link TrackerChoiceOptionDto},
 *        {@link DataTypeConfiguration} or {@link TrackerPermissionDto}
 *
 */
public class ImportConfiguration<T extends DescribeableDto> extends AttributedDto implements ReqIFObject {

	/**
	 * The key used to store the reqIF related data within the AttributeDto
	 */
	public static final String REQIF = "reqIF";

	public static final String IDENTIFIER = "IDENTIFIER";

	public static final String LONG_NAME = "LONG-NAME";

	/**
	 * The description key for resolving description related reqIF information
	 */
	public static final String DESC = "DESC";

	public static final String COUNT = "count";

	public static final String LAST_CHANGE = "LAST-CHANGE";

	private T target;

	public ImportConfiguration() {
		super();
	}

	public ImportConfiguration(String name, String description) {
		super(null, name, description, null);
	}

	public ImportConfiguration(DescribeableDto specification) {
		super(specification);
	}

	public ImportConfiguration(DescribeableDto specification, T target) {
		super(specification);
		setTarget(target);
	}

	/**
	 * The attributes are copied by the superclass constructor, and the same target reference is
	 * then taken over; with a null config only the target assignment is skipped.
	 */
	public ImportConfiguration(ImportConfiguration<? extends T> config) {
		super(config);
		if (config != null) {
			target = config.getTarget();
		}
	}

	@Override
	public ImportConfiguration clone() {
		return (ImportConfiguration)super.clone();
	}

	@Override
	public String getReqIFId() {
		return getReqIFId(getReqIFData(this));
	}

	@Override
	public String getReqIFName() {
		return getReqIFName(getReqIFData(this));
	}

	@Override
	public String getReqIFDesc() {
		return getReqIFDesc(getReqIFData(this));
	}

	@Override
	public Date getReqIFTimeStamp() {
		return getReqIFTimeStamp(getReqIFData(this));
	}

	public T getTarget() {
		return target;
	}

	public void setTarget(T target) {
		this.target = target;
	}

	/**
	 * Only the target is replaced, not the attributes; a mapping whose target is null clears this
	 * target.
	 */
	public void apply(ImportConfiguration<T> mapping) {
		if (mapping != null) {
			target = mapping.getTarget();
		}
	}

	public static Map<String, Object> getReqIFData(AttributedDto object) {
		// The cast is unchecked, so a non-map value stored under REQIF fails with
		// ClassCastException when read as a map.
		return (object != null ? (Map<String, Object>)object.getAttribute(REQIF) : null);
	}

	/**
	 * For example, if the stored "name" is "Spec A" and to.getName() is "Spec A", that entry is
	 * removed, so only differing values stay as ReqIF overrides. A null source or missing data
	 * sets REQIF on to as null.
	 */
	public static void copyRefIFData(AttributedDto from, AttributedDto to) {
		if (to != null) {
			Map<String, Object> reqIF = getReqIFData(from);
			if (reqIF != null) {
				if (StringUtils.equals(getReqIFName(reqIF), to.getName())) {
					reqIF.remove("name");
				}
				if (StringUtils.equals(getReqIFDesc(reqIF), to.getDescription())) {
					reqIF.remove(DESC);
				}
			}
			to.setAttribute(REQIF, reqIF);
		}
	}

	public static String getReqIFId(Map<String, Object> reqIFData) {
		return reqIFData != null ? AttributedDto.toString(reqIFData.get("id")) : null;
	}

	public static String getReqIFId(AttributedDto object) {
		return getReqIFId(getReqIFData(object));
	}

	public static String getReqIFName(Map<String, Object> reqIFData) {
		return reqIFData != null ? AttributedDto.toString(reqIFData.get("name")) : null;
	}

	public static String getReqIFName(AttributedDto object) {
		return getReqIFName(getReqIFData(object));
	}

	public static String getReqIFDesc(Map<String, Object> reqIFData) {
		return reqIFData != null ? AttributedDto.toString(reqIFData.get(DESC)) : null;
	}

	public static String getReqIFDesc(AttributedDto object) {
		return getReqIFDesc(getReqIFData(object));
	}

	public static Date getReqIFTimeStamp(Map<String, Object> reqIFData) {
		Date result = null;
		if (reqIFData != null) {
			// Any failure converting the "ts" value, such as an unparsable date, yields null
			// rather than propagating.
			try {
				result = AttributedDto.toDate(reqIFData.get("ts"));
			} catch (Throwable ex) { /* ignore */ }
		}
		return result;
	}

	public static Date getReqIFTimeStamp(AttributedDto object) {
		return getReqIFTimeStamp(getReqIFData(object));
	}

}
