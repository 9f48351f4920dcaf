/*
 * Finds or creates directories in the document store for the request's user and project, and
 * lists, reads and adds file artifacts in them. findOrCreateDocumentManagementDirectory splits a
 * slash path and has ArtifactManager find or create each level. A callback gives each newly
 * created directory a description looked up from a message code. getDirContents, getDirectoryUrl
 * and uploadFileToDir all go through it, and getDirContents lists entries via DocumentManager,
 * filtered by a predicate. The name-based getArtifactContent builds on getDirContents and opens
 * the match's stream. directoryMessageCodePrefix is read every time a directory gets created.
 */
package com.oblavel.codebeamer.controller.importexport;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.i18n.MessageSource;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.servlet.docs.DocumentManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class SpecialDocumentManagementDirectory {
    private Logger logger = Logger.getLogger(SpecialDocumentManagementDirectory.class);

    @Autowired
    private DocumentManager documentManager;

    @Autowired
    protected ArtifactManager artifactManager;

    @Autowired
    private MessageSource messageSource;

    /**
     * Trimmed and prepended to a new directory's path to form its description message code; null
     * acts as an empty prefix.
     */
    protected String directoryMessageCodePrefix;

    public String getDirectoryMessageCodePrefix() {
        return directoryMessageCodePrefix;
    }

    public void setDirectoryMessageCodePrefix(final String directoryMessageCodePrefix) {
        this.directoryMessageCodePrefix = directoryMessageCodePrefix;
    }

    /**
     * @return the DMS directory where templates/documents are stored, creating if it does not exist
     */
    public ArtifactDto findOrCreateDocumentManagementDirectory(final HttpServletRequest request, String dirPath) {
        final UserDto user = ControllerUtils.getCurrentUser(request);
        final ProjectDto project = ControllerUtils.getCurrentProject(request);
        // Without a current user or project, null is returned and nothing is created.
        if (user == null || project == null) {
            return null;
        }
        try {
            // For "templates/word" the list is ["templates", "word"]; StringUtils.split drops
            // empty parts, so leading, trailing or doubled slashes add no levels.
            final List<String> path = Lists.newArrayList(StringUtils.split(dirPath, '/'));
            final List<ArtifactDto> dirs = this.artifactManager.findOrCreateDirectories(user, path, project, null,
                    new Function<ArtifactDto, Void>() {
                        @Override
                        public Void apply(@Nullable ArtifactDto newdir) {
                            // Called for each directory that had to be created, before it is
                            // stored.
                            logger.info("Directory <" + newdir.getName() + "> not found in <" + project
                                    + ">, so creating it");
                            String pathOfDir = newdir.getPath();
                            String messageCode = StringUtils.trimToEmpty(directoryMessageCodePrefix) + pathOfDir;
                            String desc = messageSource.getMessage(messageCode, null, Locale.US);
                            // When the lookup yields the code itself, it is taken as having no
                            // message and the description is left empty; with prefix "p." and path
                            // "x", the code is "p.x".
                            if (messageCode.equals(desc)) {
                                desc = "";
                            }
                            newdir.setDescription(desc);
                            newdir.setDescriptionFormat("W");
                            return null;
                        }
                    }, request);
            // The last entry of the returned list is the directory handed back to callers.
            return dirs.get(dirs.size() - 1);
        } catch (Throwable th) {
            logger.info("Could not find or create directory <" + dirPath + ">", th);
            return null;
        }
    }

    /**
     * Used when no filter is given; rejects null entries and keeps those for which isA(1) holds.
     */
    protected Predicate<ArtifactDto> defaultArtifactPredicate = new Predicate<ArtifactDto>() {
        @Override
        public boolean apply(ArtifactDto input) {
            return input != null && input.isA(1);
        }
    };

    public List<ArtifactDto> getDirContents(HttpServletRequest request, String dirPath, Predicate<ArtifactDto> filter) {
        final UserDto user = ControllerUtils.getCurrentUser(request);
        final ProjectDto project = ControllerUtils.getCurrentProject(request);
        if (user == null || project == null) {
            return Collections.emptyList();
        }
        // Listing can create the directory as a side effect, which leaves an empty result.
        ArtifactDto templateDir = findOrCreateDocumentManagementDirectory(request, dirPath);
        if (templateDir == null) {
            return Collections.emptyList();
        }

        if (filter == null) {
            filter = defaultArtifactPredicate;
        }

        List<ArtifactRevision<ArtifactDto>> dirContent = documentManager.getDirectoryContent(
                user, project.getId(), VersionReferenceDto.of(templateDir));

        List<ArtifactDto> artifacts = new ArrayList<ArtifactDto>();
        for (ArtifactRevision<ArtifactDto> rev : dirContent) {
            ArtifactDto art = rev.getDto();
            // Revisions with no DTO are skipped before filtering.
            if (art == null) {
                continue;
            }
            if (filter.apply(art)) {
                artifacts.add(art);
            }
        }
        // Sorted by ArtifactDto's natural ordering, so callers see a stable order.
        Collections.sort(artifacts);
        return artifacts;
    }

    /**
     * Looks for a file/binary artifact whose name equals the given one <code>artifactName</code>
     * that is located in directory <code>dirPath</code>.
     *
     * @return the artifact's {@link InputStream content} and the given <code>artifactName</code>
     * if it is found, otherwise null.
     */
    public Pair<? extends InputStream, String> getArtifactContent(HttpServletRequest request,
            String dirPath, String artifactName) {
        if (artifactName == null) {
            return null;
        }
        // Only artifacts passing the default predicate are searched; the first one whose name
        // matches exactly, with case counted, wins.
        List<ArtifactDto> artifacts = getDirContents(request, dirPath, null);
        for (ArtifactDto art : artifacts) {
            if (artifactName.equals(art.getName())) {
                logger.info("Found template <" + art + "> for <" + artifactName + ">");
                // A null user makes the overload use the request's current user.
                InputStream content = getArtifactContent(null, request, art);
                // The stream is on the left and the given name on the right; the caller owns the
                // stream and must close it.
                return Pair.of(content, artifactName);
            }
        }
        return null;
    }

    public InputStream getArtifactContent(UserDto user, HttpServletRequest request, ArtifactDto artifact) {
        if (user == null) {
            user = ControllerUtils.getCurrentUser(request);
        }
        final BinaryStreamDto content = artifactManager.getContent(user, artifact, new ActionData(request));
        return content.getInputStream();
    }

    protected String getDirectoryUrl(HttpServletRequest request, String dirPath) {
        // A null request gives null before any directory lookup.
        if (request == null) {
            return null;
        }
        final ArtifactDto dir = findOrCreateDocumentManagementDirectory(request, dirPath);
        if (dir == null) {
            return null;
        }
        return dir.getUrlLink();
    }

    protected ArtifactDto uploadFileToDir(HttpServletRequest request, String dirPath, String name, InputStream content)
            throws ArtifactNameConflictException, AccessRightsException, ChangeVetoedException {
        final ArtifactDto templateDir = findOrCreateDocumentManagementDirectory(request, dirPath);
        final ArtifactDto upload = new ArtifactDto();
        upload.setName(name);
        upload.setProject(templateDir.getProject());
        upload.setParent(templateDir);
        upload.setTypeId(1);
        final UserDto user = ControllerUtils.getCurrentUser(request);
        // The name is passed both on the artifact and on the stream wrapper, with null for the
        // middle argument.
        artifactManager.create(user, upload, new BinaryStreamDto(name, null,
                content), request);
        // Returns the same DTO that was passed to create.
        return upload;
    }
}
