/*
 * Imports test results from an uploaded .xlsx workbook into an existing test run and its child
 * runs, and answers with a small JSON success or failure string. The sheet header's run id is
 * first checked against the request's run id. The column header row is then located, and the
 * remaining rows are split twice: TestCaseIterator cuts blocks at empty rows, and NameIterator
 * cuts each block into groups that end at a "Conclusion" row. createTestCaseResultModel turns each
 * group into a TestCaseResultModel. All parsing finishes before one transaction compares each
 * model with its run, updates the changed runs, writes history, propagates to parents and then
 * completes or suspends the top run. Parse and permission problems are raised as
 * ExcelImportException, whose message reaches the JSON reply.
 */
package com.oblavel.codebeamer.controller.testmanagement.excelimport;

import static com.oblavel.codebeamer.controller.testmanagement.export.TestRunExcelExporter.Column.ACTUAL_RESULT;
import static com.oblavel.codebeamer.controller.testmanagement.export.TestRunExcelExporter.Column.EXPECTD_RESULT;
import static com.oblavel.codebeamer.controller.testmanagement.export.TestRunExcelExporter.Column.PRE_ACTION;
import static com.oblavel.codebeamer.controller.testmanagement.export.TestRunExcelExporter.Column.RUNNING_TIME;
import static com.oblavel.codebeamer.controller.testmanagement.export.TestRunExcelExporter.Column.RUN_RESULT;
import static com.oblavel.codebeamer.controller.testmanagement.export.TestRunExcelExporter.Column.SEUENCE;
import static com.oblavel.codebeamer.controller.testmanagement.export.TestRunExcelExporter.Column.TEST_RUN;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.TrackerController;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.InfoMessages;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.controller.testmanagement.export.TestRunExcelExporter.Column;
import com.oblavel.codebeamer.flow.form.ImportIssueForm;
import com.oblavel.codebeamer.flow.importer.DefaultValueSetter;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TestRunManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.testmanagement.TestRun;
import com.oblavel.codebeamer.manager.testmanagement.TestStepWithResult;
import com.oblavel.codebeamer.manager.testmanagement.util.ChildTestRunsCache;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemHistoryDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyComparator;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.struts.UploadFileForm;
import com.oblavel.codebeamer.text.excel.POIExcelUtils;
import com.oblavel.codebeamer.utils.Common;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.OperationNotSupportedException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.TransactionStatus;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Spring MVC controller whose collaborators are field-injected; its one request handler returns
 * its JSON text directly as the response body.
 */
@SuppressWarnings("SpringJavaAutowiredMembersInspection")
@Controller
public class ExcelImportController {

	private static final Logger logger = Logger.getLogger(TrackerController.class);

	/**
	 * Fixed replies for the two outcomes that carry no message: no upload was handled at all
	 * (false), or the import finished (true). Failures that carry a message build their JSON
	 * inline in excelImport.
	 */
	private static final String RETURN_FALSE = "{\"success\":\"false\"}";
	private static final String RETURN_TRUE = "{\"success\":\"true\"}";

	// field id of the running time field in the test run tracker layout
	private static final int FIELD_ID_RUNNING_TIME = 11;
	// field id of the result field in the test run tracker layout
	private static final int FIELD_RESULT_ID = 15;

	/**
	 * Handed to TestRun.cast, the TestRun constructor and DefaultValueSetter so they can resolve
	 * their own collaborators.
	 */
	@Autowired
	private ApplicationContext applicationContext;

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private TrackerItemDao trackerItemDao;

	@Autowired
	private TrackerItemHistoryDao trackerItemHistoryDao;

	@Autowired
	private SimpleMessageResolver messageResolver;

	@Autowired
	private TestRunManager testRunManager;

	/**
	 * Accepts two or three colon-separated groups of one or two digits, e.g. "5:30" or "1:05:30".
	 * Only the running time cell of a test case's first row is checked against it, after a single
	 * leading apostrophe is dropped.
	 */
	private static final String RUNNING_TIME_PATTERN = "^\\d{1,2}:\\d{1,2}$|^\\d{1,2}:\\d{1,2}:\\d{1,2}$";

