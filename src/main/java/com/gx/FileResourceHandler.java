/*
 * Serves static files from a base directory through Jetty's ResourceHandler, with directory
 * listings turned off and a welcome file used for directory requests. The constructor applies the
 * base directory and welcome files, falling back to defaults when null, and warns on standard
 * output if the first welcome file is missing under the base directory. Each request is logged and
 * then handled by the parent class.
 */
package com.gx;

import com.gx.utils.Helper;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.ResourceHandler;

public class FileResourceHandler extends ResourceHandler
{
	private String baseDir  = ".";
	private String[] welcomeFiles =
			new String[]{
					"/Status/viewEventLog.htm"
			};
	
	public FileResourceHandler()
	{
		this(null, null);
	}
	
	/**
	 * welcomeFiles must hold at least one entry, since index 0 is read to log and check it; a
	 * missing file only prints a warning and the handler is still built.
	 */
	public FileResourceHandler(String baseDir, String[] welcomeFiles)
	{
		if(null != baseDir)
			this.baseDir = baseDir;
		if(null != welcomeFiles)
			this.welcomeFiles = welcomeFiles;
		
		setDirectoriesListed(false);
		setWelcomeFiles(this.welcomeFiles);
		setResourceBase(this.baseDir);
		
		System.out.println("FileResourceHandler: started with BaseDir="+this.baseDir);
		Helper.printDebug("FileResourceHandler: started with BaseDir="+this.baseDir+"\n", 9);
		System.out.println("FileResourceHandler: welcomeFiles ="+this.welcomeFiles[0]);
		
		File f = new File(this.baseDir+File.separator+this.welcomeFiles[0]);
		if(!f.exists())
			System.out.println("FileResourceHandler: WARNING!!!! WelcomeFile does not exist\u00b0!!!!");
		
	}

	/**
	 * Delegates unchanged to ResourceHandler after the log line.
	 */
	@Override
	public void handle(String target, Request baseRequest,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException
	{
		System.out.println("This is FileResourceHandler at work...");
		super.handle(target, baseRequest, request, response);
	}

}
