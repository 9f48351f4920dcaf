package com.oblavel.codebeamer.controller.validators.scm;

import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.io.File;

/**
 * An interface for Form objects where a user edits repositories via.
 */
public interface IRepositoryPropertiesForm {

	/**
	 * True if user is creating new managed repository
	 * @return
	 */
	boolean isCreateNewRepository();

	/**
	 * @return type of repository
	 */
	public String getType();

	/**
	 * @return repository name used for managed repository
	 */
	public String getRepositoryName();

	/**
	 * @return user
	 */
	public String getUser();

	/**
	 * @return password
	 */
	public String getPassword();

	/**
	 * Validators write through these setters. The CVS validator clears both for local access, so
	 * validation can change the form.
	 */
	public void setUser(String user);

	public void setPassword(String password);

	/**
	 * Saves details from the form to given repository object.
	 * @param repo
	 */
	void saveToRepository(ScmRepositoryDto repo);

	/**
	 * @return URL of repository user wants to use or create or configure
	 */
	public String getRepositoryUrl();

	public void setRepositoryUrl(String repositoryUrl);
	
	/**
	 * @param user
	 * @return file previously uploaded, or null.
	 */
	File getUploadFile(UserDto user);
	
}
