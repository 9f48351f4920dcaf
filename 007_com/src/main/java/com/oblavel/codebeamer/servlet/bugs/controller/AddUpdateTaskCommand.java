/*
 * Backs the add/update tracker item form so that Spring data binding can reach per-field values
 * through indexed list properties. Each indexed list is an AutoPopulatingList whose factory builds
 * an element on first access by index: a FieldValueConverter for a layout field, or a Table,
 * TableRow and TableCell chain for table fields. Every element reads and writes through the owning
 * command's choice or custom field value stores, keyed by a field or cell id as a string, so the
 * lists hold no values of their own. The layout list and the edit permission map are both extended
 * with the fields registered in extraFields.
 */
package com.oblavel.codebeamer.servlet.bugs.controller;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterators;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.servlet.bugs.AddUpdateTaskForm;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;
import org.springframework.util.AutoPopulatingList;
import org.springframework.util.AutoPopulatingList.ElementFactory;
import org.springframework.util.AutoPopulatingList.ElementInstantiationException;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.support.WebBindingInitializer;

/**
 * Command class for AddUpdateTaskController.
 */
public class AddUpdateTaskCommand extends AddUpdateTaskForm implements WebBindingInitializer {

	// a list of fields
	protected transient List<TrackerLayoutLabelDto> fields;
	
	/**
	 * Binding adapter for one layout field: it turns the field's numeric id into a string key and
	 * forwards reads and writes to the command's choice or custom value stores.
	 */
	public static class FieldValueConverter {
		private static final Logger myLogger = Logger.getLogger(FieldValueConverter.class);

		private AddUpdateTaskCommand command;
		private TrackerLayoutLabelDto field;

		/**
		 * With this constructor the field stays null, so the getters return null or an empty
		 * string and the setters ignore their input.
		 */
		public FieldValueConverter() {
		}
		
		public FieldValueConverter(TrackerLayoutLabelDto field, AddUpdateTaskCommand command) {
			this.field = field;
			this.command = command;
		}

		public String[] getChoiceFieldValues() {
			if (myLogger.isDebugEnabled()) {
				myLogger.debug("Getting choice value for: " + field);
			}
			if (field==null) {
				return null;
			}
			// A field with id 1234 reads the choice values stored under the key "1234".
			String key = String.valueOf(field.getId()); // choice values are stored with the field id as key
			return command.getChoiceFieldValues(key);
		}

		public void setChoiceFieldValues(String[] values) {
			if (myLogger.isDebugEnabled()) {
				myLogger.debug("Setting value for: " + field + " = " + values);
			}
			if (field==null) {
				return;
			}
			String key = String.valueOf(field.getId()); // choice values are stored with the field id as key
			command.setChoiceFieldValues(key, values);
		}

		public Object getCustomFieldValue() {
			if (myLogger.isDebugEnabled()) {
				myLogger.debug("Getting value for: " + field);
			}
			// Without a field, and below without a stored value, the getter returns an empty
			// string instead of null.
			if (field==null) {
				return "";
			}
			String key = String.valueOf(field.getId());
			Object value = command.getCustomFieldValue(key); // custom field values are stored with the field id as key
			if (myLogger.isDebugEnabled()) {
				myLogger.debug("Value is:" + value);
			}
			if (value==null) {
				return "";
			}
			return value;
		}

		public void setCustomFieldValue(Object value) throws ParseException {
			if (myLogger.isDebugEnabled()) {
				myLogger.debug("Setting value for: " + field + " = " + value);				
			}
			if (field==null) {
				return ;
			}
			String key = String.valueOf(field.getId()); // custom field values are stored with the field id as key
			command.setCustomFieldValue(key, value);
		}

		@Override
		public String toString() {
			return "FieldValueConverter[field=" + field + "]";
		}
		
	}

	/**
	 * Grows on demand during binding: asking for index i creates a converter for the i-th entry of
	 * getLayoutField(), so the index of each submitted value must line up with that list.
	 */
	private List<FieldValueConverter> fieldValues = new AutoPopulatingList<FieldValueConverter>(new ElementFactory<FieldValueConverter>() {
		public FieldValueConverter createElement(int index) throws ElementInstantiationException {
			AddUpdateTaskCommand command = AddUpdateTaskCommand.this;
			TrackerLayoutLabelDto field = command.getLayoutField().get(index);
			return new FieldValueConverter(field, command);
		}
	});


