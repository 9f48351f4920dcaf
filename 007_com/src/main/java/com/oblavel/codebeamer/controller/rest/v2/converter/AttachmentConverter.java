/*
 * Converts between stored artifacts and REST attachment models, and turns uploaded multipart files
 * into artifact-plus-content pairs. Outgoing, an artifact counts as an attachment only when it has
 * a non-blank MD5 and a non-null file size; anything else converts to null and the list methods
 * drop it. Incoming, files that are null or empty are skipped. Each valid file becomes a new
 * ArtifactDto carrying only the original filename, paired with a BinaryStreamDto read from the
 * upload. The injected UserConverter is used only to render the last modifier.
 */
package com.oblavel.codebeamer.controller.rest.v2.converter;

import com.google.common.collect.Lists;
import com.oblavel.codebeamer.controller.rest.v2.model.AttachmentModel;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.ArtifactPlusContent;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentGroup;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentRevision;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

/**
 * A converter between ArtifactDto and AttachmentModel
 *
 */
@Component
public class AttachmentConverter {

	/**
	 * Used only to turn the artifact's last modifier into a user reference.
	 */
	private UserConverter userConverter;

	@Autowired
	public AttachmentConverter(UserConverter userConverter) {
		this.userConverter = userConverter;
	}

	/**
	 * Convert ArtifactDto to AttachmentModel if this {@link ArtifactDto} is an attachment.
	 *
	 * @param attachment
	 * @return
	 */
	public AttachmentModel convert(final ArtifactDto attachment) {
		// A null argument or a non-attachment artifact both give null, which the list converter
		// filters out.
		if (attachment != null && isAttachment(attachment)) {
			final AttachmentModel attachmentModel = new AttachmentModel(attachment.getId());
			attachmentModel.setName(attachment.getName());
			attachmentModel.setVersion(attachment.getVersion());
			attachmentModel.setMd5(attachment.getFileMD5());
			attachmentModel.setSize(attachment.getFileSize());
			attachmentModel.setModifiedAt(attachment.getLastModifiedAt());
			attachmentModel.setModifier(userConverter.convertToReference(attachment.getLastModifiedBy()));
			return attachmentModel;
		}

		return null;
	}

	public List<AttachmentModel> convert(final List<? extends ArtifactDto> artifactDtolList) {
		if (CollectionUtils.isEmpty(artifactDtolList)) {
			return Collections.emptyList();
		}

		// Duplicates are removed using AttachmentModel.equals, and the result is sorted by URI, so
		// input order is not kept.
		return artifactDtolList.stream()
			.map(this::convert)
			.filter(Objects::nonNull)
			.distinct()
			.sorted(Comparator.comparing(AttachmentModel::getUri))
			.collect(Collectors.toList());
	}

	private boolean isAttachment(ArtifactDto attachment) {
		// Both conditions must hold. For example, an artifact with MD5 set but a null size, or
		// with a whitespace-only MD5, is not an attachment.
		return StringUtils.isNotBlank(attachment.getFileMD5()) && Objects.nonNull(attachment.getFileSize());
	}

	public List<Integer> convertToIds(final List<? extends ArtifactDto> artifactDtolList) {
		if (CollectionUtils.isEmpty(artifactDtolList)) {
			return Collections.emptyList();
		}

		// Same attachment test as convert, but it returns only distinct non-null ids in input
		// order and does no sorting.
		return artifactDtolList.stream()
			.filter(this::isAttachment)
			.map(IdentifiableDto::getId)
			.filter(Objects::nonNull)
			.distinct()
			.collect(Collectors.toList());
	}

	/**
	 * Invalid files are skipped without an error, so the result can be shorter than the input; an
	 * IOException while reading any file aborts the whole call.
	 */
	public List<ArtifactPlusContent> convertToArtifactPlusContent(List<MultipartFile> files) throws IOException {
		if (CollectionUtils.isEmpty(files)) {
			return Collections.emptyList();
		}

		List<ArtifactPlusContent> attachments = Lists.newArrayList();

		for(MultipartFile file : files) {
			if (isValidFile(file)) {
				attachments.add(convertToArtifactPlusContent(file));
			}
		}

		return attachments;
	}

	public ArtifactPlusContent convertToArtifactPlusContent(MultipartFile file) throws IOException {
		// The artifact built here has only its name set, taken from the upload's original
		// filename.
		return convertToArtifactPlusContent(getAttachmentArtifactDto(file), file);
	}

	/**
	 * Returns null for an invalid file; the list method checks validity first, so it never adds
	 * such a null.
	 */
	public ArtifactPlusContent convertToArtifactPlusContent(ArtifactDto artifact, MultipartFile file) throws IOException {
		if(isValidFile(file)) {
			return new ArtifactPlusContent(artifact, getBinaryStreamDto(file));
		}
		return null;
	}

	public List<AttachmentModel> convertOfTrackerItemAttachmentRevision(List<TrackerItemAttachmentRevision> attachments) {
		if (CollectionUtils.isEmpty(attachments)) {
			return Collections.emptyList();
		}

		// Revisions are unwrapped to their DTOs and passed through convert, so attachment
		// filtering, deduplication and URI sorting apply.
		return convert(attachments.stream().map(TrackerItemAttachmentRevision::getDto).collect(Collectors.toList()));
	}

	/**
	 * Unlike the other conversions, this returns the raw DTOs of the group's revisions with no
	 * attachment filtering, deduplication or sorting; a null group or empty attachments give an
	 * empty list.
	 */
	public List<ArtifactDto> convert(final TrackerItemAttachmentGroup attachmentGroup) {
		if (attachmentGroup == null || CollectionUtils.isEmpty(attachmentGroup.getAttachments())) {
			return Collections.emptyList();
		}

		return attachmentGroup.getAttachments().stream()
				.map(TrackerItemAttachmentRevision::getDto)
				.collect(Collectors.toList());
	}

	private boolean isValidFile(MultipartFile file) {
		// A file is valid only if it is non-null, not empty and has a positive size.
		return file != null && !file.isEmpty() && file.getSize() > 0;
	}


	private ArtifactDto getAttachmentArtifactDto(MultipartFile file) {
		ArtifactDto attachment = new ArtifactDto();
		attachment.setName(file.getOriginalFilename());
		return attachment;
	}

	private BinaryStreamDto getBinaryStreamDto(MultipartFile file) throws IOException {
		// The content is read from the upload's input stream with its original filename and size;
		// any IOException goes to the caller.
		return BinaryStreamDtoHelper.createFromStream(file.getInputStream(), file.getOriginalFilename(), file.getSize());
	}
}
