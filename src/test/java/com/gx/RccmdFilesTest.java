/*
 * Exercises the actions on the copied program files and on the service, through /closed/load,
 * /closed/cmd and the /closed/rccmd.cfg paths, each test after a fresh start and login. The tests
 * read, save and parse files by absolute path and check that paths outside f.rccmd are refused for
 * both reading and writing. Service state changes carry over between requests within one test, so
 * the order of requests matters. Errors show up in different shapes: plain text, JSON with reply
 * "error", or status 500.
 */
package com.gx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** the jobs on RCCMD's files, service and config */
public class RccmdFilesTest extends ServerTest {
	/**
	 * Starts the server and logs in, since every /closed path redirects to the login page without
	 * a session; returns the fixture for use in the test.
	 */
	private ServerFixture loggedIn() throws Exception {
		f.start().login("admin", "rccmd");
		return f;
	}

	@Test
	public void eventLogIsAnsweredSortedByTime() throws Exception {
		loggedIn();
		// Both servlets answer getEventLog in the same JSON form, so one loop checks both.
		for (String servlet : new String[] { "/closed/load", "/closed/cmd" }) {
			JSONArray events = new JSONObject(f.get(servlet + "?action=getEventLog").body()).getJSONArray("events");
			// The copied rccmd.log yields four events, and the one answered first is the stop
			// event, so the answer is ordered by the events' times rather than by line order.
			assertEquals(4, events.length());
			assertEquals("RCCMD stopped", events.getJSONObject(0).getString("message"));
			assertEquals(2026, events.getJSONObject(0).getInt("year"));
			assertEquals("Shutdown script rccmd_shutdown.sh started", events.getJSONObject(3).getString("message"));
		}
		Files.delete(f.rccmd.resolve("rccmd.log"));
		// Without the log file the answer is still JSON, with reply "error" and a msg naming the
		// parse step, not an HTTP error.
		JSONObject error = new JSONObject(f.get("/closed/cmd?action=getEventLog").body());
		assertEquals("error", error.getString("reply"));
		assertTrue(error.getString("msg").startsWith("parsing logfile"));
	}

	@Test
	public void rccmdFilesAreReadAndSaved() throws Exception {
		loggedIn();
		// fname takes an absolute path inside the copy; getRCCMDFile and getCfgFile both answer
		// the raw file text.
		String cfg = f.path("rccmd.cfg");
		assertEquals(f.read("rccmd.cfg"), f.get("/closed/load?action=getRCCMDFile&fname=" + cfg).body());
		assertEquals(f.read("rccmd.cfg"), f.get("/closed/load?action=getCfgFile&fname=" + cfg).body());
		String missing = f.path("missing.txt");
		assertEquals("could not read or find file \"" + missing + "\"", f.get("/closed/load?action=getRCCMDFile&fname=" + missing).body());
		// Saving creates a missing file as long as it lies inside the copied directory.
		assertEquals("success!", f.post("/closed/load", "action", "saveRCCMDFile", "fname", missing, "fcontent", "new text").body());
		assertEquals("new text", f.read("missing.txt"));
		// A sibling of the copied directory lies outside it: reading answers the same message as a
		// missing file, writing is refused, and the file keeps its text.
		String outside = f.rccmd.resolveSibling("outside.txt").toString();
		Files.writeString(f.rccmd.resolveSibling("outside.txt"), "not RCCMD's");
		assertEquals("could not read or find file \"" + outside + "\"", f.get("/closed/load?action=getRCCMDFile&fname=" + outside).body());
		assertEquals("cannot write to file [" + outside + "]", f.post("/closed/load", "action", "saveRCCMDFile", "fname", outside, "fcontent", "new text").body());
		assertEquals("not RCCMD's", Files.readString(f.rccmd.resolveSibling("outside.txt")));
	}

