/*
 * Points attachment references in wiki markup at a target entity. RewriteConfig holds the target,
 * whether links are versioned, and a file-name predicate. setupMarkupModifiers narrows that
 * predicate to names attached to the target and, optionally, to names absent from a constraint
 * entity. It then registers one hook on the parser's attachment links. The hook turns "!name" into
 * "!<target ref>/name" and records it as a change, which the base class applies after parsing. The
 * DAO is autowired from the request in init when a request is present.
 */
package com.oblavel.codebeamer.wiki;

import com.calsanix.jspwiki.WikiContext;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionedReferableDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.wiki.hook.AbstractMarkupModifierHook;
import com.oblavel.codebeamer.wiki.hook.IWikiAttribute;
import com.oblavel.codebeamer.wiki.hook.IWikiAttributeContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Relinks wiki markup to the specified tracker item.<br>
 * Currently handles only attachment links.
 *
 */
public class AttachmentsRelinkingWikiMarkupRewriter extends AbstractWikiMarkupRewriter {

	private static final Logger logger = Logger.getLogger(AttachmentsRelinkingWikiMarkupRewriter.class);

	/**
	 * Still null while init runs, because init is called from the superclass constructor before
	 * this field is assigned.
	 */
	private RewriteConfig config = null;

	@Autowired
	private ArtifactDao artifactDao;

	@Override
	protected void init() {
		// Without a request no autowiring happens, so artifactDao stays null and attachment checks
		// on non-tracker-item artifacts only log.
		if (wikiContext != null && wikiContext.getHttpRequest() != null) {
			ControllerUtils.autoWire(this, wikiContext.getHttpRequest());
		}
	}

	public AttachmentsRelinkingWikiMarkupRewriter(CodeBeamerWikiContext wikiContext, RewriteConfig config) {
		super(wikiContext);
		this.config = config;
	}

	public AttachmentsRelinkingWikiMarkupRewriter(HttpServletRequest request, RewriteConfig config) {
		// The config's target also becomes the owner of the new wiki context. It is cast to
		// IdentifiableDto, so a target of any other type throws ClassCastException here.
		super(new CodeBeamerWikiContext(request, (IdentifiableDto) config.getTargetEntity(), ControllerUtils.getCurrentUser(request)));
		this.config = config;
	}

	public AttachmentsRelinkingWikiMarkupRewriter(HttpServletRequest request, TrackerItemDto trackerItem) {
		this(request, new RewriteConfig(trackerItem));
	}

	public RewriteConfig getConfig() {
		return config;
	}

	public static class RewriteConfig {

		/**
		 * Accepts every name by default. setupMarkupModifiers replaces it with a conjunction that
		 * includes itself, so each rewrite call adds another layer to the same config's predicate.
		 */
		private Predicate<String> rewritePredicate = Predicates.alwaysTrue();

		private ReferableDto targetEntity;

		private boolean useVersionedLinks = true;

		private boolean checkIfAttachmentExistsOnTarget = true;

		private boolean rewriteDocumentLinks;

		private ReferableDto attachmentConstraintEntity;

		public RewriteConfig(ReferableDto targetArtifact) {
			super();
			this.targetEntity = targetArtifact;
		}

		/**
		 * Optional predicate to customize which file names to keep or rewrite
		 */
		public Predicate<String> getRewritePredicate() {
			return rewritePredicate;
		}

		public RewriteConfig setRewritePredicate(Predicate<String> rewritePredicate) {
			this.rewritePredicate = rewritePredicate;
			return this;
		}

		/**
		 * Target entity to use as new root for attachments
		 */
		public ReferableDto getTargetEntity() {
			return targetEntity;
		}

		/**
		 * Optionally reference a specific version of the target artifact
		 */
		public boolean isUseVersionedLinks() {
			return useVersionedLinks;
		}

		public RewriteConfig setUseVersionedLinks(boolean useVersionedLinks) {
			this.useVersionedLinks = useVersionedLinks;
			return this;
		}

		/**
		 * Check if the relinked attachments exists in the targetArtifact
		 */
		public boolean isCheckIfAttachmentExistsOnTarget() {
			return checkIfAttachmentExistsOnTarget;
		}

		public RewriteConfig setCheckIfAttachmentExistsOnTarget(boolean checkIfAttachmentExistsOnTarget) {
			this.checkIfAttachmentExistsOnTarget = checkIfAttachmentExistsOnTarget;
			return this;
		}

		@Override
		public String toString() {
			return ReflectionToStringBuilder.toString(this);
		}

		/**
		 * Example: with versioned links on and a VersionedReferableDto at version 3, this returns
		 * getInterwikiLinkVersioned(3). Any other target type, or versioned links off, gives the
		 * plain interwiki link.
		 */
		public String getTargetEntityWikiRef() {
			String interwikiLink = getTargetEntity().getInterwikiLink();
			if (useVersionedLinks && getTargetEntity() instanceof VersionedReferableDto) {
				VersionedReferableDto versionedDto = (VersionedReferableDto) getTargetEntity();
				interwikiLink = versionedDto.getInterwikiLinkVersioned(versionedDto.getVersion());
			}
			return interwikiLink;
		}

