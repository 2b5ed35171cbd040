/*
 * Static helpers shared by the configurator: running external commands, writing a debug log and a
 * boot log, detecting the host OS, managing per-server credential files, swapping shutdown scripts
 * and writing servlet responses. Every piece that needs paths or settings reads them from the
 * static settings object installed by setRcs, so that call must come first. Before it, most
 * methods return false or null, and logging is silently skipped. Command execution funnels through
 * the four-argument blockRunSystemProcess, which itself logs through printDebug; the credential,
 * shutdown-script and verification helpers build on it. Log writers are opened lazily on first
 * write and kept in static fields.
 */
package com.gx.utils;

import com.gx.RCCMDConfiguratorSettings;
import com.gx.Run;
import com.gx.ini.GxIniConfReadWriter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ini4j.InvalidFileFormatException;
import org.json.JSONObject;

public class Helper {
	/**
	 * Opened lazily by initDebug on the first debug line that passes the verbosity check, then
	 * shared by every printDebug caller.
	 */
	private static FileWriter debugWriter;
	private static FileWriter bootLogWriter;
	/**
	 * Set once a debug write fails; nothing here resets it, so from then on printDebug skips both
	 * console and file output for the rest of the process.
	 */
	private static boolean cannotWriteToLogFile = false;
	/**
	 * Null until setRcs; methods that need it check for null first, except handleShutdownScripts,
	 * which dereferences it directly.
	 */
	private static RCCMDConfiguratorSettings rcs;
	
	public static void setRcs(RCCMDConfiguratorSettings rcs) {
		Helper.rcs = rcs;
	}

	/**
	 * Delegates with a fresh builder, so the command's output is logged but never reaches the
	 * caller.
	 */
	public static int blockRunSystemProcess(String[] paramElements, File contextDir) throws IOException {
		return blockRunSystemProcess(paramElements, new StringBuilder(), contextDir);
	}
	
	public static int blockRunSystemProcess(String[] paramElements, StringBuilder hintsFromError, File contextDir) throws IOException {
		return blockRunSystemProcess(paramElements, hintsFromError, contextDir, false);
	}
	
	/**
	 * Used where logging must stay off, notably by initDebug, where a logged run would call
	 * printDebug again while the debug writer is still unset.
	 */
	private static int blockRunSystemProcessSilently(String[] paramElements,
			StringBuilder hintsFromError, File contextDir) throws IOException {
			return blockRunSystemProcess(paramElements, hintsFromError, contextDir, true);
	}
	
