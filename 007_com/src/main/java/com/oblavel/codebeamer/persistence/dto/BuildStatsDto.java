package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;

/**
 * The number of builds, successful and failed, of a repository.
 */
public class BuildStatsDto implements ProjectAwareDto {

	private ScmRepositoryDto repository;
	/**
	 * The three counts are independent; nothing here keeps builds equal to successful plus failed.
	 */
	private Integer builds;
	private Integer successful;
	private Integer failed;

	public BuildStatsDto() {
	}

	public ScmRepositoryDto getRepository() {
		return repository;
	}

	public void setRepository(ScmRepositoryDto repository) {
		this.repository = repository;
	}

	public Integer getBuilds() {
		return builds;
	}

	public void setBuilds(Integer builds) {
		this.builds = builds;
	}

	public Integer getSuccessful() {
		return successful;
	}

	public void setSuccessful(Integer successful) {
		this.successful = successful;
	}

	public Integer getFailed() {
		return failed;
	}

	public void setFailed(Integer failed) {
		this.failed = failed;
	}
	/**
	 * @return the project of the repository
	 */
	@Override
	public ProjectDto getProject() {
		// Derived from the repository and has no setter. Without a repository the result is null.
		return repository != null ? repository.getProject() : null;
	}
}
