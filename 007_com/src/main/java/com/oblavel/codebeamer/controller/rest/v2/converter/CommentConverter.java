/*
 * Converts between stored tracker item comments and REST v2 comment models, in both directions.
 * For reading, an item's attachment groups come from TrackerItemManager; each group pairs a
 * comment artifact with its attachment revisions and becomes a CommentModel. For writing, an
 * AbstractCommentModel and its uploaded files become ArtifactPlusContent entries, either one per
 * file or one entry with no content. For edits, buildArtifacts matches uploads to existing
 * attachments by file name, then merges replaced, kept and new attachments. The only state is the
 * three injected helpers.
 */
package com.oblavel.codebeamer.controller.rest.v2.converter;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.oblavel.codebeamer.controller.rest.v2.model.AbstractCommentModel;
import com.oblavel.codebeamer.controller.rest.v2.model.CommentModel;
import com.oblavel.codebeamer.controller.rest.v2.model.EditCommentModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.AbstractReferenceModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.CommentReferenceModel;
import com.oblavel.codebeamer.controller.support.AddAttachmentSupport;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.ArtifactPlusContent;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentGroup;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentRevision;
import com.oblavel.codebeamer.remoting.DescriptionFormat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

@Component
public class CommentConverter {

	private UserConverter userConverter; 
	private AttachmentConverter attachmentConverter; 
	/**
	 * Used only on the edit path, to rebuild the attachments already stored on a comment.
	 */
	private AddAttachmentSupport addAttachmentSupport; 

	

	@Autowired
	public CommentConverter(UserConverter userConverter, AttachmentConverter attachmentConverter, AddAttachmentSupport addAttachmentSupport) {
		this.userConverter=userConverter;
		this.attachmentConverter=attachmentConverter;
		this.addAttachmentSupport=addAttachmentSupport;
	}



	/**
	 * Returns null for a null artifact or one with a blank description, since isComment treats
	 * those as non-comments.
	 */
	public CommentModel convert(ArtifactDto comment, List<TrackerItemAttachmentRevision> attachments) {
		if(comment == null || !isComment(comment) ) {
			return null;
		}
		CommentModel commentModel = new CommentModel (comment.getId(), comment.getName());
		commentModel.setName(comment.getName());
		commentModel.setVersion(comment.getVersion());
		commentModel.setComment(comment.getDescription());
		commentModel.setCommentFormat(DescriptionFormat.Format.parse(comment.getDescriptionFormat()));
		commentModel.setParent(getParent(comment));
		commentModel.setAttachments(attachmentConverter.convertOfTrackerItemAttachmentRevision(attachments));
		commentModel.setCreatedAt(comment.getCreatedAt());
		commentModel.setCreator(userConverter.convertToReference(comment.getOwner()));
		// Modifier data is filled only for edited comments. For example, version 1, createdAt
		// equal to lastModifiedAt and the same owner leave modifiedAt and modifier unset.
		if(isEdited(comment)) {
			commentModel.setModifiedAt(comment.getLastModifiedAt());
			commentModel.setModifier(userConverter.convertToReference(comment.getLastModifiedBy()));
		}
		return commentModel;
	}
	
	/**
	 * Returns null when no group has the id, and also when the matched group fails the comment
	 * check in convert.
	 */
	public CommentModel convert(TrackerItemDto item, Integer commentId) {
		Optional<TrackerItemAttachmentGroup> commentOptional = findCommentById(item, commentId);
		if(!commentOptional.isPresent()) {
			return null;
		}
		TrackerItemAttachmentGroup attachmentGroup = commentOptional.get();
		return convert(attachmentGroup.getDto(),attachmentGroup.getAttachments());
	}
	
	

	/**
	 * Groups rejected by convert are dropped, and distinct relies on the model's equals. The
	 * result is ordered by URI, not by creation time.
	 */
	public List<CommentModel> convert(TrackerItemDto item) {
		List<TrackerItemAttachmentGroup> groups = getTrackerItemAttachmentGroup(item);
		if(CollectionUtils.isEmpty(groups)) {
		return Collections.emptyList();
		}
		return groups.stream()
				.map(g -> convert(g.getDto(),g.getAttachments()))
				.filter(Objects::nonNull)
				.distinct()
				.sorted(Comparator.comparing(AbstractReferenceModel::getUri))
				.collect(Collectors.toList());
	}
	
