package com.oblavel.codebeamer.servlet.report;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.digester.Digester;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Report (encompassing one or more report queries), read from XML
 */
public class Report implements Serializable {
    /**
     * Class logger.
     */
    private static final Logger log = Logger.getLogger(Report.class);

    private static final int TYPE_TRACKER = 1;

    /**
     * The list of queries see {@link ReportQuery}
     */
    private List<ReportQuery> queries = new ArrayList<>();

    /**
     * The output format.
     */
    private String format = "html";

    /**
     * Default report type see {@link #TYPE_TRACKER}
     */
    private int type = TYPE_TRACKER;

    /**
     * True if all queries for one report only, false if each query its own report.
     */
    private boolean merged;

    /**
     * 'CMDB' report flag
     */
    private boolean cmdb;

    /**
     * Report version
     */
    private String version;

    /**
     * Creates an empty report.
     */
    public Report() {}

    /**
     * Processes report description (XML). 
     *
     * @param file the report descriptor file
     *
     * @throws IOException reader errors.
     * @throws SAXException on SAX parsing errors.
     */
    public Report(final File file) throws IOException, SAXException {
        // Defaults to the base ReportColumn for every nested column, since ReportQuery is not one
        // of the tracker query classes tested in addQueryRules.
        this(file, ReportQuery.class);
    }

    /**
     * Processes report description (XML). 
     *
     * @param file the report descriptor file.
     * @param inst QueryReport implementation class e.g. <code>TrackerReportQuery</code>.
     *
     * @throws IOException reader errors
     * @throws SAXException if a SAX exception occurs.
     */
    public Report(final File file, final Class<? extends ReportQuery> inst) throws IOException, SAXException {
        // The descriptor is always decoded as UTF-8, whatever encoding the XML prolog declares.
        // The reader opened here is closed by the Reader constructor.
        this(new InputStreamReader(new FileInputStream(file), "UTF-8"), inst);
    }

    /**
     * Processes report description (XML). 
     *
     * @param rd the reader.
     *
     * @throws IOException reader errors
     * @throws SAXException if a SAX exception occurs.
     */
    public Report(final Reader rd) throws IOException, SAXException {
        this(rd, ReportQuery.class);
    }
    
    /**
     * Constructor.
     *
     * @param rd the reader.
     * @param inst QueryReport implementation class (e.g. TrackerReportQuery) 
     *
     * @throws IOException reader errors
     * @throws SAXException if a SAX exception occurs.
     */
    public Report(final Reader rd, final Class<?extends ReportQuery> inst) throws IOException, SAXException {
        try {
            // A fresh Digester per report keeps rules and the object stack from leaking between
            // parses.
            final Digester d = new Digester();
            d.clear();
            // Rules are registered before this report is pushed, so "report" attributes land on
            // this instance through addSetProperties.
            addQueryRules(d, inst);

            // This report becomes the stack root, which makes the "report/query" set-next rule
            // call addReportQuery on it.
            d.push(this); // note: can be done only after all rules are added 
            d.setValidating(false);

            // do not resolve external entities of the report description
            try {
                // With both entity features off, a descriptor cannot pull in external files or
                // URLs during parsing.
                d.setFeature("http://xml.org/sax/features/external-general-entities", false);
                d.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ex) {
                // Wrapped so callers only need to handle the declared SAXException and
                // IOException.
                throw new SAXException(ex);
            }
            
            d.parse(rd);
        } catch (SAXParseException ex) {
            // Logs the position of malformed XML before rethrowing. Other SAX and IO errors
            // propagate without this log line.
            log.fatal("parsing error at line: " + ex.getLineNumber() + " col: " + ex.getColumnNumber(), ex);
            throw ex;
        }
        finally {
            // Closed on every path, so the caller's reader cannot be reused after construction.
            rd.close();
        }
    }
    
