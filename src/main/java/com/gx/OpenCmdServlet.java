/*
 * Answers GET and POST alike by dispatching on the "action" parameter. It can return the server's
 * local address, an RCCMD status JSON filled in by the LoadServlet held by the Run object given at
 * construction, or a password hint. Every reply goes through Helper.handleResponse or
 * Helper.errorResponse. An unknown or missing action writes no body at all.
 */
package com.gx;

import com.gx.utils.Helper;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class OpenCmdServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	private Run myRunObj = null;

	/**
	 * fileToLoad is ignored and only mainObj is kept, so the LoadServlet is fetched from it on
	 * each status request rather than here.
	 */
	public OpenCmdServlet(File fileToLoad, Run mainObj) {
		this.myRunObj = mainObj;
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) {
		// Checked exceptions from handle are printed to standard error and not rethrown.
		try {
			handle(request, response);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ServletException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) {
		try {
			handle(request, response);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ServletException e) {
			e.printStackTrace();
		}
	}

	private void handle(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		String sAction = request.getParameter("action");
		if ("getHostIP".equals(sAction)) {
			String sRet = request.getLocalAddr();
			Helper.handleResponse(sRet, response, request);
			return;
		} else if ("getRCCMDStatus".equals(sAction)) {
			JSONObject json = new JSONObject();
			String sVar = request.getParameter("request");
			// A missing parameter or any value other than "status" gets valid false without the
			// status check being run.
			if (!("status".equals(sVar))) {
				Helper.handleResponse("{ \"valid\" : \"false\"}", response, request);
				return;
			}
			String sOS = Helper.getHostOS();
			LoadServlet loadServlet = myRunObj.getLoadServlet();
			if (null == loadServlet) {
				Helper.errorResponse("no LoadServlet Object.", response, request);
				return;
			}
			// "lin", "vma" and "mac" all use the Linux check; any other value, including null from
			// getHostOS, falls to the Windows check.
			if ("lin".equals(sOS) || "vma".equals(sOS)) {
				if (loadServlet.getRCCMDStatusLin(json, sVar)) {
					Helper.handleResponse(json.toString(), response, request);
					return;
				}
			} else if ("mac".equals(sOS)) {
				// macOS uses the same status check as Linux
				if (loadServlet.getRCCMDStatusLin(json, sVar)) {
					Helper.handleResponse(json.toString(), response, request);
					return;
				}
			} else {
				if (loadServlet.getRCCMDStatusWin(json, sVar)) {
					Helper.handleResponse(json.toString(), response, request);
					return;
				}
			}
			// Reached only when the chosen status method returns false.
			Helper.printDebug("Error putting Data into JSONObject\n", 9);
			Helper.handleResponse("{ \"valid\" : \"false\"}", response, request);
			return;
		} else if ("getPasswordHint".equals(sAction)) {
			String sRet = Helper.getPasswordHint();
			// A null hint is replaced with error text so the client still gets a body.
			if (null == sRet) {
				sRet = "ERROR: cannot retrieve Password hint.";
			}
			Helper.handleResponse(sRet, response, request);
			return;
		}
	}

}
