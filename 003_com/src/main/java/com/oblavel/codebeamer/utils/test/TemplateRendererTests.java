/*
 * Exercises the Velocity-based TemplateRenderer on strings, readers and a template path. It checks
 * that syntax errors render as null and that default variables such as cbBaseUrl and product are
 * filled in even with a null context. The old route re-reads the template text on every call with
 * readTemplateFile and renders it as a string, while renderTemplateOnPath renders by path. The
 * timing test expects the path route to finish more renders in 500 ms. The modification test edits
 * the real template file and writes back its original text in finally.
 */
package com.oblavel.codebeamer.utils.test;

import com.oblavel.codebeamer.test.AbstractCodeBeamerTests;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;

/**
 * Unit tests for TemplateRenderer.
 *
 */
public class TemplateRendererTests extends AbstractCodeBeamerTests {
	private static final Logger logger = Logger.getLogger(TemplateRendererTests.class);

	private final TemplateRenderer templateRenderer = TemplateRenderer.getInstance();

	public void testSyntaxErrorTemplate() {
		// Inside #if, a single = is not valid Velocity syntax, so parsing fails and render returns
		// null.
		assertNull(templateRenderer.render("#if (1 = 2) this is syntax error", null));
	}

	public void testStaticTemplate() {
		String template = "This is a template";
		assertEquals(template, templateRenderer.render(template, null, true));
	}


	public void testDynamicTemplate() {
		String template = "Hello $name!";
		VelocityContext context = new VelocityContext();
		context.put("name", "world");
		assertEquals("Hello world!", templateRenderer.render(template, context));
	}


	public void testComplexTemplate() {
		// The loop covers 0 to 10 and prints only values above min_limit 5, each followed by a
		// comma, which gives "6,7,8,9,10,".
		String template = "#foreach ($i in [0 .. 10])#if ($i > $min_limit)$i,#end#end";
		VelocityContext context = new VelocityContext();
		context.put("min_limit", new Integer(5));
		assertEquals("6,7,8,9,10,", templateRenderer.render(template, context));
	}


	public void testTemplateReader() {
		String template = "This template is sent as: string -> inputstream -> reader -> velocity";
		Reader reader = new InputStreamReader(new ByteArrayInputStream(template.getBytes()));
		assertEquals(template, templateRenderer.render(reader, new VelocityContext(), true));
	}

	public void testDefaultVariables() {
		String template = "cbProtocol: ${cbProtocol}";
		String result = templateRenderer.render(template, null, true);
		// Each default variable must be replaced, so the output has to differ from the literal
		// template text.
		assertFalse(template.equals(result));

		template = "cbHost: ${cbHost}";
		result = templateRenderer.render(template, null, true);
		assertFalse(template.equals(result));

		template = "cbPort: ${cbPort}";
		result = templateRenderer.render(template, null, true);
		assertFalse(template.equals(result));

		template = "cbContextPath: ${cbContextPath}";
		result = templateRenderer.render(template, null, true);
		assertFalse(template.equals(result));

		template = "cbBaseUrl: ${cbBaseUrl}";
		result = templateRenderer.render(template, null, true);
		assertFalse(template.equals(result));

		// The base URL must equal protocol, host, port and context path joined in that order.
		assertEquals(templateRenderer.render("${cbProtocol}://${cbHost}:${cbPort}${cbContextPath}", null, true),
				templateRenderer.render("${cbBaseUrl}", null, true));

		// check $product
		template = "product: ${product}";
		result = templateRenderer.render(template, null, true);
		assertEquals("product: codeBeamer Enterprise", result);
	}

	private final String TEMPLATE_PATH = "/email/tracker_item_comment_created_notification_email_body.vm";

	public void testRenderWithPath() {
		testRenderWithPath(templateRenderer);
	}

	public void testRenderWithPathModificationDetected() {
		TemplateRenderer tr = new TemplateRenderer(1) {};
		// This first render, made before the file is edited, gives the baseline that the later
		// render is compared against.
		testRenderWithPath(tr);
		File file = tr.getTemplateFile(TEMPLATE_PATH);
		String originalTemplate = tr.readTemplateFile(TEMPLATE_PATH);
		try {
			String rnd = String.valueOf(Math.random());
			// A random number is appended as a marker, so finding it in the next render proves the
			// new file content was used.
			Common.writeStringToFile(file, originalTemplate + "\n" + rnd);
			
			// give the renderer time to notice the modified template file
			try {
				Thread.sleep(2000);
			} catch (Throwable ignored) {
				ignored.printStackTrace();
			}
			
			String rendered = testRenderWithPath(tr);
			assertTrue("Change must be detected!", (rendered.indexOf(rnd) != -1));
		} catch (IOException ignored) {
			ignored.printStackTrace();
		} finally {
			try {
				// The real template file is shared by the other tests, so its original text is
				// written back even when an assertion fails.
				Common.writeStringToFile(file, originalTemplate);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the rendered text so callers can search it for markers; each render must contain the
	 * template's "New Comment on" text.
	 */
	private String testRenderWithPath(TemplateRenderer tr) {
		VelocityContext context = new VelocityContext();
		String rendered = tr.renderTemplateOnPath(TEMPLATE_PATH, context, true);
		assertNotNull(rendered);
		assertTrue(rendered.indexOf("New Comment on") != -1);

		return rendered;
	}

	private void testOldRender(TemplateRenderer tr) {
		VelocityContext context = new VelocityContext();
		// This route reads the template file text on each call, which makes it the baseline for
		// the performance comparison.
		String template = tr.readTemplateFile(TEMPLATE_PATH);
		assertFalse(StringUtils.isEmpty(template));

		String rendered = templateRenderer.render(template, context, true);
		assertNotNull(rendered);
		assertTrue(rendered.indexOf("New Comment on") != -1);
	}

	public void testRenderWithPathPerformance() {
		int cyclesWithoutOptimization = testRenderPerformance(false);
		int cyclesWithOptimization = testRenderPerformance(true);

		// The two measurements run one after the other, and each counts how many renders fit into
		// about 500 ms.
		assertTrue(cyclesWithOptimization > cyclesWithoutOptimization);
	}

	private int testRenderPerformance(boolean optimize) {
		long startTime = System.currentTimeMillis();
		long time = 0;
		int cycles = 0;

		// The do-while loop always renders at least once, then stops as soon as 500 ms or more
		// have passed since the start.
		do {
			if(optimize)
				testRenderWithPath(templateRenderer);
			else
				testOldRender(templateRenderer);
			++cycles;
			time = (System.currentTimeMillis() - startTime);
		} while(time < 500);

		// Multiplying by 1.0 makes the per-render figure a floating-point division, not an integer
		// one.
		logger.info("Executed render " + cycles + " times during " + time + "ms , took " + (time * 1.0 / cycles) + "ms/render");

		return cycles;
	}
}
