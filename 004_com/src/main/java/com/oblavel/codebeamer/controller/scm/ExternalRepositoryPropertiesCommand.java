/*
 * Form command for repositories that are not locally managed. On top of the base properties it
 * carries URL, user, password, source package and a commit-role flag. readFromRepository fills
 * these from a repository DTO with any URL password masked, and saveToRepository writes the
 * package or tag, the role flag and the credentials back. For CVS the sourcePackage field maps to
 * the repository's source package, and for every other type to its tag.
 */
package com.oblavel.codebeamer.controller.scm;

import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExternalRepositoryPropertiesCommand extends RepositoryPropertiesCommand {

    private String repositoryUrl;
    private String user;
    private String password;
    private String sourcePackage;
    private boolean commitNeedsRole;

    /**
     * Group 1 is the scheme with "://", group 3 the user part, group 4 the password and group 5
     * everything from "@" onward.
     */
    private static final Pattern urlWithPasswordPattern = Pattern.compile("((http|https)://)(.*):(.*)(@.*)");

    public ExternalRepositoryPropertiesCommand() {
        // Marks every instance as an unmanaged repository from construction.
        setManaged(false);
    }

    @Override
    public void readFromRepository(ScmRepositoryDto source) {
        super.readFromRepository(source);

        if (source != null) {
            setUser(source.getUser());
            // This value is overwritten below by the type-specific choice, so for non-CVS types
            // the field ends up showing the tag.
            setSourcePackage(source.getSourcePackage());

            // Only the masked URL reaches the form. The password field is not filled on read.
            setRepositoryUrl(hidePassword(source.getRepositoryURL()));
            setCommitNeedsRole(source.isCommitNeedsRole());

            if (source.getType().equals(ScmRepositoryType.cvs.name())) {
                setSourcePackage(source.getSourcePackage());
            }
            else {
                setSourcePackage(source.getTag());
            }
        }
    }

    @Override
    public void saveToRepository(ScmRepositoryDto target) {
        super.saveToRepository(target);

        if (target != null) {
            target.setCommitNeedsRole(isCommitNeedsRole());
            if (target.getType().equals(ScmRepositoryType.cvs.name())) {
                target.setSourcePackage(getSourcePackage());
            } else {
                target.setTag(getSourcePackage());
            }
        }
        target.setPassword(getPassword());
        target.setUser(getUser());

    }

    private String hidePassword(String url) {
        Matcher matcher = urlWithPasswordPattern.matcher(url);
        if (matcher.matches()) {
            StringBuilder result = new StringBuilder();
            result.append(matcher.group(1)).append(matcher.group(3)).append(":***").append(matcher.group(5));
            return result.toString();
        } else {
            return url;
        }
    }

    /**
     * @param repositoryUrl the repositoryUrl to set
     */
    public void setRepositoryUrl(String repositoryUrl) {
        this.repositoryUrl = repositoryUrl;
    }

    /**
     * @return the repositoryUrl
     */
    public String getRepositoryUrl() {
        return repositoryUrl;
    }

    /**
     * @param user the user to set
     */
    public void setUser(String user) {
        this.user = user;
    }

    /**
     * @return the user
     */
    public String getUser() {
        return user;
    }

    /**
     * @param sourcePackage the sourcePackage to set
     */
    public void setSourcePackage(String sourcePackage) {
        this.sourcePackage = sourcePackage;
    }

    /**
     * @return the sourcePackage
     */
    public String getSourcePackage() {
        return sourcePackage;
    }

    /**
     * @param commitNeedsRole the commitNeedsRole to set
     */
    @Override
    public void setCommitNeedsRole(boolean commitNeedsRole) {
        this.commitNeedsRole = commitNeedsRole;
    }

    /**
     * @return the commitNeedsRole
     */
    @Override
    public boolean isCommitNeedsRole() {
        return commitNeedsRole;
    }

    /**
     * @param password the password to set
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * @return the password
     */
    public String getPassword() {
        return password;
    }
}