	/**
	 * Imports test run from excel file
	 */
	@SuppressWarnings("unchecked")
	@RequestMapping(value = "/testmanagement/ajax/excelimport.spr", method = RequestMethod.GET)
	@ResponseBody
	public String excelImport(final HttpServletRequest request, @RequestParam("runId") final String runId,
			@RequestParam("uploadConversationId") String uploadConversationId) throws Exception {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final UploadFileForm cmd = new UploadFileForm();
		// Integer.valueOf rejects a non-numeric conversation id with NumberFormatException. This
		// line sits before the try below, so that exception leaves the method instead of becoming
		// a JSON failure.
		cmd.setUploadConversationId("" + Integer.valueOf(uploadConversationId));
		// An unauthenticated or anonymous user, or a conversation without uploads, gets
		// RETURN_FALSE before any file is read.
		if (user != null && !Config.isAnonymousUser(user) && cmd.hasUploads(user, request)) {
			try {
				// processUploadedFile runs for each uploaded file, and any exception it throws
				// ends the import through the catch blocks below. complete has nothing to do.
				cmd.handleUploadedFiles(user, new UploadFileForm.IUploadFileHandler() {

					@Override
					public void processUploadedFile(String fileName, File uploadedFile) throws Exception {
						InputStream inputStream = null;
						Workbook workbook = null;
						try {
							// The request's run id is validated before the file is opened, so a
							// bad parameter fails without any workbook parsing.
							Integer parameterRunId = obtainRunIdParameter(runId);
							checkUploadedFileSizeAndExtension(uploadedFile);
							inputStream = new FileInputStream(uploadedFile);
							// XSSFWorkbook reads only the OOXML (.xlsx) format. An .xls file or a
							// non-spreadsheet fails here and ends in the generic failure message.
							workbook = new XSSFWorkbook(inputStream);
							final Sheet runInExcelSheet = workbook.getSheet("Run in Excel");
							if (runInExcelSheet == null) {
								throw new ExcelImportException(messageResolver
										.getMessage("testmanagement.import.parse.sheet.missing"));
							}

							List<TestCaseResultModel> testCaseResultModels = new ArrayList<TestCaseResultModel>();
							final Iterator<Row> rowIterator = runInExcelSheet.iterator();
							// readHeader consumes rows up to and including the first empty row,
							// which leaves the iterator positioned at the column header row. The
							// value it returns is the first cell of the last non-empty header row.
							String runIdFromHeader = readHeader(rowIterator);
							Integer excelRunId = obtainRunIdFromExcel(runIdFromHeader);
							// The upload must belong to the run the user is viewing. For example,
							// a header value "TR-1234" is accepted only with runId 1234.
							if (!parameterRunId.equals(excelRunId)) {
								throw new ExcelImportException(messageResolver.getMessage("testmanagement.import.parse.file.wrong"));
							}

							TrackerDto testRunTracker = trackerItemDao.findById(excelRunId).getTracker();
							TrackerItemFieldHandler testRunResolver = TrackerItemFieldHandler.getInstance(EntityCache.getInstance());
							TrackerLayoutDto testRunLayout = testRunResolver.getBasicLayout(testRunTracker.getId());
							// The running time column is titled with this tracker's layout label
							// instead of a fixed name. The label is upper-cased because
							// findColumns matches upper-cased header text.
							String runningTimeFieldLabel = testRunLayout.getField(FIELD_ID_RUNNING_TIME).getLabel().toUpperCase();

							Map<String, Integer> columnIndexes = new HashMap<String, Integer>();
							Map<String, String> columnNamesMapping = new HashMap<String, String>();
							// The row right after the header block must be the column row, and all
							// seven column titles must appear in it. Otherwise findColumns throws
							// an error that lists the missing titles.
							if (rowIterator.hasNext()) {
								Row columns = rowIterator.next();
								columnIndexes = findColumns(columns, Arrays.asList(PRE_ACTION.getColumnName(),
										TEST_RUN.getColumnName(), runningTimeFieldLabel, RUN_RESULT.getColumnName(),
										SEUENCE.getColumnName(), ACTUAL_RESULT.getColumnName(),
										EXPECTD_RESULT.getColumnName()));
								// This mapping lets getColumnIndex translate the fixed
								// RUNNING_TIME name into the layout label that findColumns
								// actually stored.
								columnNamesMapping.put(Column.RUNNING_TIME.getColumnName(), runningTimeFieldLabel);
							} else {
								throw new ExcelImportException(messageResolver.getMessage("testmanagement.import.parse.header.missing"));
							}

							// Every cell is read here, before the transaction starts, so a
							// malformed cell aborts the import without writing anything.
							TestCaseIterator testCaseIterator = new TestCaseIterator(runInExcelSheet, rowIterator);
							while (testCaseIterator.hasNext()) {
								final List<Row> testCaseRows = testCaseIterator.next();
								NameIterator nameIterator = new NameIterator(testCaseRows.iterator(), columnIndexes, columnNamesMapping);
								while (nameIterator.hasNext()) {
									TestCaseResultModel result = createTestCaseResultModel(nameIterator.next(),
											columnIndexes, columnNamesMapping);
									if (result != null) {
										testCaseResultModels.add(result);
									}
								}
							}

							// All database writes happen in this one transaction. The callback
							// reads testCaseResultModels, excelRunId and runIdFromHeader, which
							// were captured from the parsing above.
							trackerItemManager.doInTransaction(new TransactionCallback<Boolean>() {

								// Checks in a fixed order and stops at the first difference: total
								// runtime in seconds, then the conclusion (null and empty count as
								// equal), then each step's result and actual result. The n-th
								// stored step is compared with the sheet's step number n, counting
								// from 1, so the model is expected to hold steps 1 to n. A run
								// without steps compares the result of sheet step 1 with the run's
								// own result.
								private boolean isDifferent(TestRun testRun, TestCaseResultModel model) {
									boolean different = false;
									// calculateRunTime gives seconds. For example, a sheet time of
									// "1:05" becomes 65, which differs from a stored 60.
									if (testRun.getRuntime() != calculateRunTime(model)) {
										different = true;
										return different;
									} else {
										String oldConclusion = testRun.getConclusion(messageResolver);
										if (StringUtils.isEmpty(oldConclusion)) {
											oldConclusion = "";
										}
										String newConclusion = model.getConclusion();
										if (StringUtils.isEmpty(newConclusion)) {
											newConclusion = "";
										}
										if (!oldConclusion.equals(newConclusion)) {
											different = true;
											return different;
										} else {
											List<TestStepWithResult> steps = testRun.getStepsResults();
											if (CollectionUtils.isNotEmpty(steps)) {
												int index = 1;
												for (TestStepWithResult s : steps) {
													String newResultLabel = model.getTestRunResultModelByStep().get(index).getRunResult();
													TestRun.TestRunResult newResult = null;
													if (StringUtils.isNotEmpty(newResultLabel)) {
														newResult = TestRun.TestRunResult.parse(newResultLabel);
													}
													if (s.getResult() != newResult) {
														different = true;
														return different;
													} else {
														String oldActualResult = s.getActualResult();
														if (StringUtils.isEmpty(oldActualResult)) {
															oldActualResult = "";
														}
														String newActualResult = model.getTestRunResultModelByStep().get(index).getActualResult();
														if (StringUtils.isEmpty(newActualResult)) {
															newActualResult = "";
														}
														if (!oldActualResult.equals(newActualResult)) {
															different = true;
															return different;
														}
													}
													index++;
												}
											} else {
												TestRunResultModel res = model.getTestRunResultModelByStep().get(1);
												if (res != null && TestRun.TestRunResult.parse(res.getRunResult()) != testRun.getTestRunResult()) {
													different = true;
												}
											}
										}
									}
									return different;
								}

								@Override
								public Boolean doInTransaction(TransactionStatus transaction) throws Exception {
									try {
										// The top run is loaded with the importing user's rights.
										// An AccessRightsException from here to the end of the
										// callback becomes the generic permission error.
										TestRun topTestRun = TestRun.cast(trackerItemManager.findById(user, excelRunId), user, applicationContext);

										// Holds the top run and all its descendants by item id. A
										// sheet test run id outside this tree raises the
										// permission error, which names the 1-based sheet row and
										// the top run.
										Map<Integer, TrackerItemDto> testRunItemsById = loadTestRuns(topTestRun);

										int skippedTestRuns = 0;
										int updatedTesRuns = 0;
										int completedTesRuns = 0;
										// These options apply only to the final update of the top
										// run. That update skips invalid-transition checks,
										// e-mail, aggregation, distribution, missing hidden field
										// values and permission checks. The request attribute also
										// tells downstream code to ignore missing field values.
										ActionData actionData = new ActionData<TrackerItemDto>(request);
										actionData.setData(EnumSet.of(TrackerItemManager.ActionOptions.IGNORE_INVALID_TRANSITION,
												TrackerItemManager.ActionOptions.DONT_SEND_EMAIL, TrackerItemManager.ActionOptions.DONT_AGGREGATE,
												TrackerItemManager.ActionOptions.DONT_DISTRIBUTE,
												TrackerItemManager.ActionOptions.IGNORE_MISSING_HIDDEN_FIELD_VALUES,
												TrackerItemManager.ActionOptions.NO_PERMISSION_CHECK));
										actionData.getRequest().setAttribute("ignoreMissingFieldValues", Boolean.TRUE);

										Map<Integer, TestRun> childTestRunsByParentId = new HashMap<Integer, TestRun>();
										List<TrackerItemDto> testRunItems = new ArrayList<TrackerItemDto>();
										List<TrackerItemHistoryEntryDto> testRunItemsChanges = new ArrayList<TrackerItemHistoryEntryDto>();
										TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance();
										for (TestCaseResultModel tcModel : testCaseResultModels) {
											TrackerItemDto item = testRunItemsById.get(tcModel.getTestRunId());
											// prev is cloned before any change, so
											// TrackerItemPropertyComparator can diff the modified
											// item against its earlier state to build history
											// entries.
											TrackerItemDto prev = item != null ? item.clone() : null;

											if (item == null) {
												throw new ExcelImportException(messageResolver.getMessage("testmanagement.import.error.testrun.permission", tcModel.getRowNum(), topTestRun.getDelegate().getName()));
											}
											TestRun testRun = TestRun.cast(item, user, applicationContext);
											// A run already COMPLETED is never touched, and a run
											// the sheet leaves unchanged is not updated either;
											// both count as skipped in the success message.
											if (testRun.getTestRunStatus() != TestRun.TestRunStatus.COMPLETED && isDifferent(testRun, tcModel)) {
												updatedTesRuns++;
												updateRuntime(testRun, tcModel);
												updateTestStepWithResults(testRun, tcModel, request);

												testRun.getDelegate().setModifier(user);
												// The run's modifier and assignee both become the
												// importing user.
												testRun.getDelegate().setAssignedTo(Collections.singletonList(user));

												// The status is derived from the steps. If any step
												// still lacks a result, the run result is cleared
												// and the status becomes IN_PROGRESS. Otherwise the
												// result is calculated from all step results, and a
												// non-null result means COMPLETED. For example,
												// steps PASSED and no result give IN_PROGRESS.
												if (testRun.getStepsResults().size() > 0) {
													boolean notRunYet = false;
													for (TestStepWithResult stepResult : testRun.getStepsResults()) {
														if (stepResult != null) {
															if (stepResult.getResult() == null) {
																notRunYet = true;
																break;
															}
														}
													}
													TestRun.TestRunResult result = null;
													if (!notRunYet) {
														result = TestRunManager.calculateResultFromStepsResult(testRun.getStepsResults(), null);
													}
													testRun.setTestRunResult(result);
													if (result != null) {
														testRun.setTestRunStatus(TestRun.TestRunStatus.COMPLETED);
													} else {
														testRun.setTestRunStatus(TestRun.TestRunStatus.IN_PROGRESS);
													}
												} else {
													// A run without steps is COMPLETED exactly when
													// updateTestStepWithResults left it with a run
													// result.
													if (testRun.getTestRunResult() != null) {
														testRun.setTestRunStatus(TestRun.TestRunStatus.COMPLETED);
													} else {
														testRun.setTestRunStatus(TestRun.TestRunStatus.IN_PROGRESS);
													}
												}
												TrackerLayoutDto layout = getLayoutToCheck(item.getTracker(), item, prev, resolver);

												List<TrackerItemHistoryEntryDto> changes = TrackerItemPropertyComparator
														.compare(layout.getFields(), item, prev);

												// Only items with real field changes are written and
												// get history, although the updated counter was
												// already increased above.
												if (changes.size() > 0) {
													testRunItems.add(testRun.getDelegate());
													testRunItemsChanges.addAll(changes);
												}
												if (testRun.getTestRunStatus() == TestRun.TestRunStatus.COMPLETED) {
													completedTesRuns++;
												}

												// Keyed by parent id, so propagation runs once per
												// parent. When several children of one parent
												// change, the last one processed is the one
												// propagated. A run without a parent is keyed by its
												// own id.
												if (testRun.getParentTestRun() != null) {
													childTestRunsByParentId.put(
															testRun.getParentTestRun().getDelegate().getId(), testRun);
												} else {
													childTestRunsByParentId.put(testRun.getDelegate().getId(), testRun);
												}
											} else {
												skippedTestRuns++;
											}
										}

										// Invalidating the child run cache after the batch update
										// lets the propagation and completion checks below see the
										// new results.
										trackerItemDao.update(testRunItems);
										ChildTestRunsCache.invalidateAll();
										trackerItemHistoryDao.create(testRunItemsChanges);

										// Propagation only moves upward here, because propagation
										// to children is switched off.
										for (Integer parentId : childTestRunsByParentId.keySet()) {
											testRunManager
													.propagateTestRunStatusAndResultsToParents(user, childTestRunsByParentId.get(parentId), new TestRunManager.PropagationRules().setPropagateToChildren(false), true);
										}

										// Completing the top run and adding messages happen only
										// while the transaction is not marked rollback-only, and
										// the callback returns the same flag.
										boolean ok = !transaction.isRollbackOnly();
										if (ok) {
											// The id after the hyphen equals excelRunId, which was
											// validated earlier. The top run is loaded again after
											// propagation so
											// completeTestRunIfAllTestCasesAreComplete works on
											// current data.
											TestRun run = TestRun.cast(trackerItemManager.findById(user, Integer.valueOf(runIdFromHeader.split("-")[1])), user, applicationContext);
											testRunManager.completeTestRunIfAllTestCasesAreComplete(user, run);
											// The top run is loaded once more so the SUSPENDED
											// check sees its state after the completion call.
											TrackerItemDto topTestRunItem = trackerItemManager.findById(user, Integer.valueOf(runIdFromHeader.split("-")[1]));
											TestRun testRun = new TestRun(topTestRunItem, user, applicationContext);
											// A top run still IN_PROGRESS after the import is
											// suspended, and the warning added below tells the
											// user that test cases remain.
											if (testRun.getTestRunStatus() == TestRun.TestRunStatus.IN_PROGRESS) {
												testRun.setTestRunStatus(TestRun.TestRunStatus.SUSPENDED);
											}
											trackerItemManager.update(user, testRun.getDelegate(), actionData);
											// The message arguments are, in order, the counts of
											// updated, completed and skipped runs.
											GlobalMessages.getInstance(request)
													.addMessage(InfoMessages.Level.INFO, "testmanagement.import.success", false, String.valueOf(updatedTesRuns), String.valueOf(completedTesRuns), String.valueOf(skippedTestRuns));
											if (testRun.getTestRunStatus() == TestRun.TestRunStatus.SUSPENDED) {
												GlobalMessages
														.getInstance(request)
														.addMessage(InfoMessages.Level.WARNING, "testmanagement.import.success.remeaning", false);
											}
										}
										return ok;
									} catch (AccessRightsException arex) {
										throw new ExcelImportException(messageResolver.getMessage("testmanagement.import.error.permission"));
									}
								}
							});
							workbook.close();
						} finally {
							// The finally block releases the stream and the workbook even when
							// parsing or the transaction throws.
							if (inputStream != null) {
								IOUtils.closeQuietly(inputStream);
							}
							if (workbook != null) {
								workbook.close();
							}
						}
					}

					@Override
					public void complete(boolean hasUploads) throws Exception {
					}
				}, request);
			} catch (ExcelImportException eiex) {
				// ExcelImportException carries a message meant for the user, so its text is
				// returned. Any other exception is only logged and answered with a generic
				// message.
				logger.warn("Error occurred when trying to import excel file.", eiex);
				return "{\"success\": \"false\", \"message\": \"" + eiex.getMessage() + "\"}";
			} catch (Exception ex) {
				logger.warn("Error occurred when trying to import excel file.", ex);
				return "{\"success\": \"false\", \"message\": \"Error occurred when trying to import excel file.\"}";
			}
			return RETURN_TRUE;
		}
		return RETURN_FALSE;
	}

