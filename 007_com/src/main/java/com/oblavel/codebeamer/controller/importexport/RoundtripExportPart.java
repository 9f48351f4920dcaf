package com.oblavel.codebeamer.controller.importexport;

import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.text.docx.DocxUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

public enum RoundtripExportPart
{
	/**
	 * artifact name, as a SDT(content control), the only paragraph div
	 */
	LegacyNameAndDescription, 
	
	/**
	 * artifact name, as a SDT(content control), the first paragraph div
	 */
	Name, 
	
	/**
	 * properties table, as a SDT(content control)
	 */
	Properties, 

	/**
	 * description should be a content under the SDT tagged with this type
	 */
	Description, 
	
	/**
	 * comment header, should be a content under the SDT tagged with this type
	 */
	Comment, 
	;
	
	private static final Logger logger = Logger.getLogger(RoundtripExportPart.class);

	private static final String SDT_BLOCK_TAG_PREFIX = "CODEBEAMER:";

	public String createTitle(final NamedDto entity)
	{
		String title = name();
		if (entity != null)
			title += (" of " + entity.getName());
		
		return title;
	}
	
	/**
	 * Format "CODEBEAMER:<part>:<interwiki link>", e.g. "CODEBEAMER:Name:<link>";
	 * parseRoundtripTag reverses it.
	 */
	public String createRoundtripTag(final ReferableDto ref)
	{
		return SDT_BLOCK_TAG_PREFIX + name() + ":" + ref.getInterwikiLink();
	}

	/**
	 * Returns null for a null, blank or non-prefixed tag, or a bare prefix. A known prefix with an
	 * unknown part name falls back to LegacyNameAndDescription with the whole remainder as the
	 * link. Part names are matched together with the ":" so that no name is taken as a prefix of
	 * another.
	 */
	public static Pair<RoundtripExportPart, String> parseRoundtripTag(String tag)
	{
		tag = StringUtils.trimToEmpty(tag);
		if (!tag.startsWith(SDT_BLOCK_TAG_PREFIX))
			return null;
		
		String partAndInterwikiLink = tag.substring(SDT_BLOCK_TAG_PREFIX.length());
		
		if (StringUtils.isEmpty(partAndInterwikiLink))
			return null;
		
		for (RoundtripExportPart part: RoundtripExportPart.values())
		{
			if (partAndInterwikiLink.startsWith(part.name() + ":"))
			{
				final String interwikiLink = partAndInterwikiLink.substring(part.name().length() + 1);
				return Pair.of(part, interwikiLink);
			}
		}
		
		RoundtripExportPart legacyLoserCase = LegacyNameAndDescription;
		logger.info("Unrecognized tag/part in document: " + tag + ", expecting this is the legacy part?");
		return Pair.of(legacyLoserCase, partAndInterwikiLink);
	}

	public static Pair<RoundtripExportPart, String> parseRoundtripTagFromDocxNode(Object node)
	{
		final String tag = DocxUtils.getSdtTag(node);
		// A node without an SDT tag is not a roundtrip block.
		if (tag == null)
			return null;
		
		return parseRoundtripTag(tag);
	}
}
