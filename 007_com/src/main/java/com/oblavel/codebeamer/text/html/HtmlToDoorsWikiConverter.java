/*
 * Converts the first .htm or .html file among the given files to wiki text through the inherited
 * converter. It swaps in its own table and image handlers, and these fill lists that this object
 * shares with them. Tables are collected as TableModel objects instead of being written out. Each
 * image file that is referenced is renamed to a checksum-based name and recorded. Read getTables
 * and getImageFiles only after convertHtmlToWiki has run.
 */
package com.oblavel.codebeamer.text.html;

import com.oblavel.codebeamer.utils.StreamDigester;

import info.bliki.html.wikipedia.AbstractHTMLToWiki;
import info.bliki.htmlcleaner.TagNode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class HtmlToDoorsWikiConverter extends HtmlToWikiConverter {

	private static final Logger logger = Logger.getLogger(HtmlToDoorsWikiConverter.class);

	private List<TableModel> tables = new ArrayList<TableModel>();
	private Collection<File> inputFiles;
    private Collection<File> imageFiles = new ArrayList<File>();

    public HtmlToDoorsWikiConverter(Collection<File> files) {
        inputFiles = files;
        // The cast assumes the inherited tagMapFactory is a DefaultTagMapFactory. Both handlers
        // get this object's own lists, so anything they collect shows up in the getters.
        DefaultTagMapFactory tagMap = (DefaultTagMapFactory) tagMapFactory;
        tagMap.addTagHandler("table", new DoorsTableTag(tables));
        tagMap.addTagHandler("img", new DoorsImgTag(imageFiles, inputFiles));
    }

    public Collection<File> getImageFiles() {
        return imageFiles;
    }

    public void convertHtmlToWiki(ConversionContext context) throws IOException {
        for (File file : inputFiles) {
            // The match is case-sensitive and only the first matching file is converted. For
            // example, "req.htm" is converted, "req.HTML" is skipped, and a second .html file is
            // ignored.
            if (file.getName().matches(".*\\.html?")) {
                String html = FileUtils.readFileToString(file);

                super.convertHtmlToWiki(html, context);
                break;
            }
        }
    }

	static class DoorsTableTag extends TableTag {

		private List<TableModel> tbls;

		DoorsTableTag(List<TableModel> tbls) {
			this.tbls = tbls;
		}

		@Override
		public void content(AbstractHTMLToWiki w, TagNode node, StringBuilder resultBuffer, boolean showWithoutTag) {
			// The table markup goes into a throwaway buffer, so no table text reaches the result.
			// Only the TableModel that the parent stores on the node is kept.
			super.content(w, node, new StringBuilder(), showWithoutTag);
			TableModel tableModel = (TableModel) node.getObjectAttributes().get("TableModel");
			tbls.add(tableModel);
		}
	}

	static class DoorsImgTag extends ImgTag {

	    Collection<File> imageFiles;
	    Collection<File> inputFiles;
	    private final Map<String, String> renamed = new HashMap<String, String>();

	    DoorsImgTag(Collection<File> imageFiles, Collection<File> inputFiles) {
	        this.imageFiles = imageFiles;
	        this.inputFiles = inputFiles;
	    }

	    @Override
	    protected String processSrcValue(String src) {
	        src = super.processSrcValue(src);
	        // A src seen again reuses the earlier name, because the file under its old name no
	        // longer exists after the rename.
	        if (renamed.containsKey(src)) {
	            return "!" + renamed.get(src) + "!";
	        }
	        for (File file : inputFiles) {
	            if (!file.getName().equals(src)) {
	                continue;
	            }
	            // For example, "pic.jpg" becomes "<checksum>.png" in the same directory and is
	            // emitted as "!<checksum>.png!". An unmatched src is wrapped unchanged.
	            String md5Name = computeMD5(file) + ".png";
                File md5File = new File(file.getParentFile(), md5Name);
                file.renameTo(md5File);
	            imageFiles.add(md5File);
	            renamed.put(src, md5Name);
	            src = md5Name;
	            break;
	        }
	        return "!" + src + "!";
	    }

	    private String computeMD5(File file) {
	        try {
                StreamDigester streamDigester = new StreamDigester();
                return streamDigester.createCheckSum(file);
            } catch (IOException ex) {
                logger.error(ex.toString(), ex);
                // If the file can't be read, the original file name is used in place of a
                // checksum.
                return file.getName();
            }
	    }
	}

	public List<TableModel> getTables() {
		return tables;
	}

}
