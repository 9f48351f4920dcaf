/*
 * Runs a Mercurial-style changelog into a temporary XML file, parses that XML with DOM and turns
 * each logentry element into an ScmChangeSet with its author, date, message, tags, branch, parents
 * and changed files. The call method drives the flow: a subclass's executeChangeLog writes the log
 * in one encoding, and getScmChangeSets reads it back with the same encoding. If parsing fails,
 * the next encoding in XML_ENCODINGS is tried. After parsing, the changesets are sorted by numeric
 * short revision, a missing branch becomes "default", and each file gets old and new revisions
 * taken from its changeset.
 */
package com.oblavel.codebeamer.scm.chain;

import com.oblavel.codebeamer.scm.ScmChangeFile;
import com.oblavel.codebeamer.scm.ScmChangeSet;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.xml.bind.DatatypeConverter;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Class responsible to get the new ChangeSets from the XML log.
 * How the XML file is created depends on the implementation of the executeChangeLog method.
 *
 */
public abstract class HgXmlChangeLogProcessor {
    private static final Logger logger = Logger.getLogger(HgXmlChangeLogProcessor.class);


    /**
     * Encodings tried, in this order, when reading the log.
     */
    public static final String[] XML_ENCODINGS = {"iso-8859-1", "utf-8"};



	/**
	 * Returns as soon as one encoding yields a parsable file, even if that file holds zero
	 * changesets. Only a SAXException moves on to the next encoding, while an IOException
	 * propagates straight to the caller. If every encoding fails to parse, the result is an empty
	 * list.
	 */
	public List<ScmChangeSet> call() throws IOException {
	    for (final String encoding : XML_ENCODINGS) {
	        List<ScmChangeSet> changesets = Collections.emptyList();
	        File xmlFile = null;
	        try {
    	        // Each encoding attempt writes to its own new temporary file, so output from an
    	        // earlier attempt is never mixed into a later one.
    	        xmlFile = File.createTempFile("cbhglog", ".xml");
    			if (logger.isTraceEnabled()) {
    				logger.trace("Storing into <" + xmlFile + "> encoding: " + encoding);
    			}

    			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(xmlFile));
    			try {
    			    // The output stream is closed in the finally block before the file is read
    			    // back, so all buffered output from executeChangeLog is on disk when its
    			    // length is checked and the file is parsed.
    			    executeChangeLog(out, encoding);
    			} finally {
    			    IOUtils.closeQuietly(out);
    			}

                // A file of one byte or less is not parsed; the method returns the empty list
                // right away and tries no other encoding.
                if (xmlFile.length() > 1) { // an (almost) empty log gives no changesets
                    Reader reader = new BufferedReader(new InputStreamReader(new FileInputStream(xmlFile), encoding));
                    try {
                        changesets = getScmChangeSets(new InputSource(reader));
                    } finally {
                        reader.close();
                    }
                }

                // When debug logging is enabled, the temporary file is kept on disk so the raw log
                // can still be inspected.
                if (!logger.isDebugEnabled()) {
                    xmlFile.delete();
                }

                return changesets;

	        } catch (SAXException e) {
	            logger.warn("Could not parse: " + xmlFile.getAbsolutePath() + " using encoding <" + encoding + ">", e);
	        }
	    }

