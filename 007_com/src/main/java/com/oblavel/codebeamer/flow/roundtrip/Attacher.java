package com.oblavel.codebeamer.flow.roundtrip;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.util.ArtifactPlusContent;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.text.docx.DocxImages;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.util.CollectionUtils;

/**
 * Adds attachments to an entity (tracker item or artifact).<br>
 * In roundtrip we wouldn't like to re-upload a file each time we pull or push
 * its latest version. Instead would be preferable to keep existing attachments
 * and only upload <quote>something</quote> (aka add new attachments) when
 * necessary.<br>
 * So this class collects the MD5 hash of each existing attachment (computing it
 * from the content when it is not stored), in order to be possible to
 * conditionally decide whether it is necessary to upload a given file based on
 * some already known hash.<br>
 *
 * @param <T> the type of the entity the attachments belong to
 */
public abstract class Attacher<T> {

	private static final Logger logger = Logger.getLogger(Attacher.class);

	/**
	 * The entity on which the attaching is to be made. It is either a
	 * TrackerItemDto or ArtifactDto.
	 */
	private T entity;

	/**
	 * Constructor for derived classes.
	 *
	 * @param entity the entity on which we want to make attachments.
	 */
	protected Attacher(final T entity) {
		this.entity = entity;
	}

	/**
	 * When creating a new instance you can only specify the entity a parameter
	 * and you cannot change later. But it is possible to read it through this
	 * <code>getter</code>.
	 *
	 * @return {@link #entity}
	 */
	public T getEntity() {
		return entity;
	}

	/**
	 * Check whether the given attachment is already exists on the entity. The
	 * check is made by the attachment <b>content's</b> MD5 hash value.
	 * The caller determine whether it is unknown, in unknown case it will triggers a
	 * load and compute the hash thin the file.
	 *
	 * @param user - the user who logically makes the modification
	 * @param newAttachment - the file we are about to attach
	 * @param hash - the MD5 hash value that can be obtained from flow
	 * @param actionData - the surrounding context if it is a web-app to prepare the file in right project context
	 * @return the name/path of the attachment to which it is equal with the hash value if exists<br>
	 * 		   or null if nothing exists or if no information to find out.
	 * @throws IOException in problems with file and hash computing.
	 */
	public abstract String isAttachmentExists(UserDto user, File newAttachment, String hash, ActionData actionData) throws IOException;

	/**
	 * Simply add some attachments to the entity this class is responsible to
	 * handle. To find out whether one or more files are already exists, use
	 * {@link #isAttachmentExists(UserDto, File, String, ActionData)}. If it exists name than no need to add it therefore
	 * the speciality is not to provide the artifact content if it is not necessary.
	 *
	 * @param user
	 * @param attachments - map of <name, file> to be attached to the entity
	 * @throws Exception - in problems
	 */
	public final void addAttachments(final UserDto user, final Map<String, File> attachments, final ActionData actionData) throws Exception {
		final List<ArtifactPlusContent> attachmentList = asArtifactPlusContent(attachments);
		// Without action data there is no request, and null is passed on.
		addAttachments(user, attachmentList, actionData == null ? null : actionData.getRequest());
	}

	/**
	 * Simply add some attachments to the entity this class is responsible to handle. To find out whether one or more
	 * files are already exists, use {@link #isAttachmentExists(UserDto, File, String, ActionData)}. If it exists name
	 * than no need to add it therefore the speciality is not to provide the artifact content if it is not necessary.
	 *
	 * @param user
	 * @param attachments - list of files to be attached to the entity
	 * @throws Exception - in problems
	 */
	public abstract void addAttachments(UserDto user, List<ArtifactPlusContent> attachments, final HttpServletRequest request) throws Exception;

	/**
	 * Gets the existing attachments currently stored in the associated entity.
	 *
	 * @param user - the user who logically makes the modification
	 * @return the list of attachments of the entity
	 */
	public abstract List<ArtifactDto> findExistingAttachments(UserDto user);

	/**
	 * Convert the map of attachments to list of {@link ArtifactPlusContent}.
	 *
	 * @param attachments - the map of <path, File> of files to be attached
	 * @return the content of file as list
	 * @throws IOException
	 */
	protected static List<ArtifactPlusContent> asArtifactPlusContent(final Map<String, File> attachments) throws IOException {
		if(attachments == null || attachments.isEmpty()) {
			return Collections.emptyList();
		}

		final List<ArtifactPlusContent> attachmentList = new ArrayList<ArtifactPlusContent>();
		for(final String attachmentName : attachments.keySet()) {
			final File file = attachments.get(attachmentName);
			// The artifact stays null here, so prepareArtifact later creates a new one named after
			// the map key.
			final ArtifactDto attachment = null; // TODO fill out
			// The file name of the blob is replaced by the map key on the next line, so the key,
			// not the file's own name, becomes the attachment name.
			final BinaryStreamDto blob = BinaryStreamDtoHelper.createFromFile(file, false, null);
			blob.setFileName(attachmentName);
			final ArtifactPlusContent ac = new ArtifactPlusContent(attachment, blob);
			attachmentList.add(ac);
		}

		return attachmentList;
	}

