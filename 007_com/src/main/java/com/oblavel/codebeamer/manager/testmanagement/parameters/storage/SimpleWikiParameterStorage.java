/*
 * Stores a test case's parameters as wiki text in its parameter configuration and reads them back
 * as a TestParameters object. Reading renders the wiki to HTML and first tries the first PRE
 * element as properties-style text, giving one row of values keyed by names in load order. If that
 * yields nothing, it falls back to a table whose header, or first non-empty row, gives the names
 * and whose later rows give the values. Writing first converts WYSIWYG HTML to wiki, and if the
 * text then yields no parameters it retries the text wrapped in a {{{ }}} block. getConfiguration
 * exposes the stored text only when it parses, and getTestParameters builds a mock request
 * carrying the user so rendering works outside a real HTTP call.
 */
package com.oblavel.codebeamer.manager.testmanagement.parameters.storage;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.flow.importer.converters.HtmlTableParser;
import com.oblavel.codebeamer.manager.testmanagement.parameters.TestParameters;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.wiki.AutoConvertHtmlToWiki;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 *
 * This parameter storage has the parameters in a simple  one row table.
 *
 */
public class SimpleWikiParameterStorage implements IParameterStorage<SimpleWikiParameterStorageConfiguration, String> {
    private static final Logger logger = Logger.getLogger(SimpleWikiParameterStorage.class);

    /**
     * Used to build every accessor and the mock request in getTestParameters.
     */
    @Autowired
    private ApplicationContext applicationContext;

    /**
     * With required = false, Spring leaves this null when no ServletContext is available, and it
     * is passed on as is to the mock request factory.
     */
    @Autowired(required = false)
    private ServletContext servletContext;

    @Override
    public boolean isAvailable(HttpServletRequest request, UserDto user, TrackerItemDto testCase) {
        ParametersConfigurationAccessor accessor = getParametersConfigurationAccessor(user, testCase);
        // Available only when an accessor exists and reports the configuration as editable.
        return accessor != null && accessor.isEditable();
    }

    /**
     * Every public method here gets its accessor through this call, so overriding it changes them
     * all; each call builds a fresh accessor.
     */
    protected ParametersConfigurationAccessor getParametersConfigurationAccessor(UserDto user, TrackerItemDto testCase) {
        return new ParametersConfigurationAccessor(user, testCase, applicationContext);
    }

    @Override
    public SimpleWikiParameterStorageConfiguration getConfiguration(HttpServletRequest request, UserDto user, TrackerItemDto testCase) {
        // Stays empty (parametersInWiki null, so isEmpty() is true) when there is no accessor or
        // when the stored text does not yield parameters.
        SimpleWikiParameterStorageConfiguration config = new SimpleWikiParameterStorageConfiguration();
        ParametersConfigurationAccessor accessor = getParametersConfigurationAccessor(user, testCase);
        if (accessor != null) {
            String rawValue = accessor.getParameterConfiguration();
            try {
                // The parsed result is used only as a validity check and then discarded;
                // getTestParameters parses the text again.
                TestParameters params = extractParametersFromWiki(rawValue, user, testCase, request);//if we can extract parameters from the wiki, we are ready.
                if (params != null) {
                    config.setParametersInWiki(rawValue);
                }
            } catch (Exception ignored) { //intentionally ignored
                // Any exception, including a failure while rendering, leaves the returned
                // configuration empty and is logged only at debug level.
                if (logger.isDebugEnabled()) {
                    logger.debug("Can not parse rawValue <" + rawValue + ">", ignored);
                }
            }
        }
        return config;
    }