	/**
	 * The comment artifact comes first, followed by the DTOs of its attachment revisions. The
	 * result is empty when the id is not found.
	 */
	public List<IdentifiableDto> convertToIdentifiableDtoList(TrackerItemDto item, Integer commentId) {
		Optional<TrackerItemAttachmentGroup> commentOptional = findCommentById(item, commentId);
		if(!commentOptional.isPresent()) {
			return Collections.emptyList();
		}
		return convertToIdentifiableDtoList(commentOptional.get());
	}
	
	public List<IdentifiableDto> convertToIdentifiableDtoList(TrackerItemAttachmentGroup attachmentGroup) {
		List<IdentifiableDto> identifiableDtoList = new ArrayList<IdentifiableDto>();
		identifiableDtoList.add(attachmentGroup.getDto());
		identifiableDtoList.addAll(convertToIdentifiableDtoList(attachmentGroup.getAttachments()));
		return identifiableDtoList;
	}
	
	/**
	 * Flattens every group of the item into one list. Unlike convert(item), this applies no
	 * blank-description check.
	 */
	public List<IdentifiableDto> convertToIdentifiableDtoList(TrackerItemDto item){
		return getTrackerItemAttachmentGroup(item).stream()
		.map(this::convertToIdentifiableDtoList)
		.flatMap(Collection::stream)
		.collect(Collectors.toList());
	}

	/**
	 * Returns an empty list for a null or empty input.
	 */
	public List<IdentifiableDto> convertToIdentifiableDtoList(List<TrackerItemAttachmentRevision> attachemnts) {
		if(CollectionUtils.isEmpty(attachemnts)) {
			return Collections.emptyList();
		}
		return attachemnts.stream().map(TrackerItemAttachmentRevision::getDto).collect(Collectors.toList());
	}
 
	/**
	 * Keeps only artifacts with a non-blank description, then drops null ids and duplicates. The
	 * first occurrence of each id keeps its position.
	 */
	public List<Integer> convertToIds(List<? extends ArtifactDto> artifactDtolList) {
		if(CollectionUtils.isEmpty(artifactDtolList)) {
			return Collections.emptyList();
		}
		return artifactDtolList.stream().filter(this::isComment).map(IdentifiableDto::getId).filter(Objects::nonNull).distinct().collect(Collectors.toList());
	}

	/**
	 * The stored comment found by id becomes the parent of the artifacts built. The result is
	 * empty when the model is null or the id matches no comment.
	 */
	public List<ArtifactPlusContent> convertToArtifactPlusContent(AbstractCommentModel postCommentModel, TrackerItemDto item, Integer commentId) throws IOException {
		if(postCommentModel == null) {
			return Collections.emptyList();
		}
		Optional<TrackerItemAttachmentGroup> commentOptional = findCommentById(item, commentId);
		if(!commentOptional.isPresent()) {
			return Collections.emptyList();
		}
		return convertToArtifactPlusContent(postCommentModel , commentOptional.get().getDto());
	}

	/**
	 * A null parent builds artifacts for a top-level comment.
	 */
	public List<ArtifactPlusContent> convertToArtifactPlusContent(AbstractCommentModel postCommentModel) throws IOException{
		return convertToArtifactPlusContent(postCommentModel,null); 
	}
	
	
	/**
	 * A group with attachments is delegated to the attachment converter. Otherwise the result is
	 * the comment DTO alone, or empty when that DTO is null.
	 */
	public List<ArtifactDto> convert(TrackerItemAttachmentGroup attachmentGroup) {
		if(attachmentGroup == null) {
		 return Collections.emptyList();
		}
		if(CollectionUtils.isNotEmpty(attachmentGroup.getAttachments())) {
			return attachmentConverter.convert(attachmentGroup);
		}
		if(attachmentGroup.getDto() == null) {
			return Collections.emptyList();
		}
		return Lists.newArrayList(attachmentGroup.getDto());
	}
	
	/**
	 * The Optional must be present, because get() throws NoSuchElementException otherwise. The
	 * result lists replaced attachments first, then kept existing ones, then newly uploaded files.
	 */
	public List<ArtifactPlusContent> buildArtifacts(TrackerItemDto trackerItem, EditCommentModel editCommentModel, Optional<TrackerItemAttachmentGroup> commentOptional) throws IOException {
		TrackerItemAttachmentGroup trackerItemAttachmentGroup = commentOptional.get();
		ArtifactDto parent = trackerItemAttachmentGroup.getDto().clone();
		Map<String, TrackerItemAttachmentRevision> fileCache = buildFileCache(trackerItemAttachmentGroup);
		Map<Boolean, List<MultipartFile>> groups = extracted(editCommentModel, fileCache);
		// When extracted returns an empty map, both lookups here yield null. The helpers below
		// treat null as empty.
		List<MultipartFile> existingFiles = groups.get(true);
		List<MultipartFile> newFiles = groups.get(false);
		List<ArtifactPlusContent> updatedArtifactPlusContent = updateArtifactPlusContent(editCommentModel, fileCache, existingFiles);
		List<ArtifactPlusContent> attachments = new ArrayList<ArtifactPlusContent>();
		attachments.addAll(updatedArtifactPlusContent);
		// Existing attachments are rebuilt through the support class, minus those whose names were
		// just replaced, so no file appears twice.
		attachments.addAll(existingArtifactPlusContent(trackerItem, editCommentModel, parent, updatedArtifactPlusContent));
		attachments.addAll(getArtifactPlusContentWithAttachments(newFiles, parent));
		return attachments;
	}