	/**
	 * Create a new attacher for the given entity, that is either tracker item
	 * or artifact. If the entity is unknown just returns the NullAttacher that simply ignores the attachments.
	 *
	 * @param entity - tracker item or artifact
	 * @return the new attacher instance
	 */
	public static <T> Attacher create(final Object entity, final ApplicationContext ctx) {
		// Defaults to the no-op attacher, so unknown or null entities give an attacher that finds
		// nothing and attaches nothing instead of failing.
		Attacher attacher = new NullAttacher(null);

		if (entity instanceof TrackerItemDto) {
			attacher = new TrackerItemAttacher((TrackerItemDto) entity, ctx);
		}
		else if (entity instanceof ArtifactDto) {
			attacher = new ArtifactAttacher<ArtifactDto>((ArtifactDto) entity, ctx);
		}
		else {
			// Only a warning is logged; callers still receive a usable attacher.
			logger.warn("Don't know how to handle object type:" + (entity == null ? null : entity.getClass().getName()));
		}

		return attacher;
	}

	/**
	 * When an object does not define attachments then we simply return
	 * not-found to all attachments and do not attach anything.
	 */
	public static class NullAttacher extends Attacher<Void> {

		protected NullAttacher(Void entity) {
			super(entity);
		}

		@Override
		public String isAttachmentExists(UserDto user, File newAttachment, String hash, ActionData actionData) {
			// Always reports that nothing is attached, so callers always upload.
			return null;
		}

		@Override
		public void addAttachments(UserDto user, List<ArtifactPlusContent> attachments, final HttpServletRequest request) throws Exception {
		}

		@Override
		public List<ArtifactDto> findExistingAttachments(UserDto user) {
			// Empty list, so loading on a NullAttacher would find no hashes.
			return Collections.EMPTY_LIST;
		}
	}

	/**
	 * Abstract base for attachers who work on project aware entities.
	 *
	 */
	static abstract class AbstractAttacher<T extends ProjectAwareDto> extends Attacher<T> {

		protected AbstractAttacher(T entity) {
			super(entity);
		}

		/**
		 * A lazy loaded set of pairs that maps a MD5 hash code to fileName.
		 * The first time it is accessed it is filled out and then used as a cache
		 * when {@link #isAttachmentExists(UserDto, File, String, ActionData)} is called.
		 */
		private Map<String, ArtifactDto> md5OfAttachments = null;

		@Override
		public String isAttachmentExists(UserDto user, File newAttachment, String md5hash, ActionData actionData) throws IOException {
			// The map is built once per instance on first use; attachments added later through
			// this same instance are not seen by later checks.
			if (md5OfAttachments == null) {
				loadAttachments(user, actionData);
			}

			// Normalized after the cache is filled so the lookup key matches the lower-cased,
			// trimmed keys stored by loadAttachments; a null or blank hash becomes null and finds
			// nothing.
			md5hash = normalizeHash(md5hash);

			final ArtifactDto existingAttachment = md5OfAttachments.get(md5hash);
			return existingAttachment == null ? null : existingAttachment.getName();
		}

		/**
		 * Normalizes an MD5 hash. You always have to apply the same normalization when you compute or compare an MD5 hash value.
		 *
		 * @param md5hash  the hash you want to normalize, may be null
		 * @return the normalized hash value, null if the parameter was null
		 */
		private static String normalizeHash(String md5hash) {
			// Lower-casing and trimming make "ABC1 " and "abc1" the same key; a blank string turns
			// into null, so callers treat it like an unknown hash.
			return md5hash == null ? null : StringUtils.trimToNull(md5hash.toLowerCase());
		}

