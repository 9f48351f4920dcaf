/*
 * Handles push-hook POSTs from external SCMs by resolving the target project and repository,
 * creating a repository record when none exists, and turning the pushed commits into changeset
 * DTOs for the inherited storeChanges. The request body is reached through getPushObject, which
 * unwraps the request down to an ExternalScmRequestWrapper. authenticate lets the provider
 * validate the request and maps the payload's sender to a user, and isRelatedRequest picks the
 * provider from the request path. The two static helpers compute hex-encoded HMAC digests of a
 * payload.
 */
package com.oblavel.codebeamer.scm.provider.external;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeFileDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.scm.chain.client.ChangeSetInfo;
import com.oblavel.codebeamer.scm.provider.external.dto.ExternalPushObject;
import com.oblavel.codebeamer.scm.provider.external.dto.ExternalScmCommit;
import com.oblavel.codebeamer.security.SecurityRequestWrapper;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;
import javax.xml.bind.DatatypeConverter;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * This implementation is responsible to handle push hooks coming from external SCMs.
 * <ul>
 * <li>it saves all incoming changesets in the repository,
 * <li>the link to the changeset is stored in the externalURL of {ScmChangeSetDto}
 * </ul>
 * 
 */
@Controller
public class ExternalScmProviderImpl extends ExternalScmProvider<ExternalPushObject> {

    private static final Logger logger = Logger.getLogger(ExternalScmProviderImpl.class);

    /**
     * Path prefix that isRelatedRequest joins with each provider discriminator to match the
     * request path.
     */
    private static final String SCM_ROOT = "/scm/";

    @Autowired
    private ScmRepositoryManager scmRepositoryManager;

    @Autowired
    private ProjectManager projectManager;

    @Autowired
    private UserManager userManager;

    @Autowired
    private ArtifactManager artifactManager;

