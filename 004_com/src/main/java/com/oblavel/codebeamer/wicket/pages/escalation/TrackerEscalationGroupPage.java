/*
 * Builds a Wicket page for editing a tracker's escalation rules, backed by a
 * TrackerEscalationEditModel kept as the page's default model. The constructor reads tracker_id
 * and viewId, loads the rules, appends blank rules and builds a form holding one reusable ListView
 * row per rule. Each row binds its widgets directly to a rule DTO through property or custom
 * models, and changing a row's anchor submits the form by Ajax and re-renders the field choice,
 * which AnchorSelectableFields filters. The add/save button runs Validator, which attaches errors
 * to the row components found through findListItemForRule. Only when no component has an error
 * does it save and close the popup.
 */
package com.oblavel.codebeamer.wicket.pages.escalation;

import com.oblavel.codebeamer.controller.support.Translations;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationRuleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationRuleDto.Anchor;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerStatusOptionDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemCompiledExpressionDto;
import com.oblavel.codebeamer.taglib.tagwrappers.bugs.UserSelectorWrapper;
import com.oblavel.codebeamer.ui.view.table.TrackerItemEscalationDecorator;
import com.oblavel.codebeamer.utils.URLCoder;
import com.oblavel.codebeamer.wicket.components.AddCSSClassBehavior;
import com.oblavel.codebeamer.wicket.components.ExecuteJavascriptBehavior;
import com.oblavel.codebeamer.wicket.components.jsp.UserSelector;
import com.oblavel.codebeamer.wicket.layout.MasterLayout;
import com.oblavel.codebeamer.wicket.pages.escalation.model.FieldsListModel;
import com.oblavel.codebeamer.wicket.pages.escalation.model.ReferenceConverterModel;
import com.oblavel.codebeamer.wicket.pages.escalation.model.StatusesModel;
import com.oblavel.codebeamer.wicket.pages.escalation.model.TrackerEscalationEditModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.wicket.Component;
import org.apache.wicket.PageParameters;
import org.apache.wicket.ResourceReference;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormSubmitBehavior;
import org.apache.wicket.ajax.markup.html.form.AjaxSubmitLink;
import org.apache.wicket.behavior.AbstractBehavior;
import org.apache.wicket.behavior.IBehavior;
import org.apache.wicket.behavior.SimpleAttributeModifier;
import org.apache.wicket.feedback.FeedbackMessage;
import org.apache.wicket.feedback.IFeedbackMessageFilter;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.CheckBox;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.FormComponent;
import org.apache.wicket.markup.html.form.IChoiceRenderer;
import org.apache.wicket.markup.html.form.SubmitLink;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.image.Image;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.model.util.ListModel;
import org.apache.wicket.spring.injection.annot.SpringBean;

/**
 * Page to configure Tracker escalation-rules
 */
public class TrackerEscalationGroupPage extends MasterLayout {
	private static final Logger logger = Logger.getLogger(TrackerEscalationGroupPage.class);

	/**
	 * Used only in the constructor, to load the tracker for the current user.
	 */
	@SpringBean
	private TrackerManager trackerManager;

	/**
	 * Used only by Validator, which loads the tracker's basic layout to compile offsets and look
	 * up fields.
	 */
	@SpringBean
	private TrackerLayoutDao trackerLayoutDao;

	/**
	 * Loaded in the constructor before any row is built, because rows pass its id to the user
	 * selector and Validator passes it to the layout lookup.
	 */
	private TrackerDto tracker;

	/**
	 * Shared by every row: its list is the option source for the field choices and also the lookup
	 * table for each row's selected field id.
	 */
	private FieldsListModel fieldsListModel;

	/**
	 * Shared status list used as both options and lookup table by every row's status choice.
	 */
	private StatusesModel statusesModel;
	/**
	 * Kept as a field because each anchor's Ajax behavior submits this whole form, and the save
	 * button checks it for errors after validation.
	 */
	private Form form;

	/**
	 * Re-rendered as a whole by the Ajax remove-rule link, since a removal shifts every row after
	 * it.
	 */
	private WebMarkupContainer rulesTable;

	/**
	 * Kept so the remove and add-more actions can drop rows and findListItemForRule can search the
	 * rows.
	 */
	private ListView<TrackerItemEscalationRuleDto> rulesListView;
	
