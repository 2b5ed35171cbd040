/*
 * Fills a config map from the command-line arguments, builds Run with it, starts the server, then
 * calls Helper.closeDebug.
 */
package com.gx;

import com.gx.utils.Helper;

import java.util.HashMap;

public class RCCMDConfigurator {
	public static void main(String args[]) {
		System.out.println("Starting RCCMDConfigurator1");
		HashMap mappConfig = new HashMap();
		Run.handleCMDParams(args, mappConfig);
		Run myRun = new Run(mappConfig);
		myRun.startServer(mappConfig);
		Helper.closeDebug();
	}
}