	@Test
	public void shutdownScriptIsParsedAndSavedAsCommands() throws Exception {
		loggedIn();
		String script = f.path("rccmd_shutdown.sh");
		JSONObject parsed = new JSONObject(f.get("/closed/load?action=parseShutdown&fname=" + script).body());
		assertEquals("Linux", parsed.getString("hostos"));
		// cmdCnt counts the script's five lines, including the comment line.
		assertEquals(5, parsed.getJSONObject("commandstructure").getInt("cmdCnt"));
		JSONArray lines = parsed.getJSONArray("shutdowncommands");
		String[] descs = { "Comment", "Wait 30 seconds", "Send RCCMD shutdown to backupserver", "save_state.sh", "Shut down this system" };
		// cmdnr does not follow line position: the fourth line gets CMD0 and the fifth CMD5, so
		// each line's value is checked as it is.
		String[] cmdnrs = { "CMD1", "CMD2", "CMD3", "CMD0", "CMD5" };
		for (int i = 0; i < descs.length; i++) {
			assertEquals(descs[i], lines.getJSONObject(i).getString("desc"));
			assertEquals(cmdnrs[i], lines.getJSONObject(i).getString("cmdnr"));
		}
		// Each command needs line, while desc is optional; only the line texts are written, each
		// followed by a newline.
		String cmds = "{\"cmds\":[{\"desc\":\"Wait 10 seconds\",\"line\":\"sleep 10\"},{\"line\":\"/usr/rccmd/rccmd -s -a host2 -ssl\"}]}";
		assertEquals("saved", f.post("/closed/load", "action", "uploadShutdownJSON", "fname", script, "cmds", cmds).body());
		assertEquals("sleep 10\n/usr/rccmd/rccmd -s -a host2 -ssl\n", f.read("rccmd_shutdown.sh"));
		lines = new JSONObject(f.get("/closed/load?action=parseShutdown&fname=" + script).body()).getJSONArray("shutdowncommands");
		// Parsing derives desc from the line itself, so the saved rccmd call with -a host2 -ssl
		// reads back as a shutdown to host2 (ssl).
		assertEquals("Send RCCMD shutdown to host2 (ssl)", lines.getJSONObject(1).getString("desc"));
		// A sleep without a number still parses, described as "Wait seconds...".
		Files.writeString(f.rccmd.resolve("rccmd_shutdown.sh"), "sleep\n/sbin/shutdown -h now\n");
		lines = new JSONObject(f.get("/closed/load?action=parseShutdown&fname=" + script).body()).getJSONArray("shutdowncommands");
		assertEquals("Wait seconds...", lines.getJSONObject(0).getString("desc"));
		assertEquals("Shut down this system", lines.getJSONObject(1).getString("desc"));
		String outside = f.rccmd.resolveSibling("outside.sh").toString();
		// Upload outside the copied directory is refused with an Exception text and no file is
		// created.
		assertEquals("Exception:file is not in RCCMD_PATH", f.post("/closed/load", "action", "uploadShutdownJSON", "fname", outside, "cmds", cmds).body());
		assertFalse(Files.exists(f.rccmd.resolveSibling("outside.sh")));
	}

	@Test
	public void manualsAreCopiedToTheWebsiteAndLinked() throws Exception {
		loggedIn();
		// filePath is relative to the website root; the server copies the manual under
		// webconfig/website/Help/manuals and serves it there, as the next two lines check.
		JSONObject manual = new JSONObject(f.get("/closed/load?action=getManualLinks").body()).getJSONArray("manuals").getJSONObject(0);
		assertEquals("/Help/manuals/rccmd_manual.txt", manual.getString("filePath"));
		assertEquals(f.read("manuals/rccmd_manual.txt"), f.read("webconfig/website/Help/manuals/rccmd_manual.txt"));
		assertEquals(f.read("manuals/rccmd_manual.txt"), f.get("/Help/manuals/rccmd_manual.txt").body());
	}

	@Test
	public void rccmdServiceIsStoppedStartedAndRestarted() throws Exception {
		loggedIn();
		// Each pair is a request and the status expected after it; status changes nothing, so the
		// second pair still sees the stop of the first.
		String[][] requestAndStatus = { { "stop", "not running" }, { "status", "not running" }, { "start", "running" }, { "stop", "not running" },
				{ "restart", "running" } };
		for (String[] rs : requestAndStatus) {
			JSONObject status = new JSONObject(f.get("/closed/load?action=getRCCMDStatus&request=" + rs[0]).body());
			assertEquals(rs[0], rs[1], status.getString("RCCMDStatus"));
			assertEquals("success", status.getString("lastCommand"));
		}
		// A new client has no cookies, so the following requests go to /open/cmd without a
		// session: it answers the status but refuses stop with valid false.
		f.newClient(java.net.http.HttpClient.newBuilder());
		assertEquals("running", new JSONObject(f.get("/open/cmd?action=getRCCMDStatus&request=status").body()).getString("RCCMDStatus"));
		assertEquals("{ \"valid\" : \"false\"}", f.get("/open/cmd?action=getRCCMDStatus&request=stop").body());
	}

	@Test
	public void webIfStatusAndInstallerVersionAreAnswered() throws Exception {
		loggedIn();
		assertEquals("WebIf running", f.get("/closed/load?action=getWebIfStatus").body());
		// The version comes from installer_info.txt; with that file deleted the answer is an empty
		// JSON object.
		assertEquals("4.40.0", new JSONObject(f.get("/closed/load?action=getInstallerInfo").body()).getString("info"));
		Files.delete(f.rccmd.resolve("installer_info.txt"));
		assertEquals("{}", f.get("/closed/load?action=getInstallerInfo").body());
	}

