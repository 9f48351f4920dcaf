/*
 * Reads an uploaded MS-Project file into a table-like import model. The first row is a header of
 * tracker field labels, and each later row holds one converted value per field for a task. load
 * picks a reader from the file extension and parses the stream. buildModel then loads the tracker
 * and its layout and keeps only the fields that a FieldMapping label id points to. It walks the
 * task tree through scanTasks, adding a row for each task the skip predicate does not reject. The
 * injected project builder is given the parsed project before its options and per-task values are
 * read, so it carries state from one call to the next.
 */
package com.oblavel.codebeamer.importer.msproject;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.oblavel.codebeamer.flow.form.ImportDataProvider;
import com.oblavel.codebeamer.flow.form.ImportIssueForm;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.sf.mpxj.ProjectFile;
import net.sf.mpxj.Task;
import net.sf.mpxj.mpp.MPPReader;
import net.sf.mpxj.mspdi.MSPDIReader;
import net.sf.mpxj.reader.ProjectReader;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

/**
 * Tracker import template data provider for MS-Project (mpp, xml) input file.
 */
public class MSProjectLoader implements ImportDataProvider<MSProjectImportModel> {

	private static final Logger logger = Logger.getLogger(MSProjectLoader.class);

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private MSProjectBuilder projectBuilder;

	/**
	 * Defaults to skipping nothing. For .mpp input the root-task check is OR-ed in. A null
	 * predicate is tolerated: buildModel falls back to SKIP_PROJECT_TASK alone, and scanTasks
	 * treats null as skip nothing.
	 */
	private Predicate<Task> skipTaskPredicate = Predicates.alwaysFalse();

	@Override
	public MSProjectImportModel load(InputStream input, String part, ImportContext importContext) throws IOException {
		// Choose the reader by the file extension
		ProjectReader reader = null;

		String fileName = importContext.fileName;
		try {
			// Matching ignores case, so "plan.MPP" and "plan.mpp" both pick MPPReader; any
			// extension other than xml or mpp leaves the reader null.
			String ext = FilenameUtils.getExtension(fileName);
			if(ext!=null) {
				if ("xml".equalsIgnoreCase(ext)) {
					reader = new MSPDIReader();
				}
				if ("mpp".equalsIgnoreCase(ext)) {
					reader = new MPPReader();
				}
			}
			// This IOException is caught by the catch below and rethrown wrapped in a
			// RuntimeException, so callers never see it as an IOException.
			if(reader==null) {
				throw new IOException("Invalid file extension for MS Project import:" + ext);
			}
			if(logger.isDebugEnabled()) {
				logger.debug("Using MS-Project reader for reading MS-PROJECT data:" + reader + ", file:" + fileName);
			}
			// read the file into the project
			ProjectFile project = reader.read(input);

			ImportIssueForm importIssueForm = (ImportIssueForm)importContext.importForm;

			UserDto user = importIssueForm.getUser();
			int trackerId = importIssueForm.getTrackerId();

			// Only files read by MPPReader get the root project task dropped; for .xml input that
			// task stays unless skipTaskPredicate matches it.
			boolean skipProject = reader instanceof MPPReader;

			MSProjectImportModel data = buildModel(project, user, trackerId, importIssueForm, skipProject);

			data.ensureSerializable();
			return data;
		} catch (Throwable th) {
			logger.warn("Failed to read " +fileName+" using " + reader, th);
			throw new RuntimeException(th);
		} finally {
			input.close();
		}
	}




	/**
	 * Skip the project task (root task), its data is hard to map to Issue fields.
	 */
	public static Predicate<Task> SKIP_PROJECT_TASK = new Predicate<Task>() {
		@Override
		public boolean apply(Task input) {
			// A task counts as the root when its name equals the project title, so any task named
			// exactly like the title is skipped too; tasks with no parent file or a null title are
			// kept.
			ProjectFile project = input.getParentFile();
			if(project!=null) {
				// skip the root task
				String projectTitle = project.getProjectProperties().getProjectTitle();
				if(projectTitle!=null && projectTitle.equals(input.getName())) {
					return true;
				}
			}
			return false;
		}
	};

	public Predicate<Task> getSkipTaskPredicate() {
		return skipTaskPredicate;
	}

	public void setSkipTaskPredicate(Predicate<Task> skipTaskPredicate) {
		this.skipTaskPredicate = skipTaskPredicate;
	}