	/**
	 * Chooses the field layout the history comparator checks. If the status is unchanged
	 * (including both null), the status layout of the current status is used. Otherwise the layout
	 * comes from a built transition from the previous status to the new one, with no actions.
	 */
	private TrackerLayoutDto getLayoutToCheck(TrackerDto tracker, TrackerItemDto item, TrackerItemDto prev, TrackerItemFieldHandler resolver) {
		TrackerLayoutDto layout = null;
		if (IdentifiableDto.equals(item.getStatus(), prev != null ? prev.getStatus() : null)) {
			layout = resolver.getStatusLayout(tracker.getId(), item.getStatus() != null ? item.getStatus().getId() : null);
		} else {
			WorkflowTransitionDto transition = new WorkflowTransitionDto();
			transition.setFromStatus(prev != null ? prev.getStatus() : null);
			transition.setToStatus(item.getStatus());
			transition.setActions(Collections.emptyList());
			layout = resolver.getTransitionLayout(tracker.getId(), transition);
		}
		return layout;
	}

	/**
	 * Collects the run and all its descendant runs depth-first into one map keyed by item id,
	 * recursing through getChildTestRuns.
	 */
	private Map<Integer, TrackerItemDto> loadTestRuns(TestRun topTestRun) {
		Map<Integer, TrackerItemDto> testRuns = new HashMap<Integer, TrackerItemDto>();
		testRuns.put(topTestRun.getDelegate().getId(), topTestRun.getDelegate());
		List<TestRun> children = topTestRun.getChildTestRuns();
		if (CollectionUtils.isNotEmpty(children)) {
			for (TestRun childTestRun : children) {
				testRuns.putAll(loadTestRuns(childTestRun));
			}
		}
		return testRuns;
	}