		/**
		 * Also re-point links like <code>[link | doc/doc2/document]</code>
		 * to new targetEntity.
		 */
		public boolean isRewriteDocumentLinks() {
			return rewriteDocumentLinks;
		}

		public void setRewriteDocumentLinks(boolean rewriteDocumentLinks) {
			this.rewriteDocumentLinks = rewriteDocumentLinks;
		}

		/**
		 * Constraint related entity to copy attachments only if not found in constraintEntity:
		 * <br>--> Ex.: clone (internal) document to tracker
		 */
		public ReferableDto getAttachmentConstraintEntity() {
			return attachmentConstraintEntity;
		}

		public void setAttachmentConstraintEntity(ReferableDto attachmentConstraintEntity) {
			this.attachmentConstraintEntity = attachmentConstraintEntity;
		}
	}


	/**
	 * Predicate passing the specified file name if it is in the specified collection
	 */
	public static abstract class InCollectionPredicate implements Predicate<String> {
		/**
		 * Filled on the first apply with a non-blank name and then kept for the predicate's
		 * lifetime, so later changes to the source are not seen. getCollection returns null until
		 * then.
		 */
		private Collection<String> collection = null;

		@Override
		public boolean apply(String fileName) {
			// Names are compared after trimming. Null or blank names are rejected without loading
			// the collection.
			fileName = normalize(fileName);
			if (StringUtils.isBlank(fileName)) {
				return false;
			}
			if (collection == null) {
				collection = new ArrayList<String>();

				Collection<String> loaded = loadCollection();
				if (loaded != null) {
					for (String f : loaded) {
						collection.add(normalize(f));
					}
				}
			}
			// Exact, case-sensitive match after trimming. Example: " a.png " matches a loaded
			// "a.png", but "A.png" does not.
			return collection.contains(fileName);
		}

		private static String normalize(String fileName) {
			if (fileName == null) {
				return "";
			}
			return fileName.trim();
		}

		protected abstract Collection<String> loadCollection();

		public Collection<String> getCollection() {
			return collection;
		}
	}

	/**
	 * Builds a predicate that accepts file names attached to the target. Tracker items supply
	 * their attachment list, other artifacts are queried through the DAO by their id, and any
	 * other type yields an empty collection, so nothing matches.
	 */
	private InCollectionPredicate getAttachmentExistPredicate(final ReferableDto target) {
		return new InCollectionPredicate() {
			@Override
			protected Collection<String> loadCollection() {
				List<String> attachments = new ArrayList<String>();
				// The target is resolved through EntityCache first. If that yields null, the
				// collection is empty and every name is rejected.
				ReferableDto resolved = reload();
				if (resolved != null) {
					List<? extends ArtifactDto> attachmentArtifacts = null;
					if (resolved instanceof TrackerItemDto) {
						attachmentArtifacts = ((TrackerItemDto) resolved).getAttachments();
					} else if (resolved instanceof ArtifactDto) {
						if (artifactDao != null) {
							// artifact type id 13: attachments
							attachmentArtifacts = artifactDao.findByScopeAndName(null, null, ((ArtifactDto) resolved).getId(), null, Boolean.FALSE, false, Arrays.asList(Integer.valueOf(13)));
						} else {
							logger.info("Can not check attachments of target artifact:" + resolved);
						}
					}

					if (attachmentArtifacts != null) {
						attachments.addAll(PersistenceUtils.grabNames(attachmentArtifacts));
					}
				}

				return attachments;
			}

			/**
			 * return the persistent (reloaded from DB) instance
			 */
			public ReferableDto reload() {
				ReferenceDto<ReferableDto> ref = ReferenceDto.of(target);
				EntityCache.getInstance(null).resolve(ref);
				return ref.getDto();
			}

			@Override
			public String toString() {
				return "If attachment exists on " + target;
			}
		};
	}



	public static class AttachmentsRelinkingMarkupModifierHook extends AbstractMarkupModifierHook {
		private RewriteConfig config;

		public AttachmentsRelinkingMarkupModifierHook(RewriteConfig config) {
			this.config = config;
		}

		/**
		 * Records the rewrite as a change but returns the source unchanged. The text is altered
		 * only when the base class applies the collected changes.
		 */
		public String mutate(WikiContext context, String source) {
			rewriteReference(context, source, true);
			return source;
		}