	public TrackerEscalationGroupPage(final PageParameters params) {
		TrackerEscalationEditModel model = createModel();
		inject(model);
		// The model must be set as the page's default model before anything calls
		// getEscalationEditModel, which reads it back from there on every request.
		setDefaultModel(Model.of(model));
		
		// getAsInteger yields null when the parameter is absent, so viewId may be null here.
		Integer viewId = params.getAsInteger("viewId");
		model.setTrackerId(params.getAsInteger("tracker_id"));
		this.tracker = trackerManager.findById(getUser(), model.getTrackerId());

		model.loadRules(viewId);

		// Add empty rules to fill in
		getEscalationEditModel().addEmptyRules();		
		
		// Both option models are built from the tracker id, so they must be created after
		// setTrackerId above.
		this.fieldsListModel = new FieldsListModel(model.getTrackerId());
		inject(this.fieldsListModel);
		this.statusesModel = new StatusesModel(model.getTrackerId());
		inject(this.statusesModel);		
		
		this.form = new Form("form");
		getBody().add(form);

		Button addEdit = createAddEditButton();
		form.add(addEdit);
		form.add(createAddMorebutton());
		
		rulesTable = new WebMarkupContainer("rulesTable");
		rulesTable.setOutputMarkupId(true); //needed by the ajax remove-rule link

		form.add(rulesTable);
		rulesTable.add(createRulesList());
		createEditViewLink(form);
	}	
	
	protected TrackerEscalationEditModel  createModel() {
		return new TrackerEscalationEditModel();
	}
	
	/**
	 * A SubmitLink on the form, so the form is submitted before the redirect runs.
	 */
	private void createEditViewLink(Form parent) {
		SubmitLink editViewLink = new SubmitLink("editViewLink", parent) {
			@Override
			public void onSubmit() {
				redirectToEditTrackerView(false);
			}

		};
		parent.add(editViewLink);
	}
	
	/**
	 * With newLink false, a view must already be selected; otherwise a global error is shown and
	 * no redirect happens. For tracker 5 and view 7 the URL starts
	 * "/proj/tracker/editTrackerView.do?tracker_id=5&overrideDecoration=popup&view_id=7", followed
	 * by the referrer.
	 */
	protected void redirectToEditTrackerView(boolean newLink) {
		TrackerEscalationEditModel model = getEscalationEditModel();

		if (!newLink && model.getViewId() == null) {
			getGlobalMessages().error("tracker.escalation.config.warning.select.a.view");
			return;
		}
		
		String url = "/proj/tracker/editTrackerView.do?tracker_id=" + model.getTrackerId();
		url += "&overrideDecoration=popup";

		if (!newLink) {
			url += "&view_id=" + model.getViewId();
		}
		// The referrer is URL-encoded so that its own query string does not split into parameters
		// of this URL.
		url += "&referrer=" + URLCoder.encode(getReferrerUrl(this));
		redirectToLegacyURL(url);
	}
	
