package com.oblavel.codebeamer.controller.doors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.oblavel.codebeamer.controller.RemoteSynchronizationController;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.doorsbridge.DoorsBridge;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
@Lazy(false)
public class DoorsImportController extends RemoteSynchronizationController<DoorsImportConfiguration, DoorsBridge> {

	public static final Logger logger = Logger.getLogger(DoorsImportController.class);

	public static interface DoorsBridgeAction<T> extends RemoteSynchronizationController.RemoteAction<DoorsBridge, T> {
	}

	/**
	 * Collects the meta data of several modules and baselines and merges the attributes, options
	 * and link types into one result.
	 */
	public class MergedMetaDataLoader implements DoorsBridgeAction<JsonNode> {
		private HttpServletRequest request;
		private Map<String, ? extends Collection<String>> moduleBaselines;

		public class MergedAttrib {
			private ObjectNode attrib;
			private Map<String, ObjectNode> options;

			public MergedAttrib(JsonNode module, ObjectNode attribute) {
				super();

				this.attrib = attribute;

				this.attrib.set("modules", jsonMapper.createArrayNode());
				addModule(this.attrib, module);

				// The options array is removed from the node, and the merged list is written back
				// only in toAttribute().
				mergeOptions(module, (JsonNode) this.attrib.remove("options"));
			}

			public void merge(JsonNode module, JsonNode attribute) {
				if ( module != null && attribute != null && attribute.isObject() ) {
					addModule(this.attrib, module);

					// Flags are combined with OR. If any module marks the attribute editable,
					// hidden or dxl, the merged attribute keeps that flag.
					if ( getBoolean(attribute, "editable") )
						attrib.set("editable", BooleanNode.TRUE);
					if ( getBoolean(attribute, "hidden") )
						attrib.set("hidden", BooleanNode.TRUE);
					if ( getBoolean(attribute, "dxl") )
						attrib.set("dxl", BooleanNode.TRUE);

					mergeOptions(module, attribute.get("options"));
				}
			}

			protected void mergeOptions(JsonNode module, JsonNode optionArray) {
				if ( optionArray != null && optionArray.isArray() && optionArray.size() > 0 ) {
					if ( this.options == null )
						this.options = new LinkedHashMap<String, ObjectNode>(optionArray.size());

					for( JsonNode option : optionArray )
						mergeOption(module, option);
				}
			}

			protected void mergeOption(JsonNode module, JsonNode option) {
				if ( option != null && option.isObject() ) {
					JsonNode optName = option.get("name");

					if ( optName != null && optName.isTextual() ) {
						String name = optName.asText();
						ObjectNode exists = this.options.get(name);

						if ( exists == null ) {
							// The option node of the first module that has this name becomes the
							// merged option, so its other fields come from that module.
							this.options.put(name, exists = (ObjectNode) option);
							exists.set("modules", jsonMapper.createArrayNode());
						}

						addModule(exists, module);
					}
				}
			}

			/**
			 * Call this after all merging is finished. Until then the options are held separately
			 * from the JSON node.
			 */
			public ObjectNode toAttribute() {
				if ( this.options != null )
					this.attrib.set("options", jsonMapper.createArrayNode().addAll(this.options.values()));
				else
					this.attrib.remove("options");

				return this.attrib;
			}

			@Override
			public String toString() {
				return this.attrib.toString();
			}
		}

		/** for already merged link type */
		public class MergedLinkType {
			private ObjectNode linkDef;
			private Map<NamedDto, MergedAttrib> attributes;

			public MergedLinkType(JsonNode module, ObjectNode linkType) {
				super();

				this.linkDef = linkType;

				this.linkDef.set("modules", jsonMapper.createArrayNode());
				addModule(this.linkDef, module);

				// The attributes are removed from the link definition and merged per attribute
				// key. toLinkType() writes them back.
				mergeAttributes(module, (JsonNode) this.linkDef.remove("attributes"));
			}

			public void merge(JsonNode module, JsonNode linkType) {
				if ( module != null && linkType != null && linkType.isObject() ) {
					addModule(this.linkDef, module);
					mergeAttributes(module, linkType.get("attributes"));
				}
			}

			protected void mergeAttributes(JsonNode module, JsonNode attribs) {
				if ( attribs != null && attribs.isArray() && attribs.size() > 0 ) {
					if ( this.attributes == null )
						this.attributes = new LinkedHashMap<NamedDto, MergedAttrib>(attribs.size());

					for( JsonNode attrib : attribs )
						mergeAttribute(module, attrib, this.attributes);
				}
			}

			public ObjectNode toLinkType() {
				if ( this.attributes != null ) {
					ArrayNode mergedAttributes = jsonMapper.createArrayNode();

					for( MergedAttrib mergedAttrib : this.attributes.values() )
						mergedAttributes.add(mergedAttrib.toAttribute());

					this.linkDef.set("attributes", mergedAttributes);
				} else {
					this.linkDef.remove("attributes");
				}

				return this.linkDef;
			}