	    return Collections.emptyList();
	}


    /**
     * Implementations must write the XML log to out in the given encoding, because call reads the
     * file back with that same encoding. They may throw SAXException to make call try the next
     * encoding.
     */
    public abstract void executeChangeLog(OutputStream out, String encoding) throws SAXException, IOException;



    protected static Element getXmlRootElement(final InputSource inputSource) throws ParserConfigurationException, SAXException, IOException {
        final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setValidating(false);
        // do not resolve external entities
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // Entity references are left unexpanded, in addition to the external-entity features
        // above, and validation is turned off, so no DTD is required.
        dbf.setExpandEntityReferences(false);

        final DocumentBuilder docBuilder = dbf.newDocumentBuilder();
        final Document doc = docBuilder.parse(inputSource);
        return doc.getDocumentElement();
    }

    /**
     * Matches attributes by exact node name and returns the trimmed value of the first match. It
     * returns null when the value is blank, when no attribute matches, or when the node has no
     * attribute map at all, as is the case for text nodes.
     */
    protected static String getNodeAttribute(final Node node, final String name) {
        // returns null if attribute is empty or not found.
        final NamedNodeMap atts = node.getAttributes();
        String value = null;
        if (atts != null) {
            for (int i = 0; i < atts.getLength(); i++) {
                Node attr = atts.item(i);
                String attrName = attr.getNodeName();
                if (name.equals(attrName)) {
                    value = StringUtils.trimToNull(attr.getNodeValue());
                    break;
                }
            }
        }
        return value;
    }

    /**
     * Only direct children of the root named logentry are read; other children such as whitespace
     * text nodes are skipped. Each changeset is added to the result before its child elements are
     * processed, and a ParserConfigurationException is rethrown as an IOException.
     */
    public static List<ScmChangeSet> getScmChangeSets(final InputSource inputSource) throws IOException, SAXException {
        final List<ScmChangeSet> result = new ArrayList<ScmChangeSet>();

        try {
            final Element root = getXmlRootElement(inputSource);
            final NodeList list = root.getChildNodes();
            Node nd;
            for (int i = 0; i < list.getLength(); i++) {
                nd = list.item(i);
                if ("logentry".equals(nd.getNodeName())) {
                    final NodeList logEntries = nd.getChildNodes();
                    Node le;
                    final ScmChangeSet changeSet = new ScmChangeSet();
                    result.add(changeSet);

                    String revision = HgXmlChangeLogProcessor.getNodeAttribute(nd, "node");
                    changeSet.setRevision(revision);

                    String shortRevision = HgXmlChangeLogProcessor.getNodeAttribute(nd, "revision");
                    changeSet.setShortRevision(shortRevision);

                    for (int j = 0; j < logEntries.getLength(); j++) {
                        le = logEntries.item(j);
                        final String nodeName = le.getNodeName();
                        final String textContent = le.getTextContent();

                        if ("author".equals(nodeName)) {
                            String author = textContent;
                            final String email = HgXmlChangeLogProcessor.getNodeAttribute(le, "email");

                            // we do not need '<>' if there is no email or
                            // the author is the same as the email.

                            if (email != null && !email.equals(author)) {
                                author += " <" + email + '>';
                            }

                            changeSet.setAuthor(author);
                        } else if ("date".equals(nodeName)) {
                            // xsd:dateTime value
                            final Calendar cal = DatatypeConverter.parseDateTime(textContent);
                            // The date text is parsed as an xsd:dateTime, so any time-zone offset
                            // in the text is applied when converting it to a Date.
                            changeSet.setDate(cal.getTime());
                        } else if ("msg".equals(nodeName)) {
                            changeSet.setMessage(textContent);
                        } else if ("tag".equals(nodeName)) {
                            String tag = changeSet.getTag();
                            final String tg = StringUtils.trimToNull(textContent);

                            if (tag == null) {
                                tag = tg;
                            } else {
                                // Several tag elements are joined with commas in document order;
                                // for example, "tip" followed by "v1" gives "tip,v1".
                                tag += (',' + tg);
                            }
                            changeSet.setTag(tag);
                        } else if ("branch".equals(nodeName)) {
                            changeSet.setBranch(StringUtils.trimToNull(textContent));
                        } else if ("parent".equals(nodeName)) {
                            final String parent = HgXmlChangeLogProcessor.getNodeAttribute(le, "node");
                            final String parents = changeSet.getParentRevisions();
                            if (parents == null) {
                                // The first parent element is always stored. Each later parent is
                                // appended after a space, unless its node id starts with the run
                                // of zeros tested below, in which case it is dropped.
                                changeSet.setParentRevisions(parent);
                            } else {
                                if (!parent.startsWith("000000000000000000000")) {
                                    changeSet.setParentRevisions(parents + ' ' + parent);
                                }
                            }
                        } else if ("paths".equals(nodeName)) {
                            NodeList pathEntries = le.getChildNodes();
                            Node pe;
                            for (int k = 0; k < pathEntries.getLength(); k++) {
                                pe = pathEntries.item(k);
                                final String pathName = pe.getNodeName();
                                if (pathName.equals("path")) {
                                    final ScmChangeFile cf = new ScmChangeFile();
                                    Collection<ScmChangeFile> files = changeSet.getChangedFiles();
                                    if (files == null) {
                                        files = new ArrayList<ScmChangeFile>();
                                        changeSet.setChangedFiles(files);
                                    }
                                    files.add(cf);

                                    cf.setAction(HgXmlChangeLogProcessor.getNodeAttribute(pe, "action"));
                                    // The path is taken from the element text as is, without
                                    // trimming. The action is null when the attribute is missing
                                    // or blank.
                                    cf.setPath(pe.getTextContent());
                                }
                            }
                        }
                    }
                }
            }

            // sort the changesets by the shortRevision field
            Collections.sort(result, new ShortRevisionComparator());

            // changesets without a <branch> tag belong to the default branch
            for (ScmChangeSet change : result) {
                final String branch = change.getBranch();
                // A branch that is null or empty is replaced by "default"; any other branch value
                // is kept unchanged.
                change.setBranch(branch != null && branch.length() != 0 ? branch : "default");

                final Collection<ScmChangeFile> changedFiles = change.getChangedFiles();
                if (changedFiles != null) {
                    // set the old and new revisions of the files, the old one being the first parent
                    String lastRevision = change.getParentRevisions();
                    if (lastRevision != null) {
                        final String[] r = lastRevision.split("\\s");
                        if (r != null && r.length > 0) {
                            // Only the first whitespace-separated parent is used as the old
                            // revision of every changed file; for example, parents "a1b2 c3d4"
                            // give "a1b2". The new revision of every file is the changeset's node
                            // id.
                            lastRevision = r[0];
                        }
                    }

                    for (final ScmChangeFile file : change.getChangedFiles()) {
                        file.setOldRevision(lastRevision);
                        file.setNewRevision(change.getRevision());
                    }
                }
            }

        } catch (final ParserConfigurationException e) {
            throw new IOException(e);
        }

        return result;
    }

    /**
     * Compares short revisions as integers rather than as strings, so "3" sorts before "12". A
     * short revision that is null or not a number counts as 0.
     */
    static class ShortRevisionComparator implements Comparator<ScmChangeSet> {
        public int compare(final ScmChangeSet o1, final ScmChangeSet o2) {
            if (o1 == o2) {
                return 0;
            }

            int sr1 = 0;
            try {
                sr1 = Integer.parseInt(o1.getShortRevision());
            } catch (Exception ex) {
            }
            int sr2 = 0;
            try {
                sr2 = Integer.parseInt(o2.getShortRevision());
            } catch (Exception ex) {
            }
            return sr1 - sr2;
        }
    }

}
