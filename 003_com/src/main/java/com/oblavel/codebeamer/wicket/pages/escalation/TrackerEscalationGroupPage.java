/*
 * Builds the page for editing the escalation rules of one tracker view. The constructor loads the
 * tracker and its rules into a TrackerEscalationEditModel, which becomes the page's default model.
 * A ListView then renders one editable row per TrackerItemEscalationRuleDto, binding each widget
 * straight to that rule through property models or small adapter models, so a form submit writes
 * into the rules themselves. On save, Validator walks the rules and attaches errors to the
 * matching component in each rule's row, and only an error-free form is saved. Ajax handlers
 * remove rows or refresh the field choice, repainting through the shared rulesTable and
 * rulesListView fields.
 */
package com.oblavel.codebeamer.wicket.pages.escalation;

import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationRuleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemCompiledExpressionDto;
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

public class TrackerEscalationGroupPage extends MasterLayout {

	private static final Logger logger = Logger.getLogger(TrackerEscalationGroupPage.class);

	@SpringBean
	private TrackerManager trackerManager;
	@SpringBean
	private TrackerLayoutDao trackerLayoutDao;

	/**
	 * Loaded once in the constructor. Its id is read later by each row's user selector and by
	 * Validator to fetch the basic layout, so it must be set before any row renders.
	 */
	private TrackerDto tracker;

	/**
	 * Both models are built once and shared by every row, which reads them for field and status
	 * choices and lookups.
	 */
	private FieldsListModel fieldsListModel;
	private StatusesModel statusesModel;
	private Form form;
	private WebMarkupContainer rulesTable;
	/**
	 * Kept as a field because the remove link, the addMore button and findListItemForRule all work
	 * on the rows it has already rendered.
	 */
	private ListView<TrackerItemEscalationRuleDto> rulesListView;

	/**
	 * Order matters here: the edit model must be the page's default model before anything calls
	 * getEscalationEditModel, and the tracker id must be set before the tracker lookup and the
	 * rule load read it.
	 */
	public TrackerEscalationGroupPage(PageParameters params) {
		TrackerEscalationEditModel model = createModel();
		inject(model);
		setDefaultModel(Model.of(model));

		Integer viewId = params.getAsInteger("viewId");
		model.setTrackerId(params.getAsInteger("tracker_id"));
		// Throws or returns whatever TrackerManager yields for this user; the result is
		// dereferenced later without a null check.
		tracker = trackerManager.findById(getUser(), model.getTrackerId());
		model.loadRules(viewId);
		// The blank rows added here sit in the same list the ListView renders; Validator skips any
		// that stay empty on save.
		model.addEmptyRules();

		fieldsListModel = new FieldsListModel(model.getTrackerId());
		inject(fieldsListModel);

		statusesModel = new StatusesModel(model.getTrackerId());
		inject(statusesModel);

		form = new Form("form");
		getBody().add(form);

		Button addEdit = createAddEditButton();
		form.add(addEdit);

		form.add(createAddMorebutton());

		rulesTable = new WebMarkupContainer("rulesTable");
		rulesTable.setOutputMarkupId(true);// for ajax refresh/repaint
		form.add(rulesTable);

		// Rows are nested inside rulesTable so that an Ajax target can repaint the whole list
		// through that one container.
		rulesTable.add(createRulesList());

		createEditViewLink(form);
	}

	/**
	 * Overridable factory; the constructor injects and installs whatever model this returns.
	 */
	protected TrackerEscalationEditModel createModel() {
		return new TrackerEscalationEditModel();
	}

	private void createEditViewLink(Form parent) {
		SubmitLink editViewLink = new SubmitLink("editViewLink", parent) {

			@Override
			public void onSubmit() {
				// Runs only after normal form processing, so the posted row values are already in
				// the rules; passing false means a selected view is required.
				redirectToEditTrackerView(false);
			}
		};
		parent.add(editViewLink);
	}

	/**
	 * Builds a relative legacy URL and redirects to it. For example, tracker 5 with view 9 and
	 * newLink false gives
	 * proj/tracker/editTrackerView.do?tracker_id=5&overrideDecoration=popup&view_id=9&referrer=...,
	 * with this page's referrer URL-encoded. With newLink true the view_id part is left out and no
	 * view needs to be selected.
	 */
	protected void redirectToEditTrackerView(boolean newLink) {
		TrackerEscalationEditModel model = getEscalationEditModel();
		if (!newLink && model.getViewId() == null) {
			addGlobalMessage(2, "Please select a view to edit first!");
			return;
		}
		String url = "proj/tracker/editTrackerView.do?tracker_id=" + model.getTrackerId();
		url += "&overrideDecoration=popup";
		if (!newLink) {
			url += "&view_id=" + model.getViewId();
		}
		url += "&referrer=" + URLCoder.encode(getReferrerUrl(this));
		redirectToLegacyURL(url);
	}