		/**
		 * Loads the attachments of the entity and fills out {@link #md5OfAttachments} map. To get the MD5 hash for each
		 * attachment, stored in {@link #md5OfAttachments} Map, if the artifacts' MD5 hash is empty, loads the attachment
		 * content.
		 *
		 * @param user - low level information about the user
		 * @throws IOException - in any io problem
		 */
		private void loadAttachments(final UserDto user, final ActionData actionData) throws IOException {
			// The map is assigned before loading, so if loading throws midway the partly filled
			// map stays and is not reloaded on the next call.
			md5OfAttachments = new HashMap<String, ArtifactDto>();

			if (logger.isDebugEnabled()) {
				logger.debug("Finding attachments of " + getEntity() + " by " + user);
			}
			final List<ArtifactDto> arts = findExistingAttachments(user);
			if(!CollectionUtils.isEmpty(arts)) {
				for(final ArtifactDto art : arts) {
					// Null entries in the returned list are skipped rather than failing the whole
					// load.
					if (art == null) {
						continue;
					}

					String md5hash = art.getFileMD5();
					// A blank stored hash means the content has to be downloaded and hashed, which
					// is the slow path; a null result skips the attachment.
					if (StringUtils.isBlank(md5hash)) {
						if (logger.isDebugEnabled()) {
							logger.debug("The MD5 hash of attachment is unknown, loading it to compute MD5:" + art);
						}
						md5hash = loadAttachmentAndComputeHash(user, actionData, art);
					}

					// Attachments whose hash could not be obtained are left out of the map and so
					// never match.
					if (md5hash != null) {
						// normalize hash code string to prevent wrong compare and amount of items in md5OfAttachments map
						md5hash = normalizeHash(md5hash);

						// keep the newest attached item only if there is the same content attached on ones
						final ArtifactDto sameAttached = md5OfAttachments.get(md5hash);
						boolean add = true;
						if (sameAttached != null) {
							if (logger.isDebugEnabled()) {
								logger.debug("Same content is attached several times, keeping the newest of <"
                                             + sameAttached + "> and <" + art + ">");
							}
							// On equal content the entry with the smaller age is kept; on equal
							// age the one met first stays, so a later duplicate never replaces an
							// earlier one of the same age.
							if (art.getAge() >= sameAttached.getAge()) {
								// do not add, this is already an older one
								add = false;
							}
						}

						if (add) {
							md5OfAttachments.put(md5hash, art);
						}

					}
				}
			}

			if (logger.isDebugEnabled()) {
				logger.debug("Attachments' hashes for " + getEntity() + ":" + md5OfAttachments);
			}
		}

		/**
		 * Load an attachment content and compute it's MD5 hash code. It simply loads the blob, too (slow in memory management).
		 *
		 * @param user
		 * @param actionData
		 * @param art
		 * @return the MD5 hash of the content, or null if the content could not be loaded
		 * @throws IOException
		 */
		public String loadAttachmentAndComputeHash(final UserDto user, final ActionData actionData, final ArtifactDto art) throws IOException {
			final BinaryStreamDto blob = loadAttahmentBlob(user, art, actionData);
			if (blob != null && blob.getInputStream() != null) {

				// The whole stream is read to compute the hash, so large blobs cost a full read.
				final String md5 = DocxImages.Image.computeMD5(blob.getInputStream());
				return md5;
			}

			// fallback - failture
			return null;
		}

		/**
		 * Load the binary content of the attachment.
		 *
		 * @param user
		 * @param art
		 * @param actionData
		 * @return
		 */
		protected abstract BinaryStreamDto loadAttahmentBlob(final UserDto user, final ArtifactDto art, ActionData actionData);

		/**
		 * Prepares the right artifact instance for save.
		 *
		 * @param attachment
		 * @param user
		 * @param attachmentName
		 * @return
		 */
		protected ArtifactDto prepareArtifact(ArtifactDto attachment, final UserDto user, final String attachmentName) {
			final Date now = new Date();

			if (attachment == null) {
				attachment = new ArtifactDto();
			}

			// A null id means a new artifact: owner, project, name and creation time are set. An
			// existing one is cloned, so the instance held in the entity's attachment list is not
			// changed in place; only the modifier and modification time are set on the copy.
			if (attachment.getId() == null) {
				attachment.setOwner(user);
				final ProjectDto project = getEntity().getProject();
				attachment.setProject(project);
				attachment.setName(attachmentName);
				attachment.setCreatedAt(now);

			}
			else {
				// The clone keeps the old name; attachmentName is only used for new artifacts.
				attachment = attachment.clone();
				attachment.setLastModifiedBy(user);
				attachment.setLastModifiedAt(now);
			}
			return attachment;
		}

		/**
		 * Whether to update an attachment with the same name, basically these have the same {@link ArtifactDto#getName()}
		 * instead of this item only would by added with the name. The base implementation is to search for an attachment
		 * with the same name and replace the found instance.
		 */
		protected boolean updateExistingByName = false;