	@Test
	public void configIsAnsweredOverTheDefaultsAndStored() throws Exception {
		// Written before the start; hostsWithCreds then lists just esxi2, so each .<host>.creds
		// file adds its host name.
		Files.writeString(f.rccmd.resolve(".esxi2.creds"), "VI_SERVER = esxi2\n");
		loggedIn();
		JSONObject conf = new JSONObject(f.get("/closed/rccmd.cfg/json?action=getConf").body());
		assertEquals("success", conf.getString("readRCCMDfile"));
		JSONObject cfg = conf.getJSONObject("rccmd_cfg");
		assertEquals("upsman1", cfg.getString("AllowedAddresses"));
		assertEquals("5769", cfg.getString("AlivePort"));
		assertTrue(cfg.getBoolean("hostOSIsLinux"));
		assertFalse(cfg.getBoolean("hostOSIsVMA"));
		assertEquals("[\"esxi2\"]", conf.getJSONArray("hostsWithCreds").toString());
		// Changed after the start and still answered, so getConf reads rccmd.cfg on each request.
		f.setCfg("vCenterVersion", "8.0.2");
		assertEquals("8.0.2", new JSONObject(f.get("/closed/rccmd.cfg/json?action=getConf").body()).getJSONObject("rccmd_cfg").getString("vCenterVersion"));

		// putConf merges the posted keys into the file and writes each as key=value, keeping keys
		// not posted, such as ListenPort and vCenterVersion.
		HttpResponse<String> r = f.post("/closed/rccmd.cfg/json", "action", "putConf", "JSONConfig", "{\"AllowedAddresses\":\"upsman1 upsman2\"}");
		assertEquals("upsman1 upsman2", new JSONObject(r.body()).getString("AllowedAddresses"));
		assertTrue(f.read("rccmd.cfg").contains("AllowedAddresses=upsman1 upsman2\n"));
		assertTrue(f.read("rccmd.cfg").contains("ListenPort=6003\n"));
		assertTrue(f.read("rccmd.cfg").contains("vCenterVersion=8.0.2\n"));
		// JSON numbers and booleans are written as their text, 6004 and true.
		f.post("/closed/rccmd.cfg/json", "action", "putConf", "JSONConfig", "{\"ListenPort\":6004,\"SSL\":true}");
		assertTrue(f.read("rccmd.cfg").contains("ListenPort=6004\n"));
		assertTrue(f.read("rccmd.cfg").contains("SSL=true\n"));
	}

	@Test
	public void blatConfIsRefusedOnLinux() throws Exception {
		loggedIn();
		// The copy's config marks the host as Linux, where putBlatConf answers 500 with JSON reply
		// "error".
		HttpResponse<String> r = f.post("/closed/rccmd.cfg/upload", "action", "putBlatConf", "JSONConfig", "{\"Sender\":\"dXBz\"}");
		assertEquals(500, r.statusCode());
		assertEquals("error", new JSONObject(r.body()).getString("reply"));
	}

	@Test
	public void aliveCheckConnectsToPort5769() throws Exception {
		loggedIn();
		// aliveCheck connects to port 5769 on each address: Ok while this listener is open, Not Ok
		// after it closes, so the test needs that port free.
		try (ServerSocket listener = new ServerSocket(5769)) {
			assertEquals("Ok", f.get("/closed/cmd?action=aliveCheck&addresses=localhost").body());
		}
		assertEquals("Not Ok", f.get("/closed/cmd?action=aliveCheck&addresses=localhost").body());
	}

	@Test
	public void unknownOrMissingActionsAreRefused() throws Exception {
		loggedIn();
		// An unknown action gives 500 and names it; the second request shows the name is
		// HTML-escaped.
		HttpResponse<String> r = f.get("/closed/load?action=format");
		assertEquals(500, r.statusCode());
		assertEquals("LoadServlet: Error: Action [format] Unknown.", r.body());
		assertEquals("LoadServlet: Error: Action [&lt;b&gt;format&lt;/b&gt;] Unknown.", f.get("/closed/load?action=%3Cb%3Eformat%3C/b%3E").body());
		// No action parameter at all gives 500 with its own message.
		r = f.get("/closed/load");
		assertEquals(500, r.statusCode());
		assertEquals("LoadServlet: Error: missing parameter 'Action'.", r.body());
	}
}
