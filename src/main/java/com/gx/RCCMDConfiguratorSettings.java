/*
 * Reads a key=value config file through ini4j Options and answers each getter with the stored
 * value or a built-in default. readSettings runs in the constructor and must run before any
 * getter, because it creates the Options they read. Path getters go through getPath, which
 * resolves relative values against getRCCMD_PATH; that path itself defaults to the config file's
 * directory. The setters change only the in-memory Options, and saveSettings later copies the port
 * and protocol values into the file.
 */
package com.gx;

import java.io.File;
import java.io.IOException;

import org.ini4j.Config;
import org.ini4j.Options;

/**
 * The web interface's settings: keys in RCCMD's config file rccmd.cfg, named as their getters.
 * A missing key takes its default; a relative path is taken in RCCMD_PATH.
 */
public class RCCMDConfiguratorSettings {

	public static final String shutdown_cmd_filename = "shutdown_cmd";
	public static final String shutdown_wincmd_filename = "shutdown_wincmd";

	/**
	 * Stays null until a non-null configFile is given. It is kept absolute so that getParent in
	 * getRCCMD_PATH yields a directory even for a bare file name.
	 */
	private File rccmdCfg = null;
	private Options settings = null;

	public RCCMDConfiguratorSettings(String configFile) {
		readSettings(configFile);
	}

	private static Options newOptions() {
		Config config = new Config();
		config.setStrictOperator(true);
		config.setEmptyOption(true);
		config.setGlobalSection(true);
		Options opts = new Options();
		opts.setConfig(config);
		return opts;
	}

