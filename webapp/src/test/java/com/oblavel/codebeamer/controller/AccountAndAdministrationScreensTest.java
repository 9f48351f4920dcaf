package com.oblavel.codebeamer.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.configuration.DaoBasedConfigurationManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.InboxDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.InboxDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.security.realm.Realm;
import com.oblavel.codebeamer.servlet.logo.ApplicationLogoServlet;
import com.oblavel.codebeamer.test.ApplicationContextTestBase;
import com.oblavel.codebeamer.test.Browser;
import com.oblavel.codebeamer.test.SignedInSession;
import com.oblavel.codebeamer.test.WebTestServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.net.http.HttpRequest;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.mail.internet.MimeMessage;
import javax.sql.DataSource;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.FormElement;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.util.HtmlUtils;

/**
 * The account and system administration screens through the real dispatcher and Tomcat's JSP engine, in the system
 * administrator's signed-in session ({@link WebTestServer}).
 */
class AccountAndAdministrationScreensTest extends ApplicationContextTestBase {

	private static WebTestServer server;
	private static SignedInSession admin;

	@BeforeAll
	static void signIn() throws Exception {
		server = WebTestServer.start(context);
		admin = server.signIn(userDao().findById(Integer.valueOf(1)));
	}

	@AfterAll
	static void stopServer() throws Exception {
		if (server != null) {
			server.close();
		}
	}

	@Test
	void accountScreens() throws Exception {
		HttpResponse<String> account = admin.get("userdata.spr");
		assertEquals(200, account.statusCode(), account.body());
		assertTrue(account.body().contains("bond"), account.body());

		HttpResponse<String> saved = admin.post("userPreferences.spr", "browserTabOpeningSupported=true&_browserTabOpeningSupported=on");
		assertEquals(200, saved.statusCode(), saved.body());
		HttpResponse<String> preferences = admin.get("userPreferences.spr");
		assertTrue(preferences.body().contains("name=\"browserTabOpeningSupported\" type=\"checkbox\" value=\"true\" checked=\"checked\""), preferences.body());

		HttpResponse<String> noName = post("createUser.spr", "user.name=&user.password=x&password2=x&user.firstName=J&user.lastName=D&user.email=j%40d.org");
		assertEquals(200, noName.statusCode(), noName.body());
		assertTrue(noName.body().contains("The user name is required."), noName.body());

		HttpResponse<String> created = post("createUser.spr",
				"user.name=jdoe&user.password=secret&password2=secret&user.firstName=John&user.lastName=Doe&user.email=jdoe%40example.org");
		assertEquals(302, created.statusCode(), created.body());
		UserDto jdoe = userDao().findByName("jdoe");
		assertNotNull(jdoe);
		assertTrue(jdoe.isActivated());
	}

	@Test
	void accountEditedBySystemAdministrator() throws Exception {
		post("createUser.spr", "user.name=rroe&user.password=secret&password2=secret&user.firstName=Richard&user.lastName=Roe&user.email=rroe%40example.org");
		Integer id = userDao().findByName("rroe").getId();
		HttpResponse<String> form = admin.get("updateUser.spr?user_id=" + id);
		assertEquals(200, form.statusCode(), form.body());
		HttpResponse<String> saved = post("updateUser.spr", formOf(form, "updateUser.spr", "user.firstName", "Rick"));
		assertEquals(302, saved.statusCode(), saved.body());
		assertEquals("Rick", userDao().findById(id).getFirstName());
		assertNotNull(((Realm) getBean("cbRealm")).authenticate("rroe", "secret", false));
	}

	@Test
	void isqlReloadDoesNotRepeatAnUpdate() throws Exception {
		JdbcTemplate jdbc = new JdbcTemplate((DataSource) getBean("dataSource"));
		jdbc.execute("CREATE TABLE isql_reload (n INT)");
		try {
			assertEquals(200, admin.post("sysadmin/isql.spr", "command=INSERT+INTO+isql_reload+VALUES+(1)").statusCode());
			assertEquals(200, admin.get("sysadmin/isql.spr").statusCode());
			assertEquals(Integer.valueOf(1), jdbc.queryForObject("SELECT COUNT(*) FROM isql_reload", Integer.class));
		} finally {
			jdbc.execute("DROP TABLE isql_reload");
		}
	}

