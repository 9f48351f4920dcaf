/*
 * Form bean for repository properties. readFromRepository copies a repository's settings into its
 * fields, and saveToRepository writes them onto a target repository. The repository field is the
 * context the form is shown for: getScmType, getRepositoryUrl, isManaged and isPossibleToManage
 * all read it. Without a repository the type is an empty string and both manage checks answer
 * true. The description, its format and the two commit settings are always written back. The name,
 * public read, tag, votes and type are written only when the target can be managed. No user,
 * password or upload file is kept.
 */
package com.oblavel.codebeamer.controller.scm;

import com.oblavel.codebeamer.controller.validators.scm.IRepositoryPropertiesForm;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.io.File;
import java.util.EnumSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;

public class RepositoryPropertiesCommand implements IRepositoryPropertiesForm {
	private static final Logger logger = Logger.getLogger(RepositoryPropertiesCommand.class);

    protected ScmRepositoryDto repository;

	protected String repositoryName;

	protected String description;

	protected String descriptionFormat = "W";

	private boolean publicRead;

	private boolean commitOnlyWithTaskId;

	private boolean commitNeedsRole = true;

	private String tag;

	private int votesRequired = 0;

	public String getTag() {
		return tag;
	}

	/**
	 * Blank values are stored as null: "  v1 " becomes "v1", and "   " becomes null.
	 */
	public void setTag(final String tag) {
		this.tag = StringUtils.trimToNull(tag);
	}

	public void setRepository(final ScmRepositoryDto repository) {
		this.repository = repository;
	}

	public ScmRepositoryDto getRepository() {
		return repository;
	}

	public void setRepositoryName(final String repositoryName) {
		this.repositoryName = repositoryName;
	}

	public String getRepositoryName() {
		return repositoryName;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public void setDescriptionFormat(final String descriptionFormat) {
		this.descriptionFormat = descriptionFormat;
	}

	public String getDescriptionFormat() {
		return descriptionFormat;
	}

	/**
	 * A null source leaves every field as it was.
	 */
	public void readFromRepository(final ScmRepositoryDto source) {
		if (source!=null) {
			this.setRepositoryName(source.getName());
			this.setDescription(source.getDescription());
			this.setDescriptionFormat(source.getDescriptionFormat());
			this.setPublicRead(source.isPublicRead());
			this.setCommitOnlyWithTaskId(source.isCommitOnlyWithTaskId());
			this.setCommitNeedsRole(source.isCommitNeedsRole());
			this.setTag(source.getTag());
			this.votesRequired = source.getVotesRequired();
		}
	}

	/**
	 * Passes an empty set, so on a manageable target the type is always written, even when it
	 * resolves to null.
	 */
	public void saveToRepository(final ScmRepositoryDto target) {
		saveToRepository(target, EnumSet.noneOf(Property.class));
	}

	public enum Property {
		TYPE;
	}

	/**
	 * A null target is ignored; nothing is written.
	 */
	public void saveToRepository(final ScmRepositoryDto target, final Set<Property> ignoreIfEmpty) {
		if (target != null) {
			logger.debug("Saving command-bean " + this + " data to repository " + target);
			target.setDescription(this.getDescription());
			target.setDescriptionFormat(this.getDescriptionFormat());
			target.setCommitOnlyWithTaskId(this.isCommitOnlyWithTaskId());
			target.setCommitNeedsRole(this.isCommitNeedsRole());
			if (target.isPossibleToManage()) {
				target.setPublicRead(this.isPublicRead());
				target.setName(this.getRepositoryName());
				target.setTag(this.getTag());
				target.setVotesRequired(this.votesRequired);

				// The type is written unless TYPE is in ignoreIfEmpty and the lookup gave null.
				// For example, a form with no repository has the scm type "". If valueOf returns
				// null for that, ForkController's call with TYPE leaves the fork's type unchanged.
				TrackerTypeDto t = TrackerTypeDto.valueOf(this.getScmType());
				if (CollectionUtils.isEmpty(ignoreIfEmpty) || !ignoreIfEmpty.contains(Property.TYPE) || t != null)
					target.setType(t);
			}
		}
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}


	public void setPublicRead(final boolean publicRead) {
		this.publicRead = publicRead;
	}


	public boolean isPublicRead() {
		return publicRead;
	}

	public void setCommitOnlyWithTaskId(final boolean commitOnlyWithTaskId) {
		this.commitOnlyWithTaskId = commitOnlyWithTaskId;
	}

	public boolean isCommitOnlyWithTaskId() {
		return commitOnlyWithTaskId;
	}

	/**
	 * With no repository, this method and isPossibleToManage both answer true; otherwise they ask
	 * the repository.
	 */
	public boolean isManaged() {
		if (repository == null) {
			return true;
		}
		return repository.isLocalManagedRepository();
	}

	public boolean isPossibleToManage() {
		if (repository == null) {
			return true;
		}
		return repository.isPossibleToManage();
	}

	public boolean isCommitNeedsRole() {
		return commitNeedsRole;
	}

	public void setCommitNeedsRole(boolean commitNeedsRole) {
		this.commitNeedsRole = commitNeedsRole;
	}

	public int getVotesRequired() {
		return this.votesRequired;
	}

	public void setVotesRequired(int votesRequired) {
		this.votesRequired = votesRequired;
	}

	/**
	 * Returns an empty string rather than null when there is no repository; saveToRepository
	 * passes this value to TrackerTypeDto.valueOf.
	 */
	public String getScmType() {
		if (getRepository()==null) {
			return "";
		}

		return getRepository().getType().getName();
	}

	public boolean isCreateNewRepository() {
		return false;
	}

	/**
	 * ForkForm overrides this to return its own type field.
	 */
	public String getType() {
		return getScmType();
	}

	/**
	 * Credentials are not kept: the getters return null and the setters discard their argument.
	 */
	public String getUser() {
		return null;
	}

	public String getPassword() {
		return null;
	}

	public void setUser(final String user) {
	}

	public void setPassword(final String password) {
	}

	protected String getRepositoryUrlFromRepository(final ScmRepositoryDto repo) {
		return hidePassword(repo.getRepositoryURL());
	}

	private static final Pattern urlWithPasswordPattern = Pattern.compile("((http|https)://)(.*):(.*)(@.*)");

	private String hidePassword(String url) {
		final Matcher matcher = urlWithPasswordPattern.matcher(url);
		if (matcher.matches()) {
			final StringBuilder result = new StringBuilder();
			result.append(matcher.group(1));
			result.append(matcher.group(3));
			result.append(":***");
			result.append(matcher.group(5));
			return result.toString();
		}

		return url;
	}

	public String getRepositoryUrl() {
		return getRepositoryUrlFromRepository(repository);
	}

	/**
	 * Ignores the value, so the URL shown always comes from the repository.
	 */
	public void setRepositoryUrl(final String url) {
	}

	/**
	 * Final, so no subclass can supply an upload file; this form never has one.
	 */
	@Override
	public final File getUploadFile(final UserDto user) {
		return null;
	}
}
