package com.oblavel.codebeamer.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.EntityReferenceManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dao.impl.AclCache;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactNotificationConfigDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactStatusDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyNamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.security.realm.Realm;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartRequest;

@Controller
public class ArtifactController extends AbstractJsonController {
	public static final Logger logger = Logger.getLogger(ArtifactController.class);
	private static final String[] ILLEGAL_CHARACTERS = new String[] { "/", "`", "?", "*", "\\", "<", ">", "|", "\"", ":" };

	@Autowired
	private ArtifactDaoImpl artifactDao;
	@Autowired
	private ArtifactManager artifactManager;
	@Autowired
	private WikiPageManager wikiPageManager;
	@Autowired
	private ProjectController projectController;
	@Autowired
	private EntityReferenceManager entityReferenceManager;
    @Autowired
    @Qualifier("cbRealm")
    private Realm cbRealm;
    @Autowired
    private RoleDao roleDao;

	/**
	 * Selects the artifacts whose permissions are shown, leaving out the types that use extended
	 * permissions.
	 */
	protected final Predicate<ArtifactDto> DocumentWithPermissions = Predicates.and(
			NeedsPermissions,
			new IsNotA(ARTIFACTS_WITH_EXTENDED_PERMISSIONS)
			);
	public static final Predicate<ArtifactDto> Writable = new Predicate<ArtifactDto>() {
		@Override
		public boolean apply(ArtifactDto input) {
			return input != null && input.isWritable();
		}
	};

	/**
	 * Add the artifact permissions into the model
	 */
	public void addArtifactPermissions(HttpServletRequest request, UserDto user, ProjectDto project, Collection<? extends ArtifactDto> artifacts, Map model) {
		artifacts = allThatAre(artifacts, DocumentWithPermissions);
		// Permissions can be changed by a project admin, or by anyone when at least one of the
		// selected artifacts is writable.
		boolean canModifyPermissions = (project != null && EntityCache.getInstance(user).isProjectAdmin(project.getId()))
				|| atLeastOneIs(artifacts, Writable);

		model.put("canModifyPermission", canModifyPermissions);
		model.put("showRecursiveControl", hasChildrenWithPermissions(user, artifacts));
		model.put("artifactOwnerField", new ReadOnlyNamedDto(
				AclCache.OBJECT_OWNER,
				artifactManager.getText(request, "document.owner.label", "Owner")));
		model.put("artifactAccessJSON", toJSONString(
				describeAccessPermissions(artifactManager.getArtifactPermissions(artifacts))));
		model.put("artifactPermissionsUrl", request.getContextPath() + "/docs/ajax/permissions.spr");
		// Throws a NullPointerException if no role named "Project Admin" is found.
		model.put("projAdminRoleId", roleDao.findByName("Project Admin").getId());

		// pass the necessary model values, if missing
		if (!model.containsKey("artifacts")) {
			model.put("artifacts", artifacts);
		}
		if (project != null && !model.containsKey("roles")) {
			model.put("roles", projectController.getDefinedRoles(request, project.getId()));
		}
	}

	/**
	 * Add artifact permissions for a single baseline
	 */
	public void addBaselinePermissions(HttpServletRequest request, UserDto user, ProjectDto project, ArtifactDto artifact, Map model) {
		addArtifactPermissions(request, user, project, Collections.singletonList(artifact), model);

        // Relies on addArtifactPermissions having just stored this flag; the result then also
        // requires baseline admin permission and no lock.
        Boolean canModifyArtifactPermission = (Boolean) model.get("canModifyPermission");

		// only Baseline admins can edit baselines and only if there is no lock
        boolean isBaselineAdmin = EntityCache.getInstance(user).hasPermission(artifact.getProject(), ProjectPermission.baseline_admin);
        boolean isNotLocked = artifactManager.getLock(user, artifact.getId()) == null;
        boolean canModify = isBaselineAdmin && canModifyArtifactPermission && isNotLocked;

		model.put("canModifyPermission", canModify);
	}

