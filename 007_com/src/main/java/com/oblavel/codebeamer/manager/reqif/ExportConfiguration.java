package com.oblavel.codebeamer.manager.reqif;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AttributedDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;

import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Defines export configuration for a project artifact.
 */
public class ExportConfiguration extends AttributedDto implements ReqIFObject {
	private String	reqIFId;

	private Date 	reqIFTs;

	/**
	 * Initializes a new project configuration.
	 * @param imported the imported property of the ReqIF
	 * @param reqIFData the ReqIF data of the imported configuration
	 */
	protected ExportConfiguration(final ImportConfiguration imported, Map<String, Object> reqIFData) {
		super(imported, reqIFData);
		this.reqIFId = ImportConfiguration.getReqIFId(reqIFData);
		this.reqIFTs = ImportConfiguration.getReqIFTimeStamp(reqIFData);
		// Falls back to the imported configuration's name when the ReqIF data holds none.
		String reqIFName = StringUtils.defaultString(ImportConfiguration.getReqIFName(reqIFData), imported.getName());
		// A name equal to the ReqIF ID is dropped so the ID is not exported again as a name.
		setName(StringUtils.equals(reqIFName, reqIFId) ? null : reqIFName);
		setDescription(StringUtils.defaultString(ImportConfiguration.getReqIFDesc(reqIFData), imported.getDescription()));
	}

	/**
	 * Initializes a new project configuration.
	 * @param imported the imported property of the ReqIF
	 */
	protected ExportConfiguration(final ImportConfiguration imported) {
		this(imported, ImportConfiguration.getReqIFData(imported));
	}

	/**
	 * Initializes an artifact export configuration
	 * @param artifact the actual artifact data
	 * @param reqIfId the ID of the ReqIF data
	 */
	protected ExportConfiguration(final ArtifactDto artifact, final String reqIfId) {
		super(artifact);
		this.reqIFId = reqIfId;
		// The ReqIF timestamp is the artifact's last modification, or null without an artifact.
		this.reqIFTs = artifact != null ? artifact.getLastModifiedAt() : null;
	}

	/**
	 * Initializes a project export configuration.
	 *
	 * @param project the actual project data
	 * @param reqIfId the ID of the ReqIF data
	 */
	protected ExportConfiguration(final ProjectDto project, final String reqIfId) {
		super(project);
		this.reqIFId = reqIfId;
		this.reqIFTs = project != null ? project.getLastModifiedAt() : null;
	}

	@Override
	public String getReqIFId() {
		return reqIFId;
	}

	@Override
	public String getReqIFName() {
		return getName();
	}

	@Override
	public String getReqIFDesc() {
		return getDescription();
	}

	@Override
	public Date getReqIFTimeStamp() {
		return reqIFTs;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;

		if (obj instanceof ExportConfiguration) {
			ExportConfiguration other = (ExportConfiguration) obj;
			// Equality rests only on the ReqIF ID; two configurations with null IDs are equal,
			// consistent with hashCode returning 0 for null.
			return StringUtils.equals(reqIFId, other.getReqIFId());
		}

		return false;
	}

	@Override
	public int hashCode() {
		return reqIFId != null ? reqIFId.hashCode() : 0;
	}
}