	@Test
	void sshKeys() throws Exception {
		String key = "ssh-ed25519 AAAAC3NzaC1lZDI1NTE5AAAAIJ2kQ6mJb0ZqgYtq3GJbkoSBJTqYVT6cv6Pvo6q1zZ8e bond@example";
		String boundary = "----keys";
		HttpResponse<String> saved = admin.send(admin.request("updateaccountsshkeys.spr").header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofString("--" + boundary + "\r\nContent-Disposition: form-data; name=\"sshkey_new\"\r\n\r\n" + key + "\r\n"
						+ "--" + boundary + "\r\nContent-Disposition: form-data; name=\"save\"\r\n\r\nSave\r\n--" + boundary + "--\r\n")));
		assertEquals(302, saved.statusCode(), saved.body());
		HttpResponse<String> keys = admin.get("updateaccountsshkeys.spr");
		assertEquals(200, keys.statusCode(), keys.body());
		assertTrue(keys.body().contains(key.split(" ")[1]), keys.body());
	}

	@Test
	void workCalendar() throws Exception {
		HttpResponse<String> calendar = admin.get("sysadmin/editCalendar.spr");
		assertEquals(200, calendar.statusCode(), calendar.body());
		HttpResponse<String> saved = admin.post("sysadmin/editCalendar.spr",
				formOf(calendar, "sysadmin/editCalendar.spr", "holiday[0].date", "Dec 24", "holiday[0].description", "Christmas Eve"));
		assertEquals(302, saved.statusCode(), saved.body());
		HttpResponse<String> shown = admin.get("sysadmin/editCalendar.spr");
		assertTrue(shown.body().contains("value=\"Christmas Eve\""), shown.body());
	}

	@Test
	void systemAdministrationScreens() throws Exception {
		HttpResponse<String> users = admin.get("sysadmin/users.spr");
		assertEquals(200, users.statusCode(), users.body());
		assertTrue(users.body().contains("bond"), users.body());

		HttpResponse<String> group = admin.post("sysadmin/editGroup.spr", "name=&description=x");
		assertEquals(200, group.statusCode(), group.body());
		assertTrue(group.body().contains("Name is required."), group.body());

		HttpResponse<String> mail = admin.post("sysadmin/configMail.spr", "mailServerConfig.host=&locationURL.hostName=localhost&locationURL.port=8080");
		assertEquals(200, mail.statusCode(), mail.body());
		assertTrue(mail.body().contains("class=\"invalidfield\""), mail.body());

		HttpResponse<String> ldap = admin.post("sysadmin/configLdap.spr", "realm.enabled=true&serverUrls=&realm.userPattern=&realm.userSearch=");
		assertEquals(200, ldap.statusCode(), ldap.body());
		assertTrue(ldap.body().contains("The server URL cannot be empty!"), ldap.body());
	}

	@Test
	void configurationClusterAndLoggingScreens() throws Exception {
		HttpResponse<String> configuration = admin.get("sysadmin/configConfiguration.spr");
		assertEquals(200, configuration.statusCode(), configuration.body());
		String version = configuration.body().replaceAll("(?s).*<option value=\"(\\d+)\" selected.*", "$1");
		HttpResponse<String> empty = admin.post("sysadmin/configConfiguration.spr", "version=" + version + "&content=");
		assertTrue(admin.get(empty.headers().firstValue("Location").get().substring(4)).body().contains("The configuration content is invalid."));
		String content = HtmlUtils.htmlUnescape(configuration.body().replaceAll("(?s).*<textarea[^>]*>\\s*(.*)</textarea>.*", "$1"));
		HttpResponse<String> saved = admin.post("sysadmin/configConfiguration.spr", "version=" + version + "&content="
				+ URLEncoder.encode(content.replaceFirst("\\{", "{ \"cluster\" : { \"testingEnabled\" : true },"), StandardCharsets.UTF_8));
		assertEquals(302, saved.statusCode(), saved.body());

		HttpResponse<String> cluster = admin.get("sysadmin/clusterTesting.spr");
		assertEquals(200, cluster.statusCode(), cluster.body());
		assertTrue(cluster.body().contains("name=\"duration\""), cluster.body());
		admin.post("sysadmin/clusterTesting.spr", "networkError=true&_networkError=on&duration=3");
		assertTrue(admin.get("sysadmin/clusterTesting.spr").body().contains("The test status was saved for 3."));
		admin.post("sysadmin/clusterTesting.spr", "_networkError=on&duration=3");

		HttpResponse<String> logging = admin.post("sysadmin/logging.spr", "log4jchanges=log4j.logger.com.oblavel.codebeamer.adm%3DDEBUG");
		assertEquals(200, logging.statusCode(), logging.body());
		assertTrue(logging.body().contains("<td>com.oblavel.codebeamer.adm</td>"), logging.body());
		assertTrue(admin.post("sysadmin/logging.spr", "log4jchanges=").body().contains("No logger changed."));
	}

	@Test
	void configurationFormKeepsTheStoredValueOverTheOverrideFile() throws Exception {
		// the override file (my-general.xml) fills in only what the stored configuration lacks, as readConfigurationWithOverride does
		DaoBasedConfigurationManager manager = getBean(DaoBasedConfigurationManager.class);
		manager.setOverrideConfigurationFileName("configuration/my-general.xml");
		try {
			String form = HtmlUtils.htmlUnescape(admin.get("sysadmin/configConfiguration.spr").body());
			assertTrue(form.contains("\"itemsPerPage\" : 25,"), form);
		} finally {
			manager.setOverrideConfigurationFileName("my-general.xml");
		}
	}

	@Test
	void documentRepositoryMovedToAnotherMountPoint() throws Exception {
		ProjectDto project = new ProjectDto();
		project.setName("Mount point");
		((ProjectManager) getBean("projectManager")).create(userDao().findById(Integer.valueOf(1)), project, new ActionData<Void>(new MockHttpServletRequest()));
		HttpResponse<String> form = admin.get("sysadmin/setProjectMountPoint.do?proj_id=" + project.getId());
		String mountPoint = Files.createTempDirectory("mount").toString();
		HttpResponse<String> moved = admin.post("sysadmin/setProjectMountPoint.do", formOf(form, "setProjectMountPoint.do", "mountPoint", mountPoint));
		assertTrue(moved.body().contains("Successful."), moved.body());
	}

	@Test
	void roleScreen() throws Exception {
		ProjectDto project = new ProjectDto();
		project.setName("Roles");
		((ProjectManager) getBean("projectManager")).create(userDao().findById(Integer.valueOf(1)), project, new ActionData<Void>(new MockHttpServletRequest()));

		HttpResponse<String> noName = admin.post("proj/admin/editRole.spr", "proj_id=" + project.getId() + "&name=&description=x");
		assertEquals(200, noName.statusCode(), noName.body());
		assertTrue(noName.body().contains("Name is required."), noName.body());
		HttpResponse<String> created = admin.post("proj/admin/editRole.spr", "proj_id=" + project.getId() + "&name=Reviewer&description=x");
		assertEquals(302, created.statusCode(), created.body());
		assertTrue(admin.get("proj/members.spr?proj_id=" + project.getId()).body().contains("Reviewer (0)"));
	}

	@Test
	void licenseScreen() throws Exception {
		HttpResponse<String> license = admin.get("sysadmin/configLicense.spr");
		assertEquals(200, license.statusCode(), license.body());
		assertTrue(license.body().contains("name=\"editLicense\""), license.body());
		HttpResponse<String> missing = admin.post("sysadmin/configLicense.spr", "stage=editingLicense&newLicense=");
		assertEquals(200, missing.statusCode(), missing.body());
		assertTrue(missing.body().contains("The license is missing."), missing.body());
	}

	@Test
	void swaggerEditorAndConsole() throws Exception {
		for (String page : new String[] { "v2/swagger/editor.spr", "v2/swagger/console.spr" }) {
			HttpResponse<String> editor = admin.get(page);
			assertEquals(200, editor.statusCode(), editor.body());
			assertTrue(editor.body().contains("href=\"/cb/rest/v2/swagger.json\""), editor.body());
		}
		assertTrue(admin.get("rest/v2/swagger.json").body().contains("\"openapi\""));
	}

	@Test
	void mailToAllAccounts() throws Exception {
		GreenMail mailServer = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
		mailServer.start();
		try {
			Config.getMailServerConfig().setHost("127.0.0.1");
			Config.getMailServerConfig().setPort(mailServer.getSmtp().getPort());
			Config.getMailServerConfig().setFromAddress("cb@localhost");
			Config.getMailServerConfig().setBackground(false);
			UserDto reader = new UserDto();
			reader.setName("bulkreader");
			reader.setEmail("bulkreader@example.org");
			reader.setStatus(UserDto.ACTIVATED);
			userDao().create(reader);

			// no such group of recipients: nobody is mailed
			assertEquals(302, admin.post("sysadmin/sendEmail.spr", "type=nobody&subject=Test&textFormat=W&message=x").statusCode());
			HttpResponse<String> sent = admin.post("sysadmin/sendEmail.spr", "type=%23all%23&subject=Maintenance+tonight&textFormat=W&message=The+server+stops+at+8+pm.");
			assertEquals(302, sent.statusCode(), sent.body());
			MimeMessage mail = Arrays.stream(mailServer.getReceivedMessages()).filter(m -> {
				try {
					return "bulkreader@example.org".equals(m.getAllRecipients()[0].toString());
				} catch (Exception ex) {
					return false;
				}
			}).findFirst().orElseThrow();
			assertEquals("Maintenance tonight", mail.getSubject());
			String body = GreenMailUtil.getBody(mail).replace("=\r\n", "");
			assertTrue(body.contains("The server stops at 8 pm."), body);
		} finally {
			mailServer.stop();
		}
	}

	@Test
	void inboxes() throws Exception {
		String inbox = "inboxDto.description=Mails&inboxDto.protocol=pop3&inboxDto.server=127.0.0.1%3A1110&addOrSaveAction=Save";
		assertEquals(200, admin.get("sysadmin/configAnInbox.spr?action=Add").statusCode());
		HttpResponse<String> noName = admin.post("sysadmin/configAnInbox.spr", inbox + "&inboxDto.name=&inboxDto.email=support%40localhost&inboxDto.account=support");
		assertEquals(200, noName.statusCode(), noName.body());
		assertTrue(noName.body().contains("class=\"invalidfield\""), noName.body());
		assertEquals(302, admin.post("sysadmin/configAnInbox.spr", inbox + "&inboxDto.name=Support&inboxDto.email=support%40localhost&inboxDto.account=support").statusCode());
		admin.get("sysadmin/configAnInbox.spr?action=Add");
		assertEquals(302, admin.post("sysadmin/configAnInbox.spr", inbox + "&inboxDto.name=Sales&inboxDto.email=sales%40localhost&inboxDto.account=sales").statusCode());

		String list = admin.get("sysadmin/configPeriodicalInbox.spr").body();
		Matcher support = Pattern.compile("inboxId=(\\d+)\">Support</a>").matcher(list);
		assertTrue(support.find() && list.contains(">Sales</a>"), list);

		HttpResponse<String> form = admin.get("sysadmin/configAnInbox.spr?inboxId=" + support.group(1));
		assertTrue(form.body().contains("value=\"support@localhost\""), form.body());
		assertEquals(302, admin.post("sysadmin/configAnInbox.spr", "inboxId=" + support.group(1) + "&inboxDto.allowedEmails=all_cb&defaultUser=1-1&addOrSaveAction=Save").statusCode());
		InboxDto saved = ((InboxDao) getBean("inboxDao")).findById(Integer.valueOf(support.group(1)));
		assertEquals("all_cb", saved.getAllowedEmails());
		assertEquals(Integer.valueOf(1), saved.getDefaultUserId());
		assertEquals("Support", saved.getName());
	}

	@Test
	void ajaxBusyIndicator() throws Exception {
		// the IP filters' page loads the busy indicator's script, which shows its sign while a Wicket Ajax call runs and hides it after
		try (Browser browser = server.browser(userDao().findById(Integer.valueOf(1)))) {
			browser.open(server.getBase() + "sysadmin/IPFilterConfiguration/");
			String script = (String) browser.eval("Array.from(document.scripts, s => s.src).find(src => src.indexOf('AjaxBusyIndicator.js') > 0)");
			assertEquals(200, browser.eval("fetch('" + script + "').then(r => r.status)"));
			assertEquals("block", browser.eval("wicketAjaxGet('" + script + "', function() {}, function() {}); document.getElementById('ajaxBusyIndicator').style.display"));
			browser.waitUntil("document.getElementById('ajaxBusyIndicator').style.display == 'none'");
			assertEquals(List.of(), browser.errors());
		}
	}

	@Test
	void logoUpload() throws Exception {
		// System Admin's Logo and Slogan: a PNG chosen in its form is saved as the logo, which the header shows and its address answers
		server.addServlet("applicationLogo", new ApplicationLogoServlet(), "/logo/*");
		BufferedImage image = new BufferedImage(24, 12, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		try (Browser browser = server.browser(userDao().findById(Integer.valueOf(1)))) {
			browser.open(server.getBase() + "sysadmin/logoAndSlogan.do");
			browser.eval("var chosen = new DataTransfer(); chosen.items.add(new File([Uint8Array.from(atob('" + Base64.getEncoder().encodeToString(png.toByteArray())
					+ "'), c => c.charCodeAt(0))], 'logo.png', {type: 'image/png'})); document.querySelector('input[type=file]').files = chosen.files");
			browser.clickAndWait("#content input[type=submit]:not([name])");
			assertTrue(browser.url().endsWith("/sysadmin.do"), browser.text());
			browser.waitUntil("document.querySelector('#header .logo img').complete");
			assertEquals(List.of(24, 12), browser.eval("(i => [i.naturalWidth, i.naturalHeight])(document.querySelector('#header .logo img'))"));
		}
	}

	/** a form POST as a browser sends it (the account form turns robots away) */
	private static HttpResponse<String> post(String path, String form) throws Exception {
		return admin.send(admin.request(path).header("User-Agent", "Mozilla/5.0 (X11; Linux x86_64; rv:128.0) Gecko/20100101 Firefox/128.0")
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form, StandardCharsets.UTF_8)));
	}

	/** the fields that the page's form (to the action) posts with its unnamed submit button, the given ones changed, URL-encoded */
	private static String formOf(HttpResponse<String> page, String action, String... namesAndValues) {
		FormElement form = (FormElement) Jsoup.parse(page.body()).select("form[action$=" + action + "]").first();
		form.select("input[type=submit]").attr("disabled", "disabled");
		List<String> changes = Arrays.asList(namesAndValues);
		StringJoiner fields = new StringJoiner("&");
		for (Connection.KeyVal field : form.formData()) {
			int changed = changes.indexOf(field.key());
			fields.add(URLEncoder.encode(field.key(), StandardCharsets.UTF_8) + "="
					+ URLEncoder.encode(changed % 2 == 0 ? changes.get(changed + 1) : field.value(), StandardCharsets.UTF_8));
		}
		return fields.toString();
	}

	private static UserDao userDao() {
		return (UserDao) getBean("userDao");
	}
}
