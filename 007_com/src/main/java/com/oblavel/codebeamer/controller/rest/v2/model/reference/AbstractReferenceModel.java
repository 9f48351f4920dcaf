package com.oblavel.codebeamer.controller.rest.v2.model.reference;

import com.oblavel.codebeamer.controller.rest.DiscriminatorTypeUtil;
import com.oblavel.codebeamer.controller.rest.v2.model.base.NamedModel;

import io.swagger.v3.oas.annotations.media.Schema;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Reference to an entity: its id, uri and name. The discriminator "type" property is derived from
 * the concrete class, so e.g. UserReferenceModel gives "userReference".
 */
@Schema(
		name = "AbstractReference",
		description = "Reference to an object",
		discriminatorProperty = "type",
		subTypes = {
				AssigneeReferenceFieldModel.class,
				ChoiceOptionReferenceModel.class,
				CommentReferenceModel.class,
				ParticipantReferenceModel.class,
				ProjectReferenceModel.class,
				RepositoryReferenceModel.class,
				RoleReferenceModel.class,
				TrackerItemReferenceFieldModel.class,
				TrackerItemReferenceModel.class,
				TrackerReferenceModel.class,
				UserGroupReferenceModel.class,
				UserReferenceModel.class
		})
public abstract class AbstractReferenceModel extends NamedModel {

	@Schema(description = "Reference of a object")
	private String uri;

	@Schema(description = "Type of a referenced object")
	private String type;

	public AbstractReferenceModel(Class<? extends AbstractReferenceModel> clazz, Integer id, String uri, String name) {
		super(id, name);
		// Subclasses pass their own class so that type matches their subtype. setType can still
		// overwrite it afterwards.
		this.type = DiscriminatorTypeUtil.getDiscriminatorType(clazz);
		this.uri = uri;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public int hashCode() {
		// The reflection also walks up to NamedModel, so id and name take part along with uri and
		// type. Equal references therefore need all four to match.
		return HashCodeBuilder.reflectionHashCode(this);
	}

	@Override
	public boolean equals(Object obj) {
		return EqualsBuilder.reflectionEquals(this, obj);
	}

	@Override
	public String toString() {
		// Lists inherited fields as well, for the same reason as the hash.
		return ToStringBuilder.reflectionToString(this);
	}
}
