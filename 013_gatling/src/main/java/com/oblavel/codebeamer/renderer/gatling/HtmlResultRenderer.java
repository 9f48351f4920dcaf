/*
 * Builds an HTML report that compares several stats files side by side, with one chart each for
 * the Mean, 95th pct and 99th pct columns. Arguments after the type come as label and file-path
 * pairs. For each metric, every file is parsed into a request-name-to-value map under its label.
 * The request names from all files are merged into table rows, and the list of charts goes to a
 * Thymeleaf template named index.
 */
package com.oblavel.codebeamer.renderer.gatling;

import com.oblavel.codebeamer.renderer.gatling.parser.StatsJsonParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.thymeleaf.TemplateEngine;
import org.thymeleaf.context.Context;
import org.thymeleaf.templatemode.TemplateMode;
import org.thymeleaf.templateresolver.ClassLoaderTemplateResolver;

public class HtmlResultRenderer implements ResultRenderer {

    @Override
    public String render(String[] args) throws Exception {
        StatsJsonParser statsJsonParser = new StatsJsonParser();
        // Drops the format type at index 0, leaving only the label and path pairs.
        List<String> parameters = Arrays.asList(Arrays.copyOfRange(args, 1, args.length));

        List<Chart> charts = new LinkedList<>();
        // Each chart parses every file again, so each file is read three times; the metric names
        // must match the parser's header keys exactly.
        charts.add(createChart(statsJsonParser, parameters, "Mean"));
        charts.add(createChart(statsJsonParser, parameters, "95th pct"));
        charts.add(createChart(statsJsonParser, parameters, "99th pct"));

        return render(charts);
    }

    private String render(List<Chart> charts) {
        Context context = new Context();

        context.setVariable("charts", charts);

        return createTemplateEngine().process("index", context);
    }

    private Chart createChart(StatsJsonParser statsJsonParser, List<String> parameters, String dataAttributeName) {
        // Maps each label to its file's name-to-value map, in argument order; a repeated label
        // keeps its first map, although its file is still parsed.
        Map<String, Map<String, String>> pairs = createPairs(parameters)
            .stream().collect(Collectors.toMap(e -> e[0], e -> createNameValuePairs(statsJsonParser, e[1], dataAttributeName), (e1, e2) -> e1, LinkedHashMap::new));

        List<DataTableRow> rows = new ArrayList<>();

        // Example: run1 on a.json with Global and login, and run2 on b.json with Global and
        // search, give header [Name, run1, run2] and rows Global [a, b], login [a, null], search
        // [null, b].
        for (String name: collectDataNames(pairs.values()))
            rows.add(new DataTableRow(name, getValues(name, pairs.values())));

        return new Chart(dataAttributeName, getHeader(pairs.keySet()), rows);
    }

    private List<String> getHeader(Set<String> keySet) {
        LinkedList<String> headers = new LinkedList<>();
        headers.add("Name");
        headers.addAll(keySet);

        return headers;
    }

    /**
     * Gives one value per label column, in label order, with null where that file has no entry of
     * this name.
     */
    private List<String> getValues(String valuePairKey, Collection<Map<String, String>> values) {
        LinkedList<String> allValues = new LinkedList<>();
        for (Map<String, String> pairValue: values) {
            allValues.add( pairValue.get(valuePairKey) );
        }
        return allValues;
    }

    private List<String> collectDataNames(Collection<Map<String, String>> values) {
        // Keeps the order in which request names first appear across the files and drops
        // duplicates.
        LinkedHashSet<String> rows = new LinkedHashSet<>();
        for (Map<String, String> names: values) {
            rows.addAll(names.keySet());
        }
        return new ArrayList<>(rows);
    }

    private List<String[]> createPairs(List<String> parameters) {
        List<String[]> pairs = new ArrayList<>();
        // Parameters must alternate label and path; with an odd count the final get(i + 1) throws
        // IndexOutOfBoundsException.
        for (int i=0; i<parameters.size(); i+=2) {
            pairs.add( new String[]{parameters.get(i), parameters.get(i + 1)} );
        }
        return pairs;
    }

    private LinkedHashMap<String, String> createNameValuePairs(StatsJsonParser statsJsonParser, String pathname, String valueCol) {
        try {
            // Within one file, a repeated request name keeps its first value.
            return statsJsonParser.parser(new File(pathname))
                .stream().collect(Collectors.toMap(d -> d.getCol("Name"), d -> d.getCol(valueCol), (e1, e2) -> e1, LinkedHashMap::new));
        } catch (Exception e) {
            // The checked parse failure is wrapped as unchecked because this runs inside the toMap
            // value lambda, which cannot throw checked exceptions.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    private TemplateEngine createTemplateEngine() {
        TemplateEngine templateEngine = new TemplateEngine();
        templateEngine.setTemplateResolver(createClassLoaderTemplateResolver());
        return templateEngine;
    }

    /**
     * Prefix, template name and suffix combine into /templates/index.html, looked up through the
     * class loader and read as UTF-8 in HTML mode.
     */
    private ClassLoaderTemplateResolver createClassLoaderTemplateResolver() {
        ClassLoaderTemplateResolver resolver = new ClassLoaderTemplateResolver();
        resolver.setTemplateMode(TemplateMode.HTML);
        resolver.setCharacterEncoding("UTF-8");
        resolver.setPrefix("/templates/");
        resolver.setSuffix(".html");
        return resolver;
    }

    /**
     * Data the template reads through these getters: the metric title, the header cells and the
     * data rows.
     */
    class Chart {
        private String title;
        private List<String> headers;
        private List<DataTableRow> rows;

        public Chart(String title, List<String> headers, List<DataTableRow> rows) {
            this.title = title;
            this.headers = headers;
            this.rows = rows;
        }

        public String getTitle() {
            return title;
        }

        public List<String> getHeaders() {
            return headers;
        }

        public List<DataTableRow> getRows() {
            return rows;
        }
    }

    class DataTableRow {
        private String name;
        private List<String> values;

        public DataTableRow(String name, List<String> values) {
            this.name = name;
            this.values = values;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public List<String> getValues() {
            return values;
        }
    }

}
