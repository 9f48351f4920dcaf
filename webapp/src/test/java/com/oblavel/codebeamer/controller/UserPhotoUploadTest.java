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
 * "upload" button reach UserPhotoController, which stores the photo and sends to the account page.
 */
class UserPhotoUploadTest extends ApplicationContextTestBase {

	@Test
	void photoUploaded() throws Exception {
		try (WebTestServer server = WebTestServer.start(context)) {
			SignedInSession admin = server.signIn(((UserDao) getBean("userDao")).findById(Integer.valueOf(1)));

			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
			String boundary = "----photo";
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"userId\"\r\n\r\n1\r\n"
					+ "--" + boundary + "\r\nContent-Disposition: form-data; name=\"upload\"\r\n\r\nUpload\r\n"
					+ "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"me.png\"\r\nContent-Type: image/png\r\n\r\n")
					.getBytes(StandardCharsets.UTF_8));
			body.write(png.toByteArray());
			body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));

			HttpResponse<String> uploaded = admin.send(admin.request("updateUserPhoto.spr").header("Content-Type", "multipart/form-data; boundary=" + boundary)
					.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())));
			assertEquals(302, uploaded.statusCode(), uploaded.body());
			assertEquals("/cb/userdata/1", uploaded.headers().firstValue("Location").get());
			assertTrue(getBean(UserPhotoManager.class).hasPhoto(Integer.valueOf(1)));
		}
	}
}
