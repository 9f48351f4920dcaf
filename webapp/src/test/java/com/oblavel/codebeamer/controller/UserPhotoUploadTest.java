package com.oblavel.codebeamer.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblavel.codebeamer.manager.UserPhotoManager;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.test.ApplicationContextTestBase;
import com.oblavel.codebeamer.test.SignedInSession;
import com.oblavel.codebeamer.test.WebTestServer;

import java.awt.image.BufferedImage;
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
 * goes back to the photo page (/updateUserPhoto), which shows the controller's message.
 */
class UserPhotoUploadTest extends ApplicationContextTestBase {

	@Test
	void photoUploaded() throws Exception {
		try (WebTestServer server = WebTestServer.start(context)) {
			SignedInSession admin = server.signIn(((UserDao) getBean("userDao")).findById(Integer.valueOf(1)));

			// a file that is no image: back to the photo page, which tells why
			HttpResponse<String> refused = upload(admin, "me.txt", "text/plain", "no image".getBytes(StandardCharsets.UTF_8));
			assertEquals(302, refused.statusCode(), refused.body());
			assertEquals("/cb/updateUserPhoto?userId=1", refused.headers().firstValue("Location").get());
			HttpResponse<String> photoPage = admin.get("updateUserPhoto?userId=1");
			assertTrue(photoPage.body().contains("The image is invalid: Unknown image format"), photoPage.body());

			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
			HttpResponse<String> uploaded = upload(admin, "me.png", "image/png", png.toByteArray());
			assertEquals(302, uploaded.statusCode(), uploaded.body());
			assertEquals("/cb/userdata/1", uploaded.headers().firstValue("Location").get());
			assertTrue(getBean(UserPhotoManager.class).hasPhoto(Integer.valueOf(1)));
		}
	}

	/** the user photo form of user 1: its file and "upload" button */
	private static HttpResponse<String> upload(SignedInSession admin, String name, String type, byte[] content) throws Exception {
		String boundary = "----photo";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"userId\"\r\n\r\n1\r\n"
				+ "--" + boundary + "\r\nContent-Disposition: form-data; name=\"upload\"\r\n\r\nUpload\r\n"
				+ "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\nContent-Type: " + type + "\r\n\r\n")
				.getBytes(StandardCharsets.UTF_8));
		body.write(content);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return admin.send(admin.request("updateUserPhoto.spr").header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())));
	}
}