			@Override
			public String toString() {
				return this.linkDef.toString();
			}
		}

		public MergedMetaDataLoader(HttpServletRequest request, Map<String, ? extends Collection<String>> moduleBaselines) {
			super();

			this.request = request;
			this.moduleBaselines = moduleBaselines;
		}

		/**
		 * Each non-blank id maps to a null baseline collection, which means only the module's head
		 * revision is loaded. A null or empty collection leaves moduleBaselines null, so call()
		 * returns null.
		 */
		public MergedMetaDataLoader(HttpServletRequest request, Collection<String> moduleIds) {
			super();

			this.request = request;

			if ( moduleIds != null && moduleIds.size() > 0 ) {
				Map<String, Collection<String>> moduleHeadRevs = new LinkedHashMap<String, Collection<String>>(moduleIds.size());

				for( String moduleId : moduleIds ) {
					if ( StringUtils.isNotBlank(moduleId) )
						moduleHeadRevs.put(moduleId, null);
				}

				this.moduleBaselines = moduleHeadRevs;
			}
		}

		@Override
		public JsonNode call(DoorsBridge bridge) throws Exception {
			ObjectNode result = null;
			ObjectNode meta;
			Map<String, Map<String, MetaDataLoader>> moduleLoaders;
			MetaDataLoader loader;
			Map<NamedDto, MergedAttrib> mergedAttributes;
			Map<String, MergedLinkType> mergedLinkTypes;
			ArrayNode attributes;
			ArrayNode linkTypes;

			moduleLoaders = getLoaders(bridge);

			if ( moduleLoaders != null && moduleLoaders.size() > 0 ) {
				mergedAttributes = new TreeMap<NamedDto, MergedAttrib>();
				mergedLinkTypes = new TreeMap<String, MergedLinkType>();
				loader = null;
				meta = result = jsonMapper.createObjectNode();

				result.set("modules", jsonMapper.createArrayNode());

				// Fetching runs on a thread pool only when more than 8 modules are requested; 8 or
				// fewer are loaded one after another on the calling thread.
				if ( moduleLoaders.size() > 8 ) {
					ExecutorService executor;
					int nThreads;

					// The pool grows with the module count: 2 threads for 9 to 16 modules, 3 for
					// 17 to 32, and 4 above 32. For example, 20 modules get 3 threads.
					nThreads = moduleLoaders.size() > 32 ? 4 : (moduleLoaders.size() > 16 ? 3 : 2);
					nThreads = Math.min(nThreads, moduleLoaders.size());

					executor = Executors.newFixedThreadPool(nThreads);
					try {
						loader = collectAndMerge(bridge, executor, moduleLoaders, submit(executor, moduleLoaders), result, mergedAttributes, mergedLinkTypes);
					} finally {
						// The pool is shut down even when collecting fails, so its threads do not
						// outlive the request.
						executor.shutdown();
					}
				} else {
					loader = loadAndMerge(moduleLoaders, result, mergedAttributes, mergedLinkTypes);
				}

				attributes = jsonMapper.createArrayNode();
				linkTypes = jsonMapper.createArrayNode();

				for( MergedAttrib merged : mergedAttributes.values() )
					attributes.add(merged.toAttribute());
				// The proxy attributes are added from whichever loader was merged last. With no
				// module loaded, loader stays null and this call fails.
				loader.addProxyAttributes(attributes);

				for( MergedLinkType merged : mergedLinkTypes.values() )
					linkTypes.add(merged.toLinkType());

				meta.set("attributes", attributes);
				meta.set("linkTypes", linkTypes);
			}

			return result;
		}

		protected Map<String, Map<String, MetaDataLoader>> getLoaders(DoorsBridge bridge) {
			Map<String, Map<String, MetaDataLoader>> moduleLoaders;
			Map<String, Map<String, MetaDataLoader>> whatsNew;
			Map<String, MetaDataLoader> loaders;
			Collection<String> baselines;
			String moduleId;

			moduleLoaders = Collections.<String, Map<String, MetaDataLoader>> emptyMap();
			if ( this.moduleBaselines != null && this.moduleBaselines.size() > 0 ) {
				whatsNew = new HashMap<String, Map<String, MetaDataLoader>>(this.moduleBaselines.size());

				for( Map.Entry<String, ? extends Collection<String>> module : this.moduleBaselines.entrySet() ) {
					moduleId = module.getKey();
					baselines = module.getValue();

					if ( StringUtils.isNotBlank(moduleId) ) {
						loaders = null;

						// A null collection stands for the head revision, keyed by a null
						// baseline. An empty collection adds no loader, and such a module is
						// skipped.
						if ( baselines == null ) {
							loaders = Collections.singletonMap((String) null, new MetaDataLoader(this.request, bridge, moduleId, null));
						} else if ( baselines.size() > 0 ) {
							loaders = new HashMap<String, MetaDataLoader>(baselines.size());

							for( String baseline : baselines )
								loaders.put(baseline, new MetaDataLoader(this.request, bridge, moduleId, baseline));
						}

						if ( loaders != null && loaders.size() > 0 )
							whatsNew.put(moduleId, loaders);
					}
				}

				moduleLoaders = whatsNew;
			}

			return moduleLoaders;
		}

