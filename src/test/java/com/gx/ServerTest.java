package com.gx;

import org.junit.After;
import org.junit.Before;

/** each test on a new copy of the RCCMD stand-in; its server is shut down after it */
public abstract class ServerTest {
	protected ServerFixture f;

	@Before
	public void newCopy() throws Exception {
		// A new temporary copy for each test, so no test sees another's files.
		f = new ServerFixture();
	}

	@After
	public void stopServer() throws Exception {
		// Runs even when the test failed; stop does nothing if the server was never started.
		f.stop();
	}
}
