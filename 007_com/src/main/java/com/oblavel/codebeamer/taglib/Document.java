/*
 * Loads either a user's recent documents or one document revision and publishes the requested
 * details about it as page-context attributes for a JSP. Each optional "...Var" attribute names
 * where one result goes, and a lookup runs only when its name is set. The tag writes no output and
 * skips its body. Service beans come from the Spring web context on every call. The principal must
 * be a UserDto; if no user is logged in, nothing is published. Afterwards init() resets the
 * settings.
 */
package com.oblavel.codebeamer.taglib;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.ArtifactApprovalManager;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.EntityLabelManager;
import com.oblavel.codebeamer.manager.EntityReferenceManager;
import com.oblavel.codebeamer.manager.SubscriptionManager;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactAccessLogEntryDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactAdditionalInfoDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactApprovalWorkflowDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.EntityReferenceDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.ArtifactAttachmentGroup;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.security.ProjectRequestWrapper;
import com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.taglibs.standard.tag.common.core.Util;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.tags.RequestContextAwareTag;

/**
 * Tag for querying documents in the database.
 *
 */
public class Document extends RequestContextAwareTag {

    /**
     * Used only for the warning when the requested document cannot be found.
     */
    private final static Logger log = Logger.getLogger(Document.class);

    /**
     * var names the main result: the recent-document list, or the found artifact. docId is either
     * the literal "recent" or a numeric id in text form.
     */
    private String var = null;
    private String docId = null;
    /**
     * Kept null for values up to 0, see setRevision. projId is used only by the "recent" lookup.
     * last caps the recent list.
     */
    private Integer revision = null;
    private Integer projId = null;
    private Number last = null;
    /**
     * Scope name given to Util.getScope for every published attribute; when null, the existing
     * setAttribute comment says page scope applies.
     */
    private String scope = null;

    /**
     * Optional attribute names for per-document lookups; a null name skips the lookup and its
     * query. accessLogFilter is a match text for users, not an attribute name.
     */
    private String historyVar = null;
    private String historyStatsVar = null;
    private String accessLogVar = null;
    private String accessLogFilter = null;
    private String commentsVar = null;
    private String entityLabelsVar = null;

    /**
     * Receives the entry set of the decorated tracker attributes of the artifact.
     */
    private String attributesVar = null;

    /**
     * Except for the license flag itself, these approval results are published only when approval
     * is licensed and the request has a current project.
     */
    private String isArtifactApprovalLicensedVar = null;
    private String approvalStateVar = null;
    private String approvalWorkflowsVar = null;
    private String approvalHistoryVar = null;
    private String canApplyOrRemoveApprovalWorkflowVar = null;
    private String canApproveWorkflowVar = null;
    private String canRejectDocumentInWorkflowVar = null;
    private String canApprovePendingStepVar = null;
    private String referencesVar;
    private String isArtifactViewableInApprovalVar = null;

    /**
     * Optional names for subscription, lock and revision details of the displayed artifact.
     */
    private String entitySubscriptionVar = null;

    private String softLockVar = null;
    private String artifactRevisionVar = null;
    private String displayedRevisionVar = null;
    private String displayedRevisionModifiedAtVar = null;
    private String displayedRevisionModifiedByVar = null;
	/**
	 * Baselines are published only for artifacts matching isA(2), isA(16) or isWikiNotes().
	 */
	private String baselinesVar = null;

