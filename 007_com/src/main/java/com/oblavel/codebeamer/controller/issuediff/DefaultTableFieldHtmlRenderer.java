/*
 * Renders a table field of a tracker item as HTML for the diff view. A TableFieldRenderer built
 * from the user, item, layout and table field supplies the table. Its converted cell values are
 * collected row by row as strings, the column names become the header, and both go into a Velocity
 * context for the diff/tableField.vm template.
 */
package com.oblavel.codebeamer.controller.issuediff;

import com.oblavel.codebeamer.manager.trackeritems.TableFields;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.text.excel.TableFieldRenderer;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import java.util.LinkedList;
import java.util.List;

import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class DefaultTableFieldHtmlRenderer implements TableFieldHtmlRenderer {

    private final TemplateRenderer templateRenderer;
    private final ApplicationContext applicationContext;

    @Autowired
    public DefaultTableFieldHtmlRenderer(ApplicationContext applicationContext, TemplateRenderer templateRenderer) {
        this.templateRenderer = templateRenderer;
        this.applicationContext = applicationContext;
    }

    @Override
    public String render(UserDto user, TrackerItemDto item, TrackerLayoutDto layout, TrackerLayoutLabelDto tableField) {

        // Stays empty, and is returned as is, when the table has no columns, so the template is
        // never rendered for a column-less table.
        String result = "";

        // A fresh renderer is built on every call, so nothing is cached between calls.
        TableFieldRenderer tableFieldRenderer = new TableFieldRenderer(applicationContext, user, item, layout, tableField);

        TableFields.Table table = tableFieldRenderer.getTable();
        List<TableFields.Table.Column> columns = table.getTableColumns();

        List<List<String>> renderedValues = new LinkedList<>();
        List<String> columnHeaders = new LinkedList<>();

        if (columns != null && !columns.isEmpty()) {

            // Rows form the outer loop and columns the inner one, so each inner list holds one
            // cell per column in the same order as the header. For example, 2 rows and 3 columns
            // give 2 lists of 3 strings.
            for (int i = 0; i < table.getNumRows(); i++) {
                List<String> renderedValuesInSameRow = new LinkedList<>();
                for (TableFields.Table.Column column: columns) {
                    Object renderedValue = column.getConvertedValue(i);
                    // A null cell becomes an empty string, so every row keeps the full column
                    // count and stays aligned with the header.
                    renderedValuesInSameRow.add(renderedValue != null ? renderedValue.toString() : "");
                }
                renderedValues.add(renderedValuesInSameRow);
            }
            for (TableFields.Table.Column column: columns) {
                // A column whose field has no name gets an empty header, which keeps the header
                // the same length as each row.
                columnHeaders.add(column.getColumnField().getName() != null ? column.getColumnField().getName() : "");
            }

            VelocityContext context = new VelocityContext();
            // The template reads these two lists under the keys "header" and "rows".
            context.put("header", columnHeaders);
            context.put("rows", renderedValues);

             result = templateRenderer.renderTemplateOnPath("diff/tableField.vm", context, null);
        }

        return result;
    }
}
