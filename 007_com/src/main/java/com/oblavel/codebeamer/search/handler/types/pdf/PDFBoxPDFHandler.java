/*
 * Turns a PDF byte stream into a Lucene Document for indexing. The stream is first copied to a
 * temporary file and parsed with PDFBox. The text of the parsed document is then pulled out with
 * PDFTextStripper and added as an unstored, analyzed field named "text". The author, title,
 * keywords and subject from the document information are each added as a further stored, analyzed
 * field under the same name. Parsing must finish before extraction, because both extraction and
 * metadata reading work on the open PDDocument, which is closed once they are done.
 */
package com.oblavel.codebeamer.search.handler.types.pdf;

import com.oblavel.codebeamer.search.analysis.FieldTypeBuilder;
import com.oblavel.codebeamer.search.handler.DocumentHandler;
import com.oblavel.codebeamer.search.handler.DocumentHandlerException;
import com.oblavel.codebeamer.utils.Common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.pdfbox.io.RandomAccessFile;
import org.apache.pdfbox.pdfparser.PDFParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * PDFdoc file handled based on PDFBox
 *
 */
public class PDFBoxPDFHandler implements DocumentHandler {
	
	/**
	 * Takes over the caller's stream: it is closed here whether parsing succeeds or fails. Parse
	 * failures arrive as IOException and are wrapped in DocumentHandlerException, while exceptions
	 * thrown by processDocument already have that type and pass straight through.
	 */
	@Override
	public Document getDocument(InputStream is) throws DocumentHandlerException {

            PDDocument pdDoc = null;
            try{
                // parseDocument reads the whole stream before returning, so the stream is no
                // longer needed by the time processDocument runs.
                pdDoc = parseDocument(is);
                return processDocument(pdDoc);
            } catch (IOException e) {
                throw new DocumentHandlerException(e);
            } finally {
                if (is != null) {
                    try { is.close(); } catch (IOException e) { }
                }
                // Needed when text extraction fails: processDocument then throws before reaching
                // its own finally block, which only guards the metadata step, so the document
                // would otherwise stay open.
                if (pdDoc != null) {
                    try { pdDoc.close(); } catch (IOException e) { }
                }
            }
        }
        
        private Document processDocument(final PDDocument pdDoc) throws DocumentHandlerException {
            String docText=null;
            try {
                PDFTextStripper stripper = new PDFTextStripper();
                // always use '\n' as line separator
                stripper.setLineSeparator("\n");
                // Extracts the text of all pages as one string, with lines joined by the "\n" set
                // above.
                docText = stripper.getText(pdDoc); 
            } catch (IOException e) {
                throw new DocumentHandlerException(e);
            }

            final Document doc = new Document();
            // A document that yields no text gets no body field, but it can still receive the
            // metadata fields below, so the returned Document may be empty but is never null.
            if( docText!=null && docText.length() != 0 ) {
                    doc.add(new Field("text", docText, new FieldTypeBuilder().store(false).analyzed(true).build()));
            }

            try {
                final PDDocumentInformation docInfo = pdDoc.getDocumentInformation();

                // Each value is added only when it is non-null and non-empty. All four go under
                // the same "text" field name as the body, so a search on that field matches
                // metadata too. Unlike the body they are stored, so their values can be read back
                // from search hits.
                final String author = docInfo.getAuthor();
                final String title = docInfo.getTitle();
                final String keywords = docInfo.getKeywords();
                final String summary = docInfo.getSubject();

                if( author != null && author.length()!=0 ) {
                    doc.add(new Field("text", author, new FieldTypeBuilder().store(true).analyzed(true).build()));
                }

                if( title != null && title.length()!=0 ) {
                    doc.add(new Field("text", title, new FieldTypeBuilder().store(true).analyzed(true).build()));
                }

                if( keywords != null && keywords.length()!=0 ) {
                    doc.add(new Field("text", keywords, new FieldTypeBuilder().store(true).analyzed(true).build()));
                }

                if( summary != null && summary.length()!=0 ) {
                    doc.add(new Field("text", summary, new FieldTypeBuilder().store(true).analyzed(true).build()));
                }

            } catch (Exception e) {
                // Any exception while reading metadata, including runtime ones, is reported as
                // DocumentHandlerException.
                throw new DocumentHandlerException(e);
            } finally {
                // Closes the document on every path out of the metadata step; getDocument's own
                // close afterwards is guarded the same way.
                if (pdDoc != null) {
                    try { pdDoc.close(); } catch (IOException e) { }
                }
            }

            return doc;
        }
        
        private static PDDocument parseDocument(InputStream is) throws IOException {
            // PDFParser here works on a random-access file rather than on the raw stream, so the
            // stream is first copied in full to a temporary file.
            File tmpFile = File.createTempFile("PDFBoxPDFHandler", "pdf");
            Common.copyStream(is, new FileOutputStream(tmpFile));

            PDDocument pdDocument;
            try {
                // Opened read-only and closed in the finally block below even when parsing throws,
                // before the temporary file is deleted.
                RandomAccessFile rfa = new RandomAccessFile(tmpFile, "r");
                try {
                    PDFParser parser = new PDFParser(rfa);
                    parser.parse();
                    pdDocument = parser.getPDDocument();
                } finally {
                    rfa.close();
                }
            } finally {
                // Runs after the parse whether or not it succeeded, and deleteQuietly swallows any
                // failure to delete.
                FileUtils.deleteQuietly(tmpFile);
            }
            return pdDocument;
        }
        
        @Override
        public void setEncoding(String enc) {
            // no encoding needed
    	}
    
    	@Override
    	public String getEncoding() {
        	// Always null: the PDF parser reads raw bytes, and setEncoding above ignores its
        	// argument.
        	return null;
    	}
    
    	/**
    	 * args[0]: file name
    	 */
    	public static void main(String[] args) throws Exception {
        
        	// Manual test entry that expects a file path as the first argument.
        	String fnm = args[0];
        	java.io.File file = new java.io.File(fnm);
        
        	long start_time = System.currentTimeMillis();
        	PDFBoxPDFHandler handler = new PDFBoxPDFHandler();
        	Document doc = handler.getDocument( new FileInputStream(file) );
        	long end_time = System.currentTimeMillis();
        
        	// Elapsed time uses integer division, so 1999 ms prints as 1. getField returns only
        	// the first "text" field, which is the body whenever any text was extracted.
        	System.out
            	.println( "Time (secs) " + ((end_time-start_time)/1000) + 
                	" size: " + NumberFormat.getInstance().format(file.length()) + "\n" +
                	doc.getField("text") );
    	}
	
}
