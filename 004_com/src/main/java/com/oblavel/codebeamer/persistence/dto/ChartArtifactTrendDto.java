/*
 * Mutable holder that pairs one artifact with a write count and a read count; each field starts
 * null and changes only through its setter.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

public class ChartArtifactTrendDto implements BaseDto {
	private ArtifactDto artifact;

	private Long writes;

	private Long reads;

	public ChartArtifactTrendDto() {
	}

	public ArtifactDto getArtifact() {
		return this.artifact;
	}

	public void setArtifact(ArtifactDto artifact) {
		this.artifact = artifact;
	}

	public Long getWrites() {
		return this.writes;
	}

	public void setWrites(Long writes) {
		this.writes = writes;
	}

	public Long getReads() {
		return this.reads;
	}

	/**
	 * The argument is stored as the read count that getReads returns.
	 */
	public void setReads(Long downloads) {
		this.reads = downloads;
	}

}
