/*
 * Drives the credential actions of /closed/load over HTTP against a server started on a fresh
 * copy: storing, reading, verifying and removing a host's credentials, refusing bad ones, and
 * checking a vCenter login against the configured hosts. Each test logs in first and posts JSON
 * from creds, whose user name and password are base64-encoded. It then checks the answer's status
 * and body and the files the server writes in the copy.
 */
package com.gx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

/** the ESXi and vCenter credential jobs, against the vSphere stand-ins */
public class CredentialsTest extends ServerTest {
	/**
	 * Values are inserted unescaped, so they must hold no quote or backslash; creds("h", "a", "b")
	 * gives {"VI_SERVER":"h","VI_USERNAME":"YQ==","VI_PASSWORD":"Yg=="}.
	 */
	private static String creds(String server, String user, String password) {
		return "{\"VI_SERVER\":\"" + server + "\",\"VI_USERNAME\":\"" + ServerFixture.b64(user) + "\",\"VI_PASSWORD\":\""
				+ ServerFixture.b64(password) + "\"}";
	}

	private HttpResponse<String> putCreds(String server, String user, String password) throws Exception {
		return f.post("/closed/load", "action", "putCredsFile", "hosts", "{\"hosts\":[" + creds(server, user, password) + "]}");
	}

	@Test
	public void hostCredentialsAreVerifiedStoredReadAndRemoved() throws Exception {
		f.start().login("admin", "rccmd");
		assertEquals("Success.", putCreds("esxi1", "root", "esxi1-secret").body());
		// The stored .<host>.creds file keeps the decoded password as a "VI_PASSWORD = " line,
		// while getCredsFile below answers it base64-encoded again.
		assertTrue(f.read(".esxi1.creds").contains("VI_PASSWORD = esxi1-secret\n"));

		JSONObject stored = new JSONObject(f.get("/closed/load?action=getCredsFile&hostname=esxi1").body());
		assertEquals("esxi1", stored.getString("VI_SERVER"));
		assertEquals(ServerFixture.b64("root"), stored.getString("VI_USERNAME"));
		assertEquals(ServerFixture.b64("esxi1-secret"), stored.getString("VI_PASSWORD"));
		// waittime is never posted, so 120 is a value the server adds by itself.
		assertEquals("120", stored.getString("waittime"));

		HttpResponse<String> r = f.get("/closed/load?action=verifyCredentials&host=esxi1");
		assertEquals(200, r.statusCode());
		assertEquals("Logged in to ESXi esxi1 (version 7.0.3)\n", r.body());

		// rmCredsFile takes a plain array of host names, not credential objects.
		assertEquals("Success.", f.post("/closed/load", "action", "rmCredsFile", "hosts", "{\"hosts\":[\"esxi1\"]}").body());
		assertFalse(Files.exists(f.rccmd.resolve(".esxi1.creds")));
		r = f.get("/closed/load?action=getCredsFile&hostname=esxi1");
		assertEquals(500, r.statusCode());
		assertTrue(r.body().startsWith("Error: Cannot open credentials file"));
	}

	@Test
	public void wrongHostCredentialsAreRefused() throws Exception {
		f.start().login("admin", "rccmd");
		// putCredsFile logs in with the posted credentials before answering, and gives 500 with
		// the login error when that fails.
		HttpResponse<String> r = putCreds("esxi2", "root", "wrong");
		assertEquals(500, r.statusCode());
		assertEquals("Cannot log in to ESXi esxi2: incorrect user name or password\n", r.body());
		r = f.get("/closed/load?action=verifyCredentials&host=esxi2");
		assertEquals(500, r.statusCode());
		assertTrue(r.body().contains("incorrect user name or password"));
		// A number instead of a string for VI_PASSWORD gives 500, and the answer ends with the
		// posted JSON, HTML-escaped, in brackets.
		r = f.post("/closed/load", "action", "putCredsFile", "hosts", "{\"hosts\":[{\"VI_SERVER\":\"esxi2\",\"VI_USERNAME\":\"cm9vdA==\",\"VI_PASSWORD\":5}]}");
		assertEquals(500, r.statusCode());
		assertTrue(r.body(), r.body().endsWith("[{&quot;hosts&quot;:[{&quot;VI_SERVER&quot;:&quot;esxi2&quot;,&quot;VI_USERNAME&quot;:&quot;cm9vdA==&quot;,&quot;VI_PASSWORD&quot;:5}]}]"));
	}

	@Test
	public void vCenterCredentialsAreVerifiedWithTheConfiguredHosts() throws Exception {
		f.start().login("admin", "rccmd");
		String vcenter = creds("vcenter1", "administrator@vsphere.local", "vcenter-secret");
		// setVCenterCredsFile takes one object in the field host; on success the server writes the
		// version it found into rccmd.cfg.
		assertEquals("Success.", f.post("/closed/load", "action", "setVCenterCredsFile", "host", vcenter).body());
		assertTrue(f.read("rccmd.cfg").contains("vCenterVersion=8.0.2\n"));

		assertEquals("set_cfg_xml.sh: plugin cfg.xml set to the web interface at http port " + f.port + "\n"
				+ "registerGXPlugin.sh: GX plugin registered at the vCenter of version 8.0.2\n",
				f.get("/closed/load?action=reregisterVCPlugin").body());

		// With esxi3 added to shutdownHosts the same credentials are refused, and only esxi3 is
		// named, so esxi1 passes the check.
		f.setCfg("shutdownHosts", "esxi1 esxi3");
		HttpResponse<String> r = f.post("/closed/load", "action", "setVCenterCredsFile", "host", vcenter);
		assertEquals(500, r.statusCode());
		assertEquals("Hosts not managed by vCenter vcenter1: esxi3\n", r.body());
	}
}