	/**
	 * Runs the command synchronously, collecting its merged stdout and stderr into hintsFromError,
	 * and returns the exit code, or -1 if the process could not be started or waited for. An
	 * IOException is logged unless muted and then rethrown; any other exception is logged and
	 * swallowed, leaving -1.
	 */
	public static int blockRunSystemProcess(String[] paramElements, StringBuilder hintsFromError, File contextDir, Boolean muteErrorMessages) throws IOException {
		int ret = -1;
		
		File realContextDir = contextDir;
		// A null directory means the JVM's working directory.
		if (null == realContextDir) {
			realContextDir = new File(".");
		}
		
		if (null == hintsFromError) {
			// A null builder is replaced so the append below needs no check; the caller then has
			// no way to see the output.
			hintsFromError = new StringBuilder();
		}
		
		
		try {
			ProcessBuilder pb = new ProcessBuilder(paramElements);
			pb.directory(realContextDir);
			pb.redirectErrorStream(true); // one stream, so a full stderr pipe cannot block the child
			Process p = pb.start();
			boolean isFirst = true;
			
			
			InputStream in = p.getInputStream();
			
			try {
				// The loop body runs exactly once, since isFirst is cleared at its top.
				while (isFirst) {
					isFirst = false;
					StringBuilder output = new StringBuilder();
					int c;
			
					
					// Reads to end of stream before waiting, so the child cannot stall on a full
					// pipe; each byte is appended as one char, with no charset decoding.
					while ((c = in.read()) != -1) {
						output.append((char)c);
					}
					if (!muteErrorMessages) {
						printDebug("blockRunSystemProcess: [", 12);
						for ( int eleIdx = 0 ; eleIdx < paramElements.length ; eleIdx++) {
							printDebug(paramElements[eleIdx] + " ", 12);
						}
						printlnDebug("] result[" + output.toString() + "]", 12);
					}
					hintsFromError.append(output);
					// waitFor must finish before exitValue, which throws
					// IllegalThreadStateException for a process still running.
					p.waitFor();
					ret = p.exitValue();
				}
			} catch (IllegalThreadStateException ise) {
				
			} catch (InterruptedException ie) {
				// Restores the interrupt flag; ret stays -1 because exitValue was not reached.
				Thread.currentThread().interrupt();
			}
			
		} catch (IOException ioe) {
			if (!muteErrorMessages) {
				System.err.print("\nError running command[");
				printDebug("\nError running SysProcess: ", 9);
				for (int i = 0 ; i < paramElements.length; i++) {
					System.err.print(paramElements[i] + " ");
					printDebug(paramElements[i] + " ", 9);
				}
				System.err.println("] " + ioe.getMessage());
				printlnDebug(" with ExitCode: " + ret + ".", 9);
			}
			// Rethrown after logging so callers such as verifyVSphereCreds can report that the
			// command could not be started.
			throw ioe;
		} catch (Exception e) {
			if (!muteErrorMessages) {
				System.err.print("\nError running command[");
				printDebug("\nError running SysProcess: ", 9);
				for (int i = 0 ; i < paramElements.length; i++) {
					System.err.print(paramElements[i] + " ");
					printDebug(paramElements[i] + " ", 9);
				}
				System.err.println("] " + e.getMessage());
				printlnDebug(" with ExitCode: " + ret + ".", 9);
			}
		}
		
		// Summary line logged at level 9 after every run, including failed ones, where ExitCode
		// shows -1.
		StringBuilder sb = new StringBuilder();
		sb.append("Helper:blockRunSystemProcess: " + paramElements.length + " paramElements :");
		for ( int i = 0 ; i < paramElements.length ; i++) {
			sb.append(" " + paramElements[i]);
		}
		sb.trimToSize();
		sb.append("\n in ContextDir=" + realContextDir);
		sb.append(" with ExitCode: " + ret + ".");
		if (!muteErrorMessages) {
			printlnDebug(sb.toString(), 9);
		}
		
		return ret;
	}

	/**
	 * Starts the command without waiting for it or reading its output; true only means the launch
	 * did not throw, not that the command succeeded.
	 */
	public static boolean RunSystemProcess(String[] processPlusArguments) {
		String commandLine = "";
		for (int i = 0; i < processPlusArguments.length; i++) {
			if (i > 0) {
				commandLine += " ";
			}
			commandLine += processPlusArguments[i];
		}
		String str = "Helper.RunSystemProcess: [" + commandLine + "] ";
		try {
			Runtime.getRuntime().exec(processPlusArguments);
		} catch (Exception e) {
			str += "caught Exception: " + e.getMessage();
			System.out.println(str);
			printlnDebug(str, 9);
			e.printStackTrace();
			return false;
		}
		str += "seems to have succeeded...";
		System.out.println(str);
		printlnDebug(str, 9);
		return true;
	}
	
	/**
	 * Returns a writer on a new, empty file, deleting any existing file at that path first. It
	 * returns null for a null name or a directory, and also when delete, create or the write check
	 * fails.
	 */
	private static FileWriter createEmptyLogFileWriter(String fileName) throws IOException {
		if (null == fileName) {
			return null;
		}
		File logFile = new File(fileName);
		
		if (logFile.isDirectory()) {
			return null;
		}
		if (logFile.isFile()) {
			if (!logFile.delete()) {
				return null;
			}
		}
		
		if (!logFile.createNewFile()) {
			return null;
		}

		if (!logFile.canWrite()) {
			return null;
		}

		return new FileWriter(logFile);
	}

