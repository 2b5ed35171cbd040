/*
 * Tests log-in, users and the web interface's access settings: HTTPS with a generated keystore,
 * the protocol and port settings and their effect after restartWebIf, password and role changes
 * written to realm.properties, the password hint, logout and the host address. Some answers differ
 * by servlet, for example the user name base64-encoded from /closed/cmd and plain from
 * /closed/userConfig. Most tests start, log in, change settings through the server, then read the
 * copied files or log in again with a new client.
 */
package com.gx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.http.HttpClient;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.junit.Test;

/** users, passwords, the web interface's access settings, restart and logout */
public class UsersAndAccessTest extends ServerTest {
	/**
	 * A 303 from a closed page means the request carried no valid session.
	 */
	private void assertLoggedOut() throws Exception {
		assertEquals(303, f.get("/closed/cmd?action=getAccessPorts").statusCode());
	}

	@Test
	public void httpsServesTheLoginWithTheKeystore() throws Exception {
		String keystore = f.path("webconfig/keystore");
		// keytool from the running JDK makes a key pair in webconfig/keystore with the passwords
		// set below as KEYSTORE_KEY and KEYMANAGER_KEY; the SAN entry matches the localhost host
		// name the client checks.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keystore,
				"-storepass", "secret", "-keypass", "secret", "-alias", "rccmd", "-keyalg", "RSA", "-dname", "CN=localhost",
				"-ext", "SAN=dns:localhost", "-validity", "2").inheritIO().start();
		// A non-zero exit means no keystore, and the HTTPS start would fail.
		assertEquals(0, keytool.waitFor());
		f.setCfg("ACCESS_PROTOCOL", "https");
		f.setCfg("KEYSTORE_KEY", "secret");
		f.setCfg("KEYMANAGER_KEY", "secret");
		// The client trusts exactly the generated keystore, so the handshake checks the server's
		// own certificate.
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(KeyStore.getInstance(new File(keystore), "secret".toCharArray()));
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(null, trust.getTrustManagers(), null);
		f.https(HttpClient.newBuilder().sslContext(tls)).start();
		assertTrue(f.get("/login.htm").body().contains("j_security_check"));
		assertTrue(f.login("admin", "rccmd").endsWith("/closed/cmd?action=getAccessPorts"));
	}

	@Test
	public void accessProtocolIsListedAndSaved() throws Exception {
		f.start().login("admin", "rccmd");
		JSONObject protocols = new JSONObject(f.get("/closed/cmd?action=getAccessProtocols").body());
		assertEquals("[\"http\",\"https\"]", protocols.getJSONArray("accessProtocols").toString());
		assertEquals("http", protocols.getString("accessProtocol"));
		// An unknown protocol is refused with its name in brackets, HTML-escaped as the next
		// request shows.
		assertEquals("failure setting AccessProtocol[ftp]", f.get("/closed/cmd?action=setAccessProtocol&protocol=ftp").body());
		assertEquals("failure setting AccessProtocol[&lt;b&gt;ftp&lt;/b&gt;]", f.get("/closed/cmd?action=setAccessProtocol&protocol=%3Cb%3Eftp%3C/b%3E").body());
		assertEquals("success setting AccessProtocol[https]", f.get("/closed/cmd?action=setAccessProtocol&protocol=https").body());
		// Setting the protocol rewrites rccmd.cfg and keeps other keys, such as shutdownHosts.
		assertTrue(f.read("rccmd.cfg").contains("ACCESS_PROTOCOL=https\n"));
		assertTrue(f.read("rccmd.cfg").contains("shutdownHosts=esxi1 esxi2\n"));
	}

	@Test
	public void accessPortsAreSavedAndTakenOnRestart() throws Exception {
		f.start().login("admin", "rccmd");
		// Kept to show a rejected port change leaves the file unchanged, byte for byte.
		String cfg = f.read("rccmd.cfg");
		// "80a" is not a number, so the whole change is refused, including the valid HTTPS port.
		assertEquals("failure setting AccessPorts", f.post("/closed/cmd", "action", "setAccessPorts", "ports", "{\"HTTP_PORT\":\"80a\",\"HTTPS_PORT\":\"9443\"}").body());
		assertEquals(cfg, f.read("rccmd.cfg"));
		int newPort = ServerFixture.freePort();
		String ports = "{\"HTTP_PORT\":\"" + newPort + "\",\"HTTPS_PORT\":\"9443\"}";
		assertEquals("set AccessPorts successfully", f.post("/closed/cmd", "action", "setAccessPorts", "ports", ports).body());
		// Both ports are written as adjacent key=value lines, HTTP first.
		assertTrue(f.read("rccmd.cfg").contains("HTTP_PORT=" + newPort + "\nHTTPS_PORT=9443\n"));
		// Deleted so the log checked after the restart can only come from the new start.
		Files.delete(f.rccmd.resolve("webconfig/RCCMDConfigurator_boot.log"));
		f.restart(newPort);
		assertTrue(f.login("admin", "rccmd").endsWith("/closed/cmd?action=getAccessPorts"));
		assertTrue(f.read("webconfig/RCCMDConfigurator_boot.log").contains("RCCMDConfigurator started successfully"));
		assertEquals("{\"HTTPS_PORT\":9443,\"HTTP_PORT\":" + newPort + "}", f.get("/closed/cmd?action=getAccessPorts").body());
	}

	@Test
	public void loggedInUserIsAnswered() throws Exception {
		f.start().login("admin", "rccmd");
		// /closed/cmd answers the user name base64-encoded, the /closed/userConfig servlets in
		// plain text, one of them with surrounding whitespace that trim removes.
		assertEquals(ServerFixture.b64("admin"), f.get("/closed/cmd?action=loggedinuser").body());
		assertEquals("admin", f.get("/closed/userConfig/config?action=loggedinuser").body().trim());
		assertEquals("admin", f.get("/closed/userConfig/setPwd?action=loggedinuser").body());
	}

	@Test
	public void ownLoginChangesWithHintAndHoldsAfterRestart() throws Exception {
		f.start().login("admin", "rccmd");
		// All four values of this passwdupdate are base64-encoded; a wrong current password is
		// refused before any hint file is written.
		String wrong = "{\"admname\":\"" + ServerFixture.b64("admin") + "\",\"admpasswd\":\"" + ServerFixture.b64("wrong") + "\",\"newpasswd\":\""
				+ ServerFixture.b64("n3w") + "\",\"pwdHint\":\"" + ServerFixture.b64("three letters") + "\"}";
		assertEquals("Wrong Password.", f.post("/closed/cmd", "action", "passwdupdate", "jsonmsg", wrong).body());
		assertFalse(Files.exists(f.rccmd.resolve("webconfig/passwordhint.txt")));
		// Replaces only the encoded current password, keeping the other fields.
		String right = wrong.replace(ServerFixture.b64("wrong"), ServerFixture.b64("rccmd"));
		assertEquals("success", f.post("/closed/cmd", "action", "passwdupdate", "jsonmsg", right).body());
		// The new password is stored as a CRYPT: hash and the hint decoded, as plain text.
		assertTrue(f.read("webconfig/realm.properties").contains("admin: CRYPT:"));
		assertEquals("three letters", f.read("webconfig/passwordhint.txt"));
		// Restarts on the same port; each fresh client logs in without the old session, so the old
		// password fails and the new one works.
		f.restart(f.port);
		f.newClient(HttpClient.newBuilder());
		assertTrue(f.login("admin", "rccmd").endsWith("login=failed"));
		f.newClient(HttpClient.newBuilder());
		assertTrue(f.login("admin", "n3w").endsWith("/closed/cmd?action=getAccessPorts"));
	}

	@Test
	public void ownPasswordChangesOnlyForTheLoggedInUser() throws Exception {
		f.start().login("admin", "rccmd");
		// This servlet takes plain, unencoded values and changes only the password of the
		// logged-in user; naming another user is rejected.
		String other = "{\"oldpasswd\":\"rccmd\",\"newpasswd\":\"n3w\",\"username\":\"operator\"}";
		assertEquals("rejected", f.post("/closed/userConfig/config", "action", "passwdupdate", "jsonmsg", other).body().trim());
		String own = other.replace("operator", "admin");
		assertEquals("success", f.post("/closed/userConfig/config", "action", "passwdupdate", "jsonmsg", own).body().trim());
		assertTrue(f.read("webconfig/realm.properties").contains("admin: CRYPT:"));
	}

	@Test
	public void usersAreListedAndAdministered() throws Exception {
		// Appended before the start so the server loads the extra user with a plain password.
		Files.writeString(f.rccmd.resolve("webconfig/realm.properties"), "operator: op-secret, admin\n", java.nio.file.StandardOpenOption.APPEND);
		f.start().login("admin", "rccmd");
		String users = f.get("/closed/userConfig/setPwd?action=listusers").body();
		assertTrue(users, users.contains("{\"roles\":[\"admin\"],\"name\":\"operator\"}"));
		// setPwd checks the admin's name and password before changing another user's password.
		String pwd = "{\"admname\":\"admin\",\"admpasswd\":\"rccmd\",\"newpasswd\":\"op-n3w\",\"username\":\"operator\"}";
		assertEquals("success", f.post("/closed/userConfig/setPwd", "action", "passwdupdate", "jsonmsg", pwd).body());
		assertTrue(f.read("webconfig/realm.properties").contains("operator: CRYPT:"));
		// Roles are sent as one comma-separated string and written after the hash, on a line
		// ending in CRLF.
		String roles = "{\"username\":\"operator\",\"roles\":\"admin, viewer\"}";
		assertEquals("success", f.post("/closed/userConfig/setPwd", "action", "saveRoles", "jsonmsg", roles).body());
		assertTrue(f.read("webconfig/realm.properties").matches("(?s).*operator: CRYPT:\\S+, admin, viewer\r\n.*"));
	}

	@Test
	public void passwordHintIsSavedAndAnsweredWithoutLogin() throws Exception {
		f.start();
		// Without a saved hint the open servlet answers an error text; no login is needed.
		assertEquals("ERROR: cannot retrieve Password hint.", f.get("/open/cmd?action=getPasswordHint").body());
		f.login("admin", "rccmd");
		// The "+" in the query decodes to a space; reading the hint back adds a trailing newline.
		assertEquals("Password hint saved successfully", f.get("/closed/cmd?action=putPasswordHint&hint=the+usual").body());
		f.newClient(HttpClient.newBuilder());
		assertEquals("the usual\n", f.get("/open/cmd?action=getPasswordHint").body());
	}

	@Test
	public void logoutEndsTheSession() throws Exception {
		f.start().login("admin", "rccmd");
		// Both logout actions end the session, so the next closed request redirects.
		assertEquals(200, f.get("/closed/cmd?action=logoutUser").statusCode());
		assertLoggedOut();
		f.login("admin", "rccmd");
		assertEquals("success", f.get("/closed/userConfig/config?action=logout").body().trim());
		assertLoggedOut();
	}

	@Test
	public void hostAddressIsAnswered() throws Exception {
		f.start();
		// Both servlets answer an address that parses as a loopback address for this client on
		// localhost.
		assertTrue(InetAddress.getByName(f.get("/open/cmd?action=getHostIP").body()).isLoopbackAddress());
		f.login("admin", "rccmd");
		assertTrue(InetAddress.getByName(f.get("/closed/cmd?action=getHostIP").body()).isLoopbackAddress());
	}
}
