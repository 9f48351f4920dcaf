/*
 * Renders the configuration of a reference field: a clickable description of the chosen
 * association type and a hidden input carrying its id. The panel's default model is the
 * TrackerLayoutLabelDto being edited. The description is recomputed at each render through
 * AssociationDao and EntityReferenceManager. Before each render, the link gets a temporary onclick
 * script, and both elements get markup ids built from the field id. The panel is visible only when
 * a field is present and FieldEditorConfig allows reference configuration.
 */
package com.oblavel.codebeamer.wicket.pages.trackercustomize.components.fieldeditor;

import com.oblavel.codebeamer.manager.EntityReferenceManager;
import com.oblavel.codebeamer.persistence.dao.AssociationDao;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.servlet.bugs.FieldEditorConfig;
import com.oblavel.codebeamer.wicket.CBWicketApplication;

import org.apache.log4j.Logger;
import org.apache.wicket.behavior.SimpleAttributeModifier;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.HiddenField;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.spring.injection.annot.SpringBean;

/**
 * Wrapper for a Panel implementing a Reference field's configuration elements
 * (the association type popup is opened by a javascript call when pressing the "..." link button)  
 * 
 */
public class ReferenceFieldConfiguration extends Panel {
	private static final Logger logger = Logger.getLogger(ReferenceFieldConfiguration.class);
	
	@SpringBean
	private AssociationDao associationDao;
	
	@SpringBean
	private EntityReferenceManager entityReferenceManager;
	
	/**
	 * Created at field initialisation so onBeforeRender can attach the onclick modifier and markup
	 * id to it on every render.
	 */
	private WebMarkupContainer showReferenceTypePopupLink = new WebMarkupContainer("showReferenceTypePopupLink");
	private Label assocTypeDescription;
	private TextField<Integer> assocTypeId;
	
	/**
	 * @param id id for wicket
	 * @param field model that wraps a TrackerLayoutLabelDto for which we configure the properties
	 */
	public ReferenceFieldConfiguration(String id, final IModel<TrackerLayoutLabelDto> field) {
		super(id, field);

		add(showReferenceTypePopupLink);
		// getObject is overridden so the description is looked up again on every render instead of
		// being fixed at construction time.
		assocTypeDescription = new Label("assocTypeDescription", new Model<String>() {
			@Override
			public String getObject() {
				return getAssocTypeDescription();
			}
		});	
		showReferenceTypePopupLink.add(assocTypeDescription);
		// The hidden input reads and writes assocTypeId on the field, so a submitted value is
		// stored straight onto the TrackerLayoutLabelDto.
		add(assocTypeId = new HiddenField("assocTypeId", new PropertyModel(field, "assocTypeId")));
	}
	
	private TrackerLayoutLabelDto getField() {
		return (TrackerLayoutLabelDto)getDefaultModel().getObject();
	}

	private String getAssocTypeDescription() {
		TrackerLayoutLabelDto field = getField();
		AssociationTypeDto assocType = null;
		// With no association type id, assocType stays null and that null is what describe
		// receives.
		if(getField().getAssocTypeId()!=null) {
			assocType = associationDao.getTypeById(field.getAssocTypeId());
		}
		CBWicketApplication app = CBWicketApplication.get();
		UserDto user  = app.getUser();
		String desc = entityReferenceManager.describe(user, assocType, app.getContextPath());
		if(logger.isDebugEnabled()) {
			logger.debug("Reference field's description for " + field + " is: <"+desc+">. assocTypeId="+field.getAssocTypeId());
		}
		return desc;
	}

	@Override
	public boolean isVisible() {
		if(getField()==null) 
			return false;
		FieldEditorConfig fieldConfig = new FieldEditorConfig(getField());
		return fieldConfig.isReferenceConfigAllowed;
	}

	@Override
	protected void onBeforeRender() {
		// For tracker id 12 and field id 5 this yields "showReferenceTypePopup(12,5); return
		// false;"; the return false keeps the browser from following the link.
		String onclickScript = String.format("showReferenceTypePopup(%s,%s); return false;",getField().getTrackerId(), getField().getId());
		showReferenceTypePopupLink.add(
				new SimpleAttributeModifier("onclick", onclickScript) {
					@Override
					public boolean isTemporary() {
						return true;
					}
				}
		);
		// For field id 5 the link's id becomes "label_5_associationDescription", and the hidden
		// input below gets "label_5_associationId".
		showReferenceTypePopupLink.setMarkupId(String.format("label_%s_associationDescription", getField().getId()));
		showReferenceTypePopupLink.setOutputMarkupId(true);
		
		assocTypeId.setMarkupId(String.format("label_%s_associationId", getField().getId()));
		assocTypeId.setOutputMarkupId(true);
		
		// Wicket requires the super call; it comes last so the attribute and ids are already set
		// when children are prepared for rendering.
		super.onBeforeRender();
	}
}