	private Component createRulesList() {
		// getObject asks the edit model for its rules on every call, so added or removed rules
		// show up without replacing this model.
		IModel<List<TrackerItemEscalationRuleDto>> rulesModel = new ListModel<TrackerItemEscalationRuleDto>() {
			@Override
			public List<TrackerItemEscalationRuleDto> getObject() {
				return getEscalationEditModel().getRules();
			}
		};
		
		this.rulesListView = new ListView<TrackerItemEscalationRuleDto>("rules", rulesModel) {
			@Override
			protected void populateItem(final ListItem<TrackerItemEscalationRuleDto> item) {
				final TrackerItemEscalationRuleDto rule = item.getModelObject();
				// The AFTER_LAST_ESCALATION rule gets a different row: no remove link and no
				// anchor or field choice, but a checkbox and fixed anchor text instead.
				boolean afterLastEscalationRule = Anchor.AFTER_LAST_ESCALATION.equals(rule.getAnchor());

				WebMarkupContainer rulesRow = new WebMarkupContainer("rulesRow");
				item.add(rulesRow);

				// Rows alternate by index: index 0 is "even", 1 is "odd", 2 is "even" again.
				String cssClass = (item.getIndex() % 2) == 0 ? "even" : "odd";
				SimpleAttributeModifier cssClassBehavior = new SimpleAttributeModifier("class", cssClass);
				rulesRow.add(cssClassBehavior);
				
				// The feedback row shares the rule row's CSS class, so its messages sit visually
				// with that rule.
				Component feedbackRow = createFeedbackPanel("feedbackRow", rule);
				feedbackRow.add(cssClassBehavior);
				item.add(feedbackRow);

				rulesRow.add(createRemoveRuleLink("removeRuleLink",rule, afterLastEscalationRule));
				
				rulesRow.add(new Label("level", new PropertyModel(rule, "level")));
				// The offset is free text. Validator compiles and evaluates it later, so no
				// converter or validator is attached here.
				rulesRow.add(new TextField("offset", new PropertyModel(rule, "offset")));
				rulesRow.add(createUnits("units", rule));

				DropDownChoice fieldsChoice;
				// The field choice is kept in a variable because bindAnchorAndFieldChoices below
				// needs it.
				rulesRow.add(fieldsChoice=createFields("fields",rule, afterLastEscalationRule));
				// Unlike the other builders, createAnchors adds the anchor choice and its
				// companion components to rulesRow itself.
				DropDownChoice anchorsChoice = createAnchors(rulesRow , "anchors",rule, afterLastEscalationRule);
				rulesRow.add(createStatuses("statuses", rule));

				// Each checkbox toggles one bit of the rule's audience mask. With 2, 4 and 8 being
				// distinct bits, checking notifySubmitter and notifySupervisors gives 2|8 = 10.
				rulesRow.add(createAudienceCheckbox("notifySubmitter",   rule, 2));
				rulesRow.add(createAudienceCheckbox("notifyAssignees",   rule, 4));
				rulesRow.add(createAudienceCheckbox("notifySupervisors", rule, 8));
				// The user selector keeps bit 16 of the same audience mask in step with the
				// listener list.
				rulesRow.add(createUserSelector("userSelector", rule));
				rulesRow.add(createOnlyMembers("onlyMembers", rule));

				// This must run after both choices exist, because it wires one to the other.
				bindAnchorAndFieldChoices(anchorsChoice, fieldsChoice,rule);
			}

			// Links a row's anchor choice to its field choice, so that picking an anchor
			// re-renders the field list filtered for that anchor.
			private void bindAnchorAndFieldChoices(final DropDownChoice anchorsChoice, final DropDownChoice fieldsChoice,
					final TrackerItemEscalationRuleDto rule) {
				// Render a placeholder so the fields-choice can be re-rendered via ajax
				fieldsChoice.setOutputMarkupPlaceholderTag(true);

				// Disable field selection, if no anchor selected
				fieldsChoice.add(new AbstractBehavior() {
					@Override
					public void onComponentTag(Component component, ComponentTag tag) {
						// The check runs at render time, so after the Ajax re-render it reflects
						// the anchor that was just submitted.
						if (rule.getAnchor() == null) {
							logger.debug("Disabling fields-choice, because the rule contains no anchor!");
							tag.getAttributes().put("disabled", "true");
						}
					}
				});
				
				// Hook onChange event for the anchor 
				anchorsChoice.add(new AjaxFormSubmitBehavior(form, "onchange") {
					@Override
					protected void onSubmit(AjaxRequestTarget target) {
						logger.debug("Anchors choice changed, value=" + anchorsChoice.getValue() + ", anchor=" + anchorsChoice.getDefaultModelObject());
						target.addComponent(fieldsChoice);
					}

					@Override
					protected void onError(AjaxRequestTarget target) {
						logger.debug("Anchors choice changed, but form data is invalid. Value=" + anchorsChoice.getValue() + ", anchor=" + anchorsChoice.getDefaultModelObject());
					}
				});
			}

			// This is an Ajax submit link, so the other rows' input is applied before the rule is
			// removed. Because rows are reused, removeAll is needed to make the ListView rebuild
			// every row from the remaining rules; the container is then re-rendered.
			private Component createRemoveRuleLink(String id,final TrackerItemEscalationRuleDto rule, boolean afterLastEscalationRule) {
				WebMarkupContainer removeRuleLink = new AjaxSubmitLink (id) {
					@Override
					protected void onSubmit(AjaxRequestTarget target, final Form<?> _form) {
						getEscalationEditModel().removeRule(rule);
						rulesListView.removeAll();
						target.addComponent(rulesTable);
					}					
				};
				// Hiding the link keeps the AFTER_LAST_ESCALATION rule from being removed.
				removeRuleLink.setVisible(!afterLastEscalationRule);
				
				Image removeRuleImage = new Image("removeRuleImage", new ResourceReference("images/edittrash.gif"));
				removeRuleLink.add(removeRuleImage);
				return removeRuleLink;
			}

			// The filter accepts a message only if its reporter sits inside the ListItem whose
			// model object equals this rule. visitParents returns TRUE at such an item and
			// otherwise a non-TRUE value, which Boolean.TRUE.equals turns into false. Messages
			// with no reporter are never shown here.
			private Component createFeedbackPanel(String id, final TrackerItemEscalationRuleDto rule) {
				WebMarkupContainer feedbackRow = new WebMarkupContainer(id);
				
				IFeedbackMessageFilter filter = new IFeedbackMessageFilter() {
					@Override
					public boolean accept(FeedbackMessage message) {
						if (message.getReporter() != null) {
							Boolean childOfSameRow =(Boolean) message.getReporter().visitParents(ListItem.class,new IVisitor() {
								@Override
								public Object component(Component component) {
									if (component instanceof ListItem) {
										ListItem li = (ListItem) component;
										if (rule.equals(li.getModelObject())) {
											return Boolean.TRUE;
										}										
									}
									return CONTINUE_TRAVERSAL;
								}
							});
							return Boolean.TRUE.equals(childOfSameRow);
						}
						return false;
					}
				};
				
				FeedbackPanel feedbackForRow =  new FeedbackPanel("feedbackForRow", filter) {
					@Override
					public boolean isVisible() {
						// The panel is hidden when the filter accepts no message, so rules without
						// errors show no feedback row content.
						return anyMessage();
					}					
				};
				feedbackRow.add(feedbackForRow);
				
				return feedbackRow;
			}
			

			private Component createUserSelector(String id, final TrackerItemEscalationRuleDto rule) {
				// getObject returns a fresh ArrayList copy of the listeners, or null when there
				// are none. ReferenceConverterModel wraps this to give the String model that
				// UserSelector takes.
				IModel<ArrayList<? extends IdentifiableDto>> subModel = new Model<ArrayList<? extends IdentifiableDto>>() {
					@Override
					public ArrayList<? extends IdentifiableDto> getObject() {
						if (rule != null && rule.getListeners() != null) {
							return new ArrayList(rule.getListeners());
						}
						return null;
					}

					@Override
					public void setObject(ArrayList<? extends IdentifiableDto> listeners) {
						// Setting listeners also sets bit 16 of the audience when the list is
						// non-empty, and clears it when the list is null or empty.
						rule.setListeners((List) listeners);
						AudienceFlagModel notifyOthers = new AudienceFlagModel(rule, 16);
						notifyOthers.setObject(listeners != null && !listeners.isEmpty());
					}
				};
				IModel<String> listenerRefResolver = new ReferenceConverterModel(subModel);
				UserSelector userSelector = new UserSelector(id, listenerRefResolver);
				UserSelectorWrapper attrs = userSelector.getAttributes();
				// Several selections are allowed, roles may be chosen, and choices are limited to
				// users and roles with permissions on this tracker.
				attrs.singleSelect = Boolean.FALSE;
				attrs.allowRoleSelection = Boolean.TRUE;
				attrs.onlyUsersAndRolesWithPermissionsOnTracker = Boolean.TRUE;
				attrs.tracker_id = tracker.getId();

				attrs.title = getMessage("tracker.escalation.config.select.others", null, new Object[] {"Select other user or roles to notify"});
				return userSelector;
			}
			
			private Component createUnits(String id, final TrackerItemEscalationRuleDto rule) {
				// The unit options are recomputed on each getObject, as the ids of the decorator's
				// units with SECONDS removed.
				ListModel<Integer> unitsModel = new ListModel<Integer>() {
					@Override
					public List<Integer> getObject() {
						List<Integer> unitIds = PersistenceUtils.grabIds(TrackerItemEscalationDecorator.getUnits());
						// seconds are not offered as unit
						unitIds.remove(TrackerItemEscalationRuleDto.SECONDS);
						return unitIds;
					}
				};
			
				IChoiceRenderer<Integer> renderer = new IChoiceRenderer<Integer>() {
					// Each call builds an id-to-unit lookup from the decorator's units and
					// translates the match. A null choice renders as null.
					public Object getDisplayValue(Integer object) {
						if (object==null) {
							return null;
						}
						Collection<NamedDto> units = TrackerItemEscalationDecorator.getUnits();
						Map<Integer, NamedDto> lookup = PersistenceUtils.createLookupMap(units);
						NamedDto unit = lookup.get(object);
						return Translations.translateUnit(unit, getSimpleMessageResolver());
					}
			
					public String getIdValue(Integer object, int index) {
						return String.valueOf(object);
					}
				};
				
				IModel<Integer> unitModel = new PropertyModel(rule, "unit");
				DropDownChoice<Integer> unitChoices = new DropDownChoice(id, unitModel, unitsModel, renderer);
				// A null unit is selectable here. Validator then reports the missing unit instead
				// of the form rejecting it.
				unitChoices.setNullValid(true);
				return unitChoices;
			}			

			// Adds three components to the row: the anchor choice for ordinary rules, or the
			// enable checkbox and fixed anchor text for the AFTER_LAST_ESCALATION rule. The
			// visibility flags ensure only one of these forms is shown.
			private DropDownChoice createAnchors(WebMarkupContainer parent , String id,final TrackerItemEscalationRuleDto rule, boolean afterLastEscalationRule) {
				IChoiceRenderer<Anchor> renderer = new IChoiceRenderer<Anchor>() {
					public Object getDisplayValue(Anchor object) {
						return Translations.translateAnchor(object, getSimpleMessageResolver());
					}
			
					public String getIdValue(Anchor object, int index) {
						return object.name();
					}
				};
				PropertyModel<Anchor> anchorModel = new PropertyModel(rule, "anchor");

				// AFTER_LAST_ESCALATION is removed from the options, so an ordinary row can never
				// be switched to that anchor.
				List<Anchor> anchors = new ArrayList<Anchor>(Arrays.asList(Anchor.values()));
				anchors.remove(Anchor.AFTER_LAST_ESCALATION);
				IModel<List<Anchor>> anchorsModel = new ListModel(anchors);
				
				DropDownChoice anchorsChoice = new DropDownChoice(id, anchorModel, anchorsModel, renderer);
				// The markup id is taken from the rule level, e.g. level 3 gives
				// "anchor-for-rule-level-3", so each row's anchor has a predictable DOM id.
				anchorsChoice.setMarkupId("anchor-for-rule-level-"+rule.getLevel());
				anchorsChoice.setNullValid(true);
				anchorsChoice.setVisible(!afterLastEscalationRule);
				parent.add(anchorsChoice);
				
				// Bound to a page-wide flag on the edit model, not to the rule. When this flag is
				// false, Validator skips the AFTER_LAST_ESCALATION rule entirely.
				CheckBox afterLastEscalationEnabled = new CheckBox("afterLastEscalationEnabled", new PropertyModel(getEscalationEditModel(), "afterLastEscalationRuleEnabled"));
				afterLastEscalationEnabled.setOutputMarkupId(true);
				afterLastEscalationEnabled.setVisible(afterLastEscalationRule);
				parent.add(afterLastEscalationEnabled);
				
				if (afterLastEscalationEnabled.isVisible()) {
					// The script receives the checkbox's DOM element by id and runs on DOM ready;
					// the setOutputMarkupId call above ensures that id is rendered.
					String js = String.format("updateAfterLastEscalationEnabled(document.getElementById('%s'));", afterLastEscalationEnabled.getMarkupId());
					ExecuteJavascriptBehavior execjs = new ExecuteJavascriptBehavior(js);
					execjs.setExecuteOnDomReady(true);
					afterLastEscalationEnabled.add(execjs);
				}
				parent.add(new WebMarkupContainer("afterLastEscalationAnchorText").setVisible(afterLastEscalationRule));
				return anchorsChoice;
			}

			// The selected-value model maps between rule.fieldId and a TrackerLayoutLabelDto.
			// Reading it rebuilds a lookup from fieldsListModel and yields null if the id is unset
			// or not found, and writing it stores only the id.
			private DropDownChoice createFields(String id,final TrackerItemEscalationRuleDto rule,
					boolean afterLastEscalationRule) {
				IChoiceRenderer<TrackerLayoutLabelDto> renderer = new IChoiceRenderer<TrackerLayoutLabelDto>() {
					public Object getDisplayValue(TrackerLayoutLabelDto object) {
						String translatedName = Translations.translateFieldLabel(object,getSimpleMessageResolver());
						return translatedName;
					}

					public String getIdValue(TrackerLayoutLabelDto object, int index) {
						return String.valueOf(object.getId());
					}					
				};
				
				IModel<TrackerLayoutLabelDto> model = new Model<TrackerLayoutLabelDto>() {
					@Override
					public TrackerLayoutLabelDto getObject() {
						if (rule.getFieldId() == null) {
							return null;
						}
						Map<Integer, TrackerLayoutLabelDto> indexed = PersistenceUtils.createLookupMap((Collection) fieldsListModel.getObject());
						return indexed.get(rule.getFieldId());
					}

					@Override
					public void setObject(TrackerLayoutLabelDto object) {
						rule.setFieldId(object == null ? null : object.getId());
					}					
				};

				// The field list is fetched once here, but AnchorSelectableFields filters it again
				// on every read using the rule's current anchor. This is why the options change
				// after an Ajax anchor change.
				final ListModel<TrackerLayoutLabelDto> selectableFields = new AnchorSelectableFields((List) fieldsListModel.getObject(), new Model<Anchor>() {
					@Override
					public Anchor getObject() {
						return rule.getAnchor();
					}
				});
				DropDownChoice<TrackerLayoutLabelDto> fieldsChoice = new DropDownChoice(id,model, selectableFields,renderer);
				fieldsChoice.setNullValid(true);
				fieldsChoice.setVisible(!afterLastEscalationRule);
				return fieldsChoice;
			}
			
			
			// Works like createFields: the choice stores only the status id on the rule and looks
			// the option back up in statusesModel on each read.
			private Component createStatuses(String id,final TrackerItemEscalationRuleDto rule) {
				IChoiceRenderer<TrackerStatusOptionDto> renderer = new IChoiceRenderer<TrackerStatusOptionDto>() {
					public Object getDisplayValue(TrackerStatusOptionDto object) {
						String translatedName = Translations.translateChoiceLabel(object,
								getSimpleMessageResolver());
						return translatedName;
					}
			
					public String getIdValue(TrackerStatusOptionDto object, int index) {
						return String.valueOf(object.getId());
					}
				};
				
				IModel<TrackerStatusOptionDto> model = new Model<TrackerStatusOptionDto>() {
					@Override
					public TrackerStatusOptionDto getObject() {
						if (rule.getStatusId() == null) {
							return null;
						}
						List<TrackerStatusOptionDto> statuses = (List) statusesModel.getObject();
						return (TrackerStatusOptionDto) PersistenceUtils.createLookupMap(statuses).get(rule.getStatusId());
					}

					@Override
					public void setObject(TrackerStatusOptionDto object) {
						rule.setStatusId(object == null ? null : object.getId());
					}					
				};
				DropDownChoice<TrackerStatusOptionDto> statusChoices = new DropDownChoice(id,model,statusesModel,renderer);
				statusChoices.setNullValid(true);
				return statusChoices;
			}			
			// Exposes one bit of a rule's audience mask as a checkbox value. A null audience
			// counts as 0 and a null value is ignored. Example: with audience 6 (2|4), unchecking
			// flag 4 gives 6 & ~4 = 2, and then checking flag 8 gives 2|8 = 10.
			class AudienceFlagModel extends Model<Boolean> {
				private TrackerItemEscalationRuleDto rule;
				private int audienceFlag;

				public AudienceFlagModel(TrackerItemEscalationRuleDto rule, int audienceFlag) {
					this.rule = rule;
					this.audienceFlag = audienceFlag;
				}

				@Override
				public Boolean getObject() {
					// A null rule reads as unchecked.
					return rule != null && rule.isAudience(audienceFlag);
				}

				@Override
				public void setObject(Boolean object) {
					if (object != null) {						
						boolean notify = object.booleanValue();						
						int audience = rule.getAudience() == null ? 0 : rule.getAudience().intValue();
						if (notify) {
							audience |= audienceFlag;
						} else {
							audience &= ~audienceFlag;
						}
						rule.setAudience(audience);
					}
				}
			};

			private Component createAudienceCheckbox(String id, TrackerItemEscalationRuleDto rule,int audienceFlag) {
				AudienceFlagModel audienceFlagModel = new AudienceFlagModel(rule, audienceFlag);
				CheckBox cb = new CheckBox(id, audienceFlagModel);
				return cb;
			}
			
			private Component createOnlyMembers(String id, TrackerItemEscalationRuleDto rule) {
				// Bound straight to the rule's onlyMembers property.
				CheckBox cb = new CheckBox(id, new PropertyModel(rule,"onlyMembers"));
				return cb;
			}
		};
		// Reused items keep each row's components, and with them the error messages Validator
		// attaches, across submits. Because of this, the remove and add-more actions must drop row
		// components explicitly.
		this.rulesListView.setReuseItems(true);
		return this.rulesListView;
	}
	