	/**
	 * With no uploads, the result is one entry holding a new artifact with the text and format and
	 * null content. Otherwise each file becomes its own entry carrying the comment text.
	 */
	public List<ArtifactPlusContent> convertToArtifactPlusContent(AbstractCommentModel commentModel, ArtifactDto parentComment) throws IOException {
		if(commentModel == null) {
			return Collections.emptyList();
		}
		if(CollectionUtils.isEmpty(commentModel.getAttachments())) {
			return Lists.newArrayList(new ArtifactPlusContent(getAttachmentArtifactDto(commentModel, parentComment), null));
		}
		return getArtifactPlusContentWithAttachmentsAndParent(commentModel, parentComment);
	}

	/**
	 * Each uploaded file's artifact receives the parent, the comment text and the format key. The
	 * format must be non-null, because its key is read.
	 */
	public List<ArtifactPlusContent> getArtifactPlusContentWithAttachmentsAndParent( AbstractCommentModel commentModel, ArtifactDto parentComment) throws IOException{
		List<ArtifactPlusContent> artifactPlusContentList = new ArrayList<>();
		for (MultipartFile multipartFile : commentModel.getAttachments()) {
			ArtifactPlusContent content = attachmentConverter.convertToArtifactPlusContent(multipartFile);
			ArtifactDto comment = content.getArtifact();
			comment.setParent(parentComment);
			comment.setDescription(commentModel.getComment());
			comment.setDescriptionFormat(commentModel.getCommentFormat().getKey());
			artifactPlusContentList.add(content);
		}
		return artifactPlusContentList;
	}

	/**
	 * Uses the first group whose comment DTO id equals commentId. A null commentId never matches.
	 */
	public Optional<TrackerItemAttachmentGroup> findCommentById(TrackerItemDto item, Integer commentId) {
		return getTrackerItemAttachmentGroup(item).stream()
												.filter(g -> g.getDto().getId().equals(commentId))
												.findFirst();
	}
	
	/**
	 * Builds a bare artifact with no name or content, only its parent, text and format.
	 */
	private ArtifactDto getAttachmentArtifactDto(AbstractCommentModel commentModel, ArtifactDto parentComment){
		ArtifactDto comment = new ArtifactDto();
		comment.setParent(parentComment);
		comment.setDescription(commentModel.getComment());
		comment.setDescriptionFormat(commentModel.getCommentFormat().getKey());
		return comment;
	}

	/**
	 * The callback stamps the edited text and format on each rebuilt artifact. The filter then
	 * removes artifacts whose names match an updated one.
	 */
	private List<ArtifactPlusContent> existingArtifactPlusContent(TrackerItemDto trackerItem, EditCommentModel editCommentModel, ArtifactDto parent, List<ArtifactPlusContent> updated) throws IOException {
		return addAttachmentSupport.preapareIssueAttachmentGroup(trackerItem, parent, Collections.emptyMap(), new Function<ArtifactDto,  Void>() {
			@Override
			public Void apply(ArtifactDto input) {
				input.setDescription(editCommentModel.getComment());
				input.setDescriptionFormat(editCommentModel.getCommentFormat().getKey());
				return null;
			}
		}).stream().filter(a -> !isUpdated(a,updated)).collect(Collectors.toList());
	}

	/**
	 * Keys each attachment revision by artifact name. Two attachments with the same name make
	 * toMap throw IllegalStateException.
	 */
	private Map<String, TrackerItemAttachmentRevision> buildFileCache(TrackerItemAttachmentGroup trackerItemAttachmentGroup) {
		if(CollectionUtils.isEmpty(trackerItemAttachmentGroup.getAttachments())) {
			return Collections.emptyMap();
		}
		return trackerItemAttachmentGroup.getAttachments().stream().collect(Collectors.toMap(a -> a.getDto().getName(), java.util.function.Function.identity()));
	}