	/**
	 * An empty value gives the "missing" message, and a value Common.tryToCreateInteger cannot
	 * parse (it returns null) gives the "wrong" message.
	 */
	private Integer obtainRunIdParameter(String runId) {
		if (StringUtils.isEmpty(runId)) {
			throw new ExcelImportException(messageResolver.getMessage("testmanagement.import.parse.missing.runid"));
		}
		Integer parameterRunId = Common.tryToCreateInteger(runId);
		if (parameterRunId == null) {
			throw new ExcelImportException(messageResolver.getMessage("testmanagement.import.parse.wrong.runid"));
		}
		return parameterRunId;
	}

	/**
	 * Takes the text between the first and second hyphen. For example, "TR-42" gives 42, and so
	 * does "TR-42-X". Text without a hyphen or with non-numeric digits gives the "wrong run id"
	 * message, and an empty header gives "missing".
	 */
	private Integer obtainRunIdFromExcel(String runId) {
		if (StringUtils.isEmpty(runId)) {
			throw new ExcelImportException(messageResolver.getMessage("testmanagement.import.parse.missing.runid"));
		}
		Integer excelRunId = null;
		try {
			excelRunId = Integer.valueOf(runId.split("-")[1]);
		} catch (Exception ex) {
			throw new ExcelImportException(messageResolver.getMessage("testmanagement.import.parse.wrong.runid"));
		}
		return excelRunId;
	}