	private static boolean initDebug() throws IOException {
		if (null == rcs) {
			return false;
		}
		
		FileWriter writer = createEmptyLogFileWriter(rcs.getLogFile());
		if (null == writer) {
			return false;
		}
		

		// On non-Windows hosts the fresh log is restricted to owner read and write. This runs
		// silently because a logged run would reenter printDebug and initDebug while debugWriter
		// is still null.
		if ("lin".equals(Helper.getHostOS()) || "vma".equals(Helper.getHostOS()) || "mac".equals(Helper.getHostOS())) {
			blockRunSystemProcessSilently(new String[] { "chmod", "600", rcs.getLogFile() }, new StringBuilder(), new File(rcs.getLogDir()));
		}
		// Assigned only after the chmod, so any logging in between still sees no writer.
		Helper.debugWriter = writer;
		return true;
	}

	private static boolean initBootLog() throws IOException {
		if (null == rcs) {
			return false;
		}
		
		FileWriter writer = createEmptyLogFileWriter(rcs.getBootLogFile());
		if (null == writer) {
			return false;
		}
		Helper.bootLogWriter = writer;
		return true;
	}
	
	public static void printlnBootLog(String string) {
		try {
			if (null == bootLogWriter) {
				if (!initBootLog()) {
					return;
				}
			}
			// Flushed after each line so the boot log is complete on disk even if the process ends
			// abruptly.
			bootLogWriter.write(string + "\n");
			bootLogWriter.flush();
		} catch (Exception e) {
			System.err.println("Cannot open file. " + e.getMessage());
			// Closing resets bootLogWriter to null, so the next call reopens through initBootLog,
			// which starts a new empty file.
			closeBootLog();
		}
	}

	public static void printDebug(String string, int verbosityLevel) {
		if (null == rcs) {
			return;
		}
		if (cannotWriteToLogFile) {
			return;
		}
		try {
			// A message is written only when the configured level is at least the message's level.
			// With the setting "9", a level 12 call is dropped and a level 9 call printed; a
			// non-numeric setting drops everything.
			int logLevel = Integer.parseInt(rcs.getVerbosityLevel());
			if (logLevel < verbosityLevel) {
				return;
			}
		} catch (NumberFormatException nfe) {
			// Does not matter.. the loglevel is configured wrong.
			return;
		} catch (Exception e) {
			// Does not matter. Just not print..
			return;
		}
		// Console output comes before the file writer is opened, so lines are still printed when
		// the log file cannot be created.
		System.out.println(string);
		try {
			if (null == debugWriter) {
				if (!initDebug()) {
					return;
				}
			}
			// No newline is added here; printlnDebug appends it, which lets blockRunSystemProcess
			// build one log line from several printDebug calls.
			debugWriter.write(string);
			debugWriter.flush();
		} catch (Exception e) {
			System.err.println("Cannot open file.. " + e.getMessage());
			cannotWriteToLogFile = true;
			closeDebug();
		}
	}
	
	public static void printlnDebug(String string, int verbosityLevel) {
		printDebug(string + "\n", verbosityLevel);
	}
	public static void printDebug(String string) {
		printDebug(string, 1);
	}
	public static void printlnDebug(String string) {
		printlnDebug(string, 1);
	}

