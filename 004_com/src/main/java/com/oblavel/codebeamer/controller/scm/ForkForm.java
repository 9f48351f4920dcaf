/*
 * Fork dialog command. Reading from a repository keeps the base properties but names the fork
 * after the parent plus "-" and the current time as yyyyMMdd-HHmm. It also clears the description
 * and records the repository type, which ForkValidator passes on to the name checks.
 */
package com.oblavel.codebeamer.controller.scm;

import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ForkForm extends RepositoryPropertiesCommand {
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmm");

	protected String type;

	public void setType(final String type) {
		this.type = type;
	}

	public String getType() {
		return this.type;
	}

	@Override
    public void readFromRepository(ScmRepositoryDto source) {
        super.readFromRepository(source);
        setRepositoryName(getDefaultRepositoryForkName(source));
        setDescription("");

        if (source != null) {
	        setType(source.getType());
        }
    }

	private String getDefaultRepositoryForkName(final ScmRepositoryDto repo) {
		return repo.getName()+"-"+dateFormat.format(new Date());
	}
}