		/**
		 * @return {@link #updateExistingByName}
		 */
		public boolean isUpdateExistingByName() {
			return updateExistingByName;
		}

		/**
		 * @param updateExistingByName {@link #updateExistingByName}
		 */
		public AbstractAttacher<T> setUpdateExistingByName(boolean updateExistingByName) {
			this.updateExistingByName = updateExistingByName;
			return this;
		}


		/**
		 * Looks up the existing (already attached) artifacts and do searching for each of the
		 * attachment.entity().getName() to exists already, then that existing artifact is updated instead of adding a new one.
		 * Thus the files would replace than just uploaded again.
		 *
		 * @param user
		 * @param attachments
		 */
		private void findSameNamedArtifactsToUpdate(final UserDto user, final List<ArtifactPlusContent> attachments) {
			final List<ArtifactDto> arts = findExistingAttachments(user);
			if(!CollectionUtils.isEmpty(arts)) {

				final Map<String, ArtifactDto> existing = NamedDto.createLookupMap(arts);

				for(final ArtifactPlusContent attachment : attachments) {
					final ArtifactDto art = attachment.getArtifact();
					if (art != null) {
						// Lookup is by exact name as returned by NamedDto.createLookupMap; an
						// attachment whose artifact is null is never matched here.
						final ArtifactDto sameNameAlreadyExists = existing.get(art.getName());
						if (sameNameAlreadyExists != null) {
							// set the existing - and it would be updated instead of add
							attachment.setArtifact(sameNameAlreadyExists);
						}
					}
				}
			}
		}

		/**
		 * Prepares the attachments to be stored in the underlying manager service.
		 *
		 * @param user
		 * @param attachments
		 */
		protected void prepareAttachments(final UserDto user, final List<ArtifactPlusContent> attachments) {
			if(!CollectionUtils.isEmpty(attachments)) {
				// Null entries are removed from the caller's list itself, so the list must be
				// modifiable.
				Iterables.removeIf(attachments, Predicates.<ArtifactPlusContent> isNull());

				// Same-name matching runs before prepareArtifact so that matched entries are
				// prepared as updates rather than as new artifacts.
				if (updateExistingByName) {
					// replaces files in attachments that came as artifact (the case in round-trip but
					// may be unnecessary in another context)
					findSameNamedArtifactsToUpdate(user, attachments);
				}

				for (final ArtifactPlusContent attachment : attachments) {
					ArtifactDto artifact = attachment.getArtifact();

					// use the attachment name from the artifact if possible, otherwise use the file name
					String attachmentName = null;
					if (artifact != null) {
						attachmentName = artifact.getName();
					}
					// Falls back to the content's file name when there is no artifact or it has no
					// name; for lists from asArtifactPlusContent this is the map key.
					if (attachmentName == null) {
						attachmentName = attachment.getContent().getFileName();
					}

					artifact = prepareArtifact(artifact, user, attachmentName);
					attachment.setArtifact(artifact);
				}
			}
		}

		/**
		 * Add/update the List of attachments.
		 */
		@Override
		public void addAttachments(final UserDto user, final List<ArtifactPlusContent> attachments, final HttpServletRequest request) throws Exception {
			// A null or empty list does nothing, and no manager call is made.
			if (!CollectionUtils.isEmpty(attachments)) {
				prepareAttachments(user, attachments);
				addUpdateAttachments(user, attachments, request);
			}
		}

		/**
		 * Should be implemented to be able to add the attachment(s) given in the parameter to the entity.
		 *
		 * @param user
		 * @param attachments
		 * @throws Exception
		 */
		protected abstract void addUpdateAttachments(UserDto user, List<ArtifactPlusContent> attachments, HttpServletRequest request) throws Exception;

		@Override
		public String toString() {
			return ReflectionToStringBuilder.toString(this);
		}
	}

	/**
	 * Class for handling attachments in tracker items.
	 *
	 */
	public static class TrackerItemAttacher extends Attacher.AbstractAttacher<TrackerItemDto> {

		@Autowired
		private TrackerItemManager trackerItemManager;

		public TrackerItemAttacher(final TrackerItemDto entity, final ApplicationContext ctx) {
			super(entity);

			// The manager field is injected from the context here; without it the field stays null
			// and downloads and adds fail.
			ControllerUtils.autoWire(this, ctx);

			// Tracker item attachments are always added as new ones, never replaced by name.
			updateExistingByName = false;
		}

