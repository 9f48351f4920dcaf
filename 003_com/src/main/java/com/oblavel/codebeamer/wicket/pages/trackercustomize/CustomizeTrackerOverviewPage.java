/*
 * Lists a tracker's customization fields, each row showing the field label and an editor for that
 * field, plus a link back to the page this one was opened from. The customization model is taken
 * from that page, so both pages work on the same model object. Every row's editor receives the
 * same tab-index model.
 */
package com.oblavel.codebeamer.wicket.pages.trackercustomize;

import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.wicket.layout.MasterLayout;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.components.fieldeditor.FieldEditor;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.components.fieldeditor.IFieldEditorModel;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.model.AbstractFieldEditorModel;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.model.TrackerCustomizationModel;

import java.util.List;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;

public class CustomizeTrackerOverviewPage extends MasterLayout {
    private ListView fieldEditorList;

    /**
     * Starts at tab 0; this one instance goes to every FieldEditor.
     */
    private Model<Integer> selectedTabIndex = Model.of(0);

    /**
     * Constructor of the page.
     */
    public CustomizeTrackerOverviewPage(final CustomizeTrackerPage customizeTrackerPage) {
        final TrackerCustomizationModel trackerCustomizationModel = customizeTrackerPage.getModel();
        setDefaultModel(new Model(trackerCustomizationModel));

        body.add(new Link("switchToWYSYWIGLink") {
            @Override
            public void onClick() {
                // Returns to the same page instance rather than a new one, so its state is kept.
                setResponsePage(customizeTrackerPage);
            }
        });

        // The list is read from the model's "fields" property each time the list renders, so
        // changes to the fields appear on the next render.
        final PropertyModel<List<TrackerLayoutLabelDto>> fieldEditorListModel = new PropertyModel<List<TrackerLayoutLabelDto>>(trackerCustomizationModel, "fields");

        fieldEditorList = new ListView<TrackerLayoutLabelDto>("fieldEditorList", fieldEditorListModel) {
            @Override
            protected void populateItem(ListItem<TrackerLayoutLabelDto> item) {
                final TrackerLayoutLabelDto field = item.getModelObject();
                item.add(new Label("fieldName", field.getLabel()));

                // Each row builds its own editor model whose getField returns that row's field,
                // captured from the item.
                final IFieldEditorModel fieldEditorModel = new AbstractFieldEditorModel(trackerCustomizationModel) {
                    @Override
                    public TrackerLayoutLabelDto getField() {
                        return field;
                    }
                };

            FieldEditor fieldEditor = new FieldEditor("fieldEditor", new Model(fieldEditorModel), selectedTabIndex);
                item.add(fieldEditor);
            }
        };

        body.add(fieldEditorList);
    }

    @Override
    public String getPageTitle() {
        return "Tracker Customization Overview";
    }

    @Override
    public String getModule() {
        return "tracker";
    }
}
