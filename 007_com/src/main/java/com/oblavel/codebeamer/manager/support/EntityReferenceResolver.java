/*
 * Converts entity references to and from interwiki text, and hands resolving references into
 * entities either to an injected EntityResolver or to the per-user EntityCache. Decoding starts in
 * decodeInterwikiLink or findInterwikiReferencesInText and ends in decodeTypeAndId. That method
 * maps the type string through decodeTypeId and parses the id part into a plain, versioned or
 * tracker-item reference. encodeReferences goes the other way and joins entity links with commas.
 * One shared instance is returned by getInstance, and setEntityResolver must run before any
 * resolve overload that uses entityResolver, since that field starts as null.
 */
package com.oblavel.codebeamer.manager.support;

import com.google.common.base.CharMatcher;
import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.base.Splitter;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.EntityResolver;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.AssociationVersionReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceAccessor;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceHolderDto;
import com.oblavel.codebeamer.persistence.dto.base.TrackerItemReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.remoting.GroupTypeClassUtils;
import com.oblavel.codebeamer.wiki.InterwikiReferenceTypeDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

public class EntityReferenceResolver {

	private static final Logger log = Logger.getLogger(EntityReferenceResolver.class);
	
	/**
	 * Used by the resolve overloads that take an id, an id collection, a reference, a holder or a
	 * link string; the collection-based resolve methods go to EntityCache instead.
	 */
	private EntityResolver entityResolver;
	
	/**
	 * Created eagerly, so getInstance always returns this one object; the protected constructor
	 * still allows subclasses.
	 */
	private static EntityReferenceResolver instance = new EntityReferenceResolver();
	
	protected EntityReferenceResolver() {
		super();	
	}
	
	public static EntityReferenceResolver getInstance() {
		return instance;
	}

	/**
	 * Null or blank input gives null. An all-digit string is kept only if GroupTypeClassUtils maps
	 * it to an entity class, and digits too large for an int fail createInteger, which also gives
	 * null. Any other string is looked up by name through InterwikiReferenceTypeDescriptor.
	 */
	public static Integer decodeTypeId(String typeStr) {
		Integer typeId = null;
		typeStr = StringUtils.trimToNull(typeStr);
		if (typeStr!=null) {
			if (StringUtils.isNumeric(typeStr)) {
				try {
					typeId = NumberUtils.createInteger(typeStr);
					Class entityClass = GroupTypeClassUtils.convertGroupTypeToClass(typeId);
					//accept only types where GroupTypeClassUtils know about their entity class
					if(entityClass==null) {
						typeId=null;
					}
				} catch(NumberFormatException ex){
					typeId = null;
				}
			} else {
				typeId = InterwikiReferenceTypeDescriptor.getEntityType(typeStr);
			}
		}
		return typeId;
	}
	
	/**
	 * Null entries are skipped, so [a, null, b] encodes as "linkA,linkB". The result is null,
	 * never an empty string, when the input is null, empty or holds only nulls. The buffer is
	 * presized at 20 characters per reference.
	 */
	public String encodeReferences(Collection<? extends ReferableDto> references) {
		String encoded = null;
		if (references!=null && !references.isEmpty()) {
			StringBuffer buf = new StringBuffer(references.size()*20);
			for (ReferableDto ref : references) {
				if (ref==null) {
					continue;
				}
				if (buf.length()>0) {
					buf.append(",");
				}
				buf.append(ref.getInterwikiLink());
			}
			if (buf.length()>0) {
				encoded = buf.toString();
			}					
		}
		return encoded;
	}