	private Component createRulesList() {
		// getObject is overridden so the ListView always reads the model's current rule list, and
		// rows added or removed in the edit model show up without replacing this model.
		IModel<List<TrackerItemEscalationRuleDto>> rulesModel = new ListModel<TrackerItemEscalationRuleDto>() {
			@Override
			public List<TrackerItemEscalationRuleDto> getObject() {
				return getEscalationEditModel().getRules();
			}
		};
		rulesListView = new ListView<TrackerItemEscalationRuleDto>("rules", rulesModel) {
			@Override
			protected void populateItem(ListItem<TrackerItemEscalationRuleDto> item) {
				TrackerItemEscalationRuleDto rule = item.getModelObject();
				// Rows holding the AFTER_LAST_ESCALATION anchor get a reduced row: no remove link,
				// no anchor or field choice, and an enable checkbox instead.
				boolean afterLastEscalationRule = TrackerItemEscalationRuleDto.Anchor.AFTER_LAST_ESCALATION.equals(rule.getAnchor());

				WebMarkupContainer rulesRow = new WebMarkupContainer("rulesRow");
				item.add(rulesRow);
				// Stripes by row position: index 0 gets even, index 1 odd.
				String cssClass = item.getIndex() % 2 == 0 ? "even" : "odd";
				SimpleAttributeModifier cssClassBehavior = new SimpleAttributeModifier("class", cssClass);
				rulesRow.add(cssClassBehavior);

				Component feedbackRow = createFeedbackPanel("feedbackRow", rule);
				// The same modifier goes on the feedback row, so a rule's messages share the
				// stripe of the row they belong to.
				feedbackRow.add(cssClassBehavior);
				item.add(feedbackRow);

				rulesRow.add(createRemoveRuleLink("removeRuleLink", rule, afterLastEscalationRule));
				rulesRow.add(new Label("level", new PropertyModel(rule, "level")));
				rulesRow.add(new TextField("offset", new PropertyModel(rule, "offset")));
				rulesRow.add(createUnits("units", rule));
				DropDownChoice fieldsChoice;
				rulesRow.add(fieldsChoice = createFields("fields", rule, afterLastEscalationRule));
				// createAnchors adds the choice to the row itself
				DropDownChoice anchorsChoice = createAnchors(rulesRow, "anchors", rule, afterLastEscalationRule);
				rulesRow.add(createStatuses("statuses", rule));

				// Each checkbox sets or clears one bit of the rule's audience value; flag 16 is
				// not set here but by the user selector whenever listeners are chosen.
				rulesRow.add(createAudienceCheckbox("notifySubmitter", rule, 2));
				rulesRow.add(createAudienceCheckbox("notifyAssignees", rule, 4));
				rulesRow.add(createAudienceCheckbox("notifySupervisors", rule, 8));
				rulesRow.add(createUserSelector("userSelector", rule));
				rulesRow.add(createOnlyMembers("onlyMembers", rule));

				// Bound only after both choices exist, since the Ajax handler on the anchor choice
				// repaints the field choice.
				bindAnchorAndFieldChoices(anchorsChoice, fieldsChoice, rule);

			}

			private void bindAnchorAndFieldChoices(DropDownChoice anchorsChoice, DropDownChoice fieldsChoice, final TrackerItemEscalationRuleDto rule) {

				// Makes the field choice always render a markup id, and a placeholder when hidden,
				// so the Ajax target below can find and replace it.
				fieldsChoice.setOutputMarkupPlaceholderTag(true);
				fieldsChoice.add(new AbstractBehavior() {

					@Override
					public void onComponentTag(Component component, ComponentTag tag) {
						// Evaluated at every render, including Ajax repaints, so the field choice
						// becomes enabled as soon as an anchor is chosen.
						if (rule.getAnchor() == null) {
							logger.debug("Disabling fields-choice, because the rule contains no anchor!");
							tag.getAttributes().put("disabled", "true");
						}
					}

				});

				// A change of anchor submits the whole form by Ajax, which pushes the new anchor
				// into the rule. Repainting the field choice then re-runs AnchorSelectableFields
				// against that anchor and re-evaluates the disabled attribute.
				anchorsChoice.add(new AjaxFormSubmitBehavior(form, "onchange") {

					@Override
					protected void onSubmit(AjaxRequestTarget target) {
						logger.debug("Anchors choice changed, value=" + anchorsChoice.getValue() + ", anchor=" + anchorsChoice.getDefaultModelObject());
						target.addComponent(fieldsChoice);
					}

					@Override
					protected void onError(AjaxRequestTarget target) {
						// On invalid form data the models are not updated, so the field choice is
						// left as it was and only a debug line is written.
						logger.debug("Anchors choice changed, but form data is invalid. Value=" + anchorsChoice.getValue() + ", anchor="
								+ anchorsChoice.getDefaultModelObject());
					}

				});
			}

			private Component createRemoveRuleLink(String id, final TrackerItemEscalationRuleDto rule, boolean afterLastEscalationRule) {
				WebMarkupContainer removeRuleLink = new AjaxSubmitLink(id) {

					@Override
					protected void onSubmit(AjaxRequestTarget target, Form<?> _form) {
						// Because rows are reused, removeAll is needed so the ListView builds
						// fresh items from the shortened list instead of keeping stale ones; the
						// container is then repainted.
						getEscalationEditModel().removeRule(rule);
						rulesListView.removeAll();
						target.addComponent(rulesTable);
					}

				};
				// The AFTER_LAST_ESCALATION row can't be removed; it is only turned on or off
				// through its checkbox.
				removeRuleLink.setVisible(!afterLastEscalationRule);
				Image removeRuleImage = new Image("removeRuleImage", new ResourceReference("/images/edittrash.gif"));
				removeRuleLink.add(removeRuleImage);
				return removeRuleLink;
			}

			private Component createFeedbackPanel(String id, final TrackerItemEscalationRuleDto rule) {
				WebMarkupContainer feedbackRow = new WebMarkupContainer(id);

				// A message is shown in this rule's feedback row only if its reporter sits, at
				// some depth, under a ListItem whose model object equals this rule. Messages with
				// no reporter are never accepted here.
				IFeedbackMessageFilter filter = new IFeedbackMessageFilter() {

					public boolean accept(FeedbackMessage message) {
						if (message.getReporter() != null) {
							// visitParents climbs from the reporter and stops at the first
							// matching ListItem by returning TRUE; if none matches the result is
							// not TRUE and the message is rejected.
							Boolean childOfSameRow = (Boolean) message.getReporter().visitParents(ListItem.class, new IVisitor() {

								public Object component(Component component) {
									if (component instanceof ListItem) {
										ListItem li = (ListItem) component;
										if (rule.equals(li.getModelObject())) {
											return Boolean.TRUE;
										}
									}
									return IVisitor.CONTINUE_TRAVERSAL;
								}
							});
							return Boolean.TRUE.equals(childOfSameRow);
						}
						return false;
					}

				};

				FeedbackPanel feedbackForRow = new FeedbackPanel("feedbackForRow", filter) {
					@Override
					public boolean isVisible() {
						// The row is hidden when no message passed the filter, so rules without
						// errors take no extra space.
						return anyMessage();
					}
				};
				feedbackRow.add(feedbackForRow);
				return feedbackRow;
			}

			private Component createUserSelector(String id, final TrackerItemEscalationRuleDto rule) {
				// Adapts the rule's listener list for the selector. Reading yields a new ArrayList
				// copy, or null when there is no rule or no listeners.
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
						rule.setListeners((List) listeners);
						// Writing listeners also keeps flag 16 of the audience in step: on for a
						// non-empty list, off for null or empty. This lets Validator count
						// listeners as a receiver when it checks the audience.
						AudienceFlagModel notifyOthers = new AudienceFlagModel(rule, 16);
						notifyOthers.setObject(listeners != null && !listeners.isEmpty());
					}
				};
				IModel<String> listenerRefResolver = new ReferenceConverterModel(subModel);
				UserSelector userSelector = new UserSelector(id, listenerRefResolver);
				UserSelector.Attributes attrs = userSelector.getAttributes();
				// Multi-select, roles allowed, and only users or roles with permissions on this
				// tracker, whose id comes from the tracker loaded in the constructor.
				attrs.singleSelect = Boolean.FALSE;
				attrs.allowRoleSelection = Boolean.TRUE;
				attrs.onlyUsersAndRolesWithPermissionsOnTracker = Boolean.TRUE;
				attrs.tracker_id = String.valueOf(tracker.getId());
				attrs.title = "Select other user or roles to notify";
				return userSelector;
			}

