/*
 * Pairs a named job with the time it last ran and the time it runs next; both dates are plain
 * fields with getters and setters.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

import java.util.Date;

/**
 * A job scheduled to be executed in a specific time
 * 
 */
public class ScheduledJobDto extends NamedDto {

	private Date lastAt;
	private Date nextAt;

	public ScheduledJobDto() {
	}

	public ScheduledJobDto(final ArtifactDto target, final String job, final Date lastAt, final Date nextAt) {
		// The id is taken from the target artifact and the name is the job; a null target gives a
		// null id.
		super(target != null ? target.getId() : null, job);

		this.lastAt = lastAt;
		this.nextAt = nextAt;
	}

	public ScheduledJobDto(final NamedDto job, final Date lastAt, final Date nextAt) {
		super(job);

		this.lastAt = lastAt;
		this.nextAt = nextAt;
	}

	public ScheduledJobDto(final ScheduledJobDto orig) {
		super(orig);

		// A null original leaves both dates null.
		if (orig != null) {
			this.lastAt = orig.getLastAt();
			this.nextAt = orig.getNextAt();
		}
	}

	@Override
	public ScheduledJobDto clone() {
		return (ScheduledJobDto) super.clone();
	}

	@Override
	public Integer getId() {
		return super.getId();
	}

	@Override
	public String getName() {
		return super.getName();
	}

	public Date getLastAt() {
		return lastAt;
	}

	public void setLastAt(final Date lastAt) {
		this.lastAt = lastAt;
	}

	public Date getNextAt() {
		return nextAt;
	}

	public void setNextAt(final Date nextAt) {
		this.nextAt = nextAt;
	}
}