		/**
		 * @return source or rewritten source (if reference has been rewritten)
		 */
		private String rewriteReference(WikiContext context, String source,
				boolean storeChange) {
			if (StringUtils.isNotEmpty(source) && source.startsWith("!")) {
				// A reference is skipped only if it both starts with "![" and contains "/".
				// Example: "!img.png" is processed, while "![REF]/img.png" is treated as already
				// rewritten.
				if (!source.startsWith("![") || !source.contains("/")) {
					// Removes every "!", not just the leading one, to get the name passed to the
					// predicate.
					String pureName = source.replace("!", "");

					boolean rewritePredicateApplies = getRewritePredicate().apply(pureName);
					if (!rewritePredicateApplies && !config.isRewriteDocumentLinks()) {
						if (logger.isDebugEnabled()) {
							logger.debug("Skip rewriting file:" + source);
						}
						return source;
					}

					// Example: source "!img.png" with target ref REF becomes "!REF/img.png".
					String rewritten = "!" + config.getTargetEntityWikiRef() + "/" + source.substring(1);

					// If the predicate rejects the name but document links are enabled, the
					// reference is repointed at the target tracker item's project instead. Targets
					// that are not tracker items have no project, so they stay unchanged.
					if (!rewritePredicateApplies && config.isRewriteDocumentLinks()) {
						// check if document reference - and re-point those too:

						ProjectDto project = getProject(config);
						String rewrittenWithProject = null;
						if (project != null) {
							String pathSubstring = source.substring(1);
							// matches() needs the whole string to fit. Example: "/123!" counts as
							// an id reference and is left alone, while "/doc/img.png" becomes "!"
							// + project link + "/doc/img.png" with no separator added.
							boolean isIdReference = pathSubstring.matches("/[0-9]+!"); // reference to another document by id
							if (!isIdReference) {
								rewrittenWithProject = "!" + project.getInterwikiLink() + pathSubstring;
							}
						}
						if (rewrittenWithProject == null) {
							if (logger.isDebugEnabled()) {
								logger.debug("Skip rewriting file:" + source);
							}
							return source;
						}
						rewritten = rewrittenWithProject;
					}

					if (storeChange) {
						addChange(context, rewritten);
					}
					return rewritten;
				} else {
					// already rewritten link
					if (logger.isDebugEnabled()) {
						logger.debug("Skip already rewritten wiki reference "
								+ source);
					}
				}
			}
			return source;
		}

		/**
		 * Falls back to always-true when the config's predicate field is null.
		 */
		private Predicate<String> getRewritePredicate() {
			Predicate<String> pred = Predicates.alwaysTrue();
			if (config.rewritePredicate != null) {
				pred = config.getRewritePredicate();
			}
			return pred;
		}
	}

	@Override
	protected List<AbstractMarkupModifierHook> setupMarkupModifiers(CodeBeamerWikiMarkupParser parser) {
		// The existing predicate is AND-ed with "exists on target" and then with "not on
		// constraint entity", and a name is rewritten only if it passes all of them. Example: if
		// both the target and the constraint have a.png, a.png is not rewritten.
		if (config.isCheckIfAttachmentExistsOnTarget()) {
			Predicate<String> isAttachmentExistsOnTargetEntity = getAttachmentExistPredicate(config.getTargetEntity());
			config.setRewritePredicate(Predicates.and(config.getRewritePredicate(), isAttachmentExistsOnTargetEntity));
		}

		if (config.getAttachmentConstraintEntity() != null) {
			Predicate<String> attachmentDoesntExist = Predicates.not(getAttachmentExistPredicate(config.getAttachmentConstraintEntity()));
			config.setRewritePredicate(Predicates.and(config.getRewritePredicate(), attachmentDoesntExist));
		}

		AttachmentsRelinkingMarkupModifierHook hook = new AttachmentsRelinkingMarkupModifierHook(config);
		parser.addAttachmentLinkHook(hook);
		// Only this hook is returned. The base class then adds the plugin hook to a copy of this
		// list.
		return Arrays.<AbstractMarkupModifierHook>asList(hook);
	}

	@Override
	public String toString() {
		return "AttachmentsRelinkingWikiMarkupRewriter[targetEntity=" + config.getTargetEntity() + "]";
	}

	/**
	 * Only tracker item targets yield a project, and every other target gives null.
	 */
	private static ProjectDto getProject(RewriteConfig rewriteConfig) {
		if (rewriteConfig.getTargetEntity() instanceof TrackerItemDto) {
			TrackerItemDto targetArtifact = (TrackerItemDto) rewriteConfig.getTargetEntity();
			return targetArtifact.getProject();
		}
		return null;
	}

	/**
	 * Rewrite all & any wiki attribute
	 */
	public AttachmentsRelinkingWikiMarkupRewriter rewriteWikiAttributes(IWikiAttributeContainer container) {
		// A null container does nothing. Each non-null attribute value is run through the full
		// rewrite and written back, and null values are left untouched.
		if (container != null) {
			List<IWikiAttribute> attrs = container.getWikiAttributes();
			for (IWikiAttribute attr : attrs) {
				String wiki = attr.getWikiAttributeValue();
				if (wiki != null) {
					String rewritten = rewrite(wiki);
					attr.setWikiAttributeValue(rewritten);
				}
			}
		}
		return this;
	}
}
