/*
 * Rewrites reference parameters of importable wiki plugins so the ids they hold are replaced by
 * ids from a mapping of type to old id to new id. The rewriter hands that mapping to one hook,
 * which it registers with the parser as a plugin mutator and also returns as the markup modifier.
 * For each plugin body the parser passes in, the hook instantiates the plugin, asks it which
 * parameters carry references and of which type, and rewrites those values through findNewValue
 * and getNewValue, which call each other for project and tracker ids.
 */
package com.oblavel.codebeamer.wiki;

import com.calsanix.jspwiki.ObjectTransmutator;
import com.calsanix.jspwiki.WikiContext;
import com.calsanix.jspwiki.parser.PluginContent;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.wiki.hook.AbstractMarkupModifierHook;
import com.oblavel.codebeamer.wiki.hook.WikiPluginRewriterHook;
import com.oblavel.codebeamer.wiki.plugins.base.ImportableWikiPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Rewriter what takes care about reference modifications. Scans wiki content for importable plugins and if there are references in parameters,
 * then it tries to modify them with the new ids.
 */
public class WikiPluginReferenceWikiMarkupRewriter extends AbstractWikiMarkupRewriter {
	
	
	public static class WikiPluginReferenceHook extends AbstractMarkupModifierHook implements ObjectTransmutator {
		
		private static final transient Logger logger = Logger.getLogger(WikiPluginReferenceHook.class);
		/**
		 * The outer key is the entity type and the inner map goes from old id to new id; when it
		 * is null, no parameter is changed.
		 */
		private Map<Integer, Map<Integer, Integer>> referenceMapping;

		public WikiPluginReferenceHook(Map<Integer, Map<Integer, Integer>> referenceMapping) {
			this.referenceMapping = referenceMapping;
		}

		/**
		 * Plain text passes through unchanged; only plugin objects are handled, by the other
		 * overload.
		 */
		public String mutate(WikiContext context, String source) {
			return source;
		}

		public Object mutate(WikiContext context, Object source) {
			if(source instanceof PluginContent) {
				PluginContent pluginContent = (PluginContent) source;
				try {
					// A null result skips the plugin and leaves it as it is.
					ImportableWikiPlugin importableWikiPlugin = WikiPluginRewriterHook.createPluginInstance(context, pluginContent, ImportableWikiPlugin.class);
					if(importableWikiPlugin != null) {
						if(logger.isDebugEnabled()) {
							logger.debug("Found importable plugin: " + pluginContent.getPluginName());
						}
						// Maps each parameter name that holds a reference to the entity type used
						// to pick its id mapping.
						final Map<String, Integer> referenceParameters = importableWikiPlugin.getReferenceParameterMappings();
						if(referenceParameters != null && !referenceParameters.isEmpty()) {
							WikiPluginRewriterHook rewriter = new WikiPluginRewriterHook(pluginContent) {

								@Override
								protected Map<String, Object> rewriteParameters(Map<String, Object> params) {
									//rewrite references
									for(Map.Entry<String, Integer> currentReferenceParam : referenceParameters.entrySet()) {
										String param = currentReferenceParam.getKey();

										Object parameterValue = params.get(param);
										// Parameters absent from the plugin call are not added.
										if(parameterValue != null && referenceMapping != null) {
											String newValue = findNewValue(currentReferenceParam.getValue(), parameterValue);
											params.put(param, newValue);
										}
									}

									return params;
								}
								
							};
							rewriter.rewrite(context, this);
						}
					}
				}  catch (Exception e) {
					// Any failure, including a plugin that cannot be created, is only logged at
					// debug level; the plugin content is still returned.
					logger.debug(e.getMessage(), e);
				} 
			}
			
			return source;
		}
		
		@SuppressWarnings("unchecked")
		private String findNewValue(Integer type, Object parameterValue) {
			// A non-String value with no usable result ends up as this empty string, which then
			// replaces the parameter.
			String newValue = StringUtils.EMPTY;
			
			Map<Integer, Integer> typeIdMapping = referenceMapping.get(type);
			// No mapping exists for this type, so project and tracker ids are looked up again
			// under the artifact type. Any other type keeps the parameter value.
			if(typeIdMapping == null) {
				//this was not yet imported - maybe this was a new one (if it was archived)
				if(EntityCache.PROJECT_TYPE.equals(type) || EntityCache.TRACKER_TYPE.equals(type)) {
					newValue = findNewValue(EntityCache.ARTIFACT_TYPE, parameterValue);
				} else if(parameterValue instanceof String) {
					newValue = (String) parameterValue;
				}
				return newValue;
			} 
			
			if(parameterValue instanceof String) {
				if(((String)parameterValue).contains(",")) {
					// Each comma-separated id is mapped on its own and unmapped parts are kept, so
					// "12,34" with the mapping {12=99} becomes "99,34".
					String[] parts = ((String)parameterValue).split(",");
					List<String> newValuesArray = new ArrayList<String>(parts.length);
					
					for(String part : parts) {
						newValue = getNewValue(type, part, typeIdMapping);
						if(newValue != null) {
							newValuesArray.add(newValue);
						} else {
							newValuesArray.add(part);
						}
					}
					
					newValue = StringUtils.join(newValuesArray, ",");
				} else {
					newValue = getNewValue(type, parameterValue, typeIdMapping);
					if(newValue == null) {
						newValue = (String) parameterValue;
					}
				}
			}
			
			return newValue;
		}

		private String getNewValue(Integer type, Object parameterValue, Map<Integer, Integer> typeIdMapping) {
			String newValue = null;
			
			// Non-numeric values give null, so the caller keeps the original text.
			Integer oldId = Common.tryToCreateInteger((String)parameterValue);
			if(oldId != null) {
				Integer newId = typeIdMapping.get(oldId);
				if(newId != null) {
					newValue = newId.toString();
				} else if(EntityCache.PROJECT_TYPE.equals(type) || EntityCache.TRACKER_TYPE.equals(type)) {
					newValue = findNewValue(EntityCache.ARTIFACT_TYPE, parameterValue);
				}
			}	

			return newValue;
		}
		
	}
	
	private Map<Integer, Map<Integer, Integer>> referenceMapping;
	
	
	public WikiPluginReferenceWikiMarkupRewriter(HttpServletRequest request, IdentifiableDto wikiPage, Map<Integer, Map<Integer, Integer>> referenceMapping) {
		// The wiki context is built for the current user of the request and the page being
		// rewritten.
		super(new CodeBeamerWikiContext(request, wikiPage, ControllerUtils.getCurrentUser(request)));
		this.referenceMapping = referenceMapping;
	}

	
	
	@Override
	protected List<AbstractMarkupModifierHook> setupMarkupModifiers(CodeBeamerWikiMarkupParser parser) {
		WikiPluginReferenceHook hook = new WikiPluginReferenceHook(this.referenceMapping);
		// The same hook serves as the parser's plugin mutator and as the returned markup modifier,
		// so both work from one referenceMapping.
		parser.addPluginMutator(hook);
		
		return Arrays.asList(new AbstractMarkupModifierHook[] { hook } );
	}


	@Override
	public String toString() {
		return "WikiPluginReferenceWikiMarkupRewriter";
	}

}