	/**
     * @see org.springframework.web.servlet.tags.RequestContextAwareTag#doStartTagInternal()
     */
    @Override
    protected int doStartTagInternal() {
        // Beans are looked up by name and type; a missing bean fails the whole tag.
        WebApplicationContext ctx = getRequestContext().getWebApplicationContext();

        UserDao userDao = ctx.getBean("userDao", UserDao.class);
        ArtifactManager artifactManager = ctx.getBean("artifactManager", ArtifactManager.class);
        ArtifactApprovalManager artifactApprovalManager =
                ctx.getBean("artifactApprovalManager", ArtifactApprovalManager.class);
        EntityLabelManager entityLabelManager = ctx.getBean("entityLabelManager", EntityLabelManager.class);
        SubscriptionManager subscriptionManager = ctx.getBean("subscriptionManager", SubscriptionManager.class);

        ArtifactDao artifactDao = artifactManager.getArtifactDao();

        HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
        // The principal is cast to UserDto, so the request must carry that type. A null principal
        // skips all lookups, but init() still runs below.
        UserDto user = (UserDto) request.getUserPrincipal();
        if (user != null) {
            // docId must be non-null here, because equals is called on it directly.
            if (docId.equals("recent")) {
                List<ArtifactDto> docs = artifactManager.getArtifactDao().findRecentArtifacts(
                        user, projId, 1);
                // Default cap is 5. Example: 8 recent documents and no last gives the first 5.
                // subList returns a view of the fetched list, not a copy.
                int maxSize = last == null ? 5 : last.intValue();
                if (docs.size() > maxSize) {
                    docs = docs.subList(0, maxSize);
                }
                setAttribute(var, docs);
            } else {
                // NumberUtils.toInt gives 0 for text that is not a number, so any other
                // non-numeric docId looks up id 0.
                Integer did = NumberUtils.toInt(docId);

                // The found revision goes through artifactManager.setScope before use.
                ArtifactRevision<ArtifactDto> artifactRevision = artifactManager.setScope(artifactManager.findRevision(user, did, revision));
                // With no artifactRevisionVar the name is derived from var. Example: var "doc"
                // becomes "docRevision". This runs before the null check; setAttribute skips a
                // null revision.
                setAttribute(artifactRevisionVar != null ? artifactRevisionVar : var + "Revision", artifactRevision);
                ArtifactDto artifact = artifactRevision != null ? artifactRevision.getDto() : null;

                if (artifact != null) {
                    setAttribute(var, artifact);
                    // The MIME type is looked up from the lower-cased file name via the servlet
                    // context; a null name is treated as "".
                    artifact.setMimeType(pageContext.getServletContext().getMimeType(StringUtils.defaultString(artifact.getName()).toLowerCase()));

                    if (attributesVar != null) {
                        // extract the decorated attributes
                        setAttribute(attributesVar, new TrackerSimpleLayoutDecorator(request).getAttributes(artifact).entrySet());
                    }
                    if (historyVar != null) {
                        // The paging state is read from the request, filled with the revision
                        // history, then stored back so other page parts see the same page.
                        PaginatedDtoList<ArtifactDto> historyPage = ControllerUtils.getCurrentPage(request);
                        historyPage = artifactDao.getRevisionHistory(user, artifact.getId(), artifact.getVersion(), historyPage);
                        ControllerUtils.setCurrentPage(request, historyPage);
                        setAttribute(historyVar, historyPage);
                    }
                    // Access statistics are not fetched for directories.
                    if (historyStatsVar != null && !artifact.isDirectory()) {
                        setAttribute(historyStatsVar, artifactDao.findAccessStatsByArtifact(artifact));
                    }
                    if (accessLogVar != null) {
                        Set<UserDto> accessors = null;
                        // With no filter, accessors stays null. Otherwise every user is scanned
                        // and the matching ones collected in a TreeSet, which orders and
                        // de-duplicates them by natural ordering.
                        if (accessLogFilter != null) {
                            // find users by the filter here
                            accessors = new TreeSet<UserDto>();
                            for (UserDto accessor : userDao.findAll()) {
                                if (accessor.matches(accessLogFilter)) {
                                    accessors.add(accessor);
                                }
                            }
                        }

                        // This page object is passed to getAccessLog as the paging input.
                        PaginatedDtoList<ArtifactAccessLogEntryDto> page =
                            new PaginatedDtoList<ArtifactAccessLogEntryDto>(1, 50, Collections.EMPTY_LIST, 0);

                        PaginatedDtoList<ArtifactAccessLogEntryDto> accessLog =
                                artifactDao.getAccessLog(user, artifact, accessors, null, null, page);
                        // Only the entry list is published; the paging data of the result is
                        // dropped.
                        setAttribute(accessLogVar, accessLog.getList());
                    }
                    if (commentsVar != null) {
                        List<ArtifactAttachmentGroup> comments = artifactManager.getArtifactAttachmentGroups(user, artifactRevision);
                        setAttribute(commentsVar, comments);
                    }
                    if (referencesVar != null) {
                    	// By default the references are searched by the artifact revision itself.
                    	VersionReferenceDto<? extends ArtifactDto> target = artifactRevision;
                    	// When isA(16) holds, the target is rebuilt as a tracker-typed reference
                    	// with the same id and revision version.
                    	if (artifact.isA(16)) {
                    		target = new VersionReferenceDto<>(EntityCache.TRACKER_TYPE, artifact.getId(), artifactRevision.getVersion());
                    	}
                    	List<EntityReferenceDto<?, ?>> references = EntityReferenceManager.getInstance().findAndResolveByTarget(user, target, null);
                    	setAttribute(referencesVar, references);
                    }
                    if (entityLabelsVar != null) {
                        setAttribute(entityLabelsVar, entityLabelManager.findEntityLabelsByEntityAndUser(user, EntityCache.ARTIFACT_TYPE, artifact.getId()));
                    }
                    // Computed even when no name asks for it, because it gates all approval
                    // lookups below.
                    boolean isArtifactApprovalLicensed = artifactApprovalManager.isArtifactApprovalLicensed();
                    if (isArtifactApprovalLicensedVar != null) {
                        setAttribute(isArtifactApprovalLicensedVar, isArtifactApprovalLicensed);
                    }

                    ArtifactAdditionalInfoDto additionalInfo = artifact.getAdditionalInfo();
                    if (isArtifactApprovalLicensed) {
                        // The cast requires the request to be a ProjectRequestWrapper. Without a
                        // current project, every approval attribute is skipped.
                        ProjectDto project = ((ProjectRequestWrapper) request).getCurrentProject();
                        if (project != null) {
                            // workflow approval stuff
                            if (approvalStateVar != null) {
                                setAttribute(approvalStateVar, artifactApprovalManager.findApprovalStateByArtifact(user, artifact));
                            }
                            if (approvalWorkflowsVar != null) {
                                List<ArtifactApprovalWorkflowDto> approvalWorkflows = artifactApprovalManager.findArtifactApprovalWorkflows(user, project.getId());
                                setAttribute(approvalWorkflowsVar, approvalWorkflows);
                            }
                            if (approvalHistoryVar != null) {
                                // The history is looked up by the parsed id did, not by the
                                // artifact object.
                                setAttribute(approvalHistoryVar, artifactApprovalManager.findApprovalHistoryByArtifact(user, did));
                            }
                            if (canApplyOrRemoveApprovalWorkflowVar != null) {
                                setAttribute(canApplyOrRemoveApprovalWorkflowVar, artifactApprovalManager.canApplyOrRemoveApprovalWorkflow(user, artifact));
                            }
                            // These three checks need an approval workflow on the artifact's
                            // additional info; without one they are not published.
                            if (additionalInfo != null
                                    && additionalInfo.getApprovalWorkflow() != null) {
                                if (canApproveWorkflowVar != null) {
                                    setAttribute(canApproveWorkflowVar, artifactApprovalManager.canApproveWorkflow(user, additionalInfo.getApprovalWorkflow().getId()));
                                }
                                if (canRejectDocumentInWorkflowVar != null) {
                                    setAttribute(canRejectDocumentInWorkflowVar, artifactApprovalManager.canRejectDocumentInWorkflow(user, artifact));
                                }
                                if (canApprovePendingStepVar != null) {
                                    setAttribute(canApprovePendingStepVar, artifactApprovalManager.canApprovePendingStep(user, artifact));
                                }
                            }
                            if (isArtifactViewableInApprovalVar != null) {
                            	// Passes the revision field as set by the tag, which may be null.
                            	boolean viewable = artifactApprovalManager.isArtifactViewableInApproval(user, artifact, revision);
                            	setAttribute(isArtifactViewableInApprovalVar, viewable);
                            }
                        }
                    }
                    if (entitySubscriptionVar != null) {
                        setAttribute(entitySubscriptionVar, subscriptionManager.findSubscriptionByUserAndEntity(user, EntityCache.ARTIFACT_TYPE, artifact));
                    }
                    if (softLockVar != null && artifact != null) {
                        ArtifactManager.LockInfo lock = artifactManager.getLock(user, artifact.getId());
                        setAttribute(softLockVar, lock);
                    }
                    if (displayedRevisionVar != null) {
                        Integer displayedRevision = artifact.getVersion();
                        setAttribute(displayedRevisionVar, displayedRevision);
                    }
                    if (displayedRevisionModifiedAtVar != null) {
                        setAttribute(displayedRevisionModifiedAtVar, artifact.getLastModifiedAt());
                    }
                    if (displayedRevisionModifiedByVar != null) {
                        // Falls back to the owner when there is no last modifier.
                        setAttribute(displayedRevisionModifiedByVar, artifact.getLastModifiedBy() != null ? artifact.getLastModifiedBy() : artifact.getOwner());
                    }
                    if ((artifact.isA(2) || artifact.isA(16) || artifact.isWikiNotes()) && baselinesVar != null) {
                        setAttribute(baselinesVar, artifactManager.findArtifactBaselines(request, user, artifact));
                    }
                } else {
                    log.warn("Document (id: " + docId + ") not found");
                }
            }
        }

        // Runs on every path, including no user and document not found. It clears only the fields
        // listed in init; revision, projId, last, scope and several other names keep their values.
        init();

        return SKIP_BODY;
    }

