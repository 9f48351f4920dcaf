package com.oblavel.codebeamer.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblavel.codebeamer.manager.UserPhotoManager;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.servlet.admin.UserPhotoServlet;
import com.oblavel.codebeamer.test.ApplicationContextTestBase;
import com.oblavel.codebeamer.test.SignedInSession;
import com.oblavel.codebeamer.test.WebTestServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * An upload through the security filter's request wrapper (ProjectRequestWrapper, a MultipartHttpServletRequest that hands
 * on the multipart request it wraps, under the security filter chain's firewall wrapper): web.xml's multipart filter resolves the body before, so the user photo form's file and
 * "upload" button reach UserPhotoController, which stores the photo and sends to the account page; a file that is no image
 * goes back to the photo page (/updateUserPhoto) of that user, which shows the controller's message. The photo page's own
 * (Wicket) form takes its file and buttons from the same resolved request.
 */
class UserPhotoUploadTest extends ApplicationContextTestBase {

	@Test
	void photoUploaded() throws Exception {
		try (WebTestServer server = WebTestServer.start(context)) {
			SignedInSession admin = server.signIn(((UserDao) getBean("userDao")).findById(Integer.valueOf(1)));
			UserPhotoManager photos = getBean(UserPhotoManager.class);
			UserDto other = new UserDto();
			other.setName("photographed");
			other.setStatus(UserDto.ACTIVATED);
			((UserDao) getBean("userDao")).create(other);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);

			// a file that is no image, as an administrator on another user's photo: back to that user's photo page, which tells why
			String page = "updateUserPhoto?user_id=" + other.getId(), back = "href=\"userdata/" + other.getId() + "\"";
			HttpResponse<String> refused = upload(admin, "updateUserPhoto.spr", "file", "me.txt", "no image".getBytes(StandardCharsets.UTF_8),
					"userId", other.getId().toString(), "upload", "Upload");
			// A refused file goes to the photo page of the user being edited, not of the one
			// signed in.
			assertEquals("/cb/" + page, refused.headers().firstValue("Location").get(), refused.body());
			String form = admin.get(page).body();
			// The back link to userdata/<id> shows the page still belongs to the other user.
			assertTrue(form.contains("The image is invalid: Unknown image format") && form.contains(back), form);

			// Id 1 is the signed-in administrator, so a stored photo sends to that account's own
			// page.
			HttpResponse<String> uploaded = upload(admin, "updateUserPhoto.spr", "file", "me.png", png.toByteArray(), "userId", "1", "upload", "Upload");
			assertEquals("/cb/userdata/1", uploaded.headers().firstValue("Location").get(), uploaded.body());
			assertTrue(photos.hasPhoto(Integer.valueOf(1)));

			// the photo page's own form: no image (its message, the page still that user's), an image, delete
			form = upload(admin, action(form), "photoupload", "me.txt", "no image".getBytes(StandardCharsets.UTF_8), "upload", "Upload").body();
			assertTrue(form.contains("The image is invalid: Unknown image format") && form.contains(back), form);
			upload(admin, action(admin.get(page).body()), "photoupload", "me.png", png.toByteArray(), "upload", "Upload");
			assertTrue(photos.hasPhoto(other.getId()));
			// Delete posts an empty file part, with no name and zero bytes.
			upload(admin, action(admin.get(page).body()), "photoupload", "", new byte[0], "delete", "Delete");
			assertTrue(!photos.hasPhoto(other.getId()));
			// without a photo the user's picture is the blank one
			server.addServlet("userPhoto", new UserPhotoServlet(), "/user/photo/*");
			HttpResponse<byte[]> blank = admin.download("user/photo/" + other.getId() + "/large");
			// Without a stored photo, the large picture is the blank one, 64 pixels wide.
			assertEquals(64, ImageIO.read(new ByteArrayInputStream(blank.body())).getWidth(), blank.toString());
		}
	}

	/** where the photo page's form posts */
	private static String action(String page) {
		// (?s) lets .* span line breaks, so only the form's action query string is kept. If the
		// page has no such action, replaceAll leaves the whole page in place and the path is
		// wrong.
		return "updateUserPhoto" + page.replaceAll("(?s).*action=\"(\\?wicket:interface=[^\"]*)\".*", "$1");
	}

	/** a multipart form of the file and the other fields (name, value, ...) */
	private static HttpResponse<String> upload(SignedInSession admin, String path, String field, String name, byte[] content, String... fields) throws Exception {
		// The boundary must not occur in any part's content, which holds for these fields and the
		// 8x8 PNG.
		String boundary = "----photo";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i < fields.length; i += 2) {
			// Fields must come in name, value pairs; an odd count fails on fields[i + 1].
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
		}
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\"" + name + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
				.getBytes(StandardCharsets.UTF_8));
		body.write(content);
		// The leading CRLF ends the file part; the content is written as raw bytes so the binary
		// PNG stays intact.
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return admin.send(admin.request(path).header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())));
	}
}
