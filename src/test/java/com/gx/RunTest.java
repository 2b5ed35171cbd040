/*
 * Runs one server through its life: start, redirect of a request without session to the login
 * form, failed and successful form login, an answer from a closed page, the root page, and an
 * explicit shutdown.
 */
package com.gx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import org.junit.Test;

public class RunTest extends ServerTest {

	@Test
	public void formLoginGuardsTheClosedPagesAndShutdownEndsTheServer() throws Exception {
		// Set before start, so getAccessPorts answers 9443, next to the HTTP port the fixture
		// chose.
		f.setCfg("HTTPS_PORT", "9443");
		f.start();
		HttpResponse<String> r = f.get("/closed/cmd?action=getAccessPorts");
		assertEquals(303, r.statusCode());
		assertTrue(r.headers().firstValue("Location").get().contains("/login.htm"));
		assertTrue(f.get("/login.htm").body().contains("j_security_check"));
		// The failed login is sent back with login=failed; the successful one goes on to the
		// closed page that login requested first.
		assertTrue(f.login("admin", "wrong").endsWith("/login.htm?login=failed"));
		assertTrue(f.login("admin", "rccmd").endsWith("/closed/cmd?action=getAccessPorts"));
		assertEquals("{\"HTTPS_PORT\":9443,\"HTTP_PORT\":" + f.port + "}", f.get("/closed/cmd?action=getAccessPorts").body());
		assertTrue(f.get("/").body().contains("You are logged in"));
		// ServerTest calls stop again afterwards; the thread has then ended, so no request is sent
		// and the join returns at once.
		f.stop();
	}
}