	/**
	 * Map the selected users and roles to notifications
	 */
	public void addArtifactNotifications(HttpServletRequest request, UserDto user, ProjectDto project, Collection<? extends ArtifactDto> artifacts, Map model) {
		artifacts = allThatAre(artifacts, DocumentWithPermissions);
		EntityCache cache = EntityCache.getInstance(user);

		// Without a project, viewing others and subscribing self are allowed, but subscribing
		// others is never allowed.
		boolean canViewOthers = (project == null || cache.hasPermission(project, ProjectPermission.document_subscribers_view));
		boolean canSubscribeSelf = (project == null || cache.hasPermission(project, ProjectPermission.document_subscribe));
		boolean canSubscribeOthers = canViewOthers && (project != null && cache.hasPermission(project, ProjectPermission.document_subscribe_others));

		Map<ReferenceDto<?>, IdentifiableDto> notifyOnRead = Collections.emptyMap();
		Map<ReferenceDto<?>, IdentifiableDto> notifyOnWrite = Collections.emptyMap();

		// Passing null for users returns all subscribers; a user who cannot view others only sees
		// their own subscriptions.
		Map<Integer, List<ArtifactNotificationConfigDto>> notifications = artifactDao.findArtifactNotificationConfig(
				artifacts, canViewOthers ? null : Collections.singletonList(user), null);
		if (notifications != null && notifications.size() > 0) {
			notifyOnRead = new HashMap<ReferenceDto<?>, IdentifiableDto>(notifications.size());
			notifyOnWrite = new HashMap<ReferenceDto<?>, IdentifiableDto>(notifications.size());

			for (List<ArtifactNotificationConfigDto> subscriptions : notifications.values()) {
				if (subscriptions != null && subscriptions.size() > 0) {
					for (ArtifactNotificationConfigDto subscription : subscriptions) {
						IdentifiableDto subscriber = null;
						// A user takes priority over a role in the same entry; entries with
						// neither are skipped.
						if (subscription.getUser() != null && subscription.getUser().getId() != null) {
							subscriber = subscription.getUser();
						} else if (subscription.getRole() != null && subscription.getRole().getId() != null) {
							subscriber = subscription.getRole();
						}
						// Keyed by reference, so a subscriber that appears on several artifacts is
						// listed only once per option.
						if (subscriber instanceof ReferableDto) {
							ReferenceDto<?> subscriberRef = ReferenceDto.of((ReferableDto) subscriber);
							// option 1: notify on read
							if (subscription.isSubscribed(1)) {
								notifyOnRead.put(subscriberRef, subscriber);
							}
							// option 2: notify on write
							if (subscription.isSubscribed(2)) {
								notifyOnWrite.put(subscriberRef, subscriber);
							}
						}
					}
				}
			}
		}

		model.put("canSubscribeSelf",  canSubscribeSelf);
		model.put("canSubscribeOthers",  canSubscribeOthers);
		model.put("notifyOnRead", ReferenceHandlerSupport.getReferenceIds(notifyOnRead.keySet()));
		model.put("notifyOnWrite", ReferenceHandlerSupport.getReferenceIds(notifyOnWrite.keySet()));
		model.put("artifactNotificationssUrl", request.getContextPath() + "/docs/ajax/notifications.spr");

		// pass the necessary model values, if missing
		if (project != null && !model.containsKey("project")) {
			model.put("project", project);
		}
		if (!model.containsKey("artifacts")) {
			model.put("artifacts", artifacts);
		}
	}

