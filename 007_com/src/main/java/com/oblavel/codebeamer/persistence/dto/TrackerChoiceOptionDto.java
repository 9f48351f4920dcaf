package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.util.TrackerItemFlagHandler;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * One option of a choice field (labelId) of a tracker: its id, name, position (offset), style and
 * meaning flags (the bits of {@link TrackerItemDto.Flag}). Not a ReferableDto: items keep their options as plain choice
 * values (see TrackerItemFieldValueCollector), only referable values are stored as references.
 */
public class TrackerChoiceOptionDto extends AttributedDto {

	private TrackerDto tracker;
	private Integer labelId;
	private Integer offset;
	private String style;
	private int flags;
	private ArtifactDto adminInfo;

	public TrackerChoiceOptionDto() {
	}

	public TrackerChoiceOptionDto(TrackerDto tracker, Integer labelId, Integer id, String name) {
		// Without offset and flags: no position, and no flag bits set, so the option is visible
		// and has no meaning.
		this(tracker, labelId, id, name, null, 0);
	}

	public TrackerChoiceOptionDto(TrackerDto tracker, Integer labelId, Integer id, String name, Integer offset) {
		this(tracker, labelId, id, name, offset, 0);
	}

	public TrackerChoiceOptionDto(TrackerDto tracker, Integer labelId, Integer id, String name, Integer offset, int flags) {
		super(id, name, null, null);
		this.tracker = tracker;
		this.labelId = labelId;
		this.offset = offset;
		this.flags = flags;
	}

	public TrackerChoiceOptionDto(TrackerChoiceOptionDto other) {
		this(other, null);
	}

	/**
	 * A null attributes map takes a copy of the other's attributes.
	 */
	public TrackerChoiceOptionDto(TrackerChoiceOptionDto other, Map<String, Object> attributes) {
		super(other, attributes);
		if (other != null) {
			this.tracker = other.tracker;
			this.labelId = other.labelId;
			this.offset = other.offset;
			this.style = other.style;
			this.flags = other.flags;
			this.adminInfo = other.adminInfo;
		}
	}

	/**
	 * Decodes one option of an option definition list: "name" or "id=name", followed by its meaning flags "{Flag ...}"
	 * (the names of {@link TrackerItemDto.Flag}, e.g. "4=Resolved{Resolved}"). Blank gives null; an option without id gets
	 * none (the caller uses its offset).
	 */
	public static TrackerChoiceOptionDto decode(String definition) {
		return decode(definition, new TrackerChoiceOptionDto());
	}

	protected static <T extends TrackerChoiceOptionDto> T decode(String definition, T option) {
		// A null, empty or blank definition gives null, not an empty option.
		String def = StringUtils.trimToNull(definition);
		if (def == null) {
			return null;
		}
		int sep = def.indexOf('=');
		// The '=' must follow at least one character, and that part must be digits only. "=Open"
		// and "Open=Closed" keep the whole text as the name. isDigits rejects signs, so "-1=X"
		// gets no id.
		if (sep > 0 && NumberUtils.isDigits(def.substring(0, sep).trim())) {
			// A digit run beyond the int range throws NumberFormatException.
			option.setId(Integer.valueOf(def.substring(0, sep).trim()));
			def = def.substring(sep + 1);
		}
		int flags = def.indexOf('{');
		// flags > 0 keeps a definition that starts with '{' whole as the name. A '{' without a
		// closing '}' at the end also stays in the name.
		if (flags > 0 && def.endsWith("}")) {
			// The flag names between the braces become a bit set. The name keeps only the text
			// before '{', trimmed: "4=Resolved{Resolved}" gives id 4 and name "Resolved".
			option.setFlags(TrackerItemFlagHandler.encodeFlags(TrackerItemFlagHandler.decodeFlags(def.substring(flags + 1, def.length() - 1))));
			def = def.substring(0, flags).trim();
		}
		option.setName(def);
		return option;
	}

	@Override
	public TrackerChoiceOptionDto clone() {
		return (TrackerChoiceOptionDto) super.clone();
	}

	public TrackerDto getTracker() {
		return tracker;
	}

	public void setTracker(TrackerDto tracker) {
		this.tracker = tracker;
	}

	public Integer getLabelId() {
		return labelId;
	}

	public void setLabelId(Integer labelId) {
		this.labelId = labelId;
	}

	public Integer getOffset() {
		return offset;
	}

	public void setOffset(Integer offset) {
		this.offset = offset;
	}

	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public ArtifactDto getAdminInfo() {
		return adminInfo;
	}

	public void setAdminInfo(ArtifactDto adminInfo) {
		this.adminInfo = adminInfo;
	}

	/**
	 * An option marked deleted is not visible (obsolete).
	 */
	public boolean isVisible() {
		return !TrackerItemDto.Flag.Deleted.check(flags);
	}

	public void setVisible(Boolean visible) {
		// Only FALSE marks the option deleted; TRUE and null both clear the flag.
		setFlags(TrackerItemDto.Flag.Deleted.set(flags, Boolean.FALSE.equals(visible)));
	}

	public boolean hasFolderMeaning() {
		return TrackerItemDto.Flag.Folder.check(flags);
	}

	public boolean hasInformationMeaning() {
		return TrackerItemDto.Flag.Information.check(flags);
	}

	public String getShortDescription() {
		return getName();
	}

	public String getUrlLink() {
		// Links go to the tracker; an option without a tracker has none.
		return tracker != null ? tracker.getUrlLink() : null;
	}

	public String getInterwikiLink() {
		return tracker != null ? tracker.getInterwikiLink() : null;
	}

	public String getIconUrl() {
		return null;
	}

	/**
	 * Options of the same tracker field are ordered by offset, then by id.
	 */
	@Override
	public int compareTo(Object obj) {
		if (obj instanceof TrackerChoiceOptionDto) {
			TrackerChoiceOptionDto other = (TrackerChoiceOptionDto) obj;
			// Offset comes first, so the position decides and the id only breaks ties.
			int result = compareInteger(offset, other.getOffset());
			return result != 0 ? result : compareInteger(getId(), other.getId());
		}
		// Other objects are compared by the superclass rule.
		return super.compareTo(obj);
	}
}
