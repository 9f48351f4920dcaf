/*
 * Wraps an artifact of type id 33 and keeps an ordered list of tracker item references in its
 * ORDER attribute as JSON text. The setter writes the list as an array of id objects, and the
 * getter parses it back into IdentifiableDto instances through one shared Jackson mapper.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class TrackerItemRankHolderDto extends ArtifactDto {

	private static final Logger logger = Logger.getLogger(TrackerItemRankHolderDto.class);

	private static final String ORDER_ATTRIBUTE_NAME = "ORDER";

	protected static ObjectMapper jsonMapper = new ObjectMapper();

	public TrackerItemRankHolderDto() {
		super();
		setTypeId(33);
	}

	public TrackerItemRankHolderDto(ArtifactDto artifact) {
		this(artifact, null);
	}

	public TrackerItemRankHolderDto(ArtifactDto artifact, ArtifactAdditionalInfoDto additional) {
		this(artifact, additional, null);
	}

    public TrackerItemRankHolderDto(ArtifactDto artifact,
            ArtifactAdditionalInfoDto additional, Map<String, Object> attributes) {
        super(artifact, additional, attributes);
    }

	public List<IdentifiableDto> getOrderOfTrackerItems() {
		// A missing attribute and text that fails to parse both yield a new empty list. The stored
		// value must be a String, or the cast throws.
		if (getAttribute(ORDER_ATTRIBUTE_NAME) != null) {
			try {
				return (List<IdentifiableDto>) jsonMapper.readValue((String)getAttribute(ORDER_ATTRIBUTE_NAME), new TypeReference<List<IdentifiableDto>>(){});
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
		}

		return new ArrayList<>();
	}

	public void setOrderOfTrackerItems(List<IdentifiableDto> orderOfItems) {
		ArrayNode arrayNode = jsonMapper.createArrayNode();

		if (orderOfItems != null && !orderOfItems.isEmpty()) {
			for (IdentifiableDto item : orderOfItems) {
				// Only each item's id is kept, so ids 5 and 7 become [{"id":5},{"id":7}]; a null
				// or empty list stores [].
				arrayNode.add(jsonMapper.createObjectNode().put("id", item.getId()));
			}
		}

		setAttribute(ORDER_ATTRIBUTE_NAME, arrayNode.toString());
	}

	public static TrackerItemRankHolderDto narrow(ArtifactDto artifactDto) {
		// A null or different type id logs a warning and returns null, so callers must check the
		// result. The artifactDto argument itself must not be null.
		if (artifactDto.getTypeId() != null && 33 == artifactDto.getTypeId().intValue()) {
			return new TrackerItemRankHolderDto(artifactDto);
		} else {
			logger.warn("This is not a TrackerItemRankHolderDto!");
			return null;
		}
	}
}