		protected MetaDataLoader loadAndMerge(Map<String, Map<String, MetaDataLoader>> moduleLoaders, ObjectNode result, Map<NamedDto, MergedAttrib> attributes, Map<String, MergedLinkType> linkTypes) throws Exception {
			MetaDataLoader last = null;

			if ( moduleLoaders != null && moduleLoaders.size() > 0 ) {
				for( Map<String, MetaDataLoader> baselines : moduleLoaders.values() ) {
					if ( baselines != null && baselines.size() > 0 ) {
						for( MetaDataLoader loader : baselines.values() ) {
							if ( loader != null ) {
								merge(loader.call(), result, attributes, linkTypes);
								last = loader;
							}
						}
					}
				}
			}

			return last;
		}

		/**
		 * All loaders are submitted before any result is read, so modules and baselines are
		 * fetched in parallel. The returned futures follow the order of moduleLoaders.
		 */
		protected Map<String, Map<String, Future<JsonNode>>> submit(ExecutorService executor, Map<String, Map<String, MetaDataLoader>> moduleLoaders) throws Exception {
			Map<String, Map<String, Future<JsonNode>>> moduleThreads;
			Map<String, Future<JsonNode>> threads;
			MetaDataLoader loader;

			moduleThreads = Collections.emptyMap();

			if ( moduleLoaders != null && moduleLoaders.size() > 0 ) {
				moduleThreads = new LinkedHashMap<String, Map<String, Future<JsonNode>>>(moduleLoaders.size());

				for( Map.Entry<String, Map<String, MetaDataLoader>> module : moduleLoaders.entrySet() ) {
					Map<String, MetaDataLoader> baselines = module.getValue();

					if ( baselines != null && baselines.size() > 0 ) {
						threads = new LinkedHashMap<String, Future<JsonNode>>(baselines.size());

						for( Map.Entry<String, MetaDataLoader> baseline : baselines.entrySet() ) {
							if ( (loader = baseline.getValue()) != null )
								threads.put(baseline.getKey(), executor.submit(loader));
						}

						moduleThreads.put(module.getKey(), threads);
					}
				}
			}

			return moduleThreads;
		}

		protected MetaDataLoader collectAndMerge(DoorsBridge bridge, ExecutorService executor,
				Map<String, Map<String, MetaDataLoader>> moduleLoaders, Map<String, Map<String, Future<JsonNode>>> moduleThreads,
				ObjectNode result, Map<NamedDto, MergedAttrib> attributes, Map<String, MergedLinkType> linkTypes) throws Exception {
			Map<String, Map<String, Future<JsonNode>>> nextIteration;
			Map<String, Future<JsonNode>> baselines;
			Map<String, Future<JsonNode>> threads;
			Map<String, MetaDataLoader> loaders;
			MetaDataLoader loader;
			String moduleId;
			String baselineId;
			Future<JsonNode> inProgress;
			Throwable ex;

			loader = null;
			if ( moduleLoaders != null && moduleLoaders.size() > 0 ) {
				if ( moduleThreads != null && moduleThreads.size() > 0 ) {
					// max 3 iteration
					for( int iteration = 0; iteration < 3; iteration++ ) {
						nextIteration = null;

						logger.debug("Collecting retrieved meta data (" + (iteration + 1) + ". iteration)");

						// iterate over each module (in-progress) data
						for( Map.Entry<String, Map<String, Future<JsonNode>>> module : moduleThreads.entrySet() ) {
							moduleId = module.getKey();

							baselines = module.getValue();
							loaders = moduleLoaders.get(moduleId);

							if ( baselines != null && baselines.size() > 0 && loaders != null && loaders.size() > 0 ) {
								// iterate over each baseline's data
								for( Map.Entry<String, Future<JsonNode>> baseline : baselines.entrySet() ) {
									baselineId = baseline.getKey();
									inProgress = baseline.getValue();

									// A future is only read while its loader is still known, so a
									// failed load can be resubmitted with that same loader.
									if ( inProgress != null && (loader = loaders.get(baselineId)) != null ) {
										try {
											merge(inProgress.get(), result, attributes, linkTypes);
										} catch (Throwable e) {
											ex = e;
											// unwrap the cause of an ExecutionException
											if ( ex instanceof ExecutionException )
												ex = ex.getCause();

											logger.warn("Loading meta data of baseline \"" + baselineId + "\" of module \"" + moduleId + "\" failed", ex);
											// A failed load is resubmitted for a second and third
											// attempt. Only the futures that failed are kept for
											// the next pass.
											if ( iteration < 2 ) {		// re-up on fail
												threads = null;

												if ( nextIteration == null ) {
													nextIteration = new LinkedHashMap<String, Map<String, Future<JsonNode>>>(moduleThreads.size());
												} else {
													threads = nextIteration.get(moduleId);
												}

												if ( threads == null )
													nextIteration.put(moduleId, threads = new LinkedHashMap<String, Future<JsonNode>>(baselines.size()));

												threads.put(baselineId, executor.submit(loader));
											} else {		// rethrow on last
												if ( ex instanceof Exception )
													throw (Exception) ex;
												else if ( ex instanceof Error )
													throw (Error) ex;
											}
										}
									}
								}
							}
						}

						if ( nextIteration != null && nextIteration.size() > 0 )
							moduleThreads = nextIteration;
						else
							break;		// nothing to redo, no more iteration need
					}
				}
			}

			// The result is the loader of the last future that was read, whether it succeeded or
			// failed.
			return loader;
		}