    /**
     * Adds digester rules to class 
     */
    protected void addQueryRules(final Digester d, final Class inst) {
        // note: root element is an 'report' for convinience
        
        // rules for report
        d.addSetProperties("report");

        // rules for nested query objects
        final Class reportColumn = (inst == TrackerReportQuery.class  || inst == MergedTrackerReportQuery.class) ? TrackerReportColumn.class : ReportColumn.class;
        
        // Same value as ReportQuery.RULE_PREFIX. Changing one without the other splits the paths
        // the rules are registered on.
        final String QUERY_RULE_PREFIX = "report/query";
        // The query class is created per query element, so subclasses receive the same rules as
        // the base class.
        d.addObjectCreate(QUERY_RULE_PREFIX, inst);
        d.addSetNext(QUERY_RULE_PREFIX, "addReportQuery");
        d.addSetProperties(QUERY_RULE_PREFIX);
        // Boolean attributes go through call-method rules so the strings are converted to boolean.
        // Without a matching setter on the query class, Digester fails at parse time.
        d.addCallMethod(QUERY_RULE_PREFIX, "setVisible", 1, new Class[] { boolean.class });
        d.addCallParam(QUERY_RULE_PREFIX, 0, "visible");
        d.addCallMethod(QUERY_RULE_PREFIX, "setNot", 1, new Class[] { boolean.class });
        d.addCallParam(QUERY_RULE_PREFIX, 0, "not");
        
        // Column attributes are copied by name first. The second addSetProperties then maps
        // "label-id", which is not a valid Java property name, onto labelId.
        d.addObjectCreate(QUERY_RULE_PREFIX + "/columns/column", reportColumn);
        d.addSetNext(QUERY_RULE_PREFIX + "/columns/column", "addSelectColumn");        
        d.addSetProperties(QUERY_RULE_PREFIX + "/columns/column");
        final String[] attr = new String[] { "label-id" }, props = new String[] { "labelId" };
        d.addSetProperties(QUERY_RULE_PREFIX + "/columns/column", attr, props);
        
        // An explicit type call runs when the element ends, after property rules have run. It
        // therefore overrides any type set while "in string" values were added.
        d.addCallMethod(QUERY_RULE_PREFIX + "/columns/column", "setType", 1, new Class[] { Integer.class });
        d.addCallParam(QUERY_RULE_PREFIX + "/columns/column", 0, "type");

        // The body text of extra-where is passed as the single parameter.
        d.addCallMethod(QUERY_RULE_PREFIX + "/extra-where", "setExtraWhere", 1);
        d.addCallParam(QUERY_RULE_PREFIX + "/extra-where", 0);
        
        d.addObjectCreate(QUERY_RULE_PREFIX + "/filters/column", reportColumn);
        d.addSetNext(QUERY_RULE_PREFIX + "/filters/column", "addFilterColumn");
        d.addSetProperties(QUERY_RULE_PREFIX + "/filters/column", attr, props);
        // Each in element can fire both calls. Each call that fires appends one value, so an
        // element with both value and string adds two entries.
        d.addCallMethod(QUERY_RULE_PREFIX + "/filters/column/in", "addInValue", 1);
        d.addCallParam(QUERY_RULE_PREFIX + "/filters/column/in", 0, "value");
        d.addCallMethod(QUERY_RULE_PREFIX + "/filters/column/in", "addInString", 1);
        d.addCallParam(QUERY_RULE_PREFIX + "/filters/column/in", 0, "string");
        
        d.addObjectCreate(QUERY_RULE_PREFIX + "/order-by/column", reportColumn);
        d.addSetNext(QUERY_RULE_PREFIX + "/order-by/column", "addOrderByColumn");
        d.addSetProperties(QUERY_RULE_PREFIX + "/order-by/column", attr, props);

        d.addObjectCreate(QUERY_RULE_PREFIX + "/history/field", reportColumn);
        d.addSetNext(QUERY_RULE_PREFIX + "/history/field", "addHistoryField");
        d.addSetProperties(QUERY_RULE_PREFIX + "/history/field", attr, props);
        d.addCallMethod(QUERY_RULE_PREFIX + "/history/field/in", "addInValue", 1);
        d.addCallParam(QUERY_RULE_PREFIX + "/history/field/in", 0, "value");
        d.addCallMethod(QUERY_RULE_PREFIX +"/history/field/in", "addInString", 1);
        d.addCallParam(QUERY_RULE_PREFIX + "/history/field/in", 0, "string");

        // summary columns
        d.addObjectCreate(QUERY_RULE_PREFIX + "/summary/column", reportColumn);
        d.addSetNext(QUERY_RULE_PREFIX + "/summary/column", "addSummaryColumn");
        d.addSetProperties(QUERY_RULE_PREFIX + "/summary/column", attr, props);
    }

    /**
     * Adds the current {@link ReportQuery} to the list of queries
     * Invoked by digester.
     *
     * @param reportQuery the {@link ReportQuery} that was parsed.
     */
    public void addReportQuery(final ReportQuery reportQuery) {
        // Back-reference set before storing, so every stored query can reach its report.
        reportQuery.setReport(this);
        queries.add(reportQuery);
    }

