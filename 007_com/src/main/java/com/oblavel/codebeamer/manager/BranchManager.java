/*
 * Manages branch artifacts by plugging into the artifact manager as the extension for BranchDto
 * and handing almost every operation to the tracker manager. Permission checks, create, update,
 * overwrite, copy, remove, restore and delete all delegate with the same arguments. The
 * persistence side comes from the injected branch DAO, and reference rewriting does nothing. The
 * extension is registered in initDao, so it needs the artifact manager injected beforehand.
 */
package com.oblavel.codebeamer.manager;

import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.impl.BranchDaoImpl;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.persistence.dto.EntityReferenceDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.EntityPermission;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.utils.RegexpUtils;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.TransactionStatus;

public class BranchManager extends AbstractEntityManagerImpl implements EntityPermissionManager<TrackerDto>, ArtifactManager.Extension<BranchDto> {

    /**
     * Created eagerly when the class loads and returned by getInstance.
     */
    private static final BranchManager instance = new BranchManager();

    @Autowired
    private TrackerManager trackerManager;

    @Autowired
    private BranchDaoImpl branchDao;

    @Autowired
    private ArtifactManager artifactManager;

    public static BranchManager getInstance() {
        return instance;
    }

    @Override
    protected void initDao() throws Exception {
        // Base initialization runs first, then this manager registers itself so BranchDto
        // operations reach it; a null artifactManager here would throw a NullPointerException.
        super.initDao();
        artifactManager.registerExtension(this);
    }

    @Override
    public boolean hasUserPermission(UserDto user, TrackerDto entity, EntityPermission<TrackerDto>... permission) {
        // Tracker permissions are decided entirely by the tracker manager; the varargs array is
        // passed on unchanged.
        return trackerManager.hasUserPermission(user, entity, permission);
    }

    @Override
    public boolean hasUserPermission(UserDto user, TrackerDto entity, Collection<? extends EntityPermission<TrackerDto>> entityPermissions) {
        return trackerManager.hasUserPermission(user, entity, entityPermissions);
    }

    @Override
    public ArtifactDao.Extension<BranchDto> getDaoExtension() {
        // The injected BranchDaoImpl serves as the persistence extension for branches.
        return branchDao;
    }

    @Override
    public void checkPermission(UserDto user, BranchDto artifact, int operation) throws AccessRightsException {
        // Access for the operation code follows the tracker manager's rules, and any
        // AccessRightsException it throws propagates.
        trackerManager.checkPermission(user, artifact, operation);
    }

    @Override
    public boolean overwrite(HttpServletRequest request, UserDto user, BranchDto artifact, BranchDto dtoInDb) throws ArtifactNameConflictException {
        // Name-conflict handling is left to the tracker manager; ArtifactNameConflictException
        // propagates to the caller.
        return trackerManager.overwrite(request, user, artifact, dtoInDb);
    }

    @Override
    public void create(HttpServletRequest request, TransactionStatus tx, UserDto user, BranchDto artifact, BinaryStreamDto content, boolean fireEvents) throws Exception {
        // Passes tx and fireEvents through, so creation runs within the caller's transaction.
        trackerManager.create(request, tx, user, artifact, content, fireEvents);
    }

    @Override
    public void update(HttpServletRequest request, TransactionStatus tx, UserDto user, BranchDto artifact, BranchDto original, BinaryStreamDto content, boolean fireEvents) throws Exception {
        trackerManager.update(request, tx, user, artifact, original, content, fireEvents);
    }

    @Override
    public boolean overwriteAllowed(HttpServletRequest request, UserDto user, BranchDto existingDto, ArtifactRevision<BranchDto> revision) {
        // The raw cast lets an ArtifactRevision of BranchDto pass where the tracker manager's
        // parameter has another type argument, since generic types do not convert by subclass.
        return trackerManager.overwriteAllowed(request, user, existingDto, (ArtifactRevision) revision);
    }

    @Override
    public Map<? extends ReferableDto, ? extends ReferableDto> overwrite(HttpServletRequest request, TransactionStatus tx, UserDto user, BranchDto projectToOverwrite, ArtifactRevision<BranchDto> revision, BinaryStreamDto content, boolean fireEvents) throws Exception {
        // Same raw cast as above; the tracker manager's result map is returned unchanged.
        return trackerManager.overwrite(request, tx, user, projectToOverwrite, (ArtifactRevision) revision, content, fireEvents);
    }

    @Override
    public Map<? extends ReferableDto, ? extends ReferableDto> copy(HttpServletRequest request, TransactionStatus tx, UserDto user, BranchDto targetProject, ArtifactRevision<BranchDto> revision, BinaryStreamDto content, boolean fireEvents) throws Exception {
        return trackerManager.copy(request, tx, user, targetProject, (ArtifactRevision) revision, content, fireEvents);
    }

    /**
     * Empty body: for branches, neither the reference maps nor the entity references passed in are
     * changed.
     */
    @Override
    public void rewriteReferences(HttpServletRequest request, TransactionStatus tx, UserDto user, Map<Integer, Map<ReferenceDto<?>, ReferableDto>> referencesOfProject, Map<Pattern, ? extends RegexpUtils.IReplacementLogic> rewrittenRegExps, List<EntityReferenceDto<ReferableDto, ReferableDto>> entityReferences) throws Exception {}

    @Override
    public void remove(HttpServletRequest request, TransactionStatus tx, UserDto user, BranchDto dtoInDb, boolean fireEvents) throws Exception {
        trackerManager.remove(request, tx, user, dtoInDb, fireEvents);
    }

    @Override
    public void restore(HttpServletRequest request, TransactionStatus tx, UserDto user, BranchDto dtoInDb, boolean fireEvents) throws Exception {
        trackerManager.restore(request, tx, user, dtoInDb, fireEvents);
    }

    @Override
    public void delete(HttpServletRequest request, TransactionStatus tx, UserDto user, BranchDto dtoInDb, boolean fireEvents) throws Exception {
        trackerManager.delete(request, tx, user, dtoInDb, fireEvents);
    }

    @Override
    public void delete(HttpServletRequest request, TransactionStatus tx, UserDto user, Collection<Integer> dtoIds) throws Exception {
        // Deletion by id collection also delegates, without a fireEvents flag.
        trackerManager.delete(request, tx, user, dtoIds);
    }

}