	/**
	 * Filters a fixed field list on each read. Fields in NOT_SELECTABLE_FIELD_IDS are always
	 * excluded, a null anchor yields an empty list, and otherwise only fields for which the
	 * anchor's isApplicable returns true are kept.
	 */
	static class AnchorSelectableFields extends ListModel<TrackerLayoutLabelDto> {
		private IModel<Anchor> anchorModel;

		public AnchorSelectableFields(List<TrackerLayoutLabelDto> fields, IModel<Anchor> anchorModel) {
			super(fields);
			this.anchorModel = anchorModel;
		}

		/**
		 * These field ids are never offered, whatever the anchor.
		 */
		private static final Set<Integer> NOT_SELECTABLE_FIELD_IDS = new HashSet<Integer>(Arrays.asList(
				new Integer[] { 
					Integer.valueOf(0), 
					Integer.valueOf(1),
					Integer.valueOf(6),
					Integer.valueOf(12), 
					Integer.valueOf(72),
					Integer.valueOf(73),
					Integer.valueOf(75),
					Integer.valueOf(74),
					Integer.valueOf(76),
					Integer.valueOf(77),
					Integer.valueOf(78),
					Integer.valueOf(79)}
				));
		
		@Override
		public List<TrackerLayoutLabelDto> getObject() {
			// CollectionUtils.filter removes elements in place, so it works on a copy and the
			// shared field list stays intact.
			List<TrackerLayoutLabelDto> selectable = new ArrayList<TrackerLayoutLabelDto>(super.getObject());
			CollectionUtils.filter(selectable, new Predicate() {
				public boolean evaluate(Object object) {
					TrackerLayoutLabelDto t = (TrackerLayoutLabelDto) object;
					return isSelectableField(t);
				}
			});
			return selectable;
		}

