/*
 * Runs a subclass-supplied command that writes an XML change log into a temporary file, then
 * parses that file into ScmChangeSet objects. call drives the process: for each candidate
 * encoding, executeChangeLog fills the file, and the file is read back with that same encoding.
 * getScmChangeSets then walks the logentry elements with the DOM helpers and fills change sets and
 * changed files. The results are sorted by numeric short revision, then given a default branch and
 * per-file old and new revisions. Subclasses implement only executeChangeLog, and the static
 * parsing methods keep no state between calls.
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

public abstract class HgXmlChangeLogProcessor {
    private static final Logger logger = Logger.getLogger(HgXmlChangeLogProcessor.class);
    /**
     * The order matters: iso-8859-1 maps every byte to a character, so the next encoding is tried
     * only when parsing throws SAXException.
     */
    public static final String[] XML_ENCODINGS = new String[] { "iso-8859-1", "utf-8" };

    /**
     * Returns the result of the first attempt whose parse succeeds. An IOException from any step
     * propagates at once instead of moving on to the next encoding.
     */
    public List<ScmChangeSet> call() throws IOException {
        // try each encoding until the log can be parsed
        for (String encoding:XML_ENCODINGS) {
            List<ScmChangeSet> changesets = Collections.emptyList();
            File xmlFile = null;
            try {
                // A fresh temp file is created for each encoding attempt, so a failed attempt's
                // output never mixes with the next one.
                xmlFile = File.createTempFile("cbhglog", ".xml");
                if (logger.isTraceEnabled())
                    logger.trace("Storing into <" + xmlFile + "> encoding: " + encoding);
                OutputStream out = new BufferedOutputStream(new FileOutputStream(xmlFile));
                // The stream is closed before the file is read back, so all buffered bytes are on
                // disk when parsing starts.
                try {
                    executeChangeLog(out, encoding);
                } finally {
                    IOUtils.closeQuietly(out);
                }
                // A file of zero or one byte counts as no output: the empty list is returned
                // without trying further encodings.
                if (xmlFile.length() > 1) {
                    Reader reader = new BufferedReader(new InputStreamReader(new FileInputStream(xmlFile), encoding));
                    try {
                        changesets = HgXmlChangeLogProcessor.getScmChangeSets(new InputSource(reader));
                    } finally {
                        reader.close();
                    }
                }
                // With debug logging on, the file is kept for inspection; otherwise it is removed
                // once parsed.
                if (!logger.isDebugEnabled()) {
                    xmlFile.delete();
                }
                return changesets;
            } catch (SAXException ex) {
                logger.warn("Could not parse: " + xmlFile.getAbsolutePath() + " using encoding <" + encoding +">", ex);
            }
        }
        return Collections.emptyList();
    }

    /**
     * Must write the log XML to out, encoded in selectedEncoding. call closes the stream
     * afterwards, and a SAXException thrown here makes call try the next encoding.
     */
    public abstract void executeChangeLog(OutputStream out, String selectedEncoding) throws SAXException, IOException;

    /**
     * Builds a non-validating DOM parser with external general and parameter entities, external
     * DTD loading and entity expansion turned off. Parsing therefore reads only the given input,
     * and the method returns the document's root element.
     */
    protected static Element getXmlRootElement(InputSource inputSource) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setValidating(false);
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        dbf.setExpandEntityReferences(false);
        DocumentBuilder docBuilder = dbf.newDocumentBuilder();
        Document doc = docBuilder.parse(inputSource);
        return doc.getDocumentElement();
    }
    /**
     * Scans the attributes linearly by name. It returns the trimmed value, or null when the node
     * has no attributes, lacks the attribute, or the value is blank.
     */
    protected static String getNodeAttribute(Node node, String name) {
        NamedNodeMap atts = node.getAttributes();
        String value = null;
        if (atts != null) {
            for (int i = 0; i < atts.getLength(); ++i) {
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
     * Only direct children of the root named logentry become change sets. Whitespace text and
     * other elements between them are skipped.
     */
    public static List<ScmChangeSet> getScmChangeSets(InputSource inputSource) throws IOException, SAXException {
        final List<ScmChangeSet> result = new ArrayList<ScmChangeSet>();

        try {
            Element root = getXmlRootElement(inputSource);
            NodeList list = root.getChildNodes();
            for (int i = 0; i < list.getLength(); ++i) {
                Node entry = list.item(i);
                if (!"logentry".equals(entry.getNodeName())) {
                    continue;
                }
                NodeList logEntries = entry.getChildNodes();
                ScmChangeSet changeSet = new ScmChangeSet();
                // The node attribute becomes the full revision and the revision attribute the
                // short one. Either is null when absent.
                result.add(changeSet);
                String revision = getNodeAttribute(entry, "node");
                changeSet.setRevision(revision);
                String shortRevision = getNodeAttribute(entry, "revision");
                changeSet.setShortRevision(shortRevision);
                for (int j = 0; j < logEntries.getLength(); ++j) {
                    Node le = logEntries.item(j);
                    String nodeName = le.getNodeName();
                    String textContent = le.getTextContent();
                    if ("author".equals(nodeName)) {
                        String author = textContent;
                        String email = getNodeAttribute(le, "email");
                        // When an email is present and differs from the author text, it is
                        // appended, so author A with email E becomes "A <E>".
                        if (email != null && !email.equals(author))
                            author += " <" + email + '>';
                        changeSet.setAuthor(author);
                    } else if ("date".equals(nodeName)) {
                        Calendar cal = DatatypeConverter.parseDateTime(textContent);
                        changeSet.setDate(cal.getTime());
                    } else if ("msg".equals(nodeName)) {
                        changeSet.setMessage(textContent);
                    } else if ("tag".equals(nodeName)) {
                        // Repeated tag elements are joined in document order, so tags a and b give
                        // "a,b".
                        String tag = changeSet.getTag();
                        String tg = StringUtils.trimToNull(textContent);
                        if (tag == null)
                            tag = tg;
                        else
                            tag += ',' + tg;
                        changeSet.setTag(tag);
                    } else if ("branch".equals(nodeName)) {
                        changeSet.setBranch(StringUtils.trimToNull(textContent));
                    } else if ("parent".equals(nodeName)) {
                        // The first parent element is stored as is. Later ones are appended
                        // space-separated, which the old-revision step below splits again.
                        String parent = getNodeAttribute(le, "node");
                        String parents = changeSet.getParentRevisions();
                        if (parents == null) {
                            changeSet.setParentRevisions(parent);
                        } else if (!parent.startsWith("000000000000000000000"))   {
                            // further parents are appended unless they are the all-zero null revision
                            changeSet.setParentRevisions(parents + ' ' + parent);
                        }
                    } else if ("paths".equals(nodeName)) {
                        NodeList pathEntries = le.getChildNodes();
                        for (int k = 0; k < pathEntries.getLength(); ++k) {
                            Node pe = pathEntries.item(k);
                            String pathName = pe.getNodeName();
                            if (pathName.equals("path")) {
                                ScmChangeFile cf = new ScmChangeFile();
                                // The file list is created lazily, so it stays null for an entry
                                // without path elements. The loop after sorting relies on that
                                // null check.
                                Collection<ScmChangeFile> files = changeSet.getChangedFiles();
                                if (files == null) {
                                    files = new ArrayList<ScmChangeFile>();
                                    changeSet.setChangedFiles(files);
                                }
                                files.add(cf);
                                cf.setAction(getNodeAttribute(pe, "action"));
                                cf.setPath(pe.getTextContent());
                            }
                        }
                    }
                }
            }
            // Sorts ascending by numeric short revision, so change sets come out oldest first
            // whatever order the log listed them.
            Collections.sort(result, new ShortRevisionComparator());

            for (ScmChangeSet change : result) {
                String branch = change.getBranch();
                // A missing or empty branch is reported as "default".
                change.setBranch(branch == null || branch.length() == 0? "default" : branch);
                java.util.Collection<ScmChangeFile> changedFiles = change.getChangedFiles();
                if (changedFiles != null) {
                    // Only the first parent is used as the old revision: parents "p1 p2" give
                    // "p1". A change set with no parent leaves it null.
                    String lastRevision = change.getParentRevisions();
                    if (lastRevision != null) {
                        String[] r = lastRevision.split("\\s");
                        if (r != null && r.length > 0)
                            lastRevision = r[0];
                    }
                    for (ScmChangeFile file : change.getChangedFiles()) {
                        file.setOldRevision(lastRevision);
                        // Every file in a change set gets the same old and new revisions, namely
                        // the first parent and the change set's own node.
                        file.setNewRevision(change.getRevision());
                    }
                }
            }
        } catch (ParserConfigurationException ex) {
            // Parser setup errors are rethrown as IOException, so callers handle only the declared
            // IOException and SAXException.
            throw new IOException(ex);
        }
        return result;
    }


    /**
     * Orders change sets by short revision parsed as an integer. A missing or non-numeric value
     * counts as 0, so such change sets sort before revision 1.
     */
    static class ShortRevisionComparator implements Comparator<ScmChangeSet> {

        @Override
        public int compare(ScmChangeSet o1, ScmChangeSet o2) {
            if (o1 == o2)
                return 0;
            int sr1 = 0;
            try {
                sr1 = Integer.parseInt(o1.getShortRevision());
            } catch (Exception e) {
                // Silent is golden...
            }
            int sr2 = 0;
            try {
                sr2 = Integer.parseInt(o2.getShortRevision());
            } catch (Exception e) {
                // Silent is golden...
            }
            // The difference gives the sign: comparing "12" with "7" yields 5, so 7 sorts before
            // 12.
            return sr1 - sr2;
        }
    }
}