	/**
	 * reads the settings from configFile, or again from the same file if configFile is null
	 * @return false if there is no file to read or it cannot be read
	 */
	public boolean readSettings(String configFile) {
		// A null argument keeps the file from the last call, so readSettings(null) rereads it.
		if (null != configFile)
			rccmdCfg = new File(configFile).getAbsoluteFile();
		// A fresh Options is made before any check, so a missing or unreadable file drops earlier
		// values and the getters fall back to defaults rather than stale ones.
		settings = newOptions();
		if (null == rccmdCfg)
			return false;
		try {
			settings.load(rccmdCfg);
		} catch (IOException e) {
			System.out.println("RCCMDConfiguratorSettings: cannot read " + rccmdCfg + ", using default values: " + e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * writes the web interface's ports and protocol into rccmd.cfg, keeping the other keys there
	 * @return false if rccmd.cfg cannot be read or written
	 */
	public boolean saveSettings() {
		if (null == rccmdCfg)
			return false;
		// The file is loaded into a separate Options, so keys in the file other than these three
		// are written back as they are now on disk.
		Options rccmdOpts = newOptions();
		try {
			rccmdOpts.load(rccmdCfg);
			rccmdOpts.put("HTTP_PORT", String.valueOf(getHTTP_PORT()));
			rccmdOpts.put("HTTPS_PORT", String.valueOf(getHTTPS_PORT()));
			rccmdOpts.put("ACCESS_PROTOCOL", getACCESS_PROTOCOL());
			rccmdOpts.store(rccmdCfg);
		} catch (IOException e) {
			System.out.println("RCCMDConfiguratorSettings: cannot save " + rccmdCfg + ": " + e.getMessage());
			return false;
		}
		return true;
	}

	private String getPath(String key, String defaultPath) {
		// For example, with RCCMD_PATH /usr/rccmd and no KEYSTORE key, "webconfig/keystore"
		// becomes /usr/rccmd/webconfig/keystore.
		File f = new File(settings.get(key, defaultPath));
		if (!f.isAbsolute())
			f = new File(getRCCMD_PATH(), f.getPath());
		return f.getPath();
	}

	private int getPort(String key, int defaultPort) {
		try {
			// A stored value that is not a number, such as "80a", yields the default. No range
			// check is done on read.
			return Integer.parseInt(settings.get(key, String.valueOf(defaultPort)).trim());
		} catch (NumberFormatException e) {
			return defaultPort;
		}
	}

	private boolean setPort(String key, String port) {
		try {
			int p = Integer.parseInt(port.trim());
			// Only 1 to 65535 is accepted, so "0" and "70000" return false. " 8081 " is stored as
			// "8081".
			if (1 > p || 65535 < p)
				return false;
			settings.put(key, String.valueOf(p));
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public String getRCCMD_CFG() {
		// With no file known, this gives the name rccmd.cfg in the RCCMD_PATH directory, by
		// default /usr/rccmd/rccmd.cfg.
		return (null == rccmdCfg) ? new File(getRCCMD_PATH(), "rccmd.cfg").getPath() : rccmdCfg.getPath();
	}

	public String getRCCMD_PATH() {
		// A relative RCCMD_PATH value is made absolute against the working directory, not the
		// config file's directory.
		String defaultPath = (null == rccmdCfg) ? "/usr/rccmd" : rccmdCfg.getParent();
		return new File(settings.get("RCCMD_PATH", defaultPath)).getAbsolutePath();
	}

	public String getRCCMD_DEFAULT_CFG() {
		return getPath("RCCMD_DEFAULT_CFG", "rccmd_default.cfg");
	}

	public int getHTTP_PORT() {
		return getPort("HTTP_PORT", 8080);
	}

	public boolean setHTTP_PORT(String port) {
		return setPort("HTTP_PORT", port);
	}

	public int getHTTPS_PORT() {
		return getPort("HTTPS_PORT", 8443);
	}

	public boolean setHTTPS_PORT(String port) {
		return setPort("HTTPS_PORT", port);
	}

	public String[] getACCESS_PROTOCOLS() {
		return new String[]{"http", "https"};
	}

	public String getACCESS_PROTOCOL() {
		return settings.get("ACCESS_PROTOCOL", "http");
	}

	public boolean setACCESS_PROTOCOL(String protocol) {
		for (String p : getACCESS_PROTOCOLS()) {
			// The match is exact and case-sensitive, so "HTTPS" is rejected.
			if (p.equals(protocol)) {
				settings.put("ACCESS_PROTOCOL", p);
				return true;
			}
		}
		return false;
	}

	public String getKEYSTORE() {
		return getPath("KEYSTORE", "webconfig/keystore");
	}

	public String getKEYSTORE_KEY() {
		return settings.get("KEYSTORE_KEY");
	}

	public String getKEYMANAGER_KEY() {
		return settings.get("KEYMANAGER_KEY");
	}

	public String getREALM() {
		return getPath("REALM", "webconfig/realm.properties");
	}

	public String getWEBSITE_ROOT() {
		return getPath("WEBSITE_ROOT", "webconfig/website");
	}

	public String getWEBSITE_WELCOME() {
		return settings.get("WEBSITE_WELCOME", "index.htm");
	}

	public String getLogDir() {
		return getPath("LogDir", "webconfig");
	}

	/**
	 * Both log files sit in LogDir, which itself defaults to RCCMD_PATH/webconfig.
	 */
	public String getLogFile() {
		return new File(getLogDir(), "RCCMDConfigurator.log").getPath();
	}

	public String getBootLogFile() {
		return new File(getLogDir(), "RCCMDConfigurator_boot.log").getPath();
	}

	public String getVerbosityLevel() {
		return settings.get("VerbosityLevel", "1");
	}

	public String getEVENTLOG() {
		// The key read here is LogfileName, not EVENTLOG.
		return getPath("LogfileName", "rccmd.log");
	}

	public String getManualPath() {
		return getPath("ManualPath", "manuals");
	}

	public String getPasswordHintFileName() {
		return getPath("PasswordHintFileName", "webconfig/passwordhint.txt");
	}

	public String getInstallerInfoFileName() {
		return getPath("InstallerInfoFileName", "installer_info.txt");
	}

	public String getHOST_SHUTDOWN_WAIT_KEY() {
		return settings.get("HOST_SHUTDOWN_WAIT_KEY", "ShutdownWait_");
	}

	public String getVCENTER_SHUTDOWN_SCRIPT_NAME() {
		return settings.get("VCENTER_SHUTDOWN_SCRIPT_NAME", "rccmd_shutdown_vcenter.sh");
	}

	public String getSTD_SHUTDOWN_SCRIPT_NAME() {
		return settings.get("STD_SHUTDOWN_SCRIPT_NAME", "rccmd_shutdown_std.sh");
	}
}