		protected boolean isSelectableField(TrackerLayoutLabelDto field) {
			if (NOT_SELECTABLE_FIELD_IDS.contains(field.getId())) {
				return false;
			}
			// The anchor is read on every check, so the result follows the rule's current anchor.
			Anchor anchor = anchorModel.getObject();
			if (anchor == null) {
				logger.debug("No field is available for an null anchor");
				return false;
			}
			boolean applicable = anchor.isApplicable(field);
			return applicable;
		}
	};

	private Button createAddEditButton() {
		// The label is chosen at each render: "button.add" while creating new rules, "button.save"
		// otherwise.
		Model<String> buttonLabel = new Model<String>() {
			@Override
			public String getObject() {
				if (getEscalationEditModel().isCreatingNew()) {
					return getSimpleMessageResolver().getMessage("button.add");
				} else {
					return getSimpleMessageResolver().getMessage("button.save");
				}
			}
		};
		Button addEdit = new Button("addEdit",buttonLabel) {
			@Override
			public void onSubmit() {
				// This runs only after Wicket's own form processing has succeeded. Any error found
				// by form.hasError therefore comes from Validator attaching messages to row
				// components.
				Validator validator = new Validator();
				validator.validate();
				if (form.hasError()) {
					getGlobalMessages().error("tracker.escalation.config.error.data.has.errors");
					return;
				} 
				try {
					//The action was valid
					TrackerEscalationEditModel model = getEscalationEditModel();
					model.save(getUser());
					
					String targetURL = "/proj/tracker/customize.do?tracker_id="+model.getTrackerId();
					// On success the popup closes toward the tracker's customize page.
					closePopup(targetURL);
				} catch (AccessRightsException ex) {
					getGlobalMessages().error("tracker.escalation.config.error.no.permissions.to.save");
				} catch (Throwable ex) {
					logger.error("Save failed.", ex);
					getGlobalMessages().error("tracker.escalation.config.error.save.failed", ex.getMessage());
				}
			}
		};
		
		return addEdit;
	}	
	