    /**
     * Set the given value to page or another scope if {@link #scope} specified
     * 
     * @param varName
     * @param value
     */
    private void setAttribute(String varName, Object value) {
        // Null names and null results are both ignored. A lookup that returns null therefore
        // leaves any earlier attribute with that name in place.
        if (varName != null && value != null) {
            pageContext.setAttribute(varName, value, Util.getScope(scope));
        }
    }

    @Override
    public void release() {
        super.release();
        // The same reset runs when the container releases the handler.
        init();
    }

    private void init() {
        var = null;
        docId = null;
        historyVar = null;
        historyStatsVar = null;
        accessLogVar = null;
        accessLogFilter = null;
        commentsVar = null;
        entityLabelsVar = null;
        approvalStateVar = null;
        approvalWorkflowsVar = null;
        canApplyOrRemoveApprovalWorkflowVar = null;
        approvalHistoryVar = null;
        entitySubscriptionVar = null;
        softLockVar = null;
        referencesVar = null;
    }

    public void setVar(String var) {
        this.var = var;
    }

    public void setDoc_id(String docId) {
        this.docId = docId;
    }

    public void setRevision(Integer revision) {
        // Example: 0 or -3 becomes null, and 7 stays 7. findRevision then receives either a
        // positive number or null.
        this.revision = (revision == null || revision.intValue() <= 0) ? null : revision;
    }