	/**
	 * Decodes a single interwiki link ({@code [TYPE:ID]}, {@code (TYPE,ID)} or {@code TYPE-ID}) into a reference.
	 */
	public ReferenceDto<?> decodeInterwikiLink(String interwikiId) {
		ReferenceDto<?> decoded = null;
		interwikiId = StringUtils.trimToNull(interwikiId);
		if (interwikiId==null) {
			return decoded;
		}
		// Without brackets or parentheses the whole string is treated as "TYPE-ID" and split on
		// the first '-'.
		int sepIdx = -1;
		char sepChar = '-';
		String internal = interwikiId;
		if (interwikiId.startsWith("[") && interwikiId.endsWith("]")) {
			internal = StringUtils.trimToNull(interwikiId.substring(1, interwikiId.length()-1));
			sepChar = ':';
		}
		else if (interwikiId.startsWith("(") && interwikiId.endsWith(")")) {
			internal = StringUtils.trimToNull(interwikiId.substring(1, interwikiId.length()-1));
			sepChar = ',';
		}
		// The separator must sit after at least one character, so "-5", ":5" or a link with no
		// separator decodes to null. The split uses the first separator, so "[T:12/3]" gives type
		// "T" and id "12/3".
		if (internal != null && (sepIdx = internal.indexOf(sepChar))>0) {
			String typeStr = StringUtils.trimToNull(internal.substring(0, sepIdx));
			String idPart = StringUtils.trimToNull(internal.substring(sepIdx + 1));

			decoded = decodeTypeAndId(interwikiId, typeStr, idPart);
		}	
		return decoded;
	}

	/**
	 * Default interwiki links finder pattern in a text (without table-prefixes).
	 */
	public static final Pattern DEFAULT_INTERWIKI_REF_FINDER_PATTERN = Pattern.compile( "\\[(.*?)\\:(.*?)\\]" );
	/**
	 * Group 1 holds the type and group 2 the id; the one-argument finder passes element 0 as the
	 * type index and element 1 as the id index.
	 */
	public static final int[] DEFAULT_INTERWIKI_REF_FINDER_PATTERN_TYPE_GROUP_IDX = new int[]{1, 2};

	/**
	 * Finds the interwiki references defined in a text using a {@link Matcher} (aka 2 regexp group matching in the text).
	 * @param text the text
	 * @param referencePattern the pattern
	 * @param typeGroupIdx the group index where is the match the type-string
	 * @param idGroupIdx the group index where is the match the id-string
	 * @return an ReferenceDto list
	 */
	public static List<ReferenceDto<?>> findInterwikiReferencesInText(String text, Pattern referencePattern, int typeGroupIdx, int idGroupIdx)
	{
		// Returns an empty immutable list, so callers must not add to the result in this case.
		if (StringUtils.isBlank(text) || referencePattern == null)
		{
			return Collections.emptyList();
		}
		if (log.isDebugEnabled())
		{
			log.debug("Finding interwiki references in text <" + text + "> using pattern <" + referencePattern + ">");
		}

		ArrayList<ReferenceDto<?>> refs = new ArrayList<ReferenceDto<?>>(10);

		Matcher matcher = referencePattern.matcher(text);
		while (matcher.find())
		{
			String match = null;
			// Any failure on one match, including a group index the pattern lacks, is logged and
			// skipped, so later matches are still decoded.
			try
			{
				// The whole match is passed on only so decodeTypeAndId can log it if parsing
				// fails.
				match = matcher.group();
				String type = matcher.group(typeGroupIdx);
				String id = matcher.group(idGroupIdx);

				ReferenceDto<?> ref = EntityReferenceResolver.decodeTypeAndId(match, type, id);
				if (ref != null)
				{
					refs.add(ref);
				}

			} catch (Throwable th)
			{
				log.info("Can not extract interwiki-ref from match:" + match, th);
			}
		}

		return refs;
	}
	/**
	 * Finds the interwiki references defined in a text using the {@link #DEFAULT_INTERWIKI_REF_FINDER_PATTERN}.
	 * @param text the text
	 * @return an ReferenceDto list
	 */
	public static List<ReferenceDto<?>> findInterwikiReferencesInText(String text)
	{
		return findInterwikiReferencesInText(text, DEFAULT_INTERWIKI_REF_FINDER_PATTERN, DEFAULT_INTERWIKI_REF_FINDER_PATTERN_TYPE_GROUP_IDX[0], DEFAULT_INTERWIKI_REF_FINDER_PATTERN_TYPE_GROUP_IDX[1]);
	}
	