			private Component createUnits(String id, final TrackerItemEscalationRuleDto rule) {
				ListModel<Integer> unitsModel = new ListModel<Integer>() {
					@Override
					public List<Integer> getObject() {
						// The id list is rebuilt on every read, so removing SECONDS never alters
						// the decorator's unit collection through this list.
						List<Integer> unitIds = PersistenceUtils.grabIds(TrackerItemEscalationDecorator.getUnits());
						unitIds.remove(TrackerItemEscalationRuleDto.SECONDS); // seconds are not offered as a unit
						return unitIds;
					}
				};
				IChoiceRenderer<Integer> renderer = new IChoiceRenderer<Integer>() {

					// Looks the id up in a map built fresh from all units on each call, and
					// renders null for a null or unknown id.
					public Object getDisplayValue(Integer object) {
						if (object == null) {
							return null;
						}
						Collection<NamedDto> units = TrackerItemEscalationDecorator.getUnits();
						Map<Integer, NamedDto> lookup = PersistenceUtils.createLookupMap(units);
						NamedDto unit = lookup.get(object);
						return unit == null ? null : unit.getName();
					}

					public String getIdValue(Integer object, int index) {
						return String.valueOf(object);
					}
				};
				IModel<Integer> unitModel = new PropertyModel(rule, "unit");
				DropDownChoice<Integer> unitChoices = new DropDownChoice(id, unitModel, unitsModel, renderer);
				// A null choice is allowed in the widget; Validator reports a missing unit later
				// as "Unit is required".
				unitChoices.setNullValid(true);
				return unitChoices;
			}

