/*
 * Starts remote document generation for a report tracker item and serves the report and item data
 * that the generated templates read back over REST. startReportGeneration checks the item, expands
 * it into leaf items, and builds one RPE template per item from a template file, a CbQL report and
 * the item's custom field values. It then sends the packed document specification to the DGaaS
 * service and saves the job id, URL and encrypted secret on the item. runReport, obtainItemData
 * and the two schema methods build the XML-style models that each template's data sources fetch.
 * Downloaded and copied template files are temporary and are deleted after the job is created or
 * has failed.
 */
package com.oblavel.codebeamer.manager.rpe.impl;

import com.ibm.rational.rpe.api.docgen.RemoteJobFactory;
import com.ibm.rational.rpe.api.docgen.job.DGaaSRemoteJob;
import com.ibm.rational.rpe.api.docspec.DocumentSpecificationBuilder;
import com.ibm.rational.rpe.api.docspec.RPEDataSource;
import com.ibm.rational.rpe.api.docspec.RPEDocumentSpecification;
import com.ibm.rational.rpe.api.docspec.RPEOutput;
import com.ibm.rational.rpe.api.docspec.RPETemplate;
import com.ibm.rational.rpe.api.docspec.RPEVariable;
import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.data.Value;
import com.ibm.rational.rpe.common.utils.AppUtils;
import com.ibm.rational.rpe.common.utils.Credential;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.config.RpeConfig;
import com.oblavel.codebeamer.controller.reportablerest.format.CodeBeamerTypeFormatter;
import com.oblavel.codebeamer.controller.reportablerest.model.Attribute;
import com.oblavel.codebeamer.controller.reportablerest.model.item.WorkItemRoot;
import com.oblavel.codebeamer.controller.reportablerest.model.report.Attributes;
import com.oblavel.codebeamer.controller.reportablerest.model.report.Column;
import com.oblavel.codebeamer.controller.reportablerest.model.report.Columns;
import com.oblavel.codebeamer.controller.reportablerest.model.report.Report;
import com.oblavel.codebeamer.controller.reportablerest.model.report.ReportRoot;
import com.oblavel.codebeamer.controller.reportablerest.model.report.UrlAttribute;
import com.oblavel.codebeamer.controller.reportablerest.model.report.WorkItem;
import com.oblavel.codebeamer.controller.reportablerest.model.report.WorkItems;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.CbQLManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.rpe.RPEException;
import com.oblavel.codebeamer.manager.rpe.RPEReportStatus;
import com.oblavel.codebeamer.manager.rpe.RPEService;
import com.oblavel.codebeamer.manager.support.Crypter;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.CbQLDto;
import com.oblavel.codebeamer.persistence.dto.CbQLResultFieldDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.search.query.antlr.CbQLQueryHandler;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.servlet.bugs.TrackerOutlineOrdering;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.wiki.WikiUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.impl.conn.SystemDefaultDnsResolver;
import org.apache.log4j.Logger;
import org.jfree.util.Log;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class RPEServiceImpl implements RPEService {

	/**
	 * Output formats that may appear in an RPE document specification, matched by their lowercase
	 * type string.
	 */
	private enum RPEOutputType {
		WORD("word"), PDF("pdf"), XSLFO("xslfo"), HTML("html"), EXCEL("excel"), UNKNOWN("unknown");

		private String type;

		private RPEOutputType(String type) {
			this.type = type;
		}

		public String getType() {
			return type;
		}

		/**
		 * Matching ignores case, so "PDF" or "Pdf" gives PDF; null, empty or unrecognised strings
		 * such as "docx" give UNKNOWN rather than null, so callers can always test set membership.
		 */
		public static RPEOutputType getInstance(String type) {
			RPEOutputType instance = UNKNOWN;
			if (StringUtils.isEmpty(type)) {
				return instance;
			}

			for (RPEOutputType current : values()) {
				if (current.getType().equalsIgnoreCase(type)) {
					instance = current;
					break;
				}
			}

			return instance;
		}

	}

	private static final Logger logger = Logger.getLogger(RPEServiceImpl.class);

	/**
	 * Output types kept in a specification; EXCEL and UNKNOWN are dropped by
	 * startReportGeneration, and outputs with no type property are left in place.
	 */
	private static final Set<RPEOutputType> selectedOutputTypes = EnumSet.of(RPEOutputType.WORD, RPEOutputType.PDF, RPEOutputType.HTML, RPEOutputType.XSLFO);

	/**
	 * Page size written into each data source URL, so a template reads at most 1000 work items per
	 * request to runReport.
	 */
	private static final int DEFAULT_MAX_RESULTS = 1000;

	/**
	 * Entry name of the specification inside the package sent to DGaaS.
	 */
	private static final String DOCUMENT_SPECIFICATION_FILE_NAME = "docSpec.dsx";

	/**
	 * Prefix and suffix for temp files holding template content, such as "template123.dta"; each
	 * is deleted at the end of startReportGeneration.
	 */
	private static final String TEMPORARY_FILE_PREFIX = "template";

	private static final String TEMPORARY_FILE_SUFFIX = ".dta";

	/**
	 * Written into each data source's "authentication" property so the generator sends the user's
	 * name and password as HTTP Basic credentials.
	 */
	public static final String CODEBEAMER_REST_BASIC_AUTH_MEHOD = "Basic";

	/**
	 * 10 000 ms, used both for opening a connection and for leasing one from the pool when
	 * downloading a template.
	 */
	private static final int CONNECTION_TIMEOUT = 10 * 1000;

	/**
	 * 120 000 ms socket read timeout for template downloads.
	 */
	private static final int READ_TIMEOUT = 2 * 60 * 1000;


	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private TrackerItemManager trackerItemManager;

	/**
	 * Used only to persist the report item after the job is created.
	 */
	@Autowired
	private TrackerItemDao trackerItemDao;

	@Autowired
	private ArtifactManager artifactManager;

	@Autowired
	private CbQLManager cbQLManager;

	/**
	 * Runs the report's CbQL query, returning tracker items one page at a time.
	 */
	@Autowired
	@Qualifier("TRACKER_ITEM")
	private CbQLQueryHandler<TrackerItemDto> cbqlQueryHandler;

	/**
	 * Formatters are tried in list order; the first one that supports a field's input type formats
	 * the value.
	 */
	@Resource(name = "codeBeamerTypeFormatters")
	private List<CodeBeamerTypeFormatter> formatters;


	/**
	 * Checks run before any remote work in a fixed order: null arguments, global enablement, the
	 * item, its tracker, the In Progress status, and an already-running status. A failure at any
	 * step throws RPEException with a message key, so nothing is sent to DGaaS.
	 */
	@Override
	public void startReportGeneration(HttpServletRequest request, UserDto user, Integer reportItemId) throws RPEException {
		if (user == null) {
			throw new RPEException("rpe.error.general", null, "User parmeter cannot be null.");
		}
		if (reportItemId == null) {
			throw new RPEException("rpe.error.general", null, "Report item id parmeter cannot be null.");
		}
		if (!RpeConfig.isEnabled()) {
			throw new RPEException("rpe.error.disabled", null, "Document generation is disabled.");
		}

		TrackerItemDto reportItem = trackerItemManager.findById(user, reportItemId);
		if (reportItem == null) {
			throw new RPEException("rpe.error.report.not.found", new Object[] {String.valueOf(reportItemId)}, String.format("Report is not found, id: %s", reportItemId));
		}

		TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance();
		TrackerDto tracker = reportItem.getTracker();
		if (tracker == null) {
			throw new RPEException("rpe.error.tracker.not.found", new Object[] {String.valueOf(reportItemId)}, String.format("Report item's tracker cannot be found, item id: %s", reportItemId));
		}

		// The In Progress option must exist in the item's tracker; it is used both to detect a
		// running job and as the status saved once the job is created.
		TrackerChoiceOptionDto inProgress = RPEUtil.findStatus(RPEReportStatus.IN_PROGRESS, reportItem.getTracker(), fieldHandler);
		if (inProgress == null) {
			throw new RPEException("rpe.error.status.not.found", new Object[] {String.valueOf(tracker.getId())}, String.format("%s status connot be found in tracker, tracker id: %s", RPEReportStatus.IN_PROGRESS.getDefaultName(), tracker.getId()));
		}

		// Compares option names ignoring case, so a second request while the item is In Progress
		// is rejected.
		if (inProgress.getName().equalsIgnoreCase(reportItem.getStatus().getName())) {
			throw new RPEException("rpe.error.already.running", null, "Report generation is already running.");
		}

		// A folder report item is expanded into its leaf descendants in outline order, and each
		// leaf later becomes one template in the specification.
		List<TrackerItemDto> runnableItems = loadItems(user, Collections.singletonList(reportItem.getId()));

		// Credentials for the DGaaS service come from configuration, not from the requesting user.
		Credential credential = new Credential(
				RpeConfig.getDgaasUsername(),
				RpeConfig.getDgaasPassword(),
				null,
				RpeConfig.getDgaasAuthenticationMethod());

		ReadOnlyLayoutDto currentLayout = fieldHandler.getTrackerLayout(tracker.getId());

		// The template and report fields must both exist in the tracker layout, because every
		// item's template and query are read from them.
		TrackerLayoutLabelDto templateField = currentLayout.getFieldByName(RPEUtil.RPEField.TEMPLATE_FIELD_NAME.getName());
		if (templateField == null) {
			throw new RPEException("rpe.error.template.field.not.found", new Object[] {String.valueOf(tracker.getId())}, String.format("Template field is not found in tracker, tracker id: %s", tracker.getId()));
		}

		TrackerLayoutLabelDto reportField = currentLayout.getFieldByName(RPEUtil.RPEField.REPORT_FILED_NAME.getName());
		if (reportField == null) {
			throw new RPEException("rpe.error.report.field.not.found", new Object[] {String.valueOf(tracker.getId())}, String.format("Report field is not found in tracker, tracker id: %s", tracker.getId()));
		}

		// Collects every temp template file created while building templates, so the finally block
		// can delete them whether job creation succeeds or fails.
		List<File> temporaryDTAFiles = new ArrayList<File>();
		try {

			DocumentSpecificationBuilder builder = new DocumentSpecificationBuilder();
			// The specification is started from the RPE configuration file, and each template is
			// loaded against the same config URI.
			URI configURI = new File(AppUtils.getConfigFilePath()).toURI();

			RPEDocumentSpecification docSpec = builder.create(configURI.toString());

			// Keeps only layout fields that are not RPE control fields; these are matched against
			// template variables by name.
			List<TrackerLayoutLabelDto> trackerCustomFields = new ArrayList<TrackerLayoutLabelDto>(currentLayout.getFields());
			CollectionUtils.filter(trackerCustomFields, new Predicate() {
				@Override
				public boolean evaluate(Object object) {
					return RPEUtil.RPEField.getInstance(((TrackerLayoutLabelDto) object).getName()) == null;
				}
			});
			// Templates are added in the order loadItems returns, so the document follows the item
			// outline.
			for (TrackerItemDto item : runnableItems) {
				docSpec.getRuntime().addTemplate(createRPETemplate(request, user, builder, configURI, templateField, reportField, temporaryDTAFiles, item, trackerCustomFields));
			}

			// remove unnecessary outputs (currently only store outputs of which types are in selectedOutputTypes)
			List<RPEOutput> removeOutputs = new ArrayList<RPEOutput>();
			for (RPEOutput out : docSpec.getRuntime().getOutputs()) {
				// Outputs missing a type property or type value are not inspected and therefore
				// stay in the specification.
				if (out != null && out.getProperty("type") != null && out.getProperty("type").getValue() != null) {
					RPEOutputType type = RPEOutputType.getInstance(out.getProperty("type").getValue().getRawValue());
					if (!selectedOutputTypes.contains(type)) {
						removeOutputs.add(out);
					}
				}
			}
			// Removal happens in a second loop so the runtime's output list is not modified while
			// it is being iterated.
			for (RPEOutput out : removeOutputs) {
				docSpec.getRuntime().removeOutput(out);
			}

			// The job is created with the packed specification; the status, job id, URL and secret
			// are saved only after this succeeds.
			DGaaSRemoteJob job = (DGaaSRemoteJob) RemoteJobFactory.getRemoteJobHandler(RpeConfig.getDgaasUrl(), credential, null);
			job.createJob(builder.packDocumentSpecification(docSpec, true, DOCUMENT_SPECIFICATION_FILE_NAME), 0);

			updateReportItem(user, reportItem, fieldHandler, inProgress, job, currentLayout);

		} catch (com.ibm.rational.rpe.common.utils.RPEException ex) {
			throw new RPEException("rpe.error.general", null, "Error occurred when tried to create RPE job.", ex);
		} finally {
			// Each temp file is deleted even when job creation failed; a failed delete is logged
			// and does not hide the original exception.
			if (CollectionUtils.isNotEmpty(temporaryDTAFiles)) {
				for (File templateFile : temporaryDTAFiles) {
					if (templateFile != null && templateFile.exists()) {
						try {
							templateFile.delete();
						} catch (Throwable th) {
							logger.error(String.format("Error occurred when tried to delete temporary file, file path=%s", templateFile.getAbsolutePath()), th);
						}
					}
				}
			}
		}

	}

	/**
	 * Builds one template for an item: fetches its template file, resolves and checks its CbQL
	 * report, points the template's data sources at that report, and fills template variables from
	 * the item's custom field values.
	 */
	private RPETemplate createRPETemplate(HttpServletRequest request, UserDto user, DocumentSpecificationBuilder builder, URI configURI, TrackerLayoutLabelDto templateField, TrackerLayoutLabelDto reportField,
			List<File> temporaryDTAFiles, TrackerItemDto item, List<TrackerLayoutLabelDto> trackerCustomFields) throws RPEException {
		File templateFile = obtainTemplateFile(request, user, templateField, item);
		if (templateFile == null) {
			throw new RPEException("rpe.error.general", null, String.format("Error occurred when tried to load template file, templateFile=%s", templateFile));
		}
		// Registered before the report checks so the file is still deleted if a later step throws.
		temporaryDTAFiles.add(templateFile);

		Integer reportId = obtainReportId(request, user, reportField, item);
		if (reportId == null) {
			throw new RPEException("rpe.error.general", null, String.format("Error occurred when tried to obtain report id, reportId=%s", reportId));
		}

		// The artifact must exist and pass isA(29); otherwise the template is not built.
		ArtifactDto report = artifactManager.findById(user, reportId);
		if (report == null || !report.isA(29)) {
			throw new RPEException("rpe.error.general", null, String.format("Error occurred when tried to load report, reportId=%s", reportId));
		}

		RPETemplate template = null;
		try {
			template = builder.loadTemplate(configURI.toString(), templateFile.getAbsolutePath());
		} catch (com.ibm.rational.rpe.common.utils.RPEException e) {
			throw new RPEException("rpe.error.general", null, String.format("Error occurred when tried to load template file, templateFile=%s", templateFile.getAbsolutePath()));
		}

		// Every data source in this template now reads from this report with the requesting user's
		// credentials.
		updateDatasourceInTemplate(user, template, reportId);

		// Context handed to the formatters; the same keys are used in runReport and
		// obtainItemData.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("request", request);
		params.put("project", item.getProject());
		params.put("item", item);
		params.put("user", user);

		for (TrackerLayoutLabelDto customField : trackerCustomFields) {
			String fieldName = customField.getName();
			// Field labels that are not valid RPE variable names are converted before lookup, and
			// the conversion is logged.
			if (!RPEUtil.isValidFieldName(fieldName)) {
				fieldName = RPEUtil.convertLabelToValidVariableName(fieldName);
				logger.info(String.format("Convert tracker field name to valid RPE variable name: %s -> %s", customField.getName(), fieldName));
			}
			// Only variables the template declares are set; other custom fields are ignored.
			RPEVariable variable = template.getVariable(fieldName);
			if (variable != null) {
				Object value = customField.getValue(item);
				if (value != null) {
					String currentValue = obtainFomattedValue(customField, value, params);
					// A null field value or an empty formatted string leaves the variable's value
					// as the template defined it.
					if (StringUtils.isNotEmpty(currentValue)) {
						variable.setValue(new Value(null, currentValue));
					}
				}
			}
		}

		return template;
	}

	/**
	 * Reads the report field as wiki markup and returns the query id it points to; a blank field,
	 * an unparsable link, or a link type other than LINK or ID throws the mandatory-field error.
	 */
	private Integer obtainReportId(HttpServletRequest request, UserDto user, TrackerLayoutLabelDto reportField, TrackerItemDto item) throws RPEException {
		Integer reportId = null;
		String reportFieldValue = (String) reportField.getValue(item);
		if (StringUtils.isNotEmpty(reportFieldValue)) {
			WikiUtils.Link link = WikiUtils.obtainUrlOrIdFromMarkup(user, request, item, reportFieldValue);
			if (link != null) {
				switch (link.getType()) {
				case LINK:
					// For a link, the id is taken from the first "/query/<digits>" in the raw
					// field text, for example ".../query/1234" gives 1234.
					Pattern p = Pattern.compile("/query/\\d+");
					Matcher m = p.matcher(reportFieldValue);
					if (m.find()) {
						String reportTmp = m.group();
						reportId = Common.tryToCreateInteger(reportTmp.replace("/query/", ""));
					}
					break;
				// For an id reference, the link value itself is parsed as the report id.
				case ID:
					reportId = Common.tryToCreateInteger(link.getValue());
					break;
				default:
					break;
				}
			}
		}
		if (reportId == null) {
			throw new RPEException("rpe.error.mandatory", new Object[] {RPEUtil.RPEField.REPORT_FILED_NAME.getName(), String.valueOf(item.getId())}, String.format("%s field is not set in report item, item id: %s",
					RPEUtil.RPEField.REPORT_FILED_NAME.getName(), item.getId()));
		}
		return reportId;
	}

	/**
	 * Streams an HTTP response body into a given file and returns that same file, so the caller
	 * keeps one File for the result.
	 */
	private static class FileDownloadResponseHandler implements ResponseHandler<File> {

		private final File target;

		public FileDownloadResponseHandler(File target) {
			this.target = target;
		}

		@Override
		public File handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
			InputStream source = response.getEntity().getContent();
			FileUtils.copyInputStreamToFile(source, this.target);
			return this.target;
		}

	}


	/**
	 * Returns a local file holding the template content, taken either from a document artifact or
	 * by downloading the linked URL. An ID reference with no loadable artifact throws; a missing
	 * link or another link type returns null, which createRPETemplate turns into an error.
	 */
	private File obtainTemplateFile(HttpServletRequest request, UserDto user, TrackerLayoutLabelDto templateField, TrackerItemDto item) throws RPEException {

		String templateFieldValue = (String) templateField.getValue(item);
		File templateFile = null;

		WikiUtils.Link link = WikiUtils.obtainUrlOrIdFromMarkup(user, request, item, templateFieldValue);
		if (link != null) {

			switch (link.getType()) {
				case LINK:
					// A URL containing "doc_id=55&version=3" is read as artifact 55 at revision 3;
					// without a version parameter the version passed on is whatever
					// tryToCreateInteger returns for null.
					Pattern p = Pattern.compile("doc_id=\\d+");
					Matcher m = p.matcher(link.getValue());
					if (m.find()) {
						String version = null;
						Pattern vp = Pattern.compile("version=\\d+");
						Matcher vm = vp.matcher(link.getValue());
						if (vm.find()) {
							String versionTmp = vm.group();
							version = versionTmp.replace("version=", "");
						}
						String templateTmp = m.group();
						templateFile = createTemporaryFileFromArtifact(user, Common.tryToCreateInteger(templateTmp.replace("doc_id=", "")), Common.tryToCreateInteger(version));
					}
					// Reached when the URL has no doc_id or the artifact could not be copied; the
					// link is then fetched over HTTP.
					if (templateFile == null) {
						CloseableHttpClient httpclient = null;
						try {
							// The temp file is created before the request, so if the download
							// throws, the error is logged and this file is still returned and
							// later deleted with the others.
							templateFile = File.createTempFile(TEMPORARY_FILE_PREFIX, TEMPORARY_FILE_SUFFIX);
							HttpRequestBase getRequest = new HttpGet(new URL(link.getValue()).toURI());
							RequestConfig.Builder requestConfig = RequestConfig.custom();
							requestConfig.setConnectTimeout(CONNECTION_TIMEOUT);
							requestConfig.setConnectionRequestTimeout(CONNECTION_TIMEOUT);
							requestConfig.setSocketTimeout(READ_TIMEOUT);
							getRequest.setConfig(requestConfig.build());
							// Redirects are followed, and each host, including redirect targets,
							// is resolved through resolveExternalHost.
							httpclient = HttpClients.custom().setRedirectStrategy(new LaxRedirectStrategy()).setDnsResolver(RPEServiceImpl::resolveExternalHost).build();
							templateFile = httpclient.execute(getRequest, new FileDownloadResponseHandler(templateFile));
						} catch (Exception ex) {
							Log.error(String.format("Error occurred when tried to download template file, url: %s", link.getValue()));
						} finally {
							IOUtils.closeQuietly(httpclient);
						}
					}
					break;
				// A template given by artifact id must load, or generation stops with
				// template-not-found.
				case ID:
					templateFile = createTemporaryFileFromArtifact(user, Common.tryToCreateInteger(link.getValue()), link.getVersion());
					if (templateFile == null) {
						throw new RPEException("rpe.error.template.not.found", new Object[] {link.getValue()}, String.format("Template is not found, artifact id: %s", link.getValue()));
					}
					break;
				default:
					break;
			}
		}
		return templateFile;
	}

	/**
	 * Resolves the host of a template URL (and of each redirect) for the connection itself, refusing a host of this
	 * machine or of a private network.
	 */
	private static InetAddress[] resolveExternalHost(String host) throws UnknownHostException {
		// Any of the resolved addresses being loopback, site-local, link-local or wildcard refuses
		// the whole host, even when other addresses are public.
		InetAddress[] addresses = SystemDefaultDnsResolver.INSTANCE.resolve(host);
		for (InetAddress address : addresses) {
			// Throwing UnknownHostException makes the HTTP client treat the host as unresolvable,
			// so no connection is opened.
			if (address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress() || address.isAnyLocalAddress()) {
				throw new UnknownHostException("Template URL host is not allowed: " + host);
			}
		}
		return addresses;
	}

	/**
	 * Saves the job state on the report item in one update: status In Progress, job id, job URL
	 * and the job secret encrypted with the configured key. Any failure here is rethrown as a
	 * general RPEException.
	 */
	private void updateReportItem(UserDto user, TrackerItemDto reportItem, TrackerItemFieldHandler fieldHandler, TrackerChoiceOptionDto inProgress, DGaaSRemoteJob job, ReadOnlyLayoutDto currentLayout) throws RPEException {
		// The changes are applied to a clone, and only the clone is passed to the DAO.
		TrackerItemDto updateItem = reportItem.clone();
		updateItem.setStatus(inProgress);
		try {
			fieldHandler.setItemFieldValue(user, updateItem, currentLayout, currentLayout.getFieldByName(RPEUtil.RPEField.JOB_ID_FIELD_NAME.getName()), job.getJobId());
			fieldHandler.setItemFieldValue(user, updateItem, currentLayout, currentLayout.getFieldByName(RPEUtil.RPEField.JOB_URL_FIELD_NAME.getName()), job.getJobUrl());
			String secret = Crypter.getInstance().encrypt(job.getSecret(), Config.getCryptographyKey());
			fieldHandler.setItemFieldValue(user, updateItem, currentLayout, currentLayout.getFieldByName(RPEUtil.RPEField.SECRET_FIELD_NAME.getName()), secret);
			trackerItemDao.update(updateItem);
		} catch (Exception e) {
			throw new RPEException("rpe.error.general", null, String.format("Error occurred when tried to update report item, item id=%s", reportItem.getId()));
		}
	}

	/**
	 * Overwrites URI, username, password and authentication on every data source of the template.
	 * With report 42 the URI becomes the server base followed by
	 * "/rest/rpe/report.spr?reportId=42&maxResults=1000".
	 */
	private void updateDatasourceInTemplate(UserDto user, RPETemplate template, Integer reportId) {
		for (RPEDataSource ds : template.getDataSources()) {
			Property dsURI = ds.getProperty("URI");
			String url = String.format("%s/rest/rpe/report.spr?reportId=%s&maxResults=%s", Config.getCodeBeamerBaseUrl(true), reportId, DEFAULT_MAX_RESULTS);
			dsURI.setValue(new Value(null, url));
			Property dsUserName = ds.getProperty("username");
			dsUserName.setValue(new Value(null, user.getName()));
			Property dsPassword = ds.getProperty("password");
			// The user's stored password is decrypted so the generator can authenticate as that
			// user when it reads the report.
			dsPassword.setValue(new Value(null, Crypter.decryptUserPassword(user)));
			Property dsAuth = ds.getProperty("authentication");
			dsAuth.setValue(new Value(null, CODEBEAMER_REST_BASIC_AUTH_MEHOD));
		}
	}

	/**
	 * Copies an artifact revision's content into a new temp file; returns null when the revision
	 * or its content cannot be found. If the copy fails after the file was created, the error is
	 * logged and the file is still returned.
	 */
	private File createTemporaryFileFromArtifact(UserDto user, Integer artifactId, Integer version) {
		File file = null;
		ArtifactRevision<ArtifactDto> artifact = artifactManager.findRevision(user, artifactId, version);
		if (artifact != null) {
			BinaryStreamDto content = artifactManager.getContent(user, artifact, ArtifactManager.SILENTLY);
			if (content != null) {
				OutputStream out = null;
				try {
					file = File.createTempFile(TEMPORARY_FILE_PREFIX, TEMPORARY_FILE_SUFFIX);
					out = new FileOutputStream(file);
					IOUtils.copy(content.getInputStream(), out);
				} catch (Exception ex) {
					logger.error("Error occurred when tried to create temporary file from artifact.", ex);
				} finally {
					IOUtils.closeQuietly(out);
				}
			}
		}
		return file;
	}

	/**
	 * Depth-first expansion: a folder is replaced by its descendants and a plain item is kept. For
	 * a folder whose children are B and A, with A first in outline order, the result lists A's
	 * leaves, then B's.
	 */
	private List<TrackerItemDto> loadItems(UserDto user, List<Integer> ids) {
		List<TrackerItemDto> items = new ArrayList<TrackerItemDto>();
		for (Integer id : ids) {
			TrackerItemDto dto = trackerItemManager.findById(user, id);
			if (dto.isFolder()) {
				List<TrackerItemDto> children = new ArrayList<TrackerItemDto>(dto.getChildren());
				// Children are sorted by the tracker's outline order before recursion, so output
				// order follows the outline and not the order of getChildren.
				TrackerOutlineOrdering ordering = TrackerOutlineOrdering.getParagraphsWithoutBaseline(TrackerItemDaoImpl.getInstance(), dto.getTracker().getId());
				Collections.sort(children, ordering.getTrackerItemComparator());
				items.addAll(loadItems(user, PersistenceUtils.grabIds(true, children)));
			} else {
				items.add(dto);
			}
		}
		return items;
	}



	/**
	 * Serves one page of a CbQL report as columns and work items: the query gives the rows, and
	 * the report's result fields give the column order and names. Each work item carries one
	 * attribute per column and a URL to its item endpoint.
	 */
	@Override
	public ReportRoot runReport(UserDto user, Integer reportId, Integer startAt, Integer maxResults, HttpServletRequest request) throws RPEException {
		ReportRoot model = new ReportRoot();
		Report report = new Report();
		model.setReport(report);
		List<TrackerLayoutLabelDto> fieldsInOrder = new ArrayList<TrackerLayoutLabelDto>();

		// The artifact must exist and pass isA(29), the same check used when building templates.
		ArtifactDto artifact = artifactManager.findById(user, reportId);
		if (artifact == null || !artifact.isA(29)) {
			throw new RPEException("rpe.error.general", null, String.format("Error occurred when tried to run report, report id=%s", reportId));
		}

		List<TrackerItemDto> items = Collections.emptyList();

		QueryContext queryContext = new QueryContext();
		queryContext.addParameter(QueryContext.PARAM_TYPE.USER, user);

		// The page index is startAt divided by maxResults in integer arithmetic, so maxResults
		// must not be zero. For example startAt 2000 and maxResults 1000 give page 2, and startAt
		// 1500 gives page 1.
		PaginatedDtoList<TrackerItemDto> queryResult = cbqlQueryHandler.findByCbQL(request, reportId, queryContext, (startAt / maxResults), maxResults);
		// Paging totals are set only when the query returns a list; otherwise the model has no
		// rows and no totals.
		if (queryResult != null && queryResult.getList() != null) {
			items = queryResult.getList();
			model.setStartAt(startAt);
			model.setMaxResults(maxResults);
			model.setTotal(queryResult.getFullListSize());
		}

		CbQLDto cbQLDto;
		if (!(artifact instanceof CbQLDto)) {
			cbQLDto = new CbQLDto(artifact);
		} else {
			cbQLDto = (CbQLDto) artifact;
		}
		List<CbQLResultFieldDto> fields = cbQLDto.getResultFields();
		if (fields != null) {
			for (CbQLResultFieldDto field : fields) {
				// Placeholder labels hold only the layout field id and the field's tracker id;
				// labels whose id is null are skipped.
				TrackerLayoutLabelDto label = new TrackerLayoutLabelDto(new TrackerDto(), field.getLayoutFieldId());
				label.getTracker().setId(field.getCustomFieldTracker());
				if (label.getId() != null) {
					fieldsInOrder.add(label);
				}
			}
		}

		TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
		for (TrackerLayoutLabelDto trackerLayoutLabelDto : fieldsInOrder) {
			TrackerLayoutLabelDto realField = null;
			// Fields tied to a tracker are taken from that tracker's layout; fields with no
			// tracker are resolved through the CbQL manager.
			if (trackerLayoutLabelDto.getTracker() != null && trackerLayoutLabelDto.getTracker().getId() != null) {
				ReadOnlyLayoutDto trackerLayout = fieldHandler.getTrackerLayout(trackerLayoutLabelDto.getTracker().getId());
				if (trackerLayout != null) {
					realField = trackerLayout.getField(trackerLayoutLabelDto.getId());
				} else {
					// When the layout is missing, the label is kept with input type 0 and a
					// placeholder name, so the column still appears.
					logger.warn("Missing custom tracker field." + trackerLayoutLabelDto.getTrackerId() + "." + trackerLayoutLabelDto.getId());
					trackerLayoutLabelDto.setInputType(0);
					trackerLayoutLabelDto.setName("Invalid custom field.");
					trackerLayoutLabelDto.setTitle("Invalid custom field.");
				}
			} else {
				realField = cbQLManager.getLabelForFieldId(request, null, trackerLayoutLabelDto.getId(), user, user.getLocale());
			}
			// Copies input type, name, tracker and title from the resolved field onto the
			// placeholder used for columns and attributes.
			if (realField != null) {
				trackerLayoutLabelDto.setInputType(realField.getInputType());
				trackerLayoutLabelDto.setName(realField.getName());
				trackerLayoutLabelDto.setTracker(realField.getTracker());
				trackerLayoutLabelDto.setTitle(realField.getTitle());
			}
		}

		// Column names and labels both use the field name, in result-field order.
		Columns columns = report.getColumns();
		List<Column> columnList = columns.getColumn();
		for (TrackerLayoutLabelDto label : fieldsInOrder) {
			Column column = new Column();
			column.setLabel(label.getName());
			column.setName(label.getName());
			columnList.add(column);
		}


		WorkItems workItems = report.getWorkItems();
		List<WorkItem> workItemList = workItems.getWorkItem();
		for (TrackerItemDto item : items) {
			WorkItem workItem = new WorkItem();
			workItemList.add(workItem);
			Attributes attributes = new Attributes();
			List<Attribute> attributeList = new ArrayList<Attribute>();
			attributes.setAttribute(attributeList);
			// Values are read from each item's own tracker layout, so items from different
			// trackers in one report are handled.
			ReadOnlyLayoutDto currentLayout = fieldHandler.getTrackerLayout(item.getTracker().getId());

			for (TrackerLayoutLabelDto currentField : fieldsInOrder) {
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("request", request);
				params.put("project", item.getProject());
				params.put("item", item);
				params.put("user", user);
				Attribute attribute = createAttribute(currentLayout, item, currentField, params);
				attributeList.add(attribute);
			}

			workItem.setAttributes(attributes);

			// Each row links to obtainItemData's endpoint for the same item.
			UrlAttribute urlAttribute = workItem.getUrl();
			urlAttribute.setValue(String.format("%s/rest/rpe/item.spr?itemId=%s", Config.getCodeBeamerBaseUrl(true), item.getId()));
			workItem.setUrl(urlAttribute);
		}
		report.setColumns(columns);

		report.setWorkItems(workItems);

		return model;
	}

	/**
	 * Returns every basic-layout field of one item as attributes keyed by field name; a missing
	 * item or tracker gives an empty model, and a later field with the same name overwrites an
	 * earlier one.
	 */
	@Override
	public WorkItemRoot obtainItemData(UserDto user, Integer itemId, HttpServletRequest request) {
		WorkItemRoot model = new WorkItemRoot();
		com.oblavel.codebeamer.controller.reportablerest.model.item.WorkItem workItem = model.getWorkItem();
		Map<String, Attribute> attributes = workItem.getAttributes();
		TrackerItemDto item = trackerItemManager.findById(user, itemId);
		TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);

		if (item != null && item.getTracker() != null) {
			ReadOnlyLayoutDto currentLayout = fieldHandler.getTrackerLayout(item.getTracker().getId());

			List<TrackerLayoutLabelDto> fields = trackerManager.getBasicLayout(item.getTracker().getId()).getFields();
			for (TrackerLayoutLabelDto label : fields) {
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("request", request);
				params.put("project", item.getProject());
				params.put("item", item);
				params.put("user", user);
				Attribute attribute = createAttribute(currentLayout, item, label, params);
				attributes.put(label.getName(), attribute);
			}
		}
		return model;
	}

	/**
	 * Builds one attribute for an item: name, label and type come from the given label, while the
	 * value is read through the field with the same id in the item's tracker layout. If that
	 * layout has no such field, or the value is null, the attribute has no value.
	 */
	private Attribute createAttribute(ReadOnlyLayoutDto currentLayout, TrackerItemDto item, TrackerLayoutLabelDto currentField, Map<String, Object> params) {
		Attribute attribute = new Attribute();
		attribute.setName(currentField.getName());
		// The title is used as the label, falling back to the name when the title is null or
		// empty.
		attribute.setLabel(StringUtils.isEmpty(currentField.getTitle()) ? currentField.getName() : currentField.getTitle());
		attribute.setType(String.valueOf(currentField.getInputType()));

		TrackerLayoutLabelDto realField = currentLayout.getField(currentField.getId());
		if (realField != null) {
			Object value = realField.getValue(item);
			if (value != null) {
				attribute.setValue(obtainFomattedValue(realField, value, params));
			}
		}

		return attribute;
	}

	/**
	 * Returns the output of the first formatter that supports the field's input type, or an empty
	 * string when none does, so the order of the formatters list decides ties.
	 */
	private String obtainFomattedValue(TrackerLayoutLabelDto realField, Object value, Map<String, Object> params) {
		String currentValue = "";
		for (CodeBeamerTypeFormatter formatter : formatters) {
			if (formatter.support(realField.getInputType(), params)) {
				currentValue = formatter.format(value, params);
				break;
			}
		}
		return currentValue;
	}

	/**
	 * Returns one sample of the report model shape: a report with a single empty column and one
	 * work item holding one empty attribute.
	 */
	@Override
	public ReportRoot obtainReportSchema() {
		ReportRoot root = new ReportRoot();
		root.getReport().getColumns().getColumn().add(new Column());

		WorkItem workItem = new WorkItem();
		workItem.getAttributes().getAttribute().add(new Attribute());

		root.getReport().getWorkItems().getWorkItem().add(workItem);
		return root;
	}

	/**
	 * Describes a tracker's basic-layout fields as attributes with empty values; an unknown
	 * tracker gives a model with no attributes.
	 */
	@Override
	public WorkItemRoot obtainTrackerSchema(UserDto user, Integer trackerId) {
		WorkItemRoot model = new WorkItemRoot();
		TrackerDto tracker = trackerManager.findById(user, trackerId);
		com.oblavel.codebeamer.controller.reportablerest.model.item.WorkItem workItem = model.getWorkItem();
		Map<String, Attribute> attributes = workItem.getAttributes();
		if (tracker != null) {
			List<TrackerLayoutLabelDto> fields = trackerManager.getBasicLayout(tracker.getId()).getFields();
			for (TrackerLayoutLabelDto label : fields) {
				Attribute attribute = new Attribute();
				attribute.setLabel(StringUtils.isNotEmpty(label.getTitle()) ? label.getTitle() : label.getName());
				attribute.setName(label.getName());
				attribute.setType(String.valueOf(label.getInputType()));
				attribute.setValue("");
				attributes.put(label.getName(), attribute);
			}
		}
		return model;
	}

}