		@Override
		protected BinaryStreamDto loadAttahmentBlob(final UserDto user, final ArtifactDto art, final ActionData actionData) {
			// Without an id the artifact cannot be matched in the filter, so no download is tried.
			if (art == null || art.getId() == null) {
				return null;
			}

			final Predicate<ArtifactDto> filter = new Predicate<ArtifactDto>() {
				@Override
				public boolean apply(ArtifactDto input) {
					// Only the artifact with the same id is downloaded, so a single blob is
					// fetched instead of all attachments.
					return art.getId().equals(input.getId());
				}
			};

			final Map<ArtifactDto, BinaryStreamDto> attachments = trackerItemManager.downloadAttachments(user, getEntity(), filter, actionData);
			// The result map is looked up by the artifact passed in, so it relies on ArtifactDto
			// equality matching the downloaded key.
			return attachments == null ? null : attachments.get(art);
		}

		@Override
		public List<ArtifactDto> findExistingAttachments(UserDto user) {
			// Reads the attachments already held in the entity; no fresh load is made, so the
			// result reflects the entity as it was given.
			final List<? extends ArtifactDto> attachments = getEntity().getAttachments();
			return (List<ArtifactDto>) attachments;
		}

		/**
		 * Adds the given files to the entity.
		 *
		 * @param user - the location may depend on user setup
		 * @param attachments - content, name just to be present in the repository
		 * @throws Exception if problem occures during importing the file
		 */
		@Override
		protected void addUpdateAttachments(final UserDto user, final List<ArtifactPlusContent> attachments, final HttpServletRequest request) throws Exception {
			trackerItemManager.addAttachments(user, getEntity().getId(), attachments, null, new ActionData<>(request));
		}

		@Override
		protected ArtifactDto prepareArtifact(ArtifactDto attachment, final UserDto user, final String attachmentName) {
			attachment = super.prepareArtifact(attachment, user, attachmentName);

			attachment.setTypeId(15);

			return attachment;
		}
	}


	/**
	 * Artifact specific attachments handler.
	 *
	 * @param <T> the type of entity, which is an artifact in this case.
	 */
	public static class ArtifactAttacher<T extends ArtifactDto> extends Attacher.AbstractAttacher<T> {

		@Autowired
		private ArtifactManager artifactManager;
		@Autowired
		private ArtifactDao artifactDao;

		public ArtifactAttacher(final T entity, final ApplicationContext ctx) {
			super(entity);

			// Injects the manager and dao from the context; both are needed by every operation of
			// this class.
			ControllerUtils.autoWire(this, ctx);
		}

		@Override
		protected ArtifactDto prepareArtifact(ArtifactDto attachment, final UserDto user, final String attachmentName) {
			attachment = super.prepareArtifact(attachment, user, attachmentName);

			// selects 'attachment '
			attachment.setTypeId(13); // FIXME use constant
			// The new or updated attachment is placed under the entity artifact, which is what
			// findExistingAttachments searches by.
			attachment.setParent(getEntity());

			return attachment;
		}

		@Override
		protected BinaryStreamDto loadAttahmentBlob(final UserDto user, final ArtifactDto art, final ActionData actionData) {
			// The content is read at the artifact's current version.
			final ArtifactRevision<ArtifactDto> revisionReference = new ArtifactRevision<ArtifactDto>(art, art.getVersion(), null);
			return artifactManager.getContent(user, revisionReference, actionData);
		}

		/**
		 * Adds/updates the given files to the entity.
		 *
		 * @param user - the location may depend on user setup
		 * @param attachments - content, name just to be present in the repository
		 * @throws Exception if problem occurs during importing the file
		 */
		@Override
		protected void addUpdateAttachments(final UserDto user, final List<ArtifactPlusContent> attachments, final HttpServletRequest request) throws Exception {
			if (CollectionUtils.isEmpty(attachments)) {
				return;
			}

			for (final ArtifactPlusContent attachment : attachments) {
				if (attachment != null) {
					final ArtifactDto artifact = attachment.getArtifact();
					// Each attachment is passed to update, both for new artifacts and for ones
					// matched by name; nulls are skipped.
					artifactManager.update(user, artifact, attachment.getContent(), request);
				}
			}
		}

		@Override
		public List<ArtifactDto> findExistingAttachments(UserDto user) {
			final Integer id = getEntity().getId();
			// An artifact not yet stored has no children, so an empty list is returned without
			// querying.
			if (id == null) {
				return Collections.<ArtifactDto> emptyList();
			}

			// Searches the children of this artifact restricted to the same type id that
			// prepareArtifact sets, so only attachments made this way are found.
			final List<ArtifactDto> arts = artifactDao.findByScopeAndName(user, null, id, null, Boolean.FALSE, false, Collections.singletonList(Integer.valueOf(13)));
			return arts;
		}

	}

}