	private Component createAddMorebutton() {
		// Appends blank rules to the model. The row at the current last index is then removed, so
		// on the next render that index is populated afresh from whatever rule now sits there
		// instead of reusing its old components.
		Button button = new Button("addMore") {
			@Override
			public void onSubmit() {
				TrackerEscalationEditModel model = getEscalationEditModel();
				model.addEmptyRules();

				if (rulesListView.size() > 0) {
					// Remove the last row
					Component lastRow = rulesListView.get(rulesListView.size() - 1);
					rulesListView.remove(lastRow);
				}
			}
		};
		// Default processing is off, so this click neither validates the form nor writes its input
		// into the rules.
		button.setDefaultFormProcessing(false);
		return button;
	}
	
	@Override
	public String getPageTitle() {
		String title = getSimpleMessageResolver().getMessage("tracker.escalation.config.page.title", getEscalationEditModel().getViewName());
		return title;
	}
	@Override
	protected Model<String> getActionMenuBarContent() {
		// Escaping is turned off because the message contains a <b> tag. The view name itself is
		// HTML-escaped first, so the bold tag is the only markup.
		actionMenuBarEscapeModelStrings = false;
		return new Model<String>() {
			@Override
			public String getObject() {
				String menubarText = getSimpleMessageResolver().getMessage("tracker.escalation.config.page.title", String.format("<b>%s</b>", StringEscapeUtils.escapeHtml(getEscalationEditModel().getViewName())));
				return menubarText;
			}
		};
	}
	
