/*
 * Unpacks an uploaded archive stream into the directory given to the constructor, collects every
 * regular file under that directory (recursing into subdirectories) and feeds them to an
 * HTML-to-wiki converter. After conversion, it returns the cell rows of the first table found.
 */
package com.oblavel.codebeamer.flow.form;

import com.oblavel.codebeamer.text.html.HtmlToDoorsWikiConverter;
import com.oblavel.codebeamer.text.html.TableModel;
import com.oblavel.codebeamer.utils.Common;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.FileFileFilter;

/**
 * Extract IBM Rational DOORS exported WIKI HTML file and return the cells of its first table.
 */
public class DoorsLoader implements ImportDataProvider<List<List<TableModel.Cell>>> {

    /**
     * Shared between constructor and load; any files already in it are also collected and passed
     * to the converter.
     */
    private File tempDir;

    public DoorsLoader(File tempDir) {
        this.tempDir = tempDir;
    }

    @Override
    public List<List<TableModel.Cell>> load(InputStream input) throws IOException {
        // Extract and save to temp dir
        Common.expandStream(tempDir, input, null, false);

        // Collect all extracted files
        Collection<File> allFiles = FileUtils.listFiles(tempDir, FileFileFilter.FILE, DirectoryFileFilter.DIRECTORY);

        HtmlToDoorsWikiConverter converter = new HtmlToDoorsWikiConverter(allFiles);
        // Must run before getTables, which reads the tables produced by this conversion.
        converter.convertHtmlToWiki(null);

        List<TableModel> tables = converter.getTables();

        // Later tables are ignored; with no table at all, an immutable empty list is returned.
        if (tables.size() > 0) {
            TableModel table = tables.get(0);
            List<List<TableModel.Cell>> cells = table.getCells();
            return cells;
        }
        return Collections.emptyList();
    }
}
