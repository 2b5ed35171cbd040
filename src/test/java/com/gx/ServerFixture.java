/*
 * Sets up one server under test: the constructor copies the program files and web configuration
 * into a new temporary directory, writes free HTTP and HTTPS ports into its rccmd.cfg, and builds
 * a client. setCfg may change the config before start, which runs Run.startServer on its own
 * thread and waits for the port. Requests go through get and post with one client whose cookies
 * carry the login session, so newClient ends that session for the test. stop and restart rely on
 * the server's own actions, logging in first when needed.
 */
package com.gx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.IOException;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

/**
 * A temporary copy of the RCCMD stand-in with the configurator's files, and the program
 * started on it as RCCMDConfigurator.main joins it, with a browser-like client.
 */
public class ServerFixture {
	/**
	 * Root of the copy; every relative name given to read and path is resolved against it.
	 */
	public final Path rccmd;
	public final Path cfg;
	/**
	 * Set from the config in the constructor, then replaced by start and restart; uri always uses
	 * the current value.
	 */
	public int port;
	/**
	 * Stays null until start, which lets stop return early for a test that never started the
	 * server.
	 */
	private Thread serverThread;
	private HttpClient client;
	private String scheme = "http";

	public ServerFixture() throws IOException {
		Path dir = Files.createTempDirectory("rccmd-test");
		rccmd = dir.resolve("rccmd");
		copyTree(Paths.get("stubs/rccmd"), rccmd);
		copyTree(Paths.get("webconfig"), rccmd.resolve("webconfig"));
		cfg = rccmd.resolve("rccmd.cfg");
		port = freePort();
		setCfg("HTTP_PORT", String.valueOf(port));
		setCfg("HTTPS_PORT", String.valueOf(freePort()));
		newClient(HttpClient.newBuilder());
	}

	/**
	 * Files.walk lists a directory before its contents, so every parent exists before a file is
	 * copied; the root itself maps to to, since relativizing it gives an empty path.
	 */
	private static void copyTree(Path from, Path to) throws IOException {
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(target);
				else
					Files.copy(p, target, StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/**
	 * Binds port 0 so the system picks a free port, then closes it and answers the number; another
	 * process can take it before the server binds it.
	 */
	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** sets key = value in the copy's rccmd.cfg */
	public void setCfg(String key, String value) throws IOException {
		// Removes each line that sets key, with or without spaces before "=", then appends the new
		// line; setCfg("HTTP_PORT", "8080") on "HTTP_PORT=80\nX=1\n" leaves "X=1\nHTTP_PORT =
		// 8080\n". The key is used as a regular expression.
		String text = read("rccmd.cfg").replaceAll("(?m)^" + key + " *=.*\n", "");
		Files.writeString(cfg, text + key + " = " + value + "\n");
	}

	public String read(String file) throws IOException {
		return Files.readString(rccmd.resolve(file));
	}

	public String path(String file) {
		return rccmd.resolve(file).toString();
	}

	public void newClient(HttpClient.Builder builder) {
		// A new CookieManager gives a client without a session; redirects are not followed, so
		// tests see each 303 and its Location header.
		client = builder.cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NEVER).build();
	}

	/**
	 * Only switches the scheme and client; start then takes the HTTPS port if the config's
	 * ACCESS_PROTOCOL is https.
	 */
	public ServerFixture https(HttpClient.Builder builder) {
		scheme = "https";
		newClient(builder);
		return this;
	}

	public ServerFixture start() throws Exception {
		Map<String, String> parameters = new HashMap<String, String>();
		// Passes the copy's config path as the same command-line argument main would get; Run
		// fills parameters from it.
		Run.handleCMDParams(new String[] { "config=" + cfg }, parameters);
		Run run = new Run(parameters);
		// Takes the port from the config Run has read, so changes made by setCfg before start are
		// honoured.
		port = run.getRcs().getACCESS_PROTOCOL().equals("https") ? run.getRcs().getHTTPS_PORT() : run.getRcs().getHTTP_PORT();
		// startServer blocks until the server shuts down, so it runs on its own thread, which stop
		// joins.
		serverThread = new Thread(() -> run.startServer(parameters));
		serverThread.start();
		awaitPort(port);
		return this;
	}

	public static void awaitPort(int port) throws InterruptedException {
		// Tries for about ten seconds, 100 times with 100 ms apart, and then returns without
		// throwing, so a server that never opens fails on the first request.
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("localhost", port)) {
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
	}

	/** asks the web interface to shut down and checks that startServer ends */
	public void stop() throws Exception {
		if (null == serverThread)
			return;
		String shutdown = "/closed/load?action=getWebIfStatus&request=shutdown";
		// A 303 means no session, so it logs in and sends the shutdown again; a thread already
		// ended gets no request.
		if (serverThread.isAlive() && 303 == get(shutdown).statusCode()) {
			login("admin", "rccmd");
			get(shutdown);
		}
		// Waits at most 15 seconds for startServer to return.
		serverThread.join(15000);
		assertFalse("startServer still running", serverThread.isAlive());
	}

	/** restartWebIf, then waits for the web interface on port */
	public void restart(int newPort) throws Exception {
		// Expects the web interface to confirm the restart request.
		assertEquals("success", get("/closed/cmd?action=restartWebIf").body());
		// With the same port, awaitPort could otherwise connect to the old listener before it
		// closes.
		Thread.sleep(2500);
		port = newPort;
		awaitPort(port);
	}

	public HttpResponse<String> get(String pathAndQuery) throws Exception {
		return send(HttpRequest.newBuilder(uri(pathAndQuery)).GET());
	}

	/** posts the form fields name, value, name, value, ... */
	public HttpResponse<String> post(String path, String... fields) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2)
			form.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
		return send(HttpRequest.newBuilder(uri(path)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form.toString())));
	}

	private URI uri(String pathAndQuery) {
		// pathAndQuery must begin with "/".
		return URI.create(scheme + "://localhost:" + port + pathAndQuery);
	}

	private HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** the form login as a browser does it: a closed page, then the form; answers where it is sent on */
	public String login(String user, String password) throws Exception {
		get("/closed/cmd?action=getAccessPorts");
		// The first request lets the server remember the closed page, so a successful login
		// redirects there; without a Location header the answer is "".
		return post("/j_security_check", "j_username", user, "j_password", password).headers().firstValue("Location").orElse("");
	}

	/**
	 * Encodes the UTF-8 bytes; b64("admin") gives "YWRtaW4=".
	 */
	public static String b64(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}
}