	/**
	 * Rejects only a missing or zero-length file. The format itself is validated when XSSFWorkbook
	 * opens the stream.
	 */
	private void checkUploadedFileSizeAndExtension(File uploadedFile) {
		if (uploadedFile == null || uploadedFile.length() == 0) {
			throw new ExcelImportException(messageResolver.getMessage("testmanagement.import.parse.file.error"));
		}
	}

	@SuppressWarnings("unchecked")
	private <T> T obtainCellValue(String columnName, Row row, int col, Class<T> clazz, Map<String, String> params) {
		try {
			if (clazz == String.class) {
				Cell cell = row.getCell(col);
				// Forcing the string type lets numeric cells such as a time or number be read as
				// text instead of failing.
				cell.setCellType(CellType.STRING);
				String value = cell.getStringCellValue();
				// With "ignoreFirst", one leading character equal to the given prefix is dropped
				// when more text follows. For example, "'1:30" becomes "1:30", while a lone "'"
				// stays as it is.
				if (params != null && params.containsKey("ignoreFirst") && value.startsWith(params.get("ignoreFirst"))
						&& value.length() > 1) {
					value = value.substring(1);
				}
				if (params != null && params.containsKey("pattern")) {
					Pattern p = Pattern.compile(params.get("pattern"));
					Matcher m = p.matcher(value);
					if (!m.find()) {
						throw new RuntimeException("Error occurred when tried to validate value.");
					}
				}
				return (T) value;
			} else if (clazz == Integer.class) {
				if (params != null && params.containsKey("from")) {
					// With "from", the cell's text is parsed as an integer starting at that
					// offset. For example, from "1" turns "x12" into 12.
					return (T) Integer.valueOf(row.getCell(col).getStringCellValue().substring(Integer.valueOf(params.get("from"))));
				}
				// A numeric cell is truncated toward zero, e.g. 3.7 gives 3.
				return (T) Integer.valueOf(Double.valueOf(row.getCell(col).getNumericCellValue()).intValue());
			}
			throw new OperationNotSupportedException(String.format("Not supported cell type, type: %s", clazz));
		} catch (Exception ex) {
			String message = messageResolver.getMessage("testmanagement.import.parse.cell.error", columnName.toUpperCase(),
					Integer.valueOf(row.getRowNum()), Integer.valueOf(col + 1));
			throw new ExcelImportException(message);
		}
	}