    /**
     * Any AccessRightsException thrown inside the try becomes 403 and any other exception becomes
     * 500, both with the exception message as the body; success returns an empty 200.
     */
    @RequestMapping(value = "/scm/{provider}/{projectId}", method = { RequestMethod.POST })
    public ResponseEntity<String> handlePushHookRequest(final HttpServletRequest request,@PathVariable("provider") String provider, @PathVariable("projectId") Integer projectId) {
        SupportedExternalScmProvider externalScmProvider = SupportedExternalScmProvider.findByDiscriminator(provider);

        // Thrown before the try block, so an unknown provider is not turned into a 500 response
        // here and propagates out of the handler.
        if(externalScmProvider == null) {
            throw new IllegalArgumentException("Unsupported external scm provider: " + provider);
        }

        try {

            if(projectId == null) {
                throw new IllegalArgumentException("The project id is required.");
            }

            final UserDto user = ControllerUtils.getCurrentUser(request);
            // A null project means the project is missing or not visible to this user; both cases
            // are reported as an access error, so the response is 403.
            final ProjectDto project = projectManager.findById(user, projectId);

            if(project == null) {
                throw new AccessRightsException(artifactManager.getText(request, "error.access.to.entity.denied", "User \"{0}\" has no permission to access {1} with id = {2}", user.getName(), artifactManager.getText(request, "project.label", "Project"), projectId));
            }

            ExternalPushObject pushObject = getPushObject(request, externalScmProvider);

            // When the request cannot be unwrapped to an ExternalScmRequestWrapper, getPushObject
            // returns null, and this ends in a 500.
            if(pushObject == null) {
                throw new IllegalArgumentException("Invalid request object");
            }

            ScmRepositoryDto repository = null;

            // The first lookup passes a null user so that an existing repository is found
            // regardless of permissions; this separates a repository that does not exist (it is
            // created below) from one the sender may not see (403).
            final ScmRepositoryDto repositoryByNoPermission = scmRepositoryManager.findByProjectAndName(null, projectId, pushObject.getRepository().getName());
            if(repositoryByNoPermission != null) {
                if(!repositoryByNoPermission.getType().equals(externalScmProvider.getTrackerType())) {
                    final String message = "Repository type in the request and the type of the existing repository are different! " + externalScmProvider.getTrackerType().name() + " <> " + repositoryByNoPermission.getType().name();
                    logger.warn(message);
                    throw new IllegalArgumentException(message);
                }
                // Same lookup with the current user: a non-null result from the unrestricted
                // lookup but null here means the user lacks access.
                repository = scmRepositoryManager.findByProjectAndName(user, projectId, pushObject.getRepository().getName());
                if(repository == null) {
                    final String message = "The sender doesn't have access to the repository: " + user + " -> [" + projectId + "]" + pushObject.getRepository().getName();
                    logger.warn(message);
                    throw new AccessRightsException(message);
                }
            }

            // Only reached when no repository of that name exists in the project; it is registered
            // with the provider's tracker type and payload URL and marked not manageable. Any
            // creation failure is rethrown as IllegalArgumentException and ends in a 500.
            if(repository == null) {
                repository = new ScmRepositoryDto();
                repository.setName(pushObject.getRepository().getName());
                repository.setProject(project);
                repository.setCreatedBy(user);
                repository.setType(externalScmProvider.getTrackerType());
                repository.setRepositoryURL(pushObject.getRepository().getUrl());
                repository.setPossibleToManage(false);
                try {
                    scmRepositoryManager.create(user, repository, request);
                } catch (final Exception e) {
                    logger.error(e.getMessage(), e);
                    throw new IllegalArgumentException(e);
                }
            }

            // Derives the branch from the ref: with a prefix such as "refs/heads/",
            // "refs/heads/main" gives "main" while a ref without that prefix leaves branchRef
            // null; a blank prefix uses the ref unchanged. replace removes every occurrence of the
            // prefix, not only the leading one.
            String ref = pushObject.getRef();
            String branchRef = null;
            if(ref != null) {
                String branchPrefix =  externalScmProvider.getBranchPrefix();
                if(StringUtils.isNotBlank(branchPrefix)) {
                    if(ref.startsWith(branchPrefix)) {
                        branchRef = ref.replace(branchPrefix, "");
                    }
                } else {
                    branchRef = ref;
                }
            }

            // The pusher is looked up by name without permission checks; when no user has that
            // name the authenticated request user becomes the submitter, while storeChanges still
            // receives the possibly null lookup result.
            final UserDto po = userManager.findByName((UserDto)null, pushObject.getPusher().getName());
            final List<ScmChangeSetDto> changesets = processChangesets(pushObject.getCommits(), po != null ? po : user, branchRef, pushObject.getChangeSetUrl());

            // This hook always reports a post_receive with an empty diff map, no branch lists and
            // no tag changes; the info carries the authenticated user's name and the repository
            // id.
            final Map<String, String> changesetsToDiffMap = new HashMap<String, String>();
            final String mode = "post_receive";
            final List<String> newBranches = null;
            final List<String> deletedBranches = null;
            final boolean newTags = false;
            final boolean deletedTags = false;
            final Integer repositoryId = repository.getId();

            final ChangeSetInfo info = new ChangeSetInfo(changesets, changesetsToDiffMap, mode, newBranches, deletedBranches, newTags, deletedTags, user.getName(), repositoryId);
            storeChanges(info, repository, request, po);

            return new ResponseEntity<String>(HttpStatus.OK);
        } catch (AccessRightsException e) {
            logger.warn(e.getMessage(), e);
            return new ResponseEntity<String>(e.getMessage(), HttpStatus.FORBIDDEN);
        } catch (Exception e) {
            logger.warn(e.getMessage(), e);
            return new ResponseEntity<String>(e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Builds one PUSH record tagged with the branch and makes it the parent of one changeset per
     * commit, in payload order. The PUSH record is not in the returned list and is reachable only
     * through each changeset's parent; an empty commit list yields an empty list.
     */
    private List<ScmChangeSetDto> processChangesets(List<ExternalScmCommit> changesets, UserDto user, String branchRef, String pushUrl) {

        final List<ScmChangeSetDto> commits = new ArrayList<ScmChangeSetDto>(changesets.size());

        final ScmChangeSetDto push = new ScmChangeSetDto();
        push.setType(ScmChangeSetDto.PUSH);
        push.setSubmitterName(user.getName());
        push.setExternalUrl(pushUrl);

        if (StringUtils.isNotBlank(branchRef)) {
            push.addTag(branchRef);
        }

        for (int i = 0; i < changesets.size(); ++i) {

            final ExternalScmCommit change = changesets.get(i);

            /* create the dto for the changeset */
            final ScmChangeSetDto cs = new ScmChangeSetDto();

            commits.add(cs);

            cs.setParent(push);

            cs.setRevision(change.getId());
            if(StringUtils.isNotBlank(change.getUrl())) {
                cs.setExternalUrl(change.getUrl());
            }

            // trim maps null to "", so author and description are never null.
            String author = trim(change.getCommitter().getName());

            cs.setAuthorName(author);

            String description = trim(change.getMessage());

            cs.setDescription(description);

            // The timestamp is parsed as an XML Schema dateTime. Only
            // DatatypeConfigurationException is caught and leaves submittedAt unset; a malformed
            // string makes newXMLGregorianCalendar throw IllegalArgumentException, which reaches
            // the handler's catch and gives a 500.
            if(StringUtils.isNotBlank(change.getTimestampAsSting())) {
                try {
                    final XMLGregorianCalendar gc = DatatypeFactory.newInstance().newXMLGregorianCalendar(change.getTimestampAsSting());
                    cs.setSubmittedAt(gc.toGregorianCalendar().getTime());
                } catch (DatatypeConfigurationException e) {
                    logger.warn(e.getMessage(), e);
                }
            }

            // Unlike the PUSH record, which is tagged only for a non-blank branch, every commit
            // gets a tag, and it is "" when no branch was derived.
            final String branch = trim(branchRef);
            cs.addTag(branch);

            // files
            Set<ScmChangeFileDto> files = new HashSet<ScmChangeFileDto>();
            // Added, modified and removed paths get the actions A, M and D; null or empty lists
            // are skipped, and the merged set is attached to the changeset.
            if(change.getAdded() != null && !change.getAdded().isEmpty()) {
                files.addAll(getChangedFiles(change.getAdded(), "A", cs));
            }
            if(change.getModified() != null && !change.getModified().isEmpty()) {
                files.addAll(getChangedFiles(change.getModified(), "M", cs));
            }
            if(change.getRemoved() != null && !change.getRemoved().isEmpty()) {
                files.addAll(getChangedFiles(change.getRemoved(), "D", cs));
            }

            cs.setChangeFiles(files);
        }

        return commits;
    }

    /**
     * Builds a sorted set of file DTOs for one action, each linked back to the changeset. Ordering
     * and deduplication follow ScmChangeFileDto's natural ordering, so entries that compare equal
     * collapse into one.
     */
    private Set<ScmChangeFileDto> getChangedFiles(final List<String> changedFiles, final String action, final ScmChangeSetDto cs) {
        Set<ScmChangeFileDto> fileDtos = new TreeSet<ScmChangeFileDto>();
        for (String f : changedFiles) {
            final ScmChangeFileDto dto = new ScmChangeFileDto();
            dto.setAction(action);
            // For "src/main/App.java" the name is "App.java" and the directory is "src/main/",
            // with the trailing separator kept; a bare "App.java" gives an empty directory.
            dto.setFileName(FilenameUtils.getName(f));
            dto.setDirName(FilenameUtils.getFullPath(f));
            dto.setScmChangeSet(cs);
            fileDtos.add(dto);
        }
        return fileDtos;
    }

    /**
     * Null-safe trim: null becomes "" and other strings lose leading and trailing whitespace.
     */
    protected String trim(String v) {
        return v == null ? "" : v.trim();
    }
    
    @Override
    protected SupportedExternalScmProvider isRelatedRequest(final HttpServletRequest request) {
        SupportedExternalScmProvider result = null;
        for (SupportedExternalScmProvider supportedExternalScmProvider : SupportedExternalScmProvider.values()) {
            if (request.getPathInfo().startsWith(SCM_ROOT + supportedExternalScmProvider.getDiscriminator())) {
                result = supportedExternalScmProvider;
            }
        }
        return result;
    }

    /**
     * Encode the payload with the secret key and return the hexencoded string.
     * 
     * @param secretKey
     *            the key required to encode the payload
     * @param payload
     *            the payload to encode
     * @return the endoded hex string
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     */
    public static String encodedHexString(final String secretKey, final String payload) throws NoSuchAlgorithmException, InvalidKeyException {

        // Setup the secret key, and the algorithm
        final SecretKeySpec keySpec = new SecretKeySpec(secretKey.getBytes(), "HmacSHA1");
        // HMAC-SHA1 over the payload, with key and payload converted to bytes in the platform
        // default charset. The 20-byte digest becomes 40 uppercase hex characters through
        // printHexBinary.
        final Mac mac = Mac.getInstance("HmacSHA1");

        // Initialise the key spec
        mac.init(keySpec);

        // Get the results of the encoded hash string
        final byte[] payloadDigest = mac.doFinal(payload.getBytes());

        // Get the hexstring version (so we can print it or write it to a
        // database or file)
        final String encodedDigest = DatatypeConverter.printHexBinary(payloadDigest);

        // Return the value back
        return encodedDigest;

    }
    
    /**
     * Same as the SHA-1 variant, but the given algorithm name is used for both the key spec and
     * the Mac; "HmacSHA256", for example, gives 32 bytes, so 64 hex characters.
     */
    public static String encodedHexString(final String secretKey, final String payload, final String algorithm) throws NoSuchAlgorithmException, InvalidKeyException {

        // Setup the secret key, and the algorithm
        final SecretKeySpec keySpec = new SecretKeySpec(secretKey.getBytes(), algorithm);
        final Mac mac = Mac.getInstance(algorithm);

        // Initialise the key spec
        mac.init(keySpec);

        // Get the results of the encoded hash string
        final byte[] payloadDigest = mac.doFinal(payload.getBytes());

        // Get the hexstring version (so we can print it or write it to a
        // database or file)
        final String encodedDigest = DatatypeConverter.printHexBinary(payloadDigest);

        // Return the value back
        return encodedDigest;

    }

    @Override
    protected UserDto authenticate(ExternalScmRequestWrapper request, SupportedExternalScmProvider provider) throws ExternalScmException {
        final boolean isValidRequest = provider.validateRequest(request);
        if(!isValidRequest) {
            return null;
        }
        UserDto result = null;
        try {
            ExternalPushObject pushObject = getPushObject(request, provider);
            if(pushObject.getSender() != null) {
                UserDto sender = userManager.findByName(null, pushObject.getSender().getName());
                if(sender != null) {
                    result = sender;
                }
            }
        } catch (IOException e) {
            logger.warn(e.getMessage(), e);
        }
        return result;
    }

    @Override
    protected ExternalScmAdapter getAdapter() {
        // A new adapter is created on every call; nothing is cached.
        return new ExternalScmAdapter();
    }
    
    /**
     * Accepts the wrapper directly or one level inside a SecurityRequestWrapper; any other
     * request, or deeper nesting, gives null.
     */
    private ExternalPushObject getPushObject(HttpServletRequest request, SupportedExternalScmProvider externalScmProvider) throws IOException {
        if(request instanceof ExternalScmRequestWrapper) {
            return getPushObject((ExternalScmRequestWrapper)request, externalScmProvider);
        } else if (request instanceof SecurityRequestWrapper) {
            // unwrap the security wrapper to reach the external scm wrapper
            if (((SecurityRequestWrapper)request).getRequest() instanceof ExternalScmRequestWrapper) {
                return getPushObject((ExternalScmRequestWrapper)(((SecurityRequestWrapper)request).getRequest()), externalScmProvider);
            }
        }
        return null;
    }
}
