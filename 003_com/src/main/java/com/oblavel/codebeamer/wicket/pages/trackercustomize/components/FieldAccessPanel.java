/*
 * Shows a role-by-permission table for a tracker field: a header row with one name per role, a row
 * of read checkboxes and an edit row of write checkboxes. Each checkbox is bound through a small
 * model to the FieldAccessModel held as this panel's default model. The role list comes from
 * rolesModel, and the repeaters are rebuilt on every render, so changed roles appear on the next
 * render. Header checkboxes set read or edit permission for all roles at once, and every checkbox
 * change ends in onPermissionChange, which re-renders the whole table by Ajax. setModel must be
 * called before the panel renders, because the default model starts empty and the checkboxes read
 * permissions from it.
 */
package com.oblavel.codebeamer.wicket.pages.trackercustomize.components;

import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.components.fieldeditor.IFieldEditorModel;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.components.fieldeditor.components.HideWhenFieldNotEditable;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.model.FieldAccessModel;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.model.TrackerRolesModel;

import java.util.List;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.form.AjaxCheckBox;
import org.apache.wicket.behavior.SimpleAttributeModifier;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

/**
 * FieldAccessPanel - shows a table with permissions
 * 
 */
public class FieldAccessPanel extends Panel {

	// hides the edit row when the field is not editable
	private HideWhenFieldNotEditable hideWhenFieldNotEditable;

	/**
	 * Outputs its markup id so Ajax can replace it; the edit row lives inside it and is refreshed
	 * with it.
	 */
	private WebMarkupContainer fieldAccessTable;
	private WebMarkupContainer editRow;

	/**
	 * Holds only the last value clicked in the read header checkbox; nothing recomputes it from
	 * the per-role permissions.
	 */
	final Model<Boolean> changeAllReadPermissionsModel = new Model<Boolean>(false);

	final Model<Boolean> changeAllWritePermissionsModel = new Model<Boolean>(false);

	private IModel<? extends List<RoleDto>> rolesModel;
	
	public FieldAccessPanel(String id, IModel<? extends List<RoleDto>> rolesModel, final IModel<IFieldEditorModel> fieldEditorModel) {
		// Starts with an empty model; setModel supplies the FieldAccessModel later.
		super(id, new Model());
		this.rolesModel = rolesModel;
		hideWhenFieldNotEditable = new HideWhenFieldNotEditable(fieldEditorModel);

		add(fieldAccessTable = new WebMarkupContainer("fieldAccessTable"));
		fieldAccessTable.setOutputMarkupId(true);

		// setup the top checkbox setting the read permission of all roles
		AjaxCheckBox chkReverseAllReadPermissions = new AjaxCheckBox("changeAllReadPermissions", changeAllReadPermissionsModel ) {

			@Override
			protected void onUpdate(AjaxRequestTarget target) {
				// Applies the header value to every role currently in rolesModel; for example,
				// checking it gives all listed roles READ.
				FieldAccessPanel.this.getModel().setAllRolesPermission(getRoles(), FieldAccessModel.Permission.READ, changeAllReadPermissionsModel.getObject());
				onPermissionChange(target);
			}
		};
		fieldAccessTable.add(chkReverseAllReadPermissions);

		// setup the edit row 
		editRow  = new WebMarkupContainer("editRow");
		fieldAccessTable.add(editRow);
		
		AjaxCheckBox chkReverseAllWritePermissions = new AjaxCheckBox("changeAllWritePermissions", changeAllWritePermissionsModel) {

			@Override
			protected void onUpdate(AjaxRequestTarget target) {
				// Same as the read header, but for EDIT on every listed role.
				FieldAccessPanel.this.getModel().setAllRolesPermission(getRoles(), FieldAccessModel.Permission.EDIT, changeAllWritePermissionsModel.getObject());
				onPermissionChange(target);
			}
		};
		editRow.add(chkReverseAllWritePermissions);
	}
	