	public List<FieldValueConverter> getFieldValues() {
		return fieldValues;
	}

	public void setFieldValues(List<FieldValueConverter> fieldValues) {
		this.fieldValues = fieldValues;
	}
	
	/**
	 * represents a cell in a table-field
	 * 
	 * each cell is represented internally by a custom field value in the command bean,
	 * identified by the id computed by TrackerLayoutLabelDto.getTableCellId()
	 */
	public static class TableCell {
		public static final Logger myLogger = Logger.getLogger(TableCell.class);

		private TableRow row;	
		private int index;	// column index

		public TableCell(TableRow row, int index) {
			this.row = row;
			this.index = index;
		}

		/**
		 * Walks from the cell up through its row and table to the command that stores the values.
		 */
		private AddUpdateTaskCommand getCommand() {
			return row.table.command;
		}

		/**
		 * The cell's key combines the table, row and column indexes through
		 * TrackerLayoutLabelDto.getTableCellId, so getValue and setValue for one cell use the same
		 * key in the custom value store.
		 */
		private int getCellId() {
			int tableIndex = row.table.index;
			int rowIndex = row.index;
			int colIdx = index;
			int cellId = TrackerLayoutLabelDto.getTableCellId(tableIndex, rowIndex, colIdx);
			if (myLogger.isDebugEnabled()) {
				myLogger.debug("Accessing table-field's cell: #" + tableIndex + ", #" + rowIndex + ", #" + colIdx + ", cellId:" + cellId);
			}
			return cellId;
		}

		public Object getValue() {
			int cellId = getCellId();
			Object value = getCommand().getCustomFieldValue(String.valueOf(cellId));
			if (myLogger.isDebugEnabled()) {
				myLogger.debug("Getting value:" + value);
			}
			// A cell with no stored value reads as an empty string.
			if (value==null) {
				return "";
			} 
			return value;
		}

		public void setValue(Object obj) throws ParseException {
			int cellId = getCellId();
			if (myLogger.isDebugEnabled()) {
				myLogger.debug("Setting value:" + obj);
			}
			getCommand().setCustomFieldValue(String.valueOf(cellId), obj);
		}
	}

	/**
	 * A row of a table field; its cells are created lazily by column index and keep a back
	 * reference to the row for building the cell id.
	 */
	public static class TableRow {

		private Table table;
		private int index;

		public TableRow(Table table, int index) {
			this.table = table;
			this.index = index;
		}
		
		private List<TableCell> cells = new AutoPopulatingList<TableCell>(new ElementFactory<TableCell>() {
			public TableCell createElement(int idx) throws ElementInstantiationException {
				return new TableCell(TableRow.this, idx);
			}
		});

		public List<TableCell> getCells() {
			return cells;
		}
		
	}
	
	/**
	 * A table field identified by its position in tableFields; its rows are created lazily by row
	 * index.
	 */
	public static class Table {
		
		private AddUpdateTaskCommand command;
		private int index;

		public Table(AddUpdateTaskCommand command, int index) {
			this.command = command;
			this.index = index;
		}

		private List<TableRow> rows = new AutoPopulatingList<TableRow>(new ElementFactory<TableRow>() {
			public TableRow createElement(int idx) throws ElementInstantiationException {
				return new TableRow(Table.this, idx);
			}
		});
		
		public List<TableRow> getRows() {
			return rows;
		}
		
	}
	
	/**
	 * Index i creates a Table with index i, so tableFields[2].rows[0].cells[1] reaches the cell
	 * with table index 2, row 0 and column 1.
	 */
	private List<Table> tableFields = new AutoPopulatingList<Table>(new ElementFactory<Table>() {
		public Table createElement(int index) throws ElementInstantiationException {
			AddUpdateTaskCommand command = AddUpdateTaskCommand.this;
			return new Table(command, index);
		}
	});
	
	public List<Table> getTableFields() {
		return tableFields;
	}