	protected MSProjectImportModel buildModel(ProjectFile project, UserDto user, Integer trackerId, ImportIssueForm importIssueForm, boolean skipProject) {
		projectBuilder.setProject(project);

		MSProjectImportModel model = new MSProjectImportModel();
		model.setOptions(projectBuilder.getOptions());

		TrackerDto tracker = trackerManager.findById(user, trackerId);

		TrackerLayoutDto trackerLayout = trackerManager.findTrackerLayoutByTracker(user, trackerId);

		// get the current tracker fields
		List<TrackerLayoutLabelDto> mappedFields = getMappedFields(trackerLayout);

		// The header is added before any task row so that each later row's cells line up with
		// these columns.
		List<String> header = buildHeader(project, mappedFields);
		model.add(header);

		Predicate<Task> predicate = skipTaskPredicate;
		if(skipProject) {
			// With both predicates present, a task is skipped when either one matches.
			predicate = predicate==null ? SKIP_PROJECT_TASK : Predicates.or(predicate, SKIP_PROJECT_TASK);
		}
		// Walking starts at the top-level tasks; deeper tasks are reached by the recursion in
		// scanTasks.
		buildTaskData(model, project.getChildTasks(), mappedFields, tracker, importIssueForm, predicate);

		return model;
	}



	private List<TrackerLayoutLabelDto> getMappedFields(TrackerLayoutDto trackerLayout) {
		List<TrackerLayoutLabelDto> fields = new ArrayList<TrackerLayoutLabelDto>();
		// Columns follow the FieldMapping declaration order. Mappings with no label id, or whose
		// field is missing from the layout, drop out: with 5 mappings, one without an id and one
		// absent from the layout, 3 columns remain.
		for (FieldMapping fieldMapping : FieldMapping.values()) {
			Integer labelId = fieldMapping.getLabelId();
			if (labelId!=null) {
				TrackerLayoutLabelDto field = trackerLayout.getField(labelId);
				if(field!=null) {
					fields.add(field);
				}
			}
		}
		return fields;
	}

	private List<String> buildHeader(ProjectFile project, List<TrackerLayoutLabelDto> fields) {
		List<String> header = new ArrayList<String>();
		for (TrackerLayoutLabelDto field : fields) {
			// One label per field, in the same order as the mapped field list, so header index i
			// names row cell i.
			header.add(field.getLabelWithoutBR());
		}
		return header;
	}




	/**
	 * Pre-order depth-first walk. Skipping a task does not prune its subtree: the children of a
	 * skipped root task are still visited and become rows.
	 */
	private void scanTasks(List<Task> tasks, Predicate<Task> skipTask, Function<Task, Void> visitor) {
		for (Task task : tasks) {
			boolean skip = skipTask!=null && skipTask.apply(task);
			if (!skip) {
				visitor.apply(task);
			}
			List<Task> children = task.getChildTasks();
			if (!CollectionUtils.isEmpty(children)) {
				scanTasks(children, skipTask, visitor);
			}
		}
	}

	private void buildTaskData(final MSProjectImportModel model, List<Task> tasks, final List<TrackerLayoutLabelDto> mappedFields, final TrackerDto tracker, final ImportIssueForm importIssueForm, final Predicate<Task> skipTask) {
		scanTasks(tasks, skipTask, new Function<Task, Void>() {
			@Override
			public Void apply(Task task) {

				List<?> row = convertTaskToRow(task, mappedFields, tracker, importIssueForm);
				if(row!=null) {
					model.add(row, task);
				}
				return null;
			}
		});
	}




	/**
	 * A field whose conversion throws adds an empty cell, so later cells stay aligned with the
	 * header.
	 */
	private List<?> convertTaskToRow(Task task, List<TrackerLayoutLabelDto> mappedFields, TrackerDto tracker, ImportIssueForm importIssueForm) {
		// Builds one cell per mapped field, in header order; a field with no matching FieldMapping
		// gets a null cell.
		List row = new ArrayList();
		for (TrackerLayoutLabelDto field : mappedFields) {
			Object value = null;
			try {
				FieldMapping fieldMapping = FieldMapping.findByLabelId(field.getId());
				if(fieldMapping!=null) {
					value = fieldMapping.getValueFromTask(task, projectBuilder, tracker);
					// hack: make sure value is not modified
					if(value==FieldMapping.DO_NOT_MODIFY_VALUE) {
						if(logger.isDebugEnabled()) {
							logger.debug("The mapping tells not to modify this field:" + field);
						}
						value = importIssueForm.getDoNotModifyValue();
					}
				}
				row.add(value);
			} catch (Throwable th) {
				logger.info("Failed to convert data of " + field + " in task " + task, th);
				row.add(null);
			}
		}
		return row;
	}



}