    public void setProj_id(Integer projId) {
        this.projId = projId;
    }

    public void setLast(Integer last) {
        this.last = last;
    }

    public void setScope(String scope) {
        // Trimmed, so " request " selects the same scope as "request".
        this.scope = scope.trim();
    }

    public void setHistoryVar(String historyVar) {
        this.historyVar = historyVar;
    }

    public String getHistoryStatsVar() {
        return historyStatsVar;
    }

    public void setHistoryStatsVar(String historyStatsVar) {
        // trimToEmpty keeps a blank name as "" instead of null, so the stats lookup still runs.
        // accessLogVar below uses trimToNull instead.
        this.historyStatsVar = StringUtils.trimToEmpty(historyStatsVar);
    }

    public String getAccessLogVar() {
        return accessLogVar;
    }

    public void setAccessLogVar(String accessLogVar) {
        this.accessLogVar = StringUtils.trimToNull(accessLogVar);
    }

    public String getAccessLogFilter() {
        return accessLogFilter;
    }

    public void setAccessLogFilter(String accessLogFilter) {
        this.accessLogFilter = StringUtils.trimToNull(accessLogFilter);
    }

    public void setCommentsVar(String commentsVar) {
        this.commentsVar = commentsVar;
    }

    public void setEntityLabelsVar(String entityLabelsVar) {
        this.entityLabelsVar = entityLabelsVar;
    }

