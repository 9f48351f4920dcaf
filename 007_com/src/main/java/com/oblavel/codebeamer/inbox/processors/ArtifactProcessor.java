/*
 * Turns a mail reply on an artifact into new child artifacts of type id 13, one per mail part and
 * one per attachment. accepts loads the addressed artifact as the sender and keeps it in a field.
 * findTargetArtifact then climbs from that artifact past ancestors that are themselves of type 13.
 * It caches the first ancestor of another type, which becomes the parent of every artifact created
 * for this mail. Both creation paths log a warning and swallow any failure instead of throwing it.
 */
package com.oblavel.codebeamer.inbox.processors;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.inbox.ReceivedMailBean;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;

/**
 * Processor for mails related to artifact comments.
 */
class ArtifactProcessor extends SimpleEmailProcessor<ArtifactDto> {
    private static final Logger log = Logger.getLogger(ArtifactProcessor.class);

    private ArtifactManager artifactManager = ArtifactManager.getInstance();
    /**
     * Set by accepts, and findTargetArtifact starts from it, so accepts must have returned true
     * before any part or attachment is processed.
     */
    private ArtifactDto artifact;
    /**
     * Cached result of the parent walk, shared by all parts and attachments handled by this
     * instance.
     */
    private ArtifactDto targetArtifact;
    private ApplicationContext applicationContext;

    public ArtifactProcessor(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    public boolean accepts(IdentifiableDto target, ReceivedMailBean mail) {
        if (target instanceof ArtifactDto) {
            // The artifact is reloaded as the sender; a null result makes accepts return false, so
            // the mail is not handled here.
            artifact = artifactManager.findById(getSender(), target.getId());
            return artifact != null;
        }
        return false;
    }

    private ArtifactDto findTargetArtifact() {
        if (targetArtifact != null)
            return targetArtifact;
        targetArtifact = artifact;
        List<ArtifactDto> infiniteLoopDetector = new ArrayList<ArtifactDto>();
        // Example: a type 13 artifact A whose parent P is of another type adds A to the list,
        // loads P by id and stops, returning P.
        while (targetArtifact.isA(13) && targetArtifact != null) {
            // Meeting the same artifact twice, by equals, means the parent chain forms a cycle.
            if (infiniteLoopDetector.contains(targetArtifact)) {
                throw new RuntimeException("Infinite loop detected:" + infiniteLoopDetector + ", artifact:" + targetArtifact);
            }
            infiniteLoopDetector.add(targetArtifact);
            targetArtifact = targetArtifact.getParent();

            // The parent from getParent is reloaded by id as the sender before the next type
            // check.
            targetArtifact = artifactManager.findById(getSender(), targetArtifact.getId());
        }
        return targetArtifact;
    }

    private HttpServletRequest getRequest() {
        return ControllerUtils.createMockRequestWithSpringContext(applicationContext);
    }

    @Override
    protected Result<ArtifactDto> processEmailPart(ReceivedMailBean.Part part) throws IllegalArgumentException {
        try {
            ArtifactDto comment = new ArtifactDto();
            comment.setTypeId(13);
            comment.setParent(findTargetArtifact());
            comment.setOwner(getSender());
            comment.setName(part.getReceivedMailBean().getSubject());
            String body = part.getBody();
            // Only HTML parts are tidied, and only when the configuration asks for it.
            if (part.isHTML() && getConfiguration().isCleanupHTML()) {
                body = cleanupHTML(body);
            }
            comment.setDescription(body);
            String format = part.isHTML() ? getConfiguration().getFormatForHTMLPart() : getConfiguration().getFormatForPlainTextPart();
            comment.setDescriptionFormat(format);
            artifactManager.create(getSender(), comment, null, getRequest());
            return new Result<ArtifactDto>(comment, true);
        } catch (Throwable ex) {
            log.warn(ex.getMessage());
            return null;
        }
    }

    @Override
    protected void processAttachment(String body, BinaryStreamDto attachment) throws IllegalArgumentException {
        try {
            ArtifactDto comment = new ArtifactDto();
            comment.setTypeId(13);
            comment.setParent(findTargetArtifact());
            comment.setOwner(getSender());
            comment.setName(attachment.getFileName());
            comment.setDescription(body);
            // Attachment artifacts always use the plain-text format, whatever the format of the
            // mail body.
            comment.setDescriptionFormat(getConfiguration().getFormatForPlainTextPart());
            artifactManager.create(getSender(), comment, attachment, getRequest());
        } catch (Throwable ex) {
            log.warn(ex.getMessage());
        }
    }

}
