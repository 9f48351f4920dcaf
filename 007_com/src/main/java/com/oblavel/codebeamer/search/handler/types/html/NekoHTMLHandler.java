package com.oblavel.codebeamer.search.handler.types.html;

import com.oblavel.codebeamer.search.handler.DocumentHandler;
import com.oblavel.codebeamer.search.handler.DocumentHandlerException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.cyberneko.html.parsers.DOMFragmentParser;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Turns an HTML stream into a Lucene document with a "text" field. One instance keeps a single
 * encoding setting, applied to every stream it parses.
 */
public class NekoHTMLHandler implements DocumentHandler {

	private static final Logger logger = Logger.getLogger(NekoHTMLHandler.class);
	
	private String encoding = null;
	
	public NekoHTMLHandler() {
	}
	

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.search.handler.DocumentHandler#getDocument(java.io.InputStream)
	 */
	@Override
	public Document getDocument(InputStream is) throws DocumentHandlerException {
		// A fresh parser per call, so the parser state is never shared between documents.
		DOMFragmentParser parser = new DOMFragmentParser();
		InputStreamReader reader = null;
		DocumentFragment node = null;
		try {
			DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = df.newDocumentBuilder();
			// NekoHTML fills a DOM fragment supplied by the caller, so an empty DOM document is
			// built here only to own that fragment.
			org.w3c.dom.Document xmldoc = db.newDocument();
			node = xmldoc.createDocumentFragment();
			// A null encoding means the platform default charset; setEncoding stores null for
			// blank input.
			if (encoding == null) {
				reader = new InputStreamReader(is);
			} else {
				reader = new InputStreamReader(is, encoding);
			}
			parser.parse(new InputSource(reader), node);
		} catch (IOException e) {
			// An I/O failure aborts the whole document, whereas a parse error above keeps the
			// partial fragment.
			throw new DocumentHandlerException(e.getMessage(),e);
		} catch (SAXException e) {
			// keep whatever was parsed so far
			logger.warn(e.getMessage(), e);
		} catch (ParserConfigurationException e) {
			throw new DocumentHandlerException(e.getMessage(),e);
		} finally {
			// Both the reader and the stream are closed, and close failures are swallowed. The
			// caller must not reuse the stream after this method returns.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
			try {
				is.close();
			} catch (IOException e) {
			}
		}
		Document doc = new Document();
		StringBuffer sb = new StringBuffer();
		
		// The first element whose name matches "title" ignoring case is stored, not just indexed.
		// An empty string means no such element was found.
		getText(sb,node,"title");
		String title = sb.toString();

		// The buffer is reused, so it is cleared before the body text is collected.
		sb.setLength(0);
		// The full text includes the matched element's text as well, so those words are indexed
		// twice.
		getText(sb, node);
		String text = sb.toString();
	
		// Both values go into the same field name, so a single query on "text" matches either one.
		// The body comes first, as callers read the first "text" value as the document's text.
		if (text != null && text.length() != 0) {
			doc.add(new Field("text", text, Field.Store.NO, Field.Index.ANALYZED));
		}

		if (title != null && title.length() != 0) {
			doc.add(new Field("text", title, Field.Store.YES, Field.Index.ANALYZED));
		}
		return doc;
	}

	/**
	 * Appends every text node in document order with no separator. For example, "<p>a</p><p>b</p>"
	 * yields "ab".
	 */
	private void getText(StringBuffer sb, Node node) {
		if (node.getNodeType() == Node.TEXT_NODE) {
			sb.append(node.getNodeValue());
		}
		NodeList children = node.getChildNodes();
		if (children != null) {
			int len = children.getLength();
			for (int i = 0; i < len; i++) {
				getText(sb, children.item(i));
			}
		}
	}

	/**
	 * @return true if element was found
	 */
	private boolean getText(StringBuffer sb, Node node, String element) {
		// Matching stops at the first hit in depth-first order, so later elements with the same
		// name are ignored.
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			if (element.equalsIgnoreCase(node.getNodeName())) {
				getText(sb, node);
				return true;
			}
		}
		NodeList children = node.getChildNodes();
		if (children != null) {
			int len = children.getLength();
			for (int i = 0; i < len; i++) {
				if (getText(sb, children.item(i),element)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Sets the encoding used to read the input stream, blank means platform default.
	 */
	public void setEncoding(String enc) {
		encoding = StringUtils.trimToNull(enc);
	}
    
	public String getEncoding() {
		return encoding;
	}

    /**
     * Command-line helper. It parses the file named by the first argument and prints the resulting
     * document.
     */
    public static void main(String[] args) throws Exception {
    	NekoHTMLHandler handler = new NekoHTMLHandler();
    	Document doc = handler.getDocument(new FileInputStream(new File(args[0])));
    	System.out.println(doc);
    }
}