			private DropDownChoice createAnchors(WebMarkupContainer parent, String id, final TrackerItemEscalationRuleDto rule, boolean afterLastEscalationRule) {
				IChoiceRenderer<TrackerItemEscalationRuleDto.Anchor> renderer = new IChoiceRenderer<TrackerItemEscalationRuleDto.Anchor>() {

					public Object getDisplayValue(TrackerItemEscalationRuleDto.Anchor object) {
						return object.toString();
					}

					public String getIdValue(TrackerItemEscalationRuleDto.Anchor object, int index) {
						return object.name(); // IDs stay stable even if the order of the elements changes.
					}
				};
				PropertyModel<TrackerItemEscalationRuleDto.Anchor> anchorModel = new PropertyModel(rule, "anchor");

				// A mutable copy of all anchors, minus AFTER_LAST_ESCALATION, so that anchor can't
				// be picked for an ordinary rule.
				List<TrackerItemEscalationRuleDto.Anchor> anchors = new ArrayList(Arrays.asList(TrackerItemEscalationRuleDto.Anchor.values()));
				anchors.remove(TrackerItemEscalationRuleDto.Anchor.AFTER_LAST_ESCALATION);
				ListModel<TrackerItemEscalationRuleDto.Anchor> anchorsModel = new ListModel(anchors);
				DropDownChoice anchorsChoice = new DropDownChoice(id, anchorModel, anchorsModel, renderer);
				// A fixed id built from the rule level replaces the generated one; for example,
				// level 3 gives anchor-for-rule-level-3.
				anchorsChoice.setMarkupId("anchor-for-rule-level-"+rule.getLevel());
				anchorsChoice.setNullValid(true);
				anchorsChoice.setVisible(!afterLastEscalationRule);
				parent.add(anchorsChoice);

				// Bound to the edit model, not the rule, so this one flag decides whether
				// Validator checks or skips the AFTER_LAST_ESCALATION rule.
				CheckBox afterLastEscalationEnabled = new CheckBox("afterLastEscalationEnabled", new PropertyModel(getEscalationEditModel(), "afterLastEscalationRuleEnabled"));
				// Needed so getMarkupId below matches the id attribute actually rendered, which
				// the script looks up.
				afterLastEscalationEnabled.setOutputMarkupId(true);
				afterLastEscalationEnabled.setVisible(afterLastEscalationRule);
				parent.add(afterLastEscalationEnabled);

				if (afterLastEscalationEnabled.isVisible()) {
					// The script gets the checkbox element itself; it is attached only on the row
					// where the checkbox is visible.
					String js = String.format("updateAfterLastEscalationEnabled(document.getElementById('%s'));", afterLastEscalationEnabled.getMarkupId());
					ExecuteJavascriptBehavior execjs = new ExecuteJavascriptBehavior(js);
					execjs.setExecuteOnDomReady(true); // run the script once the DOM is ready
					afterLastEscalationEnabled.add(execjs);
				}

				// Static text shown in place of the anchor choice on the AFTER_LAST_ESCALATION row
				// only.
				parent.add(new WebMarkupContainer("afterLastEscalationAnchorText").setVisible(afterLastEscalationRule));

				return anchorsChoice;
			}

