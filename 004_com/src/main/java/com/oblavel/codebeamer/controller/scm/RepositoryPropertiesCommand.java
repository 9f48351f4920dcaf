/*
 * Holds the editable properties of an SCM repository as a form-backing bean. readFromRepository
 * copies them in from a repository DTO, and saveToRepository copies them back out. Both methods
 * move the same six values: name, description, description format, public read,
 * commit-only-with-task-id and commit-needs-role. The bean keeps its own copies, so edits made
 * here reach a DTO only when saveToRepository is called.
 */
package com.oblavel.codebeamer.controller.scm;

import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;

public class RepositoryPropertiesCommand {
    private static final Logger logger = Logger.getLogger(RepositoryPropertiesCommand.class);

    /**
     * DTO kept by setRepository; the two copy methods take their DTO as an argument and neither
     * read nor write this field.
     */
    protected ScmRepositoryDto repository;

    protected String repositoryName;
    protected String description;
    /**
     * Default used until readFromRepository or setDescriptionFormat overwrites it.
     */
    protected String descriptionFormat = "W";
    
    private boolean publicRead;
    
    private boolean commitOnlyWithTaskId;
    
    /**
     * Starts true, so a fresh bean requires a role for commits until a DTO or a setter says
     * otherwise.
     */
    private boolean commitNeedsRole =true;
    
    
    private boolean managed = true;

    public void setRepository(ScmRepositoryDto repository) {
        this.repository = repository;
    }

    public ScmRepositoryDto getRepository() {
        return this.repository;
    }

    public void setRepositoryName(String name) {
        this.repositoryName = name;
    }
    
    public String getRepositoryName() {
        return this.repositoryName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescriptionFormat(String format) {
        this.descriptionFormat = format;
    }

    public String getDescriptionFormat() {
        return this.descriptionFormat;
    }

    /**
     * A null DTO is ignored, and every field keeps its previous or default value.
     */
    public void readFromRepository(ScmRepositoryDto repository) {
        if (repository != null) {
            setRepositoryName(repository.getName());
            setDescription(repository.getDescription());
            setDescriptionFormat(repository.getDescriptionFormat());
            setPublicRead(repository.isPublicRead());
            setCommitOnlyWithTaskId(repository.isCommitOnlyWithTaskId());
            setCommitNeedsRole(repository.isCommitNeedsRole());
        }
    }

    /**
     * The DTO must not be null: the log line tolerates null, but the first setter call would throw
     * NullPointerException.
     */
    public void saveToRepository(ScmRepositoryDto repository) {
        logger.debug("Saving command-bean " + this + " data to repository " + repository);
        repository.setName(getRepositoryName());
        repository.setDescription(getDescription());
        repository.setDescriptionFormat(getDescriptionFormat());
        repository.setPublicRead(isPublicRead());
        repository.setCommitOnlyWithTaskId(isCommitOnlyWithTaskId());
        repository.setCommitNeedsRole(isCommitNeedsRole());
    }

    @Override
    public String toString() {
        // Lists every field through reflection, including the held DTO, so the debug line in
        // saveToRepository prints the full bean state.
        return ReflectionToStringBuilder.toString(this);
    }

    public void setPublicRead(boolean publicRead) {
        this.publicRead = publicRead;
    }

    public boolean isPublicRead() {
        return publicRead;
    }

    public void setCommitOnlyWithTaskId(boolean commitOnlyWithTaskId) {
        this.commitOnlyWithTaskId = commitOnlyWithTaskId;
    }

    public boolean isCommitOnlyWithTaskId() {
        return commitOnlyWithTaskId;
    }
    
    public void setManaged(boolean managed) {
        this.managed = managed;
    }

    public boolean isManaged() {
        return managed;
    }
    /**
     * @return the commitNeedsRole
     */
    public boolean isCommitNeedsRole() {
        return commitNeedsRole;
    }

    /**
     * @param committableWithRole the commitNeedsRole to set
     */
    public void setCommitNeedsRole(boolean committableWithRole) {
        this.commitNeedsRole = committableWithRole;
    }
    
    

}