	/**
	 * Checks rules in list order, skipping a disabled AFTER_LAST_ESCALATION rule and blank rules.
	 * It tracks whether an AFTER_LAST_ESCALATION rule was already seen, and reports each problem
	 * on the matching component of that rule's row.
	 */
	class Validator {
		/**
		 * A rule counts as blank when it has no offset, anchor, field or status, its audience is
		 * null or 0, and it has no listeners. The blank rows added to fill in are therefore not
		 * validated.
		 */
		private boolean isEmpty(TrackerItemEscalationRuleDto rule) {
			if (!StringUtils.isEmpty(rule.getOffset())) {
				return false;
			}
			if (rule.getAnchor() != null) {
				return false;
			}
			if (rule.getFieldId() != null ){
				return false;
			}
			if (rule.getStatusId() != null) {
				return false;
			}
			
			if (rule.getAudience() != null && rule.getAudience() != 0) {
				return false;
			}				
			if (rule.getListeners() != null && !rule.getListeners().isEmpty()) {
				return false;
			}
			return true;
		}

		//Triggers page level validation and prepare error model for failed rules.
		public void validate() {
			boolean afterLast = false;
			// An empty item serves as the subject for trial evaluation of offset expressions.
			TrackerItemDto item = new TrackerItemDto();
			TrackerLayoutDto layout = trackerLayoutDao.getBasicLayout(tracker.getId());
			TrackerEscalationEditModel model = getEscalationEditModel();
			for (TrackerItemEscalationRuleDto rule : model.getRules()) {
				logger.debug("Validating rule:"+rule);

				boolean afterLastEscalationRule = Anchor.AFTER_LAST_ESCALATION.equals(rule.getAnchor());
				if (afterLastEscalationRule && !model.isAfterLastEscalationRuleEnabled()) {
					logger.debug(Anchor.AFTER_LAST_ESCALATION +" rule is disabled, skipping validation");
					continue;
				}				
				
				if (isEmpty(rule)) {
					logger.debug("Skipping validation on empty rule.");
					continue;
				}
				
				if (afterLastEscalationRule) {
					// A second AFTER_LAST_ESCALATION rule is flagged on its anchor choice.
					if (afterLast) {
						addError(rule, "anchors", "tracker.escalation.config.validation.after.last.escalation.must.be.last", Anchor.AFTER_LAST_ESCALATION);
					} else {
						try {
							// The offset is evaluated in seconds: a result of 59 is rejected,
							// while 60 passes.
							if (rule.getOffset(layout, item, TimeUnit.SECONDS) < 60) {
								addError(rule, "offset", "tracker.escalation.config.validation.after.last.escalation.must.be.60secs", Anchor.AFTER_LAST_ESCALATION);
							}
						} catch (Throwable ex) {
							// A missing or invalid offset is reported by the offset check below.
							logger.debug("Offset of " + Anchor.AFTER_LAST_ESCALATION + " rule could not be evaluated", ex);
						}
					}
					afterLast = true;
				} else {
					// Once an AFTER_LAST_ESCALATION rule has been seen, every later ordinary rule
					// is flagged.
					if (afterLast) {
						addError(rule, "anchors", "tracker.escalation.config.validation.no.rule.after", Anchor.AFTER_LAST_ESCALATION);
					} else if (!afterLastEscalationRule) {
						if (rule.getFieldId() == null) {
							addError(rule, "fields", "tracker.escalation.config.validation.select.a.field.for.anchor");
						} else {
							// The chosen field is looked up in the basic layout and must be
							// applicable to the rule's anchor; otherwise the anchor choice gets
							// the error.
							TrackerLayoutLabelDto field = layout.getField(rule.getFieldId());
							if (!rule.getAnchor().isApplicable(field)) {
								String translatedFieldName =Translations.translateFieldLabel(field, getSimpleMessageResolver());
								String translatedAnchor =  Translations.translateAnchor(rule.getAnchor(),getSimpleMessageResolver());
								addError(rule, "anchors", "tracker.escalation.config.validation.not.compatible.field.for.anchor", translatedFieldName,translatedAnchor);
							}
						}
					}
				}

				if (StringUtils.isEmpty(rule.getOffset())) {
					addError(rule,"offset","tracker.escalation.config.validation.limit.required");
				} else {
					// The offset is compiled against the layout, the compiled form is stored on
					// the rule, and it is then evaluated once. A failure in either step is
					// reported with the exception message.
					try {
						rule.setCompiledOffset(new TrackerItemCompiledExpressionDto<Number>(layout, rule.getOffset(), Number.class));
						rule.getOffset(layout, item);
					} catch (Throwable ex) {
						addError(rule,"offset", "tracker.escalation.config.validation.limit.compile.failed" , ex.getMessage());
					}
				}
				
				if (rule.getUnit() == null) {
					addError(rule,"units","tracker.escalation.config.validation.unit.required");
				}
				
				// A rule must either set a status or notify someone. If it does neither, both the
				// status choice and the notifySubmitter checkbox get an error.
				boolean emptyAudience = (rule.getAudience() == null || rule.getAudience() == 0);
				boolean emptyStatus = rule.getStatusId() == null;
				if (emptyAudience && emptyStatus) {
					addError(rule, "statuses","tracker.escalation.config.validation.no.action.for.escalation");
					addError(rule, "notifySubmitter", "tracker.escalation.config.validation.no.receiver.for.notifications");
				}
			}
		}
		/**
		 * If no component with that id is found in the rule's row, the message is dropped. The CSS
		 * class is temporary, so the red border shows only for this render.
		 */
		private void addError(TrackerItemEscalationRuleDto rule, String field, String msgkey, Object... args) {
			FormComponent fc = findComponentFor(rule, field);
			if (fc != null) {
				String msg = getMessage(msgkey, args);
				fc.error(msg);
				fc.add(new AddCSSClassBehavior("invalidfieldBorder").setTemporary(true));
			}
		}