    @Override
    public void setConfiguration(HttpServletRequest request, UserDto user, TrackerItemDto testCase, SimpleWikiParameterStorageConfiguration config) throws Exception {
        ParametersConfigurationAccessor accessor = getParametersConfigurationAccessor(user, testCase);
        if (accessor != null) {
            String rawValue = config.getParametersInWiki();

            /*
              in case the rawValue is origins from the WYSIWYG HTML view.
             */
            String convertedToWiki = new AutoConvertHtmlToWiki(new CodeBeamerWikiContext(request, testCase, user)).apply(rawValue);
            // A null result or an unchanged text keeps the value exactly as submitted.
            if (convertedToWiki != null && !convertedToWiki.equals(rawValue)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Converted HTML to wiki in test parameters, rawValue:<" + rawValue + ">, wiki:<" + convertedToWiki);
                }
                rawValue = convertedToWiki;
            }

            TestParameters params = extractParametersFromWiki(rawValue, user, testCase, request);
            // The preformatted retry runs only when the text, after HTML conversion, yields no
            // parameters.
            if (params == null || params.isEmpty()) {
                if (StringUtils.isNotEmpty(rawValue)) {
                    //try not to parse whole wiki, but as preformatted text block only.
                    String withPreformatted = "{{{\n" + rawValue + "\n}}}";
                    params = extractParametersFromWiki(withPreformatted, user, testCase, request);
                    if (params != null && !params.isEmpty()) {
                        rawValue = withPreformatted;
                    }
                }
            }

            // The text is saved even when neither attempt produced parameters.
            accessor.setParameterConfiguration(rawValue);
        }
    }

    /**
     * Returns null for blank rendered HTML, for a result with no parameters, and for any exception
     * while parsing.
     */
    protected static TestParameters<String> extractTableParametersFromWiki(String wiki, final UserDto user, final TrackerItemDto scope, HttpServletRequest request) {
        String html = renderWiki(wiki, user, scope, request);
        if (StringUtils.isBlank(html)) {
            return null;
        }

        try {
            final TestParameters<String> params = new TestParameters<>();
            HtmlTableParser parser = new HtmlTableParser() {

                @Override
                public void visitTableHeaders(Node table, List<Node> ths) {
                    List<String> columns = extractTextFromNodes(ths);
                    // A header row replaces any names already set, including names taken earlier
                    // from a first data row.
                    params.setParameterNames(columns); //if there was already a parameter definition, that is overwritten.
                }

                @Override
                public void visitTableRow(Node table, Node tr, List<Node> tds) {
                    List<String> row = extractTextFromNodes(tds);
                    if (!row.isEmpty()) {
                        // With no header row, the first non-empty row becomes the names: rows [x,
                        // y] and [1, 2] give names x, y and one value row 1, 2.
                        if (params.getParameterNames().isEmpty()) {//this means the first row in the table are actually parameter names
                            params.setParameterNames(row);
                        } else {
                            params.addOneRow(row);
                        }
                    }
                }
            };
            parser.setOnlyVisitFirst(true);
            parser.parseTablesFromHtml(html);

            if (logger.isDebugEnabled()) {
                logger.debug("Parameters extracted from wiki:<" + wiki + "> is:" + params);
            }

            // An empty result becomes null, so callers treat it the same as "no table found".
            if (!params.isEmpty()) {
                return params;
            } else {
                return null;
            }
        } catch (Exception ex) {
            logger.info("Failed to parse wiki <" + wiki + ">", ex);
            return null;
        }
    }

    /**
     * Only the first PRE element is processed if exists.
     */
    protected static TestParameters<String> extractOneDimensionalParametersFromWiki(String wiki, UserDto user, TrackerItemDto scope, HttpServletRequest request) {

        // A null render yields null here; a blank but non-null render is still parsed and simply
        // finds no PRE.
        Document dom = renderWikiAndParseHtml(wiki, user, scope, request);
        if (dom == null) {
            return null;
        }

        try {
            Elements _preElements = dom.select("pre");
            // Returning null here makes extractParametersFromWiki fall back to table parsing.
            if (_preElements == null || _preElements.isEmpty()) {//no pre, no deal ;-)
                return null;
            }
            if (_preElements.size() > 1) {
                logger.info("Only using first PRE element from wiki");
            }
            Element pre = _preElements.get(0);

            // The inner HTML of the PRE is used with its entities such as &amp; unescaped, so the
            // properties parser sees the real characters.
            String preContent = Parser.unescapeEntities(pre.html(), false);
            TestParameters<String> params = extractOneDimensionalParametersAsPropertiesFromWiki(preContent);
            if (logger.isDebugEnabled()) {
                logger.debug("Parameters extracted from wiki:<" + wiki + "> is:" + params);
            }
            // May still be null when the PRE content is empty.
            return params;
        } catch (Exception ex) {
            logger.info("Failed to parse wiki <" + wiki + ">", ex);
            return null;
        }
    }

    /**
     * Parses content in java.util.Properties format into one row. With "b=2\na=1\nb=3", put runs
     * for b, a and b, so the names are [b, a, b] and the values are [3, 1, 3], because getProperty
     * returns the last value loaded.
     */
    public static TestParameters<String> extractOneDimensionalParametersAsPropertiesFromWiki(String content) throws IOException {
        if (StringUtils.isEmpty(content)) {
            return null;
        }
        final List<String> names = new ArrayList<>();
        // Properties is a hash table with no order, so overriding put, which load calls once per
        // entry, records the names in the order they appear.
        Properties properties = new Properties() {
            @Override
            public synchronized Object put(Object key, Object value) {
                names.add(String.valueOf(key));
                return super.put(key, value);
            }
        };
        properties.load(new StringReader(content));

        List<String> values = new ArrayList<>();
        for (String name : names) {
            String value = properties.getProperty(name);
            if (value == null) {
                value = "";
            }
            values.add(value);
        }

        // The result always holds exactly one value row, aligned with the names.
        TestParameters<String> params = new TestParameters<>();
        params.setParameterNames(names);
        params.addOneRow(values);
        return params;
    }

    private static Document renderWikiAndParseHtml(String wiki, UserDto user, TrackerItemDto scope, HttpServletRequest request) {
        String html = renderWiki(wiki, user, scope, request);
        if (html == null) {
            return null;
        }
        return Jsoup.parse(html);
    }

    private static String renderWiki(String wiki, UserDto user, TrackerItemDto scope, HttpServletRequest request) {
        WikiMarkupProcessor renderer = WikiMarkupProcessor.getInstance();
        // The context carries the request, the test case and the user, so rendering is done for
        // that user and scope.
        CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(request, scope, user);
        return renderer.transformToHtml(wiki, "W", false, false, wikiContext);
    }

    /**
     * Empty input gives null; otherwise the one-dimensional PRE form is tried first, and the table
     * form is tried only when that yields null or throws.
     */
    protected static TestParameters<String> extractParametersFromWiki(String parametersInWiki, UserDto user, TrackerItemDto testCase, HttpServletRequest request) {
        if (StringUtils.isEmpty(parametersInWiki)) {
            return null;
        }
        TestParameters<String> params = null;
        try {
            params = extractOneDimensionalParametersFromWiki(parametersInWiki, user, testCase, request);
            if (params != null) {
                return params;
            }
        } catch (Throwable th) {
            // Even Throwable is caught here, so a failure in the first format never stops the
            // table attempt.
            logger.info("Failed to parse one-dimensional params from <" + parametersInWiki + ">", th);
        }

        params = extractTableParametersFromWiki(parametersInWiki, user, testCase, request);
        return params;
    }

    @Override
    public TestParameters<String> getTestParameters(UserDto user, TrackerItemDto testCase) throws IOException {
        // No real request exists on this path, so a mock one is created and the user set on it
        // before rendering needs them.
        HttpServletRequest request = ControllerUtils.createMockRequestWithSpringContext(applicationContext, servletContext);
        ControllerUtils.setCurrentUser(request, user);

        SimpleWikiParameterStorageConfiguration config = getConfiguration(request, user, testCase);
        if (config == null) {
            return null;
        }
        if (StringUtils.isEmpty(config.getParametersInWiki())) {
            return null;
        }
        // The text is parsed again here; getConfiguration only used its result to decide whether
        // to expose it.
        return extractParametersFromWiki(config.getParametersInWiki(), user, testCase, request);
    }

    @Override
    public String describeTestParametersAsWiki(UserDto user, TrackerItemDto testCase) {
        // Always null; this storage gives no wiki description of the parameters.
        return null;
    }
}