	/**
	 * Splits uploads by whether their original filename names an existing attachment. For example,
	 * with "a.png" stored and uploads "a.png" and "b.txt", true holds a.png (a replacement) and
	 * false holds b.txt (a new file).
	 */
	private Map<Boolean, List<MultipartFile>> extracted(EditCommentModel editCommentModel, Map<String, TrackerItemAttachmentRevision> caches) {
		if(CollectionUtils.isEmpty(editCommentModel.getAttachments())) {
			return Collections.emptyMap();
		}
		return editCommentModel.getAttachments().stream().collect(Collectors.partitioningBy(x -> caches.containsKey(x.getOriginalFilename())));
	}

	/**
	 * Matching is by exact artifact name only.
	 */
	private boolean isUpdated(ArtifactPlusContent a, List<ArtifactPlusContent> updated) {
		return updated.stream().filter(updateArtifact -> updateArtifact.getArtifact().getName().equals(a.getArtifact().getName())).findFirst().isPresent();
	}


	/**
	 * Each replacement clones the stored attachment DTO, so the existing artifact keeps its
	 * identity, sets the edited text and format, and pairs it with the uploaded content. Every
	 * file here is known to be in caches, because it passed the partition test.
	 */
	private List<ArtifactPlusContent> updateArtifactPlusContent(EditCommentModel editCommentModel, Map<String, TrackerItemAttachmentRevision> caches, List<MultipartFile> existingFiles) throws IOException{
		if( CollectionUtils.isEmpty(existingFiles)) {
			return Collections.emptyList();
		}
		List<ArtifactPlusContent> updated = new ArrayList<>();
		for (MultipartFile multipartFile : existingFiles) {
			TrackerItemAttachmentRevision attachmentRevision = caches.get(multipartFile.getOriginalFilename());
			ArtifactDto file = attachmentRevision.getDto().clone();
			file.setDescription(editCommentModel.getComment());
			file.setDescriptionFormat(editCommentModel.getCommentFormat().getKey());
			updated.add(attachmentConverter.convertToArtifactPlusContent(file,multipartFile));
		}
		return updated;
	}

	/**
	 * New files copy createdAt, description and format from the given artifact. In buildArtifacts
	 * that artifact is the clone of the stored comment.
	 */
	private List<ArtifactPlusContent> getArtifactPlusContentWithAttachments(List<MultipartFile> multipartFiles, ArtifactDto comment) throws IOException{
		if(CollectionUtils.isEmpty(multipartFiles)) {
			return Collections.emptyList();
		}
		List<ArtifactPlusContent> artifactPlusContentList = new ArrayList<>();
		for (MultipartFile multipartFile : multipartFiles) {
			ArtifactPlusContent content = attachmentConverter.convertToArtifactPlusContent(multipartFile);
			ArtifactDto artifact = content.getArtifact();
			artifact.setCreatedAt(comment.getCreatedAt());
			artifact.setDescription(comment.getDescription());
			artifact.setDescriptionFormat(comment.getDescriptionFormat());
			artifactPlusContentList.add(content);
		}
		return artifactPlusContentList;
	}

	/**
	 * Wraps the item in a revision DTO with no other data and asks for its attachment groups in
	 * the English locale.
	 */
	private List<TrackerItemAttachmentGroup> getTrackerItemAttachmentGroup(TrackerItemDto item) {
		return TrackerItemManager.getAttachments(new TrackerItemRevisionDto(item, null, null), Locale.ENGLISH, true);
	}

	/**
	 * Returns null for a top-level comment; otherwise a reference holding the parent's id and
	 * name.
	 */
	private CommentReferenceModel getParent(ArtifactDto comment) {
		ArtifactDto parent = comment.getParent();
		if(parent == null) {
			return null;
		}
		return new CommentReferenceModel(parent.getId(), parent.getName());
	}

	private boolean isComment(ArtifactDto comment) {
		return StringUtils.isNotBlank(comment.getDescription());
	}
	
	/**
	 * A comment counts as edited when any one test holds: its version is above 1, lastModifiedAt
	 * differs from createdAt, or lastModifiedBy differs from the owner. For example, version 2 is
	 * enough on its own.
	 */
	private boolean isEdited(ArtifactDto comment) {
		return (comment.getVersion() != null && comment.getVersion() > 1) 
				|| (comment.getCreatedAt() != null && !comment.getCreatedAt().equals(comment.getLastModifiedAt()))
				|| (comment.getOwner() != null && !comment.getOwner().equals(comment.getLastModifiedBy()));
	}

}