	/**
	 * Find the first non-null project.
	 */
	public static ProjectDto getProject( Collection<? extends ArtifactDto> artifacts ) {
		ProjectDto result = null;
		if (artifacts != null && artifacts.size() > 0) {
			for (ArtifactDto artifact : artifacts) {
				if (artifact != null && artifact.getProject() != null && artifact.getProject().getId() != null) {
					result = artifact.getProject();
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Checks if any of the artifacts may have children with own permissions.
	 * If yes, call will return "true".
	 */
	protected boolean hasChildrenWithPermissions( UserDto user, Collection<? extends ArtifactDto> artifacts ) {
		// Type 2 artifacts always count as possibly having children with permissions; types 6 and
		// 31 count only when they have at least one child wiki page.
		if (artifacts != null && artifacts.size() > 0) {
			for (ArtifactDto artifact : artifacts) {
				if (artifact != null) {
					if (artifact.isA(2)) {
						return true;
					}
					if (artifact.isA(6, 31)) {
						// child wiki pages have permissions
						List<WikiPageDto> children = wikiPageManager.findByParent(user, artifact.getId());
						if (children != null && children.size() > 0) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * @return a new instance with the User or Role assigned, if do not exist yet in the mapping
	 */
	protected ArtifactNotificationConfigDto getSubscription( Map<ReferenceDto<ReferableDto>, ArtifactNotificationConfigDto> subscriptions, ReferableDto subscriber ) {
		// Creates and stores the entry the first time a subscriber is asked for, so repeated calls
		// return the same object. A subscriber that is neither a user nor a role gets an entry
		// with no user or role.
		ReferenceDto<ReferableDto> subscriberRef = ReferenceDto.of(subscriber);
		ArtifactNotificationConfigDto subscription = subscriptions.get(subscriberRef);
		if (subscription == null) {
			subscription = new ArtifactNotificationConfigDto();
			if (subscriber instanceof UserDto) {
				subscription.setUser((UserDto) subscriber);
			} else if (subscriber instanceof RoleDto) {
				subscription.setRole((RoleDto) subscriber);
			}
			subscriptions.put(subscriberRef, subscription);
		}
		return subscription;
	}

	/**
	 * Encode the Users and Roles.
	 * The result is a JSON serializable data-structure.
	 */
	protected List<Map<String, String>> encodeReferences( HttpServletRequest request, UserDto user, Collection<? extends IdentifiableDto> references ) {
		return entityReferenceManager.renderReferences(user, request, null, references, false);
	}

	/**
	 * Depending on what kind of artifacts are we looking at, use different images/modules/classes on the page.
	 * The first artifact of a known kind decides, otherwise the "Documents" module is used.
	 */
	protected void addMetaInfo( Model model, Collection<? extends ArtifactDto> artifacts ) {
		String artifactType = "Documents";
		String module = "docs";
		String moduleCSSClass = "documentsModule";

		// The first artifact of a known type decides the module; a type 5 artifact counts only
		// when it has no parent.
		if (artifacts != null && artifacts.size() > 0) {
			for (ArtifactDto artifact : artifacts) {
				if (artifact != null) {
					if (artifact.isA(8)) {
						artifactType = "Wiki";
						module = "mystart";
						moduleCSSClass = "workspaceModule";
						break; // do not overwrite later
					}
					if (artifact.isA(6) || artifact.isA(7)) {
						artifactType = "Wiki";
						module = "wikispace";
						moduleCSSClass = "wikiModule";
						break; // do not overwrite later
					}
					if (artifact.isA(16) || artifact.isA(11)) {
						artifactType = "Wiki";
						module = "tracker";
						moduleCSSClass = "trackersModule";
						break; // do not overwrite later
					}
					if (artifact.isA(5) && artifact.getParent() == null) {
						artifactType = "Reports";
						module = "queries";
						moduleCSSClass = "reportModule";
						break; // do not overwrite later
					}
				}
			}
		}
		model.addAttribute("module", module);
		model.addAttribute("moduleCSSClass", moduleCSSClass);
		model.addAttribute("artifactType", artifactType);
	}

	/**
	 * Decode an artifact from the JSON sent by the client.
	 * Assign the given user as owner and project for the artifact (new artifact) as well.
	 */
	public ArtifactDto decodeArtifactSpec( HttpServletRequest request, UserDto user, ProjectDto project, JsonNode artifactSpec ) {
		ArtifactDto artifact = null;
		// Returns null unless the JSON is an object. Type and name are not checked here; validate
		// does that.
		if (artifactSpec != null && artifactSpec.isObject()) {
			artifact = new ArtifactDto();
			artifact.setOwner(user);
			artifact.setProject(project);
			// type is required
			artifact.setTypeId(getInteger(artifactSpec.get("typeId"), null));
            artifact.setGenericReferenceId(getInteger(artifactSpec.get("genericReferenceId"), null));
			// name is required too
			artifact.setName(getString(artifactSpec.get("name"), null));
			// description format defaults to "W"
			artifact.setDescription(getString(artifactSpec.get("description"), null));
			artifact.setDescriptionFormat(StringUtils.defaultString(getString(artifactSpec.get("descFormat"), null), "W"));
			artifact.setComment(getString(artifactSpec.get("comment"), null));
			// if parent is given, it must be found (the reference ID)
			Integer id = getInteger(artifactSpec.get("parent"), "id");
			if (id != null) {
				// A parent the user cannot see is rejected the same way as one that does not
				// exist.
				ArtifactDto parentDirectory = artifactManager.findById(user, id);
				if (parentDirectory == null) {
					// user tried to change to the directory which is not available/visible
					throw new IllegalArgumentException(artifactManager.getText(
							request, "errors.invalid", "{0} is invalid.",
							artifactManager.getText(request, "document.directory.label", "Directory")));
				}
				artifact.setParent(parentDirectory);
			}
			// status is optional
			id = getInteger(artifactSpec.get("status"), "id");
			if (id != null) {
				artifact.setStatus(new ArtifactStatusDto(id, getString(artifactSpec.get("status"), "name")));
			}
		}
		return artifact;
	}

	public void validate( HttpServletRequest request, UserDto user, ProjectDto project, ArtifactDto artifact, String signature, Boolean ignoreDeletedFlag ) {
		if (artifact == null) {
			throw new IllegalArgumentException(artifactManager.getText(request,
					"errors.required", "{0} is required.",
					artifactManager.getText(request, "document.label", "Document")));

		}
		if (artifact.getTypeId() == null) {
			throw new IllegalArgumentException(artifactManager.getText(request,
					"errors.required", "{0} is required.",
					artifactManager.getText(request, "document.type.label", "Type")));

		}
		if (StringUtils.isBlank(artifact.getName())) {
			throw new IllegalArgumentException(artifactManager.getText(request,
					"errors.required", "{0} is required.",
					artifactManager.getText(request, "document.name.label", "Name")));

		}

		// Directory names have line breaks, tabs and form feeds replaced by NUL characters before
		// the illegal character check, and the altered name is written back to the artifact, so
		// callers see the replaced name after validation passes.
		if (artifact.isDirectory()) {
			char[]specialChars = new char[]{'\n','\r','\t','\f'};
			String name = artifact.getName();

			for (char chr : specialChars) {
				name = StringUtils.replaceChars(name, chr, '\0');
			}

			if (StringUtils.containsAny(name, StringUtils.join(ILLEGAL_CHARACTERS))) {
				throw new IllegalArgumentException(artifactManager.getText(
						request,"errors.directory.cannot.contains", "A folder name cannot contain the following characters: {0}",
						StringUtils.join(ILLEGAL_CHARACTERS, ",")));
			}

			artifact.setName(name);
		}

		ArtifactDto parent = artifact.getParent();
		// The parent rules below are checked in order and the first type match decides; types 22,
		// 18 and 9 reject any parent outright, and every type not listed falls through to
		// requiring a directory parent in the same project as the one passed in.
		if (parent != null && (
				// these types may not have a parent at all
				(artifact.isA(22, 18, 9))
					// these types are bound to a specific kind of parent
					|| (artifact.isA(19, 21) ? !parent.isA(22) : (
					artifact.isA(13) ? parent.isA(13) : (
					artifact.isA(12) ? !parent.isA(2, 16, 6) : (
					// the parent must be of the same type
					artifact.isA(8, 6, 7, 11) ? !artifact.getTypeId().equals(parent.getTypeId()) : (
					artifact.isA(10) ? !parent.isA(9) : (
					artifact.isA(3, 23, 25, 27, 24) ? !parent.isA(16) : (
					artifact.isA(26) ? !parent.isA(25) : (
					// default cases: a directory within the same project
					!parent.isDirectory() || !IdentifiableDto.equals(project, parent.getProject())) )))))))
			)) {
			throw new IllegalArgumentException(artifactManager.getText(
					request, "errors.invalid", "{0} is invalid.",
					artifactManager.getText(request, "document.parent.label", "Parent")));
		} else if (parent == null && artifact.isA(13, 10, 23, 25, 27, 24, 26)) {
			// "required field" validation error in browser
			throw new IllegalArgumentException(artifactManager.getText(
					request, "errors.required", "{0} is required.",
					artifactManager.getText(request, "document.parent.label", "Parent")));
		}
        // A signature is only checked when both it and the realm are present; a failed login and a
        // LoginException give the same message, and on success the comment is replaced by a
        // message key rather than the user's text.
        if (signature != null && cbRealm != null) {
            try {
                UserDto signer = cbRealm.authenticate(user.getName(), signature, false);
                if (signer == null || !signer.isAuthenticated()) {
                    throw new IllegalArgumentException(artifactManager.getText(request, "baseline.signature.invalid", "Your signature password is invalid"));
                }
                // rewrite the comment field if signature was successful
                artifact.setComment("baseline.signed.label");
            } catch (LoginException e) {
                throw new IllegalArgumentException(artifactManager.getText(request, "baseline.signature.invalid", "Your signature password is invalid"));
            }
        }

		// do a pre-check for duplicates and deleted entries (to have friendly exceptions)
		List<ArtifactDto> existing = artifactDao.findByScopeAndName(
				null,
				project != null ? project.getId() : null,
				parent != null ? parent.getId() : null, // under the same parent (project's root is null)
				artifact.getName(), // exactly the name
				ignoreDeletedFlag != null && ignoreDeletedFlag ? null : Boolean.FALSE, // optionally include deleted ones
				true,
				Arrays.asList(2, 1, artifact.getTypeId())
			);
		if (existing.size() > 0) {
			String messageKey = "error.file.exists";
			String defaultMessage = "Document or Directory \"{0}\" already exists.";
			// Only the first match decides the message, so a deleted baseline is reported as being
			// in the trash only if it is the first one found.
			if (ignoreDeletedFlag != null && ignoreDeletedFlag && existing.get(0).isDeleted()) {
				messageKey = "baseline.exists.in.trash";
				defaultMessage = "Baseline \"{0}\" already exists in trash.";
			}

			throw new IllegalArgumentException(artifactManager.getText(
					request, messageKey, defaultMessage, artifactDao.getPath(existing.get(0))
				));
		}
	}

	/**
	 * Extract the first file from the request, if any.
	 * The request must come from a multi-part form with at least one file entry.
	 * @return NULL or the first file found in the request
	 */
	public static BinaryStreamDto getFileContent( HttpServletRequest request ) throws IOException {
		BinaryStreamDto content = null;
		if (request instanceof MultipartRequest) {
			Map<String, MultipartFile> uploads = ((MultipartRequest) request).getFileMap();
			if (uploads != null && uploads.size() > 0) {
				// Only the first entry of the file map is used, and its name is the map key, not
				// the client's file name.
				for (Map.Entry<String, MultipartFile> upload : uploads.entrySet()) {
					// extract the content of the uploaded file
					content = BinaryStreamDtoHelper.createFromStream(upload.getValue().getInputStream(), upload.getValue().getSize());
					// preserve the file name as well
					content.setFileName(upload.getKey());
					break; // only get the first file
				}
			}
		}
		return content;
	}

	protected void checkLockStatus(HttpServletRequest request, UserDto user, Integer artifactId) throws ChangeVetoedException {
		ArtifactManager.LockInfo lock = artifactManager.getLock(user, artifactId);
		if (lock != null) {
			// Throws a NullPointerException if the locking user is not in the cache.
			UserDto locker = EntityCache.getInstance(user).getUser(lock.getUserId());
			String message = artifactManager.getText(request, "document.lockedBy.info",
					"{0} currently locked by {1}", "/artifact/" + artifactId, locker.getName());
			throw new ChangeVetoedException(message);
		}
	}

	/**
	 * Check the artifact or directory and prepare it before the actual operations (adding/moving).
	 */
	protected void checkProjectOrDirectory(HttpServletRequest request, UserDto user, ArtifactDto artifact)
			throws ArtifactNameConflictException, AccessRightsException, ChangeVetoedException, IllegalArgumentException {
		// Ownership and creation time are always overwritten, even for an existing artifact.
		artifact.setOwner(user);
		artifact.setCreatedAt(new Date());

		if (artifact.getParent() != null && artifact.getParent().getId() != null) {
			// check given parent
			ArtifactDto directory = EntityCache.getInstance(user).getArtifact(artifact.getParent());
			// An explicit parent must resolve through the user's cache and must be of type 2; any
			// other type is rejected.
			if (directory == null || !directory.isA(2)) {
				throw new IllegalArgumentException(artifactManager.getText(request, "errors.invalid",
						"{0} is invalid", "directory"));
			}
		} else if (artifact.getProject() == null || artifact.getProject().getId() == null) {
			throw new IllegalArgumentException(artifactManager.getText(request, "errors.required",
					"{0} is required.", "project"));
		} else {
			// no parent given but scope-name
			String path = StringUtils.trimToNull(artifact.getScopeName());
			ArtifactDto existing = null;
			List<String> missing = null;
			// The loop ends once a directory is found or the path is used up; if nothing exists,
			// existing stays null and the chain is built from the project root.
			while (existing == null && path != null) {
				try {
					List<ArtifactRevision<ArtifactDto>> found = artifactDao.parsePath(
							user, artifact.getProject().getId(), path, null, Collections.singleton(2));
					if (found != null && found.size() > 0) {
						ArtifactRevision<ArtifactDto> artifactRev = artifactDao.findRevision(
								user, found.get(found.size() - 1));
						existing = artifactRev.getDto();
					}
				} catch (ParseException e) {
					if (StringUtils.contains(path, "/")) {
						// go up one level
						String dirName = StringUtils.trimToNull(StringUtils.substringAfterLast(path, "/"));
						if (dirName != null) {
							if (missing == null) {
								missing = new ArrayList<String>(4);
							}
							// Segments are prepended so the list runs from outermost to innermost,
							// which is the order they must be created in.
							missing.add(0, dirName);
						}
						path = StringUtils.trimToNull(StringUtils.substringBeforeLast(path, "/"));
					} else {
						if (missing == null) {
							missing = new ArrayList<String>(2);
						}
						missing.add(0, path);
						path = null;
					}
				}
			}
			// Each new directory becomes the parent of the next one, and the artifact ends up
			// under the innermost directory. These directories are created here, before the
			// artifact itself is checked or saved.
			if (missing != null && missing.size() > 0) {
				// create missing directories
				for (String dirName : missing) {
					ArtifactDto dir = new ArtifactDto();
					dir.setTypeId(2);
					dir.setOwner(user);
					dir.setCreatedAt(artifact.getCreatedAt());
					dir.setProject(artifact.getProject());
					dir.setParent(existing);
					dir.setName(dirName);
					artifactManager.create(user, dir, null, request);
					// continue from inside
					existing = dir;
				}
			}
			artifact.setParent(existing);
		}
	}

	/** Relocation must keep the same parent and project. */
	protected void checkRelocation(HttpServletRequest request, ArtifactDto original, ArtifactDto artifact) throws IllegalArgumentException {
		if (!IdentifiableDto.equals(artifact.getParent(), original.getParent())) {
			throw new IllegalArgumentException(artifactManager.getText(request, "errors.invalid",
					"{0} is invalid", "directory"));
		}
		if (!IdentifiableDto.equals(artifact.getProject(), original.getProject())) {
			throw new IllegalArgumentException(artifactManager.getText(request, "errors.invalid",
					"{0} is invalid", "project"));
		}
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}
}
