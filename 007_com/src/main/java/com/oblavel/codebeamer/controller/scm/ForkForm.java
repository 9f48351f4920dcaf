/*
 * Form for a fork. It always reports that a new repository is being created and holds its own type
 * string. When filled from a parent, it takes the parent's settings but uses a timestamped default
 * name and an empty description.
 */
package com.oblavel.codebeamer.controller.scm;

import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ForkForm extends RepositoryPropertiesCommand {
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmm");

	protected String type;

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public boolean isCreateNewRepository() {
		return true;
	}

	@Override
	public void readFromRepository(final ScmRepositoryDto source) {
		super.readFromRepository(source);

		setRepositoryName(getDefaultRepositoryForkName(source));
		setDescription("");

		if (source != null) {
			setType(source.getType().getName());
		}

	}


	private String getDefaultRepositoryForkName(final ScmRepositoryDto repo) {
		// For a parent named core, this gives core-YYYYMMDD-HHmm, with the current time in that
		// pattern.
		return repo.getName() + "-" +dateFormat.format(new Date());
	}



}