	private void updateRuntime(TestRun testRun, TestCaseResultModel model) {
		testRun.setRuntime(calculateRunTime(model));
	}

	/**
	 * Adds up the running times of all steps, in seconds. Each value is split on ":" and reversed,
	 * and the parts are weighted 1, 60 and 3600. For example, "1:02:03" gives 3 + 120 + 3600 =
	 * 3723, and "45" gives 45. A value with more than three parts adds nothing, and a non-numeric
	 * part counts as 0. Only a case's first row carries a time, so the other steps add nothing.
	 */
	public int calculateRunTime(TestCaseResultModel model) {
		int runningTime = 0;
		for (Map.Entry<Integer, TestRunResultModel> step : model.getTestRunResultModelByStep().entrySet()) {
			try {
				String time = step.getValue().getRunningTime();
				if (!StringUtils.isEmpty(time)) {
					List<String> tokens = new ArrayList<String>();
					if (time.contains(":")) {
						tokens = Arrays.asList(time.split(":"));
					} else {
						tokens.add(time);
					}

					int tmp = 1;
					if (tokens.size() <= 3) {
						Collections.reverse(tokens);

						int tmpTime = 0;

						for (String token : tokens) {
							Integer tmpToken = Common.tryToCreateInteger(token);
							tmpTime += (tmpToken == null ? 0 : tmpToken) * tmp;
							tmp *= 60;
						}
						runningTime += tmpTime;
					}
				}
			} catch (Exception ex) {
				logger.warn("Error occurred when tried to calculate running time for test run.");
			}
		}
		return runningTime;
	}

	/**
	 * Returns the position in the list, not the field id, of the field whose id is
	 * FIELD_RESULT_ID, or -1 if there is none.
	 */
	private int findResultField(List<TrackerLayoutLabelDto> fields) {
		int idx = 0;
		for (TrackerLayoutLabelDto f : fields) {
			if (new Integer(FIELD_RESULT_ID).equals(f.getId())) {
				return idx;
			}
			idx = idx + 1;
		}
		return -1;
	}

	/**
	 * Copies the sheet's actual result and result into each stored step, matched by position to
	 * sheet step numbers counting from 1. The run is then rebuilt with that step list, or, for a
	 * run without steps, the run result comes from sheet step 1. The result text is resolved to a
	 * choice option name first, and an empty resolution becomes "NOT RUN YET". When the sheet text
	 * itself is "NOT RUN YET", the existing result is left unchanged. The conclusion is always
	 * overwritten.
	 */
	private void updateTestStepWithResults(TestRun testRun, TestCaseResultModel model, HttpServletRequest request) {
		int step = 1;
		TrackerDto tracker = testRun.getDelegate().getTracker();
		UserDto user = ControllerUtils.getCurrentUser(request);
		List<TestStepWithResult> results = new ArrayList<TestStepWithResult>();
		// The layout at level 0 supplies the complete field list, in which the result field is
		// looked up by position.
		List<TrackerLayoutLabelDto> allFields = TrackerItemFieldHandler.getInstance(user).getTrackerLayout(tracker.getId(), 0).getFields();
		int id = findResultField(allFields);
		ImportIssueForm form = new ImportIssueForm();
		DefaultValueSetter defaultValueSetter = new DefaultValueSetter(applicationContext, form, testRun.getDelegate().getTracker(), request.getLocale());
		TrackerLayoutLabelDto resultField = allFields.get(id);
		if (testRun.getStepsResults().size() > 0) {
			for (TestStepWithResult result : testRun.getStepsResults()) {
				TestRunResultModel resultModel = model.getTestRunResultModelByStep().get(step);
				result.setActualResult(resultModel.getActualResult());
				String runRsult = resultModel.getRunResult();
				String runResultValue = findRunResultValue(request, tracker, user, id, defaultValueSetter, resultField, runRsult);
				if (StringUtils.isEmpty(runResultValue)) {
					runResultValue = "NOT RUN YET";
				}
				if (!"NOT RUN YET".equals(runRsult)) {
					result.setResult(TestRun.TestRunResult.parse(runResultValue));
				}
				results.add(result);
				step++;
			}
			testRun.setStepsResults(results);
		} else {
			TestRunResultModel resultModel = model.getTestRunResultModelByStep().get(1);
			String runRsult = resultModel.getRunResult();
			String runResultValue = findRunResultValue(request, tracker, user, id, defaultValueSetter, resultField, runRsult);
			if (StringUtils.isEmpty(runResultValue)) {
				runResultValue = "NOT RUN YET";
			}
			if (!"NOT RUN YET".equals(runRsult)) {
				testRun.setTestRunResult(TestRun.TestRunResult.parse(runResultValue));
			}
		}
		testRun.setConclusion(model.getConclusion(), messageResolver);
	}

	private String findRunResultValue(HttpServletRequest request, TrackerDto tracker, UserDto user, int id,
			DefaultValueSetter defaultValueSetter, TrackerLayoutLabelDto resultField, String runRsult) {
		String runResultValue = "";
		if (id != -1) {
			try {
				runResultValue = defaultValueSetter.getChoiceValue(user, request.getLocale(), tracker, resultField, null, runRsult, false, null)
						.getName();
			} catch (Exception ex) {
				logger.warn("Choice field not found: <" + runRsult + ">", ex);
			}
		}
		return runResultValue;
	}

