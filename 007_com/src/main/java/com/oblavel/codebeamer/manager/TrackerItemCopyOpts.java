package com.oblavel.codebeamer.manager;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Fluent options for copying tracker items. Each setter returns this, so calls can be chained.
 */
public final class TrackerItemCopyOpts {

	/**
	 * Predicate called for each item. Default is always true.
	 */
	private com.google.common.base.Predicate<TrackerItemDto> isCopied = Predicates.alwaysTrue();

	/**
	 * Function applied to modify an item around copying.
	 */
	private com.google.common.base.Function<TrackerItemDto, Void> modifyItemBeforeCopy = null;

	/**
	 * Association used to link the original items with their copies.
	 */
	private AssociationDto linkCopiedItems = null;

	/**
	 * Decides for an item and attachment pair whether the attachment gets copied too.
	 * Default is always true.
	 */
	private com.google.common.base.Predicate<org.apache.commons.lang3.tuple.Pair<
		TrackerItemDto, ArtifactDto>> copyAttachmentsPredicate = Predicates.alwaysTrue();

	/**
	 * Defaults to true. The field is package-visible, so code in this package can read it without
	 * the getter.
	 */
	boolean addCopiedChildrenToResult = true;

	/**
	 * A null value means not set, which is distinct from an explicit true or false.
	 */
	private Boolean aggregate = null;


	/**
	 * Predicate called for each item. Default is always true.
	 */
	public Predicate<TrackerItemDto> getIsCopied() {
		return isCopied;
	}

	/**
	 * Passing null replaces the always-true default with null, and the default is not restored.
	 */
	public TrackerItemCopyOpts setIsCopied(Predicate<TrackerItemDto> isCopied) {
		this.isCopied = isCopied;
		return this;
	}

	/**
	 * Function applied to modify an item around copying.
	 */
	public com.google.common.base.Function<TrackerItemDto, Void> getModifyItemBeforeCopy() {
		return modifyItemBeforeCopy;
	}

	/**
	 * Null means no modification.
	 */
	public TrackerItemCopyOpts setModifyItemBeforeCopy(com.google.common.base.Function<TrackerItemDto, Void> modifyItemBeforeCopy) {
		this.modifyItemBeforeCopy = modifyItemBeforeCopy;
		return this;
	}

	/**
	 * Association used to link the original items with their copies.
	 */
	public AssociationDto getLinkCopiedItems() {
		return linkCopiedItems;
	}

	/**
	 * Null means the originals are not linked to their copies.
	 */
	public TrackerItemCopyOpts setLinkCopiedItems(AssociationDto linkCopiedItems) {
		this.linkCopiedItems = linkCopiedItems;
		return this;
	}

	/**
	 * Decides for an item and attachment pair whether the attachment gets copied too.
	 */
	public com.google.common.base.Predicate<org.apache.commons.lang3.tuple.Pair<
		TrackerItemDto, ArtifactDto>> getCopyAttachmentsPredicate() {
		return copyAttachmentsPredicate;
	}

	public TrackerItemCopyOpts setCopyAttachmentsPredicate(Predicate<Pair<TrackerItemDto, ArtifactDto>> copyAttachmentsPredicate) {
		this.copyAttachmentsPredicate = copyAttachmentsPredicate;
		return this;
	}

	public boolean isAddCopiedChildrenToResult() {
		return addCopiedChildrenToResult;
	}

	public TrackerItemCopyOpts setAddCopiedChildrenToResult(boolean addCopiedChildrenToResult) {
		this.addCopiedChildrenToResult = addCopiedChildrenToResult;
		return this;
	}

	public Boolean getAggregate() {
		return aggregate;
	}

	public TrackerItemCopyOpts setAggregate(Boolean aggregate) {
		this.aggregate = aggregate;
		return this;
	}

}
