package com.oblavel.codebeamer.flow.roundtrip;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.base.DescribeableDto;
import com.oblavel.codebeamer.text.docx.Comment;
import com.oblavel.codebeamer.text.docx.DocxImages;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Describes the changes of an item at RoundTrip
 */
public class RoundTripChange<T extends DescribeableDto> implements Serializable {
	/** interwiki link of the original item */
	private String interwikiLink;
	/** item before the change */
	private T original;

	/** true if the name is editable on UI */
	private boolean nameEditable = false;
	/** an explanation text if the name is not editable */
	private String nameNotEditableReason = null;

	/** true if the description is editable on UI */
	private boolean descriptionEditable = false;

	/** true if logged in user may add attachments / comment to this item */
	private boolean canAttachOrComment = false;

	/** item after the change */
	private DescribeableDto modified;

	/** diff of name */
	private String nameDiff = "";
	/** diff of description */
	private String descriptionDiff = "";

	/** images include in the item's description */
	private Collection<DocxImages.Image> referencedImages = Collections.EMPTY_LIST;
	/** comments referencing the item */
	private LinkedHashMap<ArtifactDto, Comment> commentsAndArtifacts = new LinkedHashMap<>();

	/** Properties which have changed **/
	private Map<String, String> changedProperties = Collections.EMPTY_MAP;

	/** Changes in properties **/
	private Map<String, Pair<String, String>> propertiesChanges; // key: property display name, value: old vs new
	/** Set of properties which are changeable. The rest is read-only. */
	private Set<String> propertiesWritable = new HashSet<>();

	/**
	 * @param interwikiLink the interwiki link of the item <code>original</code>
	 * @param original the original item values
	 */
	public RoundTripChange(String interwikiLink, T original) {
		this.interwikiLink = interwikiLink;
		this.original = original;
		// The modified copy starts equal to the original, so until a setter runs, the name and
		// description diff checks report no change.
		if (original != null) {
			this.modified = (DescribeableDto) original.clone(); // make a copy
		} else {
			// With no original, modified is a bare DescribeableDto rather than a T, so getModified
			// returns it as a DescribeableDto.
			this.modified = new DescribeableDto();
		}
	}

	public String getInterwikiLink() {
		return interwikiLink;
	}

	/**
	 * @return value of the item as read from the database
	 */
	public T getOriginal() {
		return original;
	}

	/**
	 * @return value of the item as planned to be updated.
	 */
	public DescribeableDto getModified() {
		return modified;
	}

	public void setModifiedName(String newName) {
		modified.setName(newName);
	}

	public void setModifiedDescription(String newDescription) {
		modified.setDescription(newDescription);
	}

	public String getNameDiff() {
		return nameDiff;
	}

	public void setNameDiff(String nameDiff) {
		this.nameDiff = nameDiff;
	}

	public String getDescriptionDiff() {
		return descriptionDiff;
	}

	public void setDescriptionDiff(String descriptionDiff) {
		this.descriptionDiff = descriptionDiff;
	}

	/**
	 * @return true if name has changed
	 */
	public boolean isNameDiffers() {
		// A missing original means a new item, so the name always counts as changed and isEmpty is
		// always false.
		if (original == null) // new item
			return true;
		return isDiffers(original.getName(), modified.getName());
	}

	/**
	 * @return true if description has changed
	 */
	public boolean isDescriptionDiffers() {
		if (original == null) // new item
			return true;
		return isDiffers(original.getDescription(), modified.getDescription());
	}

	/**
	 * Values are trimmed and null is treated as empty, so null, "" and "  x " versus "x" compare
	 * equal, and whitespace-only edits are not changes.
	 */
	private boolean isDiffers(String a, String b) {
		a = StringUtils.trimToEmpty(a);
		b = StringUtils.trimToEmpty(b);
		return !a.equals(b);
	}

	/**
	 * @return images referenced from this item's description. The image type is anything DocxImages supports.
	 */
	public Collection<DocxImages.Image> getReferencedImages() {
		return referencedImages;
	}

	/**
	 * @param referencedImages the images referenced from the items description
	 */
	public void setReferencedImages(Collection<DocxImages.Image> referencedImages) {
		this.referencedImages = referencedImages;
	}

	/**
	 * @return comments referencing the item
	 */
	public Collection<ArtifactDto> getComments() {
		// This is a live key view, so removing from it also removes the comment from the map, and
		// ordering follows insertion order.
		return commentsAndArtifacts.keySet();
	}

	/**
	 * @return comments referencing the item
	 */
	public LinkedHashMap<ArtifactDto,  Comment> getCommentsAndArtifacts() {
		return commentsAndArtifacts;
	}

	/**
	 * @param commentsAndArtifacts comments referencing the item
	 */
	public void setCommentsAndArtifacts(LinkedHashMap<ArtifactDto,  Comment> commentsAndArtifacts) {
		this.commentsAndArtifacts = commentsAndArtifacts;
	}

	public boolean isNameEditable() {
		return nameEditable;
	}

	public void setNameEditable(boolean nameEditable) {
		this.nameEditable = nameEditable;
	}

	public String getNameNotEditableReason() {
		return nameNotEditableReason;
	}

	public void setNameNotEditableReason(String nameNotEditableReason) {
		this.nameNotEditableReason = nameNotEditableReason;
	}

	public boolean isDescriptionEditable() {
		return descriptionEditable;
	}

	public void setDescriptionEditable(boolean descriptionEditable) {
		this.descriptionEditable = descriptionEditable;
	}

	public boolean isCanAttachOrComment() {
		return canAttachOrComment;
	}

	public void setCanAttachOrComment(boolean canAttachOrComment) {
		this.canAttachOrComment = canAttachOrComment;
	}

	public Map<String, String> getChangedProperties() {
		return changedProperties;
	}

	/**
	 * Null is stored as an empty map so getChangedProperties never returns null, unlike
	 * propertiesChanges, which can be null.
	 */
	public void setChangedProperties(Map<String, String> changedProperties) {
		if (changedProperties == null)
			changedProperties = Collections.EMPTY_MAP;
		this.changedProperties = changedProperties;
	}

	public Map<String, Pair<String, String>> getPropertiesChanges() {
		return propertiesChanges;
	}

	public void setPropertiesChanges(Map<String, Pair<String, String>> propertiesChanges) {
		this.propertiesChanges = propertiesChanges;
	}

	public Set<String> getPropertiesWritable() {
		return propertiesWritable;
	}

	public void setPropertiesWritable(Set<String> propertiesWritable) {
		this.propertiesWritable = propertiesWritable;
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}

	/**
	 * An item with no name or description change, no comments and no property changes is empty.
	 * changedProperties, referencedImages and the editability flags are not checked, so changes
	 * made only through changedProperties still leave the item empty.
	 */
	public boolean isEmpty() {
		return !isNameDiffers() &&
				!isDescriptionDiffers() &&
				(commentsAndArtifacts==null || commentsAndArtifacts.isEmpty()) &&
				(propertiesChanges==null || propertiesChanges.isEmpty());
	}

}