	/**
	 * Reads rows until the first empty row or the end of the sheet. Each row's first cell
	 * overwrites the previous one, so the last non-empty row's first cell wins. It returns null
	 * when the first row is already empty.
	 */
	private String readHeader(Iterator<Row> rows) {
		String runId = null;
		while (rows.hasNext()) {
			Row currentRow = rows.next();
			if (checkIfRowIsEmpty(currentRow)) {
				break;
			}
			runId = obtainCellValue("run id", currentRow, 0, String.class, null);
		}
		return runId;
	}

	/**
	 * One step row of a test case: the actual result text, the raw result label as typed in the
	 * sheet, and the running time text, which is empty except on the case's first row. Equality,
	 * hashing and toString are reflection-based over these fields.
	 */
	private static class TestRunResultModel {

		private String actualResult;
		private String runResult;
		private String runningTime;

		public TestRunResultModel(String actualResult, String runResult, String runningTime) {
			this.actualResult = actualResult;
			this.runResult = runResult;
			this.runningTime = runningTime;
		}

		public String getActualResult() {
			return actualResult;
		}

		public String getRunResult() {
			return runResult;
		}

		public String getRunningTime() {
			return runningTime;
		}

		@Override
		public int hashCode() {
			return HashCodeBuilder.reflectionHashCode(this);
		}

		@Override
		public boolean equals(Object obj) {
			return EqualsBuilder.reflectionEquals(this, obj);
		}

		@Override
		public String toString() {
			return ToStringBuilder.reflectionToString(this);
		}
	}

	/**
	 * One test case group from the sheet. testRunId comes from the first row's test run column and
	 * the conclusion from the group's last row. The step map is keyed by step number. rowNum is
	 * the 1-based sheet row of the first row and is used in error messages.
	 */
	private static class TestCaseResultModel {

		private Integer testRunId;
		private String conclusion;
		private Map<Integer, TestRunResultModel> testRunResultModelByStep;
		private int rowNum;

		public TestCaseResultModel(Integer testRunId, String conclusion,
				Map<Integer, TestRunResultModel> testRunResultModelByStep, int rowNum) {
			this.testRunId = testRunId;
			this.conclusion = conclusion;
			this.testRunResultModelByStep = testRunResultModelByStep;
			this.rowNum = rowNum;
		}

		public Integer getTestRunId() {
			return testRunId;
		}

		public String getConclusion() {
			return conclusion;
		}

		public Map<Integer, TestRunResultModel> getTestRunResultModelByStep() {
			return testRunResultModelByStep;
		}

		public int getRowNum() {
			return rowNum;
		}

		@Override
		public int hashCode() {
			return HashCodeBuilder.reflectionHashCode(this);
		}

		@Override
		public boolean equals(Object obj) {
			return EqualsBuilder.reflectionEquals(this, obj);
		}

		@Override
		public String toString() {
			return ToStringBuilder.reflectionToString(this);
		}
	}

	/**
	 * Shares the caller's row iterator, so it continues right after the column header row. Each
	 * call to next returns rows up to the next empty row and consumes that empty row. Consecutive
	 * empty rows therefore yield empty lists, which produce no test cases.
	 */
	private static class TestCaseIterator implements Iterator<List<Row>> {

		private Iterator<Row> rows;
		private Row currentRow = null;

		public TestCaseIterator(Sheet sheet, Iterator<Row> rows) {
			this.rows = rows;
		}

		@Override
		public boolean hasNext() {
			return rows.hasNext();
		}