	/**
	 * sets the model of this panel
	 * @param model
	 */
	public void setModel(FieldAccessModel model) {
		setDefaultModelObject(model);
	}
	
	private FieldAccessModel getModel() {
		return (FieldAccessModel)getDefaultModelObject();
	}

	private List<RoleDto> getRoles() {
		return (List<RoleDto>) rolesModel.getObject();
	}

	@Override
	protected void onBeforeRender() {
		
		// The edit row, including its all-write checkbox, is hidden when the field is not
		// editable.
		editRow.setVisible(hideWhenFieldNotEditable.isVisible());
		
		// The roles are read once per render and shared by all three repeaters, so the header,
		// read and write columns line up, and addOrReplace swaps in fresh repeaters each time.
		List<RoleDto> roles = getRoles();
		
		// setup the list of roles
		fieldAccessTable.addOrReplace( new ListView<RoleDto>("rolesHeaderRepeater", roles) {

			@Override
			protected void populateItem(ListItem<RoleDto> item) {
				item.add(new Label("roleName", item.getModelObject().getName()));
			}

		});

		// setup the list of role checkboxes
		fieldAccessTable.addOrReplace( new ListView<RoleDto>("readPermissionsRepeater", roles) {

			@Override
			protected void populateItem(ListItem<RoleDto> item) {
				RoleDto role = item.getModelObject();
				item.add(new AjaxCheckboxForPermissions("readPermission", role, FieldAccessModel.Permission.READ));
			}

		});

		// setup the list of role checkboxes
		editRow.addOrReplace( new ListView<RoleDto>("writePermissionsRepeater", roles) {

			@Override
			protected void populateItem(ListItem<RoleDto> item) {
				RoleDto role = item.getModelObject();
				item.add(new AjaxCheckboxForPermissions("writePermission", role, FieldAccessModel.Permission.EDIT));
			}

		});
		
		// Called last so the repeaters added above take part in this render.
		super.onBeforeRender();
	}
	
	class AjaxCheckboxForPermissions extends AjaxCheckBox {

		public AjaxCheckboxForPermissions(String id, RoleDto role, FieldAccessModel.Permission perm) {
			super(id);
			setModel(createModel(role, perm));
			// The title uses the string forms of the role and the permission.
			String title = String.format("If '%s' can %s this field", role, perm);
			add(new SimpleAttributeModifier("title", title));
		}

		private IModel<Boolean> createModel(final RoleDto role, final FieldAccessModel.Permission perm) {
			IModel<Boolean> model = new IModel<Boolean> () {

				public Boolean getObject() {
					// The state is read from and written to the FieldAccessModel on each access,
					// so the checkbox keeps no copy of it.
					return FieldAccessPanel.this.getModel().hasPermission(role, perm);
				}

				public void setObject(Boolean object) {
					FieldAccessPanel.this.getModel().setPermission(role, perm, object);
				}

				public void detach() {
				}
				
			};
			return model;
		}

		protected void onUpdate(AjaxRequestTarget target) {
			onPermissionChange(target);
		}
	}

	/**
	 * @param target
	 */
	protected void onPermissionChange(AjaxRequestTarget target) {
		// Subclasses may override this to refresh more; the default re-renders only the table.
		target.addComponent(fieldAccessTable);
	}
	
	/**
	 * convenience panel taking the roles of the edited field's tracker
	 */
	public static class FieldAccessPanelForIFieldEditorModel extends FieldAccessPanel {
		public FieldAccessPanelForIFieldEditorModel(String id, final IModel<IFieldEditorModel> model) {
			super(
					id, 
					new TrackerRolesModel(new Model<Integer>() {
						@Override
						public Integer getObject() {
							// The tracker id is taken from the edited field each time this model
							// is read, so selecting another field in the same editor model gives
							// that field's tracker.
							return model.getObject().getField().getTrackerId();
						};} 
					),
					model);
		}
	}
}
