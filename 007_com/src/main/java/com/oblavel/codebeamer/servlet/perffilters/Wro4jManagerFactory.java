/*
 * Builds the wro4j processing chain used to serve JavaScript and CSS. The pre-processors strip
 * `debugger;` statements, rewrite CSS urls, inline CSS imports and append semicolons. The
 * post-processors compile Less, then compress JavaScript with Closure and CSS with YUI. Subclasses
 * supply isDebug(), which is read on every process call. In debug mode, debugger statements are
 * kept and both compressors copy content through unchanged. Each post-processor that does work
 * logs its start and its elapsed time in milliseconds.
 */
package com.oblavel.codebeamer.servlet.perffilters;

import com.google.javascript.jscomp.CompilationLevel;
import com.oblavel.codebeamer.servlet.perffilters.wro4j.RemoveDebuggerStatementPreProcessor;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

import ro.isdc.wro.extensions.processor.css.Less4jProcessor;
import ro.isdc.wro.extensions.processor.css.YUICssCompressorProcessor;
import ro.isdc.wro.extensions.processor.js.GoogleClosureCompressorProcessor;
import ro.isdc.wro.manager.factory.BaseWroManagerFactory;
import ro.isdc.wro.model.resource.Resource;
import ro.isdc.wro.model.resource.processor.ResourcePostProcessor;
import ro.isdc.wro.model.resource.processor.ResourcePreProcessor;
import ro.isdc.wro.model.resource.processor.factory.ProcessorsFactory;
import ro.isdc.wro.model.resource.processor.impl.css.CssImportPreProcessor;
import ro.isdc.wro.model.resource.processor.impl.css.CssUrlRewritingProcessor;
import ro.isdc.wro.model.resource.processor.impl.js.SemicolonAppenderPreProcessor;

public abstract class Wro4jManagerFactory extends BaseWroManagerFactory {

	private static final Logger logger = Logger.getLogger(Wro4jManagerFactory.class);

	@Override
	protected ProcessorsFactory newProcessorsFactory() {
		return new ProcessorsFactory() {
			@Override
			@SuppressWarnings("deprecation")
			public Collection<ResourcePreProcessor> getPreProcessors() {
				return Arrays.asList(

				new RemoveDebuggerStatementPreProcessor() {
					@Override
					protected boolean isRemoveDebuggerStatement() {
						// Evaluated on each resource rather than once, so a change in isDebug()
						// applies without rebuilding the factory; in debug mode statements are
						// only warned about, not removed.
						return !isDebug();
					}
				},

				new CssUrlRewritingProcessor(),
				new CssImportPreProcessor(),
				new SemicolonAppenderPreProcessor()
				);
			}

			@Override
			public Collection<ResourcePostProcessor> getPostProcessors() {

				// Less4j runs first and is not skipped in debug mode, so Less is always compiled
				// before the compressors see the output. Arrays.asList returns a fixed-size list,
				// so callers cannot add processors to it.
				List<ResourcePostProcessor> processors = Arrays.asList(
				new Less4jProcessor() {
					@Override
					public void process(final Resource resource, final Reader reader, final Writer writer)
							throws IOException {
						// The timing wraps only the delegated call, so the logged figure covers
						// the Less compilation alone.
						long start = System.currentTimeMillis();
						logger.info("Less4jProcessor Post process start.");
						super.process(resource, reader, writer);
						logger.info("Less4jProcessor Post process stop. Elapsed time: "
								+ (System.currentTimeMillis() - start) + " ms");
					}
				},

				createGoogleCompressor(),
				createYUICssProcessor()
				);

				return processors;
			}

			private YUICssCompressorProcessor createYUICssProcessor() {
				return new YUICssCompressorProcessor() {
					@Override
					public void process(final Resource resource, final Reader reader, final Writer writer)
							throws IOException {
						// In debug mode the content is copied through unchanged and no timing is
						// logged, which keeps the served CSS readable.
						if (isDebug()) {
							IOUtils.copy(reader, writer);
						} else {
							long start = System.currentTimeMillis();
							logger.info("YUICssCompressorProcessor Post process start.");
							super.process(resource, reader, writer);
							logger.info("YUICssCompressorProcessor Post process stop. Elapsed time: "
									+ (System.currentTimeMillis() - start) + " ms");
						}
					}
				};
			}

			private GoogleClosureCompressorProcessor createGoogleCompressor() {
				// Simple optimizations minify local code but keep global names, so scripts that
				// refer to each other across resources keep working after compression.
				return new GoogleClosureCompressorProcessor(CompilationLevel.SIMPLE_OPTIMIZATIONS) {
					@Override
					public void process(final Resource resource, final Reader reader, final Writer writer)
							throws IOException {
						// Same debug bypass as the CSS compressor: the JavaScript is copied
						// unchanged and skips the slow compilation step.
						if (isDebug()) {
							IOUtils.copy(reader, writer);
						} else {
							long start = System.currentTimeMillis();
							logger.info("GoogleClosureCompressorProcessor Post process start.");
							super.process(resource, reader, writer);
							logger.info("GoogleClosureCompressorProcessor Post process stop. Elapsed time: "
									+ (System.currentTimeMillis() - start) + " ms");
						}
					}
				};
			}
		};
	}

	/**
	 * Read at processing time by the debugger-removal pre-processor and by both compressors.
	 */
	protected abstract boolean isDebug();
}