			private DropDownChoice createFields(String id, final TrackerItemEscalationRuleDto rule, boolean afterLastEscalationRule) {
				IChoiceRenderer<TrackerLayoutLabelDto> renderer = new IChoiceRenderer<TrackerLayoutLabelDto>() {

					public Object getDisplayValue(TrackerLayoutLabelDto object) {
						return object.getLabel();
					}

					public String getIdValue(TrackerLayoutLabelDto object, int index) {
						return String.valueOf(object.getId());
					}
				};
				// Maps the rule's fieldId to a layout label and back. Reading looks the id up
				// among all tracker fields, not just the anchor-filtered ones, and returns null
				// for a null or unknown id. Writing null clears fieldId.
				IModel<TrackerLayoutLabelDto> model = new Model<TrackerLayoutLabelDto>() {

					@Override
					public TrackerLayoutLabelDto getObject() {
						if (rule.getFieldId() == null)
							return null;

						Map<Integer, TrackerLayoutLabelDto> indexed = PersistenceUtils.createLookupMap(fieldsListModel.getObject());
						return indexed.get(rule.getFieldId());
					}

					@Override
					public void setObject(TrackerLayoutLabelDto object) {
						rule.setFieldId(object == null ? null : object.getId());
					}

				};

				// The field list is taken once per row build. The anchor is read lazily from the
				// rule, so after an anchor change the same row offers different fields.
				ListModel<TrackerLayoutLabelDto> selectableFields = new AnchorSelectableFields(fieldsListModel.getObject(), new Model<TrackerItemEscalationRuleDto.Anchor>() {
					@Override
					public TrackerItemEscalationRuleDto.Anchor getObject() {
						return rule.getAnchor();
					}

				});
				DropDownChoice<TrackerLayoutLabelDto> fieldsChoice = new DropDownChoice(id, model, selectableFields, renderer);
				fieldsChoice.setNullValid(true);
				fieldsChoice.setVisible(!afterLastEscalationRule);
				return fieldsChoice;
			}

			private Component createStatuses(String id, final TrackerItemEscalationRuleDto rule) {
				IChoiceRenderer<TrackerChoiceOptionDto> renderer = new IChoiceRenderer<TrackerChoiceOptionDto>() {

					public Object getDisplayValue(TrackerChoiceOptionDto object) {
						return object.getName();
					}

					public String getIdValue(TrackerChoiceOptionDto object, int index) {
						return String.valueOf(object.getId());
					}
				};
				// Same id-to-object mapping as for fields, against the tracker's statuses; writing
				// null clears the rule's status.
				IModel<TrackerChoiceOptionDto> model = new Model<TrackerChoiceOptionDto>() {

					@Override
					public TrackerChoiceOptionDto getObject() {
						if (rule.getStatusId() == null)
							return null;

						List<TrackerChoiceOptionDto> statuses = statusesModel.getObject();
						return PersistenceUtils.createLookupMap(statuses).get(rule.getStatusId());
					}

					@Override
					public void setObject(TrackerChoiceOptionDto object) {
						rule.setStatusId(object == null ? null : object.getId());
					}

				};
				// The shared statusesModel is both the lookup source and the list of choices.
				DropDownChoice<TrackerChoiceOptionDto> statusChoices = new DropDownChoice(id, model, statusesModel, renderer);
				statusChoices.setNullValid(true);
				return statusChoices;
			}

			// Exposes one audience bit of a rule as a Boolean. Reading is false when there is no
			// rule, and otherwise whatever isAudience reports for the flag.
			class AudienceFlagModel extends Model<Boolean> {
				private TrackerItemEscalationRuleDto rule;
				private int audienceFlag;

				public AudienceFlagModel(TrackerItemEscalationRuleDto rule, int audienceFlag) {
					this.rule = rule;
					this.audienceFlag = audienceFlag;
				}

				@Override
				public Boolean getObject() {
					return rule != null && rule.isAudience(audienceFlag);
				}