		@Override
		public List<Row> next() {
			List<Row> testCaseRows = new ArrayList<Row>();
			while (rows.hasNext()) {
				currentRow = rows.next();
				if (checkIfRowIsEmpty(currentRow)) {
					break;
				}
				testCaseRows.add(currentRow);
			}
			return testCaseRows;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Cuts one block into groups, each ending with a row whose pre-action cell reads exactly
	 * "Conclusion". The last group is returned even when no such row closes it.
	 */
	private static class NameIterator implements Iterator<List<Row>> {

		private Iterator<Row> rows;
		private Map<String, Integer> columnIndexes;
		private Map<String, String> columnNamesMapping;

		public NameIterator(Iterator<Row> rows, Map<String, Integer> columnIndexes, Map<String, String> columnNamesMapping) {
			this.rows = rows;
			this.columnIndexes = columnIndexes;
			this.columnNamesMapping = columnNamesMapping;
		}

		@Override
		public boolean hasNext() {
			return rows.hasNext();
		}

		@Override
		public List<Row> next() {
			List<Row> nameRows = new ArrayList<Row>();
			while (rows.hasNext()) {
				Row currentRow = rows.next();
				nameRows.add(currentRow);
				if ("Conclusion".equals(POIExcelUtils.getOrCreateCell(
						currentRow, getColumnIndex(PRE_ACTION, columnIndexes, columnNamesMapping)).getStringCellValue())) {
					break;
				}
			}
			return nameRows;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * All rows but the last are step rows, and the last row supplies the conclusion from the
	 * expected result column. The first step row also supplies the test run id and the
	 * pattern-checked running time. A step row with a blank sequence cell is stored as step 1 with
	 * an empty actual result, which suits runs without steps. A repeated step number overwrites
	 * the earlier entry. A one-row group yields only a conclusion and a null test run id.
	 */
	private TestCaseResultModel createTestCaseResultModel(List<Row> rows, Map<String, Integer> columnIndexes, Map<String, String> columnNamesMapping)
			throws RuntimeException {
		Map<Integer, TestRunResultModel> testRunResultModelByStep = new HashMap<Integer, TestRunResultModel>();
		Integer testRunId = null;
		String conclusion = null;
		int rowNum = -1;
		boolean first = true;
		for (Iterator<Row> it = rows.iterator(); it.hasNext();) {
			Row row = it.next();
			if (it.hasNext()) {
				String runningTime = "";
				if (first) {
					testRunId = obtainCellValue("run id", row, getColumnIndex(TEST_RUN, columnIndexes, columnNamesMapping), Integer.class,
							null);
					Map<String, String> params = new HashMap<String, String>();
					params.put("pattern", RUNNING_TIME_PATTERN);
					params.put("ignoreFirst", "'");
					runningTime = obtainCellValue("running time", row,
							getColumnIndex(RUNNING_TIME, columnIndexes, columnNamesMapping), String.class, params);
					first = false;
					// POI row indexes start at 0, so adding 1 gives the row number as shown in a
					// spreadsheet application.
					rowNum = row.getRowNum() + 1;
				}
				String runResult = obtainCellValue("run result", row, getColumnIndex(RUN_RESULT, columnIndexes, columnNamesMapping),
						String.class, null);
				Cell stepCell = POIExcelUtils.getOrCreateCell(row, getColumnIndex(SEUENCE, columnIndexes, columnNamesMapping));
				Integer step = null;
				String actualResult = null;
				if (stepCell.getCellTypeEnum() != CellType.BLANK) {
					Map<String, String> params = new HashMap<String, String>();
					params.put("from", "1");
					step = obtainCellValue("step", row, getColumnIndex(SEUENCE, columnIndexes, columnNamesMapping), Integer.class,
							params);
					actualResult = obtainCellValue("actual result", row,
							getColumnIndex(ACTUAL_RESULT, columnIndexes, columnNamesMapping), String.class, null);
				} else {
					step = 1;
					actualResult = "";
				}

				testRunResultModelByStep.put(step, new TestRunResultModel(actualResult, runResult, runningTime));
			} else {
				conclusion = obtainCellValue("conclusion", row, getColumnIndex(EXPECTD_RESULT, columnIndexes, columnNamesMapping),
						String.class, null);
			}
		}
		return new TestCaseResultModel(testRunId, conclusion, testRunResultModelByStep, rowNum);
	}

	/**
	 * Only RUNNING_TIME has an entry in the mapping and is translated to its layout label. Other
	 * names are looked up unchanged, so they must already be upper-case to match the keys
	 * findColumns stored.
	 */
	private static int getColumnIndex(Column column, Map<String, Integer> columnIndexes, Map<String, String> columnNamesMapping) {
		String columnName = column.getColumnName();
		if (columnNamesMapping.containsKey(columnName)) {
			columnName = columnNamesMapping.get(columnName).toUpperCase();
		}
		return columnIndexes.get(columnName);
	}

	/**
	 * Matches each header cell's upper-cased text against the wanted names. For a repeated title,
	 * the last column wins. If any wanted name is absent, every missing name is listed,
	 * comma-separated, in the error.
	 */
	private Map<String, Integer> findColumns(Row columns, List<String> columnNames) {
		Map<String, Integer> columnIndexes = new HashMap<String, Integer>();
		for (Iterator<Cell> it = columns.cellIterator(); it.hasNext();) {
			Cell cell = it.next();
			cell.setCellType(CellType.STRING);
			String value = cell.getStringCellValue();

			if (StringUtils.isNotEmpty(value)) {
				if (columnNames.contains(value.toUpperCase())) {
					columnIndexes.put(value.toUpperCase(), cell.getColumnIndex());
				}
			}
		}
		if (columnIndexes.keySet().size() != columnNames.size()) {
			StringBuilder missingColumns = new StringBuilder();
			boolean first = true;
			for (String columnName : columnNames) {
				Set<String> foundColumnNames = columnIndexes.keySet();
				if (!foundColumnNames.contains(columnName)) {
					if (!first) {
						missingColumns.append(", ");
					} else {
						first = false;
					}
					missingColumns.append(columnName);
				}
			}
			throw new ExcelImportException(messageResolver.getMessage("testmanagement.import.parse.header.column.missing",
					missingColumns));
		}
		return columnIndexes;
	}

	/**
	 * A row counts as empty when it is null, has no cells (getLastCellNum is -1 then), or every
	 * cell is blank or has only whitespace text. The result decides where the header ends and
	 * where test case blocks split.
	 */
	private static boolean checkIfRowIsEmpty(Row row) {
		if (row == null) {
			return true;
		}
		if (row.getLastCellNum() <= 0) {
			return true;
		}
		boolean isEmptyRow = true;
		for (int cellNum = row.getFirstCellNum(); cellNum < row.getLastCellNum(); cellNum++) {
			Cell cell = row.getCell(cellNum);
			if (cell != null && cell.getCellTypeEnum() != CellType.BLANK && StringUtils.isNotBlank(cell.toString())) {
				isEmptyRow = false;
			}
		}
		return isEmptyRow;
	}
}