	/**
	 * Builds a reference from an already split type and id part.
	 * @param interwikiId the orig. interwiki id
	 * @param typeStr the type parsed from {@code interwikiId}
	 * @param idPart the id parsed from {@code interwikiId}
	 * @return the parsed reference
	 */
	public static ReferenceDto<?> decodeTypeAndId(String interwikiId, String typeStr, String idPart)
	{
		ReferenceDto<?> decoded = null;

		// A missing type or id part gives null without logging.
		if (typeStr != null && idPart != null)
		{
			Integer typeId = EntityReferenceResolver.decodeTypeId(typeStr);
			if (typeId != null)
			{
				try
				{
					Integer objectId = null;
					Integer version = null;

					// Special tracker-item forms are tried first; plain numeric parsing runs only
					// when they yield nothing.
					decoded = tryToParseSpecialReference(typeId, idPart);

					if (decoded == null)
					{
						// "12/3" gives objectId 12 and version 3, which becomes a
						// VersionReferenceDto. "12" or "12/" gives a plain ReferenceDto, because
						// createInteger returns null for a null string. "/3" leaves objectId null,
						// so the result is null. A non-numeric part throws NumberFormatException,
						// which is logged below.
						int verIdx = idPart.indexOf("/");
						if (verIdx >= 0)
						{
							objectId = NumberUtils.createInteger(StringUtils.trimToNull(idPart.substring(0, verIdx)));
							version = NumberUtils.createInteger(StringUtils.trimToNull(idPart.substring(verIdx + 1)));
						} else
						{
							objectId = NumberUtils.createInteger(idPart);
						}

						if (objectId != null)
						{
							if (version != null)
							{
								decoded = new VersionReferenceDto(typeId, objectId, version);
							} else
							{
								decoded = new ReferenceDto(typeId, objectId);
							}
						}
					}

				} catch (NumberFormatException ex)
				{
					if (log.isDebugEnabled())
					{
						log.debug("Can not parse interwiki link: " + interwikiId + ", ignoring value.", ex);
					}
				}
			} else
			{
				if (log.isDebugEnabled())
				{
					log.debug("Unknown entity type string:<" + typeStr + ">");
				}
			}
		}
		return decoded;
	}

	private static ReferenceDto<?> tryToParseSpecialReference(Integer typeId, String idPart)
	{
		ReferenceDto<?> ret = null;
		// Only the tracker-item type gets special parsing. The TrackerItemReferenceDto form wins
		// over the AssociationVersionReferenceDto form, and null from both sends the caller back
		// to numeric parsing.
		if (EntityCache.TRACKER_ITEM_TYPE == typeId)
		{
			ret = TrackerItemReferenceDto.parse(idPart);
			if (ret != null)
			{
				return ret;
			}

			ret = AssociationVersionReferenceDto.parse(typeId, idPart);
		}

		return ret;
	}
	
	public ReferableDto resolve(UserDto user, Integer type, Integer id) {
		return entityResolver.resolve(user, type, id);
	}
	
	public List<? extends ReferableDto> resolve(UserDto user, Integer type, Collection<?> ids) {
		return entityResolver.resolve(user, type, ids);
	}
	
	public <T extends ReferableDto> T resolve(UserDto user, ReferenceDto<T> reference) {
		return entityResolver.resolve(user, reference);
	}
	
	public <T extends ReferableDto> T  resolve(UserDto user, ReferenceHolderDto<? extends ReferenceDto<T>> holder) {
		return entityResolver.resolve(user, holder);
	}
	
	public ReferableDto resolve(UserDto user, String interwikiId) {
		// A link that does not decode reaches entityResolver as a null reference.
		return entityResolver.resolve(user, decodeInterwikiLink(interwikiId));
	}
	