		protected void merge(JsonNode module, ObjectNode result, Map<NamedDto, MergedAttrib> attributes,
				Map<String, MergedLinkType> linkTypes) {
			if ( module instanceof ObjectNode ) {
				JsonNode moduleId = module.get("id");

				if ( moduleId != null ) {
					ObjectNode moduleNode = (ObjectNode) module;
					// Attributes and link types are removed from the module node before it is
					// added to result.modules, so the listed modules hold only module-level data.
					JsonNode attribs = (JsonNode) moduleNode.remove("attributes");
					JsonNode links;

					if ( attribs != null && attribs.isArray() && attribs.size() > 0 ) {
						for( JsonNode attrib : attribs )
							mergeAttribute(moduleId, attrib, attributes);
					}

					links = (JsonNode) moduleNode.remove("linkTypes");
					if ( links != null && links.isArray() && links.size() > 0 ) {
						for( JsonNode link : links )
							mergeLinkType(moduleId, link, linkTypes);
					}

					addModule(result, moduleNode);
				}
			}
		}

		/**
		 * Modules are matched by their "id" text, so each module appears in a node's modules list
		 * at most once, however many baselines of it are merged.
		 */
		protected void addModule(ObjectNode node, JsonNode module) {
			ArrayNode modules;
			String moduleId;

			moduleId = getString(module, "id");
			if ( node != null && moduleId != null ) {
				modules = (ArrayNode) node.get("modules");
				if ( modules == null )
					node.set("modules", modules = jsonMapper.createArrayNode());

				boolean exists = false;
				if ( modules.size() > 0 ) {
					for( JsonNode existing : modules ) {
						if ( StringUtils.equals(getString(existing, "id"), moduleId) ) {
							exists = true;

							break;
						}
					}
				}

				if ( !exists )
					modules.add(module);
			}
		}

		protected void mergeAttribute(JsonNode moduleId, JsonNode attribute, Map<NamedDto, MergedAttrib> attributes) {
			MergedAttrib merged;

			if ( attribute != null && attribute.isObject() ) {
				// Attributes are keyed by type and name. When those compare equal,
				// IdentifiableDto.compare is applied as a second check, because the key is used in
				// a TreeMap.
				NamedDto key = new NamedDto(getInteger(attribute, "type"), getString(attribute, "name")) {
					/** {@inheritDoc} */
					@Override
					public int compareTo(Object obj) {
						int result = super.compareTo(obj);

						if ( result == 0 )
							result = IdentifiableDto.compare(this, (NamedDto) obj);

						return result;
					}
				};

				merged = attributes.get(key);

				if ( merged == null )
					attributes.put(key, new MergedAttrib(moduleId, (ObjectNode) attribute));
				else
					merged.merge(moduleId, attribute);
			}
		}

		protected void mergeLinkType(JsonNode moduleId, JsonNode linkType, Map<String, MergedLinkType> linkTypes) {
			MergedLinkType merged;
			String id;

			if ( linkType != null && linkType.isObject() ) {
				id = getString(linkType, "id");

				// Link types without an "id" are dropped. Link types that share an id are merged
				// across modules.
				if ( id != null ) {
					merged = linkTypes.get(id);

					if ( merged == null )
						linkTypes.put(id, new MergedLinkType(moduleId, (ObjectNode) linkType));
					else
						merged.merge(moduleId, linkType);
				}
			}
		}
	}

}