	@Override
	public String toString() {
		// The two lazily growing lists are left out of the reflective output.
		ReflectionToStringBuilder builder = new ReflectionToStringBuilder(this);
		builder.setExcludeFieldNames(new String[] {  "fieldValues", "tableFields" });
		return builder.toString();
	}
	
    /**
     * Spring's own path growing is disabled; indexed access into these lists is still filled by
     * their element factories.
     */
    @Override
    public void initBinder(WebDataBinder binder) {
        // turn off Spring's auto-grow of nested paths
        binder.setAutoGrowNestedPaths(false);
    }
	
	
	/**
	 * Add additional fields with predefined field IDs
	 */
	protected abstract static class ExtraField {
        /** the ID of the field */
        protected Integer id;
        /** the label of the field */
        protected String label;
        
        /**
         * When true, the field is inserted at the front of the layout list instead of appended.
         */
        private boolean addAsFirst;

        protected ExtraField() {
        }
        
        public ExtraField(Integer id, String label) {
            this.id = id;
            this.label = label;
        }

        /**
         * @return the id
         */
        protected Integer getId() {
            return id;
        }
        
        /**
         * @return the label
         */
        protected String getLabel() {
            return label;
        }

        /**
         * Builds a layout field for the tracker with this extra field's id and label and input
         * type 0, as an anonymous subclass that reports itself as user-defined.
         */
        protected TrackerLayoutLabelDto initTrackerLayoutLabelDto(TrackerDto tracker) {
        	TrackerLayoutLabelDto field = new TrackerLayoutLabelDto() {
        		@Override
        		public boolean isUserDefined() {
        			return true;
        		}
        	};
        	field.setTracker(tracker);
            field.setId(getId());
            field.setInputType(0);
            field.setLabel(label);
            return field;
        }

		/**
		 * This field can be edited in the UI
		 */
		protected boolean isEditable(AddUpdateTaskCommand command, Map<Integer, Boolean> defaultEditPermissions) {
			// Default permission: editable whatever the command and the default permissions;
			// subclasses may override.
			return true;
		}

		/**
		 * @return the addAsFirst
		 */
		public boolean isAddAsFirst() {
			return addAsFirst;
		}

		/**
		 * @param addAsFirst the addAsFirst to set
		 */
		public void setAddAsFirst(boolean addAsFirst) {
			this.addAsFirst = addAsFirst;
		}
	}

    /**
     * Extra fields added to both the layout list and the edit permission map.
     */
    protected List<ExtraField> extraFields = new ArrayList<ExtraField>();

	@Override
	public List<TrackerLayoutLabelDto> getLayoutList() {
		// The combined list is built once and cached in fields; extra fields registered after the
		// first call are not reflected until fields is reset to null.
		if (fields==null) {
			fields = new ArrayList<TrackerLayoutLabelDto>(super.getLayoutList());
			// adding extra fields
	        for (ExtraField extraField : extraFields) {
	        	TrackerLayoutLabelDto field = extraField.initTrackerLayoutLabelDto(getTracker());
	            if ( extraField.isAddAsFirst() ) {
	                // Front insertions reverse their order: with parent fields [A, B] and extra
	                // fields X (first), Y, Z (first), the result is [Z, X, A, B, Y].
	                fields.add(0, field);
	            } else {
	                fields.add(field);
	            }
	        }
		}
		return fields;
	}

	@Override
	public Map<Integer, Boolean> getEditable() {
		// The map from the parent gets one entry per extra field keyed by its id, overwriting any
		// entry already under that id.
		Map<Integer, Boolean> _editable = super.getEditable();
		// adding extra fields
        for (ExtraField extraField : extraFields) {
			boolean isEditable = extraField.isEditable(this, _editable);
			_editable.put(extraField.getId(), isEditable);
        }
		return _editable;
	}

	protected boolean isTableFieldEditable(Predicate<TrackerLayoutLabelDto> predicate) {
		// Takes the first layout field that matches the predicate, or null if none does.
		TrackerLayoutLabelDto f = Iterators.find(getLayout().getFields().iterator(), predicate, null);
		if (f==null) {
			return false;
		}
		Boolean _editable = getEditable().get(f.getId());
		// A missing map entry counts as not editable, as does a field not found above.
		return _editable!=null && _editable;
	}
}