	/**
	 * Links are split on ',' or ';', so "a,b;c" gives three links. Empty pieces decode to null and
	 * are dropped, and repeated links collapse because the map is keyed by link text.
	 */
	public List<ReferableDto> resolveList(UserDto user, String interwikiIds) {
		interwikiIds = StringUtils.trimToNull(interwikiIds);
		if (interwikiIds==null) {
			return Collections.emptyList();
		}
		final List<String> interwikiIdsList = Lists.newArrayList(Splitter.on(CharMatcher.anyOf(",;"))
				.split(interwikiIds));

		final Map<String, ReferenceDto> resolved = resolveInterwikiLinks(user, interwikiIdsList);
		// Collections2.filter and transform return lazy views; Lists.newArrayList copies them into
		// a list that can be changed. The outer filter drops references whose getDto returned
		// null.
		return Lists.newArrayList(Collections2.filter(convertReferencesToResolved(resolved.values()), Predicates.notNull()));
	}

	public static List<ReferableDto> convertReferencesToResolved(Collection<ReferenceDto> resolved)
	{
		// skip null references
		return Lists.newArrayList(Collections2.transform(Collections2.filter(resolved, Predicates.notNull()), ReferenceToReferableConverter));
	}

	/**
	 * Returns the entity held by the reference; a null reference maps to null rather than failing.
	 */
	public static Function<ReferenceDto, ReferableDto> ReferenceToReferableConverter = new Function<ReferenceDto, ReferableDto>() {
		@Override
		@Nullable
		public ReferableDto apply(@Nullable ReferenceDto input) {
			return input == null ? null : input.getDto();
		}
	};

	public Map<String, ReferenceDto> resolveInterwikiLinks(UserDto user, Collection<String> interwikiLinks) {
		// A LinkedHashMap keeps the callers' link order. A link that does not decode is left out.
		// A repeated link keeps only its last reference in the map, though every decoded reference
		// is sent to the cache.
		final Map<String, ReferenceDto> referencesIndexedByInterwikiLink = new LinkedHashMap<String, ReferenceDto>();
		final List<ReferenceDto> references = new ArrayList<ReferenceDto>();
		for (String interWikiLink : interwikiLinks) {
			final ReferenceDto<?> ref = decodeInterwikiLink(interWikiLink);
			if (ref != null) {
				references.add(ref);
				referencesIndexedByInterwikiLink.put(interWikiLink, ref);
			}
		}
		
		final EntityCache entityCache = EntityCache.getInstance(user);
		// All decoded references go to the cache in one batch call with removeUnresolved set to
		// true. The map holds these same objects, so whatever the cache sets on them can be read
		// through it.
		entityCache.resolve(references, true);
		
		return referencesIndexedByInterwikiLink;
	}

	public void resolve(UserDto user, Collection<? extends ReferenceDto<?>> references, boolean removeUnresolved) {
		EntityCache.getInstance(user).resolve(references, removeUnresolved);
	}

	public void resolveHolderRefs(UserDto user, Collection<? extends ReferenceHolderDto<?>> holders,
			boolean removeUnresolved) {
		// The cache reaches each holder's reference through ReferenceHolderDto.Accessor.
		EntityCache.getInstance(user).resolve(holders, removeUnresolved, new ReferenceAccessor[] { ReferenceHolderDto.Accessor });
	}

	public <T> void resolve(UserDto user, Collection<T> references, boolean removeUnresolved,
			ReferenceAccessor<?, ? super T> accessor) {
		// The caller's accessor is wrapped in a one-element array, which is the form
		// EntityCache.resolve accepts here.
		EntityCache.getInstance(user).resolve(references, removeUnresolved, new ReferenceAccessor[] { accessor });
	}

	public void setEntityResolver(EntityResolver entityResolver) {
		this.entityResolver = entityResolver;
	}
	

}