	/**
	 * A null writer throws inside the try and is caught, so the method returns false both when
	 * nothing was opened and when closing fails.
	 */
	public static boolean closeDebug() {
		try {
			debugWriter.close();
		} catch (IOException e) {
			return false;
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	public static boolean closeBootLog() {
		try {
			bootLogWriter.close();
			bootLogWriter = null;
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	
	/**
	 * Yields the "vma" host type when either marker file exists and is readable.
	 */
	public static boolean isOSVma() {
		File f1 = new File("/etc/vmware/esxupdate/vimaupdate.conf");
		if (f1.exists() && f1.canRead()) {
			return true;
		}
		f1 = new File("/etc/vmware/vMA/vMA.conf");
		if (f1.exists() && f1.canRead()) {
			return true;
		}
		return false;
	}

	/**
	 * True only on Windows, with rcs set and RCCMDTray.exe present in the RCCMD_PATH directory.
	 */
	public static boolean isTrayAvailable() {
		if (!Helper.getHostOS().equals("win")) {
			return false;
		}
		if (null == rcs) {
			return false;
		}
		File f1 = new File(rcs.getRCCMD_PATH() + File.separator + "RCCMDTray.exe");
		if (f1.exists()) {
			return true;
		}
		return false;
	}

	public static String getHostOS() {
		// Checks run in order and later matches win: "win" and then "mac" overwrite the default
		// "lin", and only a "lin" result is tested for the vma marker files. An os.name of "Linux"
		// gives "lin", or "vma" if a marker file is readable. Each call repeats these file checks.
		String os= System.getProperty("os.name").toLowerCase();
		String hostOS = "lin";
		if (0 <= os.indexOf("win")) {
			hostOS = "win";
		}
		if (0 <= os.indexOf("mac")) {
			hostOS = "mac";
		}
		if ("lin".equals(hostOS) && isOSVma()) { // vMA is a special case
			hostOS = "vma";
		}
		return hostOS;
	}

	public static boolean writeCredsToFile(JSONObject jo) {
		if (null == rcs) {
			return false;
		}
		
		try {
			// All three keys must be present and hold non-empty strings; otherwise nothing is
			// written and false is returned.
			if (!jo.has("VI_SERVER") || !jo.has("VI_USERNAME") || !jo.has("VI_PASSWORD")) {
				return false;
			}
			String viServer = jo.getString("VI_SERVER");
			String viUserName = jo.getString("VI_USERNAME");
			String viPassword = jo.getString("VI_PASSWORD");
			if (0 >= viServer.length() || 0 >= viUserName.length() || 0 >= viPassword.length()) {
				return false;
			}

			File f = getCredsFile(viServer);

			// A failed create is ignored here; the isFile check below decides whether to go on.
			if (!f.isFile()) {
				try {
					if (!f.createNewFile()) {
						// Could not create, it exists already..
					}
				} catch (IOException e) {
					// just out do nothing
				} catch (Exception e) {
					// just out do nothing
				}
			}
			if (!f.isFile()) {
				return false;
			}
			// Owner write access is granted before writing so an earlier read-only file can be
			// replaced; FileWriter truncates the old contents.
			f.setWritable(true, true);
			f.setReadable(true);
			if (!f.canWrite()) {
				return false;
			}
			
			try {
				try (FileWriter writer = new FileWriter(f)) {
					writer.write("VI_SERVER   = " + viServer + "\n");
					writer.write("VI_USERNAME = " + viUserName + "\n");
					writer.write("VI_PASSWORD = " + viPassword + "\n");
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			// After writing, write and read permission are dropped for everyone, then read is
			// granted back to the owner only, since setReadable(true) defaults to owner only.
			f.setWritable(false, false);
			f.setReadable(false, false);
			f.setReadable(true);
			printlnDebug("Helper.writeCredsToFile... done(" + f.getAbsolutePath() + "), all good!", 9);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public static boolean removeCredsFile(String viServer) {
		File f = null;
		if (null == rcs) {
			return false;
		}
		// Same path rule as getCredsFile; the two must stay in sync.
		f = new File(rcs.getRCCMD_PATH() + File.separator + "." + viServer + ".creds");
		// If the first delete fails, the file is made writable and deleted once more. False means
		// the file could not be removed, which includes the case where it did not exist.
		if (!f.delete()) {
			if (!f.setWritable(true)) {
				return false;
			}
			if (!f.delete()) {
				return false;
			}
		}
		return true;
	}

	public static SuccessInfo handleShutdownScripts(boolean currentIsVcenter, boolean newIsVCenter) {
		SuccessInfo si = new SuccessInfo(false, null);
		// Uses rcs without a null check, so setRcs must already have run.
		String filenameVCShutdownScript = rcs.getRCCMD_PATH() + File.separator + rcs.getVCENTER_SHUTDOWN_SCRIPT_NAME();
		String filenameStdShutdownScript = rcs.getRCCMD_PATH() + File.separator + rcs.getSTD_SHUTDOWN_SCRIPT_NAME();
		String filenameShutdownScript = rcs.getRCCMD_PATH() + File.separator + "rccmd_shutdown.sh";
		System.out.println("Helper.handleShutdownScripts: called!");
		File fileVCShutdownScript = new File(filenameVCShutdownScript);
		File fileStdShutdownScript = new File(filenameStdShutdownScript);
		File fileShutdownScript = new File(filenameShutdownScript);
		
		// The copy runs only when the server-type flag changes. Otherwise the result is success
		// with an explanatory message and no file is touched.
		boolean doScriptChange = (currentIsVcenter != newIsVCenter);
		
		if (doScriptChange) {
			boolean hasException = false;
			int exitCode = -1;
			try {
				StringBuilder sb = new StringBuilder();
				if (!newIsVCenter) {
					System.out.println("Helper.handleShutdownScripts: copying: " + fileStdShutdownScript.getAbsolutePath() +
							"\n\t to: " + fileShutdownScript.getAbsolutePath());
					// cp -f overwrites the active script with the standard one, run in RCCMD_PATH;
					// success requires exit code 0.
					exitCode = blockRunSystemProcess(new String[]{ "cp", "-f",
							fileStdShutdownScript.getAbsolutePath(),
							fileShutdownScript.getAbsolutePath()
						}, sb, new File(rcs.getRCCMD_PATH()));
				} else {
					System.out.println("Helper.handleShutdownScripts: copying: " + fileVCShutdownScript.getAbsolutePath() +
							"\n\t to: " + fileShutdownScript.getAbsolutePath());
					exitCode = blockRunSystemProcess(new String[]{ "cp", "-f",
							fileVCShutdownScript.getAbsolutePath(),
							fileShutdownScript.getAbsolutePath()
						}, sb, new File(rcs.getRCCMD_PATH()));
				}
				
				System.out.println("Helper.handleShutdownScripts: tried to handle with this result:[" + sb.toString() + "]!");
			} catch (IOException e) {
				e.printStackTrace();
				hasException = true;
			} catch (Exception e) {
				hasException = true;
			}
			// exitCode stays -1 when an exception occurs, so either condition alone marks failure.
			if (hasException || 0 != exitCode) {
				String message = "Cannot set new shutdown script File: " + fileShutdownScript.getAbsolutePath();
				si.setMessage(message);
				return si;
			}
			si.setSuccess(true);
		} else {
			si.setSuccess(true);
			si.setMessage("vCenter status unchanged.");
		}
		return si;
	}

	public static String restartRCCMDWebIf(Run run) {
		// Only sets flags on the Run object; the restart itself happens wherever Run acts on them.
		// Always returns "success".
		run.setRestartServer(true);
		run.setStopserver(true);
		return "success";
	}

	/**
	 * The path is RCCMD_PATH/.<viServer>.creds; for example, server "host1" gives ".host1.creds"
	 * in that directory. Returns null only when rcs is unset.
	 */
	public static File getCredsFile(String viServer) {
		File f = null;
		if (null == rcs) {
			return null;
		}
		f = new File(rcs.getRCCMD_PATH() + File.separator + "." + viServer + ".creds");
		return f;
	}


	public static boolean verifyESXiHostPassword(String ESXiFQDN, StringBuilder errorMessage) {
		return verifyVSphereCreds(ESXiFQDN, errorMessage, "ESXi");
	}

	/**
	 * Runs checkESXipwd.pl from RCCMD_PATH against the server's credentials file and appends
	 * either the script's output or an error text to errorMessage; true only for exit code 0.
	 */
	public static boolean verifyVSphereCreds(String ESXiFQDN, StringBuilder errorMessage,
			String hosttype) {
		final String SOME_INTERNAL_ERROR = "ERROR (internal): RCCMDConfigurator not initialized correctly\n";
		File f = getCredsFile(ESXiFQDN);
		
		File contextDir = null;
		if (null == rcs || null == f) {
			errorMessage.append(SOME_INTERNAL_ERROR);
			return false;
		}
		contextDir = new File(rcs.getRCCMD_PATH());
		StringBuilder output = new StringBuilder();
		String[] checkCommand = {
				"perl",
				"checkESXipwd.pl",
				"--config",
				f.getAbsolutePath(),
				"--hosttype",
				hosttype
		};
				
		int retValVerificationProcess = 99;
		try {
			retValVerificationProcess = Helper.blockRunSystemProcess(checkCommand, output, contextDir);
		} catch (Exception ex) {
			String error = "ERROR (internal): could not execute ";
			for (int i = 0; i < checkCommand.length; i++) {
				error += checkCommand[i] + " ";
			}
			errorMessage.append(error + "\n");
			return false;
		}
		String outputString = output.toString();
		if (0 != retValVerificationProcess) {
			
			String hint = "ERROR: exit code (" + retValVerificationProcess + ")";
			// Script output longer than one character replaces the generic text; otherwise exit
			// code 1 adds the password hint. Exit 2 with empty output gives "ERROR: exit code
			// (2)", and exit 1 with empty output gives "ERROR: exit code (1) incorrect user name
			// or password".
			if (1 < outputString.length()) {
				hint = outputString;
			} else if (1 == retValVerificationProcess) {
				hint += " incorrect user name or password";
			}
			
			errorMessage.append(hint);
			System.out.println("Helper.verifyESXiHostPassword: returning ERROR with this string: ["
					+ errorMessage.toString() + "]\n");
			return false;
		}
		errorMessage.append(outputString);
		System.out.println("Helper.verifyESXiHostPassword: returning successfully with this string: ["
				+ errorMessage.toString() + "]\n");
		return true;
	}
	
	protected static void servletRespond(String body,
			HttpServletResponse response, HttpServletRequest request,
			String responseType, int HTTP_Code) {
		// The content type is set before getWriter so the charset in it applies to the writer.
		response.setContentType(responseType);
		try {
			response.getWriter().print(body);
		} catch (Exception e) {
			e.printStackTrace();
		}
		response.setStatus(HTTP_Code);
	}

	public static void handleResponse(String body,
			HttpServletResponse response, HttpServletRequest request) {
		servletRespond(body, response, request, "text/html;charset=utf-8", HttpServletResponse.SC_OK);
	}

	protected static void answerAsJSON(String dataAsJSON,
			HttpServletResponse response, HttpServletRequest request) {
		servletRespond(dataAsJSON, response, request, "application/json", HttpServletResponse.SC_OK);
	}

	public static void errorResponse(String string,
			HttpServletResponse response, HttpServletRequest request) {
		servletRespond(string, response, request, "text/html;charset=utf-8", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	}

	public static String getPasswordHint() {
		if (null == rcs) {
			return null;
		}
		String pwdHintfileName = rcs.getPasswordHintFileName();
		File pwdFile = new File(pwdHintfileName);
		// A missing file gives null; an existing file's text comes back with a "\n" after each
		// line, including the last.
		if (!pwdFile.exists()) {
			return null;
		}
		StringBuilder fileContents = readFile(pwdHintfileName);
		return (null == fileContents) ? null : fileContents.toString();
	}

	public static boolean savePasswordHint(String newPwdHint) {
		if (null == rcs) {
			return false;
		}
		File pwdFile = new File(rcs.getPasswordHintFileName());
		try {
			// Overwrites any previous hint, and no newline is added.
			try (BufferedWriter out = new BufferedWriter(new FileWriter(pwdFile))) {
				out.write(newPwdHint);
			}
		} catch (IOException e) {
			printlnDebug("Helper.savePasswordHint: Error - caught IOException trying to save new password Hint ["
					+ newPwdHint + "] to file [" + pwdFile + "]", 1);
			return false;
		}
		Helper.printlnDebug("saved password hint[" + newPwdHint + "] to file[" + pwdFile + "]", 9);
		return true;
	}

	public static String getInstallerVersion() {
		if (null == rcs) {
			return null;
		}
		String searchString = "Installer version: ";
		StringBuilder sb = readFile(rcs.getInstallerInfoFileName());
		if (null == sb) {
			return null;
		}
		String retVal = "";
		// Returns the text after the marker up to the end, minus the last character, which drops
		// the newline readFile adds; a file holding "Installer version: abc\n" yields "abc".
		// Without the marker the whole text is returned, trailing newline included.
		if (0 <= sb.indexOf(searchString)) {
			retVal = sb.substring(sb.indexOf(searchString) + searchString.length(),
					sb.length() - 1);
		} else {
			retVal = sb.toString();
		}
		
		return retVal;
	}
	
	private static StringBuilder readFile(String fileName) {
		File f = new File(fileName);
		if (!f.exists()) {
			printlnDebug("readFile: f[" + f + "] does not exist", 1);
			return null;
		}
		if (!f.canRead()) {
			printlnDebug("readFile: f[" + f + "] cannot read", 1);
			return null;
		}
		StringBuilder sb = new StringBuilder();
		try (BufferedReader in = new BufferedReader(new FileReader(f))) {
			String str;
			// readLine strips the line terminator, so the result uses "\n" endings and ends with
			// one whenever the file had any line; an empty file gives an empty builder, not null.
			while (null != (str = in.readLine())) {
				sb.append(str + "\n");
			}
		} catch (FileNotFoundException e) {
			Helper.printlnDebug("readFile: f[" + f + "]FileNotFoundException caught", 1);
			return null;
		} catch (IOException e) {
			Helper.printlnDebug("readFile: f[" + f + "]IOException caught", 1);
			return null;
		}
		return sb;
	}

	public static boolean verifyConfiguredHosts(StringBuilder errorMessage, String viServer) {
		int retval = 99;
		if (null == rcs) {
			return false;
		}
		// Non-null here because rcs was checked above.
		File f = getCredsFile(viServer);
		String[] checkHostsCommand = new String[] {
				"perl",
				"verify_hosts.pl",
				"--config",
				f.getAbsolutePath()
		};
		try {
			// Script output goes straight into errorMessage, so the caller receives it on success
			// as well as on failure.
			retval = Helper.blockRunSystemProcess(checkHostsCommand,
					errorMessage, new File(rcs.getRCCMD_PATH()));
		} catch (IOException e) {
			errorMessage
					.append("Checking configured Hosts failed, Script [verify_hosts.pl] could not be started.");
			return false;
		}
		Helper.printlnDebug("ran verify_hosts.pl: retval[" + retval + "] lines["
				+ errorMessage + "]", 9);
		if (0 != retval) {
			return false;
		}
		return true;
	}

	public static boolean putRCCMDCFGEntry(String key, String value) {
		GxIniConfReadWriter crw = null;
		if (null == rcs) {
			return false;
		}
		
		try {
			// A parse or read failure leaves crw null, and the method returns false after printing
			// the stack trace.
			crw = new GxIniConfReadWriter(rcs.getRCCMD_CFG(), null, rcs.getRCCMD_PATH());
		} catch (InvalidFileFormatException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (null != crw) {
			return crw.put(key, value);
		}
		return false;
	}

}