		/**
		 * Returns the first FormComponent with the given wicket id in the rule's row, or null when
		 * either the row or the component is not found.
		 */
		private FormComponent findComponentFor(TrackerItemEscalationRuleDto rule,final String wicketId) {
			ListItem li = findListItemForRule(rule);
			if (li == null) {
				return null;
			}
			return (FormComponent) li.visitChildren(new IVisitor<Component>() {
				@Override
				public Object component(Component component) {
					if (component instanceof FormComponent) {
						if (wicketId.equals(component.getId())) {
							return component;	
						}
					}
					return CONTINUE_TRAVERSAL;
				}
			});
		}		
	}
	
	/**
	 * Rows are matched by equals on the rule, not by index. An exception while reading a row's
	 * model object is logged, and the search moves on to the next row.
	 */
	protected ListItem findListItemForRule(final TrackerItemEscalationRuleDto rule) {
		ListItem li = (ListItem) rulesListView.visitChildren(new IVisitor<Component>() {
			@Override
			public Object component(Component component) {
				if (component instanceof ListItem) {
					ListItem listItem = (ListItem) component;									
					try {
						if (rule.equals(listItem.getModelObject())) {
							return listItem;
						}
					} catch (Throwable th) {
						logger.debug("ignored exception for " + listItem, th);
					}
				}
				return IVisitor.CONTINUE_TRAVERSAL;
			}
		});
		return li;
	}		

	@Override
	public String getModule() {
		return "tracker";
	}
	
	/**
	 * Reads back the model set as the page's default model in the constructor.
	 */
	protected TrackerEscalationEditModel getEscalationEditModel() {
		return (TrackerEscalationEditModel) getDefaultModelObject();
	}	
}
