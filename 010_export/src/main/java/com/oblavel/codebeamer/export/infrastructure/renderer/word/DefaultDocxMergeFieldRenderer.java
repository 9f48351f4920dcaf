/*
 * Fills a Word template's merge fields in a fixed sequence. First it turns fields into complex
 * form, then it collects the merge field names into a sorted map. Next it resolves repeating
 * bookmark blocks level by level against that map, and finally it hands the remaining names to the
 * merge resolver. Each step works on the same package's main document part, so the order matters.
 * Checked docx4j errors are rethrown as CbExportRendererException.
 */
package com.oblavel.codebeamer.export.infrastructure.renderer.word;

import com.oblavel.codebeamer.export.api.loader.ExportContext;
import com.oblavel.codebeamer.export.api.loader.ExportRequest;
import com.oblavel.codebeamer.export.api.renderer.word.DocxMergeFieldRenderer;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.docx.DocxUtil;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.loop.BookmarkBlock;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.loop.BookmarkBlockFinder;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.loop.BookmarkBlockPreprocessor;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.loop.RepetitionResolver;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.docx4j.model.fields.FieldsPreprocessor;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultDocxMergeFieldRenderer implements DocxMergeFieldRenderer {

	private static final Logger logger = LoggerFactory.getLogger(DefaultDocxMergeFieldRenderer.class);
	/**
	 * Only block levels 1 to 3 are resolved, and blocks nested deeper than this are never looked
	 * up.
	 */
	private static final int MAX_LOOP_LEVEL = 3;

	private final MergeFieldFinder mergeFieldFinder;
	private final BookmarkBlockFinder bookmarkBlockFinder;
	@SuppressWarnings("unused")
	private final BookmarkBlockPreprocessor bookmarkBlockPreprocessor;
	private final RepetitionResolver repetitionResolver;
	private final MergeFieldResolver mergeFieldResolver;

	public DefaultDocxMergeFieldRenderer(MergeFieldFinder mergeFieldFinder,
			BookmarkBlockFinder bookmarkBlockFinder,
			BookmarkBlockPreprocessor bookmarkBlockPreprocessor,
			RepetitionResolver repetitionResolver,
			MergeFieldResolver mergeFieldResolver) {
		this.mergeFieldFinder = mergeFieldFinder;
		this.bookmarkBlockFinder = bookmarkBlockFinder;
		this.bookmarkBlockPreprocessor = bookmarkBlockPreprocessor;
		this.repetitionResolver = repetitionResolver;
		this.mergeFieldResolver = mergeFieldResolver;
	}

	@Override
	public void renderDocument(WordprocessingMLPackage wordMLPackage, ExportRequest exportRequest, ExportContext exportContext) {
		logger.info("Rendering document...");

		// Make fields explicit first:
		try {
			// Runs before the field search so that the finder sees every field in complex form.
			FieldsPreprocessor.complexifyFields(wordMLPackage.getMainDocumentPart());
		} catch (Docx4JException e) {
			throw new CbExportRendererException("Error at converting fields to complex form.", e);
		}

		// Two fields with the same name collapse into one entry, and the later one wins.
		Map<String, MergeField> mergeFields = new TreeMap<>(); // sorted map gives a deterministic order of the fields
		findMergeFields(mergeFieldFinder, wordMLPackage, mergeFields);

		if (logger.isDebugEnabled()) {
			logger.debug("Merge fields found in template:\n{}", namesOf(mergeFields));
		}

		// resolve loops if exist:

		for (int level = 1; level <= MAX_LOOP_LEVEL; level++) {
			// Each level searches the document content again, because resolving the previous level
			// may have changed it.
			List<BookmarkBlock> blocksOfLevel = bookmarkBlockFinder.findBlocksOfLevel(
						wordMLPackage.getMainDocumentPart().getContent(), level);
			// The same map is passed on, and the debug log afterwards shows its contents after
			// this resolution.
			repetitionResolver.resolveLevel(blocksOfLevel, mergeFields, exportContext.getSummary());
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Merge fields after resolving repeating blocks:\n{}", namesOf(mergeFields));
		}

		// prepare and perform merge

		try {
			// The names are passed as a live key-set view of the map and are not copied.
			mergeFieldResolver.performMerge(wordMLPackage, exportRequest, exportContext, mergeFields.keySet());
		} catch (Docx4JException e) {
			throw new CbExportRendererException("Cannot merge values to merge fields.", e);
		}

		logger.info("Rendering completed.");
	}

	/**
	 * Returns the live key set, which is used here only for logging.
	 */
	private Set<String> namesOf(Map<String, MergeField> mergeFields) {
		return mergeFields.keySet();
	}

	/**
	 * Canonicalisation changes the document, so parent references are reset before the document is
	 * used again.
	 */
	private static void findMergeFields(MergeFieldFinder mergeFieldFinder, WordprocessingMLPackage wordMLPackage, Map<String, MergeField> mergeFields) {
		List<MergeFieldRef> mergeFieldRefs =
				mergeFieldFinder.findMergeFieldsAndCanonicalise(wordMLPackage.getMainDocumentPart().getContent());

		// resets the parent refs after merge field canonicalisation, as the wordMLPackage doc
		// is used further after merge field extraction.
		new DocxUtil().resetParentRefs(wordMLPackage);

		// The instruction text is extracted from each reference and stored with its name as the
		// key.
		mergeFieldRefs.stream()
				.forEach(mfr ->
						mergeFields.put(mfr.getName(), new MergeField(mfr.getName(), mfr.extractInstr())));
	}

}
