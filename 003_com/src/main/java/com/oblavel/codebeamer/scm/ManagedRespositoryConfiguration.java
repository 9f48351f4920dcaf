/*
 * Abstract base for managed repository configurations, one subclass per SCM type, with static
 * factories that choose the subclass from a type string and set proj_id. Subclasses read proj_id
 * to know which project they act on; -1 means it was never set.
 */
package com.oblavel.codebeamer.scm;

import com.oblavel.codebeamer.flow.form.ScmProjectSettingsForm;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.impl.ProjectDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPreferencesDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerException;
import com.oblavel.codebeamer.scm.manager.ScmManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public abstract class ManagedRespositoryConfiguration implements Serializable {
    private static ProjectDao projectDao = ProjectDaoImpl.getInstance();
    /**
     * Set only by the getInstance overloads that take a project id or project; stays -1 for
     * getInstance(String).
     */
    protected int proj_id = -1;
    
    public abstract void resetAccessControl();

    
    public abstract Map<Integer, String> findGroupPermission(List<?> roleIds, String path);

    
    public abstract void setGroupPermission(Map<?, String> rolePermissions, String path, boolean recursive);

    
    public abstract void addRole(RoleDto role);

    
    public abstract void deleteRole(RoleDto role);

    
    public abstract void editRole(RoleDto role);


    
    public abstract void renameDirectory(String oldName, String newName);

    
    public abstract void updateMembers(Map<Integer, Collection<RoleDto>> projRoles);

    
    public abstract void createProject(ScmProjectSettingsForm scmForm, Integer templateProjId) throws CodebeamerException;

    
    public abstract void deleteProject();

    
    public abstract void load(InputStream in) throws IOException;

    
    public abstract void relocate(String newLocation);


    public abstract boolean exists(String repositoryName);


    public abstract File getAclFile();


    /**
     * The location of repositories.
     * 
     * @return the path
     */
    public abstract File getRepositoryDir();

    
    /**
     * Create a <code>ManagedRespositoryConfiguration</code> instance.
     * 
     * @param scmType a SCM type String
     * @return a <code>ManagedRespositoryConfiguration</code> instance
     */
    public static ManagedRespositoryConfiguration getInstance(String scmType) {
        ManagedRespositoryConfiguration cfg = null;
        // Supported types are matched case-insensitively to SVN, HG or GIT, e.g. "hg" gives
        // ManagedHgConfiguration; a supported type outside these three gives null, and an
        // unsupported one falls back to the SVN configuration.
        if (ScmManager.getInstance().isSupported((String) scmType)) {
            if ("SVN".equalsIgnoreCase((String) scmType)) {
                cfg = new ManagedSvnConfiguration();
            } else if ("HG".equalsIgnoreCase((String) scmType)) {
                cfg = new ManagedHgConfiguration();
            } else if ("GIT".equalsIgnoreCase((String) scmType))  {
                cfg = new ManagedGitConfiguration();
            }
            return cfg;
        }
        return new ManagedSvnConfiguration();
    }
    
    
    public static ManagedRespositoryConfiguration getInstance(int proj_id) {
        // Returns null when no project has this id; otherwise the subclass is chosen from the
        // project's sync options.
        ProjectDto project = projectDao.findById(proj_id);
        if (project != null) {
            ManagedRespositoryConfiguration cfg = getInstance(project.getSyncOptions());
            cfg.proj_id = proj_id;
            return cfg;
        }
        return null;
    }
    
    
    public static ManagedRespositoryConfiguration getInstance(ProjectDto project) {
        // Projects with an id of -1 or lower, like null projects, give null.
        if (project != null && project.getId() > -1) {
        	ManagedRespositoryConfiguration cfg = getInstance(project.getSyncOptions());
            cfg.proj_id = project.getId();
            return cfg;
        }
        return null;
    }

    
    /**
     * No project lookup: the type is taken as given and the id is set without checking it.
     */
    public static ManagedRespositoryConfiguration getInstance(int proj_id, String scmType) {
        ManagedRespositoryConfiguration cfg = getInstance(scmType);
        cfg.proj_id = proj_id;
        return cfg;
    }

    protected String getRepositoryLocation(ProjectPreferencesDto project) {
    	String repositoryLocation = null; 
    	
    	// Gives null when the preferences or their repository are missing, otherwise the stored
    	// repository URL as is.
    	if (project != null && project.getRepository() != null) {
    		repositoryLocation = project.getRepository().getRepositoryURL();
    	}
    	
    	return repositoryLocation;
    }
}
