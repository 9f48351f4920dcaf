/*
 * Exports wiki pages, optionally taken from a baseline, to DOCX by filling the template context
 * for the inherited roundtrip exporter. export takes the baseline and project from the first
 * revision and puts them into htmlPartContext. It keeps that baseline pushed as the page context
 * for the length of the inherited export. It also registers a content loader that renders each
 * page either as a dashboard or from the wiki store under that revision's own baseline.
 * getHeadingLevel is called once per entity and keeps a newest-first list of pages already seen,
 * so a parent can only be found if its level was asked for earlier.
 */
package com.oblavel.codebeamer.controller.importexport.wiki;

import com.calsanix.jspwiki.providers.ProviderUtils;
import com.google.common.base.Function;
import com.oblavel.codebeamer.controller.importexport.DocxRoundtripExporter;
import com.oblavel.codebeamer.controller.importexport.RoundtripExportOptions;
import com.oblavel.codebeamer.controller.importexport.TooManyItemsDocxExportException;
import com.oblavel.codebeamer.controller.support.dashboard.export.DashboardExporter;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.DescribeableDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import javax.mail.MessagingException;
import javax.servlet.http.HttpServletRequest;
import javax.xml.datatype.DatatypeConfigurationException;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Export wiki-pages & baselined wiki-pages to DOCX.
 */
public class WikiToDocxExporter extends DocxRoundtripExporter<ArtifactRevision<WikiPageDto>> {
    private static final Logger logger = Logger.getLogger(WikiToDocxExporter.class);

    /**
     * Used by the content loader to fetch the stored content of non-dashboard pages for the
     * current user.
     */
    @Autowired
    private WikiPageManager wikiPageManager;

    /**
     * Renders pages whose DTO reports itself as a dashboard, in place of the wiki download path.
     */
    @Autowired
    private DashboardExporter dashboardExporter;

    public WikiToDocxExporter(HttpServletRequest request) {
        super(request);
    }

    /**
     * Unlike the single-argument constructor, this one builds the Velocity context through
     * initVelocityContext with a null first argument, turns off updating fields on load and sets
     * WikiPageDto as the entity type.
     */
    public WikiToDocxExporter(HttpServletRequest request, VelocityContext velocityContext) {
        super(request, initVelocityContext(null, velocityContext, request));

        setAllowUpdateFieldsOnLoad(false);

        setEntityType(WikiPageDto.class);
    }

    /**
     * Export item to DOCX.
     *
     * @param rootEntity
     * @param entities {@link ArtifactRevision}s
     *
     * @return File
     */
    @Override
    public File export(DescribeableDto rootEntity, Collection<ArtifactRevision<WikiPageDto>> entities) throws IOException, InvalidFormatException, Docx4JException, MessagingException, DatatypeConfigurationException, TooManyItemsDocxExportException {
        // The baseline of the first entity is used as page-context
        Baseline baseline = null;
        // Only the first revision is read here. Its baseline, possibly null, is always put into
        // htmlPartContext, while the project is added only when non-null. For a null or empty
        // collection, baseline stays null and neither key is set.
        if (entities != null && !entities.isEmpty()) {
            ArtifactRevision<WikiPageDto> rev = entities.iterator().next();
            baseline = rev.getBaseline();
            if (baseline != null) {
                logger.info("Exporting baselined wiki pages for baseline:<" + baseline + ">");
            }
            htmlPartContext.put("baseline", baseline);

            WikiPageDto firstPage = rev.getDto();
            ProjectDto project = firstPage.getProject();
            if (project != null) {
                htmlPartContext.put("project", project);
            }
        }
        // The push and the pop in finally use the same baseline object, so the pushed page context
        // is removed again even when the export throws.
        ProviderUtils.pushPageContext(baseline);
        try {
            // The template calls this function for each revision to get its content as a String. A
            // dashboard is rendered through dashboardExporter with a wiki context in export mode.
            // Any other page is loaded under its own revision's baseline, which may differ from
            // the first revision's baseline pushed above.
            htmlPartContext.put("contentLoader", new Function<ArtifactRevision<WikiPageDto>, String>() {
                @Override
                public String apply(final ArtifactRevision<WikiPageDto> input) {
                    String pageContent;
                    if (input.getDto() != null && input.getDto().isDashboard()) {
                        CodeBeamerWikiContext context = createWikiContext(request, input.getDto());
                        context.setExportMode(true);
                        pageContent = dashboardExporter.export(request, input.getDto(), context);
                    } else {
                        // withPageContext wraps the lookup in this revision's baseline, so the
                        // downloaded content matches that baseline.
                        pageContent = ProviderUtils.withPageContext(input.getBaseline(), new Function<Void, String>() {
                            @Override
                            public String apply(Void x) {
                                if (input.getDto().getId() == null) {
                                    // If the wiki page has no ID yet, use the description
                                    return input.getDto().getDescription();
                                }
                                return wikiPageManager.download(user, input, new ActionData(request));
                            }
                        });
                    }
                    return pageContent;
                }
            });
            // Fresh options with simple export switched on replace any export options set before
            // each export call.
            RoundtripExportOptions options = new RoundtripExportOptions();
            options.setSimpleExport(true);
            setExportOptions(options);

            // The inherited export runs inside the pushed page context and reads the
            // htmlPartContext entries and contentLoader set above.
            return super.export(rootEntity, entities);
        } finally {
            ProviderUtils.popPageContext(baseline);
        }
    }

    /**
     * Pairs of page and assigned heading level, newest first. The list lives as long as the
     * exporter instance, so levels recorded in earlier calls are searched as well.
     */
    private LinkedList<Pair<WikiPageDto, Integer>> previousWikiPagesHeadingLevel = new LinkedList<>();

    /**
     * Heading level (level determines indention). Most recent on top.
     *
     * @return Integer
     */
    @Override
    public Integer getHeadingLevel(ArtifactRevision<WikiPageDto> entity) {
        // For a null entity or DTO, DEFAULT_HEADING_LEVEL is returned and nothing is recorded.
        if (entity != null && entity.getDto() != null) {
            WikiPageDto wikiPage = entity.getDto();

            Integer level = DEFAULT_HEADING_LEVEL;
            // Most likely "this" dto has parent, so start iterating from the list and if we find it set our level to parent's level+1
            try {
                ArtifactDto parent = wikiPage.getParent();
                if (parent != null) {
                    // The search runs newest first and stops at the first match, so the most
                    // recent entry for the parent wins. Example: a parent stored with level 2
                    // gives this page level 3. A page with no parent, or whose parent was never
                    // seen, keeps DEFAULT_HEADING_LEVEL.
                    for (Iterator<Pair<WikiPageDto, Integer>> it = previousWikiPagesHeadingLevel.iterator(); it.hasNext(); ) {
                        Pair<WikiPageDto, Integer> entry = it.next();
                        WikiPageDto prev = entry.getLeft();
                        if (parent.equals(prev)) {
                            level = entry.getRight() + 1;
                            break;
                        }
                    }
                }
            } catch (Throwable th) {
                // Any failure while reading or comparing the parent is logged, and the default
                // level is kept instead of aborting the export.
                logger.info("Can not determine heading-level for <" + wikiPage + "> using default", th);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Heading-level for <" + wikiPage + "> is " + level);
            }

            // Most likely "next" dto wiki-page is a child of this, so store the level first;
            previousWikiPagesHeadingLevel.add(0, Pair.of(wikiPage, level));
            // The page is recorded even when it got the default level, so its children can still
            // be placed one level below it.
            return level;
        }
        return DEFAULT_HEADING_LEVEL;
    }
}
