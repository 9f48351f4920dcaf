package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.Baseline;

/**
 * A reference to a project at a specific revision, optionally bound to a baseline.
 */
public class ProjectRevision extends VersionReferenceDto<ProjectDto> implements ProjectAwareDto {

	/**
	 * Type id passed to every constructor call that builds the reference from an id.
	 */
	public static final Integer TYPE_ID = 2;

	/**
	 * Transient, so the baseline is dropped on serialization and comes back null.
	 */
	private transient Baseline baseline;

	public ProjectRevision() {
		super(TYPE_ID, null, null);
	}

	/**
	 * @param id
	 * @param version
	 */
	public ProjectRevision(Integer id, Integer version, Baseline baseline) {
		super(TYPE_ID, id, version);
		this.baseline = baseline;
	}

	public ProjectRevision(ProjectDto project, Integer version, Baseline baseline) {
		super(project, version);
		this.baseline = baseline;
	}

	/**
	 * Copy constructor.
	 * @param info
	 */
	public ProjectRevision(ProjectRevision info) {
		super(info);

		if (info != null) {
			this.baseline = info.getBaseline();
		}
	}

	/**
	 * @return the baseline
	 */
	public Baseline getBaseline() {
		return baseline;
	}

	/**
	 * @param baseline the baseline to set
	 */
	public void setBaseline(Baseline baseline) {
		this.baseline = baseline;
	}

	@Override
	public ProjectDto getProject() {
		return getDto();
	}

	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}

		if (obj instanceof ProjectRevision) {
			ProjectRevision other = (ProjectRevision) obj;

			// Equal only when the base reference matches and both baselines are null or equal.
			return (super.equals(other)
					&& ((this.baseline == other.getBaseline())
							|| (this.baseline != null && this.baseline.equals(other.getBaseline()))
					)
			);
		}

		return false;
	}

	public int hashCode() {
		// A null baseline contributes the fixed 13, keeping hashCode consistent with equals.
		return super.hashCode() ^ (baseline != null ? baseline.hashCode() : 13);
	}

	/**
	 * Returns the interwiki link.
	 *
	 * @return the interwiki link
	 */
	@Override
	public String getInterwikiLink() {
		// With a baseline the link points at that baseline's id instead of the plain revision.
		return (baseline != null) ? getInterwikiLinkVersioned(baseline.getId()) : super.getInterwikiLink();
	}

	/**
	 * Returns the UI link.
	 *
	 * @return the ui link
	 */
	@Override
	public String getUrlLink() {
		return (baseline != null) ? getUrlLinkBaselined(baseline.getId()) : super.getUrlLink();
	}
}