				@Override
				public void setObject(Boolean object) {
					// A null value leaves the audience unchanged. A null audience counts as 0. For
					// example, audience 6 with flag 4 set to false gives 6 & ~4 = 2, and set to
					// true with flag 8 gives 6 | 8 = 14.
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
			}

			private Component createAudienceCheckbox(String id, final TrackerItemEscalationRuleDto rule, int audienceFlag) {

				AudienceFlagModel audienceFlagModel = new AudienceFlagModel(rule, audienceFlag);
				CheckBox checkBox = new CheckBox(id, audienceFlagModel);

				return checkBox;
			}

			private Component createOnlyMembers(String id, final TrackerItemEscalationRuleDto rule) {
				CheckBox checkBox = new CheckBox(id, new PropertyModel(rule, "onlyMembers"));
				return checkBox;
			}

		};
		// Keeps each ListItem across requests, so typed input and the errors Validator attaches
		// stay on the components that render them. It is also why remove and addMore must drop
		// items explicitly.
		rulesListView.setReuseItems(true);
		return rulesListView;
	}

	/**
	 * List model of layout fields that hides those not usable with the current anchor, read
	 * through anchorModel on each call.
	 */
	static class AnchorSelectableFields extends ListModel<TrackerLayoutLabelDto> {

		private IModel<TrackerItemEscalationRuleDto.Anchor> anchorModel;

		public AnchorSelectableFields(List<TrackerLayoutLabelDto> fields, IModel<TrackerItemEscalationRuleDto.Anchor> anchorModel) {
			super(fields);
			this.anchorModel = anchorModel;
		}

		// layout field ids that are never offered as anchor fields
		private static final Set<Integer> NOT_SELECTABLE_FIELD_IDS = new HashSet<>(Arrays.asList(Integer.valueOf(0), Integer.valueOf(1),
				Integer.valueOf(6), Integer.valueOf(12), Integer.valueOf(72), Integer.valueOf(73),
				Integer.valueOf(75), Integer.valueOf(74), Integer.valueOf(76), Integer.valueOf(77), Integer.valueOf(78),
				Integer.valueOf(79)));

		@Override
		public List<TrackerLayoutLabelDto> getObject() {
			// Filters a copy, since CollectionUtils.filter removes elements in place and the
			// wrapped list is shared with other rows.
			List<TrackerLayoutLabelDto> selectable = new ArrayList(super.getObject());
			CollectionUtils.filter(selectable, new Predicate() {

				public boolean evaluate(Object object) {
					TrackerLayoutLabelDto t = (TrackerLayoutLabelDto) object;
					return isSelectableField(t);
				}
			});
			return selectable;
		}

		/**
		 * A field is offered only if its id is outside NOT_SELECTABLE_FIELD_IDS and an anchor is
		 * set and reports the field as applicable. With no anchor the list is empty, which matches
		 * the disabled field choice.
		 */
		protected boolean isSelectableField(TrackerLayoutLabelDto field) {
			if (NOT_SELECTABLE_FIELD_IDS.contains(field.getId())) {
				return false;
			}
			TrackerItemEscalationRuleDto.Anchor anchor = anchorModel.getObject();
			if (anchor == null) {
				logger.debug("No field is available for an null anchor");
				return false;
			}

			boolean applicable = anchor.isApplicable(field);
			return applicable;
		}

	}

	private Button createAddEditButton() {
		// Evaluated at each render, so the label is Add or Save depending on the model's current
		// isCreatingNew.
		Model<String> buttonLabel = new Model<String>() {

			@Override
			public String getObject() {
				if (getEscalationEditModel().isCreatingNew()) {
					return "Add";
				} else {
					return "Save";
				}
			}
		};
		Button addEdit = new Button("addEdit", buttonLabel) {

			@Override
			public void onSubmit() {
				// Runs after Wicket's own form processing has copied values into the rules. Errors
				// found here are recorded on row components, which is what form.hasError then
				// detects.
				new Validator().validate();

				if (form.hasError()) {
					addGlobalMessage(2, "Data provided below has some errors!");
					return;
				}

				try {

					TrackerEscalationEditModel model = getEscalationEditModel();
					// On success a message naming the view is added and the popup closes toward
					// the tracker customize page. An AccessRightsException gets its own message,
					// and any other failure is logged and reported.
					model.save(getUser());

					addGlobalMessage(0, String.format("Escalation rules for predicate '<b>%s</b>' are saved.", model.getViewName()));
					String targetURL = "/proj/tracker/customize.do?tracker_id=" + model.getTrackerId();
					closePopup(targetURL);
				} catch (AccessRightsException ex) {
					addGlobalMessage(2, "You don't have permissions to save.");
				} catch (Throwable ex) {
					logger.error("Save failed.", ex);
					addGlobalMessage(2, "Save is failed with unexpected error: " + ex.getMessage());
				}
			}
		};
		return addEdit;
	}

	private Component createAddMorebutton() {
		Button button = new Button("addMore") {

			@Override
			public void onSubmit() {
				// Adds more blank rules to the model so that the next render shows more rows.
				TrackerEscalationEditModel model = getEscalationEditModel();
				model.addEmptyRules();

				// drop the last rendered row so that it is rebuilt with the new rules
				if (rulesListView.size() > 0) {
					Component lastRow = rulesListView.get(rulesListView.size() - 1);
					rulesListView.remove(lastRow);
				}
			}
		};
		// Skips form validation and model updates for this button, so half-filled rows neither
		// block the action nor get validated.
		button.setDefaultFormProcessing(false);
		return button;
	}

	@Override
	public String getPageTitle() {
		return "Edit Escalation rules for '" + getEscalationEditModel().getViewName() + "' view";
	}

	@Override
	protected Model<String> getActionMenuBarContent() {
		// Model strings are output unescaped here, so the view name is escaped by hand while the
		// bold tags stay markup.
		actionMenuBarEscapeModelStrings = false;
		return new Model<String>() {
			@Override
			public String getObject() {
				return "Edit Escalation rules for '<b>" + StringEscapeUtils.escapeHtml(getEscalationEditModel().getViewName()) + "</b>' view";
			}
		};
	}

	class Validator {
		/**
		 * A rule counts as empty only when offset, anchor, field, status, a non-zero audience and
		 * a non-empty listener list are all absent. Unit and onlyMembers are not examined, so a
		 * row with only a unit chosen still counts as empty.
		 */
		private boolean isEmpty(TrackerItemEscalationRuleDto rule) {
			if (!StringUtils.isEmpty(rule.getOffset()))
				return false;
			if (rule.getAnchor() != null)
				return false;
			if (rule.getFieldId() != null)
				return false;
			if (rule.getStatusId() != null)
				return false;
			if (rule.getAudience() != null && rule.getAudience().intValue() != 0)
				return false;
			if (rule.getListeners() != null && !rule.getListeners().isEmpty())
				return false;
			return true;
		}

		/**
		 * Checks each rule in list order. afterLast records whether an AFTER_LAST_ESCALATION rule
		 * was already seen, so that such a rule must be unique and last. For example, with rules
		 * A, then one AFTER_LAST_ESCALATION, then B, rule B gets the anchor error about levels
		 * after it.
		 */
		public void validate() {
			boolean afterLast = false;
			// An empty item against the tracker's basic layout is used to evaluate each Limit
			// expression, so expressions fail here if they can't be computed for a blank item.
			TrackerItemDto item = new TrackerItemDto();
			TrackerLayoutDto layout = trackerLayoutDao.getBasicLayout(tracker.getId());
			TrackerEscalationEditModel model = getEscalationEditModel();

			for (TrackerItemEscalationRuleDto rule : model.getRules()) {
				logger.debug("Validating rule:" + rule);
				boolean afterLastEscalationRule = TrackerItemEscalationRuleDto.Anchor.AFTER_LAST_ESCALATION.equals(rule.getAnchor());
				// When the checkbox is off, the AFTER_LAST_ESCALATION rule is skipped entirely,
				// whatever it contains.
				if (afterLastEscalationRule && !model.isAfterLastEscalationRuleEnabled()) {
					logger.debug(TrackerItemEscalationRuleDto.Anchor.AFTER_LAST_ESCALATION + " rule is disabled, skipping validation");
					continue;
				}

				if (isEmpty(rule)) {
					logger.debug("Skipping validation on empty rule.");
					continue;
				}

				if (afterLastEscalationRule) {
					if (afterLast) {
						addError(rule, "anchors", "There can be only one '" + TrackerItemEscalationRuleDto.Anchor.AFTER_LAST_ESCALATION + "' rule, and this must be the last one");
					} else {
						try {
							// The limit is converted to seconds, so 1 in minutes gives 60 and
							// passes, while 30 in seconds fails.
							long intervalInSeconds = rule.getOffset(layout, item, TimeUnit.SECONDS);
							if (intervalInSeconds < 60L) {
								addError(rule, "offset", "The limit/interval for '" + TrackerItemEscalationRuleDto.Anchor.AFTER_LAST_ESCALATION + "' rules must be at least 60 seconds");
							}
						} catch (Throwable ex) {
							// the limit and unit checks below report this on the row
							logger.debug("Evaluating the limit failed: " + ex.getMessage());
						}
					}
					// Set even when this rule was the duplicate, so every later rule is flagged
					// too.
					afterLast = true;

				} else if (afterLast) {
					addError(rule, "anchors", "There must not be another escalation level after the '" + TrackerItemEscalationRuleDto.Anchor.AFTER_LAST_ESCALATION + "' rule");
				} else {
					if (!afterLastEscalationRule) {
						// An ordinary rule needs a field whose type the chosen anchor accepts,
						// checked against the basic layout.
						if (rule.getFieldId() == null) {
							addError(rule, "fields", "Select a field for the anchor!");
						} else {
							TrackerLayoutLabelDto field = layout.getField(rule.getFieldId());
							if (!rule.getAnchor().isApplicable(field)) {
								addError(rule, "anchors", "The Field '" + field.getLabelWithoutBR() + "' is not applicable for the Anchor '" + rule.getAnchor() + "': Not a Date field");
							}

						}
					}
				}

				// Compiling stores the expression on the rule for later use, and evaluating it on
				// the blank item brings out runtime errors as well as syntax errors.
				if (StringUtils.isEmpty(rule.getOffset())) {
					addError(rule, "offset", "Limit is required");
				} else {
					try {
						rule.setCompiledOffset(new TrackerItemCompiledExpressionDto(layout, rule.getOffset(), Number.class));
						rule.getOffset(layout, item);
					} catch (Throwable ex) {
						addError(rule, "offset", "Compiling the 'Limit' expression failed: " + ex.getMessage());
					}
				}

				if (rule.getUnit() == null) {
					addError(rule, "units", "Unit is required");
				}

				// A rule must either change status or notify someone, where listeners count
				// through flag 16. Failing this puts one message on the status choice and one on
				// the submitter checkbox.
				boolean emptyAudience = rule.getAudience() == null || rule.getAudience().intValue() == 0;
				boolean emptyStatus = rule.getStatusId() == null;
				if (emptyAudience && emptyStatus) {
					addError(rule, "statuses", "Must be an action for the escalation; either the workflow-state must be changed, or some user must be notified.");
					addError(rule, "notifySubmitter", "There must be at least one receiver for the escalation notification mail");
				}
			}
		}

		/**
		 * Marks the component with an error and a temporary red border class. If the rule's row or
		 * the named component isn't found, nothing is recorded and the rule does not block the
		 * save.
		 */
		private void addError(TrackerItemEscalationRuleDto rule, String field, String msg) {
			FormComponent formComponent = findComponentFor(rule, field);
			if (formComponent != null) {
				formComponent.error(msg);
				formComponent.add(new AddCSSClassBehavior("invalidfieldBorder").setTemporary(true));
			}
		}

		/**
		 * Searches only within the rule's own row and returns the first FormComponent whose wicket
		 * id matches, whether or not it is visible.
		 */
		private FormComponent findComponentFor(TrackerItemEscalationRuleDto rule, final String wicketId) {
			ListItem listItem = findListItemForRule(rule);
			if (listItem == null) {
				return null;
			}

			FormComponent fc = (FormComponent) listItem.visitChildren(new IVisitor<Component>() {
				@Override
				public Object component(Component component) {
					if (component instanceof FormComponent && wicketId.equals(component.getId())) {
						return component;
					}
					return IVisitor.CONTINUE_TRAVERSAL;
				}
			});
			return fc;
		}

	}

	/**
	 * Matches a row by equals on its model object. Exceptions from reading a row's model are
	 * logged and that row is skipped, and null is returned when no row matches.
	 */
	protected ListItem findListItemForRule(final TrackerItemEscalationRuleDto rule) {
		ListItem item = (ListItem) rulesListView.visitChildren(new IVisitor<Component>() {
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
		return item;
	}

	@Override
	public String getModule() {
		return "tracker";
	}

	protected TrackerEscalationEditModel getEscalationEditModel() {
		// Cast of the model installed in the constructor.
		return (TrackerEscalationEditModel) getDefaultModelObject();
	}

}