    /**
     * Return a list of available queries (i.e. with a proper tracker).
     *
     * @return a list of available queries.
     */
    public List<ReportQuery> getQueries() {
        // Returns a new list, so changes by callers never touch the stored queries.
        final List<ReportQuery> avlQueries = new ArrayList<ReportQuery>(queries.size());

        for (ReportQuery query : queries) {
            // A tracker query whose tracker resolved to null is dropped. Every other query type is
            // kept as is.
            if (query instanceof TrackerReportQuery) {
                final TrackerReportQuery qry = (TrackerReportQuery)query;
                if (qry.getTracker() != null) {
                    avlQueries.add(qry);
                }
                continue;
            }
            avlQueries.add(query);
        }

        // A merged report renders through its first available query only. subList is a view over
        // the fresh list, so it stays independent of the stored queries.
        if (merged && avlQueries.size() > 1) {
            // leave only first query in list
            return avlQueries.subList(0, 1);
        }

        return avlQueries;
    }

    /**
     * @return the format.
     */
    public String getFormat() {
        return format;
    }

    /**
     * @param format the format to set.
     */
    public void setFormat(final String format) {
        // Throws NullPointerException on a null format. Surrounding whitespace from XML attributes
        // is removed.
        this.format = format.trim();
        log.debug("Format " + this.format);
    }

    /**
     * @return the type.
     */
    public int getType() {
        return type;
    }

    /**
     * @param type the type to set.
     */
    public void setType(final int type) {
        this.type = type;
    }

    public boolean isCMDB() {
        return cmdb;
    }

    public void setCMDB(final boolean flag) {
        cmdb = flag;
    }

    /**
     * @return the merged
     */
    public boolean isMerged() {
        return merged;
    }

    /**
     * @param merged the merged to set
     */
    public void setMerged(final boolean merged) {
        this.merged = merged;
    }

    /**
     * @return the report version e.g. "1.0"
     */
    public String getVersion() {
        return version;
    }

    public void setVersion(final String version) {
        this.version = version;
    }

    public Collection<String> getTrackerIds() {
        Collection<String> trackerIds = null;
        if (queries != null) {
            for (final ReportQuery query : queries) {
                // Merged: the ids come only from the first stored query, even one that getQueries
                // would filter out, and they are not copied.
                if (isMerged()) {
                    trackerIds = query.getTrackerIds();
                    break; // only the first filter is relevant for merged report
                }
                
                if (trackerIds == null) {
                    trackerIds = new HashSet<String>();
                }
                // Unmerged: the union of all queries' ids with duplicates removed. The result is
                // EMPTY_LIST when there are no queries.
                trackerIds.addAll( query.getTrackerIds() );                
            }
        }
        return (trackerIds != null) ? trackerIds : Collections.EMPTY_LIST;
    }

    public boolean mapTrackerIds(final Map<Integer, Integer> trackerMap) {
        boolean modified = false;
        if (queries != null) {
            for (final ReportQuery query : queries) {
                // Every query is visited, with no short-circuit, so all of them get remapped even
                // after one reports a change.
                if (query.mapTrackerIds(trackerMap)) {
                    modified = true;
                }
            }
        }
        return modified;
    }
    
    public String toXml() { 
        try {
            final DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            docBuilderFactory.setValidating(false);
            
            final DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
    
            final Document doc = docBuilder.newDocument();
            final Element root = doc.createElement("report");
    
            root.setAttribute("CMDB", Boolean.toString(cmdb));
            root.setAttribute("merged", Boolean.toString(merged));
            // Built on the DOM. A null version is written through setAttribute as given.
            root.setAttribute("version", version);
            doc.appendChild(root);
    
            // Serializes only the available queries, so a merged report keeps just its first
            // query, and tracker queries without a tracker are omitted.
            for (final ReportQuery rq : getQueries()) {
                rq.appendChild(doc, root);
            }
            
            final StringWriter writer = new StringWriter();
            final Transformer serializer = TransformerFactory.newInstance().newTransformer();
            serializer.setOutputProperty(OutputKeys.INDENT, "yes");
            // An implementation-specific output key that sets the indent width. A transformer that
            // does not recognise it may reject it or ignore it.
            serializer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            serializer.transform(new DOMSource(doc), new StreamResult(writer));
            final String xmlResult = writer.toString();
            writer.close();
            
            return xmlResult;
        }
        catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            throw new RuntimeException(ex);
        }
    }
}