    public void setAttributesVar(String attributesVar) {
        this.attributesVar = attributesVar;
    }

    public void setIsArtifactApprovalLicensedVar(String isArtifactApprovalLicensedVar) {
        this.isArtifactApprovalLicensedVar = isArtifactApprovalLicensedVar;
    }

    public void setApprovalStateVar(String approvalStateVar) {
        this.approvalStateVar = approvalStateVar;
    }

    public void setApprovalWorkflowsVar(String approvalWorkflowsVar) {
        this.approvalWorkflowsVar = approvalWorkflowsVar;
    }

    public void setApprovalHistoryVar(String approvalHistoryVar) {
        this.approvalHistoryVar = approvalHistoryVar;
    }

    public void setCanApplyOrRemoveApprovalWorkflowVar(String canApplyOrRemoveApprovalWorkflowVar) {
        this.canApplyOrRemoveApprovalWorkflowVar = canApplyOrRemoveApprovalWorkflowVar;
    }

    public void setCanApproveWorkflowVar(String canApproveWorkflowVar) {
        this.canApproveWorkflowVar = canApproveWorkflowVar;
    }

    public void setCanApprovePendingStepVar(String canApprovePendingStepVar) {
        this.canApprovePendingStepVar = canApprovePendingStepVar;
    }

    public void setEntitySubscriptionVar(String entitySubscriptionVar) {
        this.entitySubscriptionVar = entitySubscriptionVar;
    }

    public void setSoftLockVar(String softLockVar) {
        this.softLockVar = softLockVar;
    }

    public void setArtifactRevisionVar(String artifactRevisionVar) {
        this.artifactRevisionVar = artifactRevisionVar;
    }

    public void setDisplayedRevisionVar(String displayedRevisionVar) {
        this.displayedRevisionVar = displayedRevisionVar;
    }

    public void setDisplayedRevisionModifiedAtVar(String displayedRevisionModifiedAtVar) {
        this.displayedRevisionModifiedAtVar = displayedRevisionModifiedAtVar;
    }

    public void setDisplayedRevisionModifiedByVar(String displayedRevisionModifiedByVar) {
        this.displayedRevisionModifiedByVar = displayedRevisionModifiedByVar;
    }

    public void setBaselinesVar(String baselinesVar) {
		this.baselinesVar = baselinesVar;
	}

	public void setReferencesVar(String referencesVar) {
    	this.referencesVar = referencesVar;
    }

    public void setIsArtifactViewableInApprovalVar(String isArtifactViewableInApprovalVar) {
		this.isArtifactViewableInApprovalVar = isArtifactViewableInApprovalVar;
	}

	public String getIsArtifactViewableInApprovalVar() {
		return isArtifactViewableInApprovalVar;
	}

	public String getCanRejectDocumentInWorkflowVar() {
		return canRejectDocumentInWorkflowVar;
	}

	public void setCanRejectDocumentInWorkflowVar(String canRejectDocumentInWorkflowVar) {
		this.canRejectDocumentInWorkflowVar = canRejectDocumentInWorkflowVar;
	}
}
