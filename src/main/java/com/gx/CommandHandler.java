/*
 * Dispatches administrative commands for the RCCMD web interface on the "action" request
 * parameter: reading the event log, running alive checks through the external rccmd program,
 * reading and changing access protocol and ports, changing the login credentials and password
 * hint, restarting the web interface and logging out. GET and POST share one handler. Settings are
 * read from and written to the RCCMDConfiguratorSettings obtained from the Run object at
 * construction; port and protocol changes are persisted with saveSettings. Credential changes
 * rewrite the realm properties file and reload the HashLoginService before and after, so
 * authentication uses the file's current contents. Unknown actions produce no reply body.
 */
package com.gx;

import com.gx.ini.LogfileReader;
import com.gx.utils.Helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.Principal;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.DatatypeConverter;

import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.server.UserIdentity;
import org.eclipse.jetty.util.StringUtil;
import org.eclipse.jetty.util.security.Credential;
import org.json.JSONException;
import org.json.JSONObject;

public class CommandHandler extends HttpServlet
{
	private static final long serialVersionUID = 1L;
	private HashLoginService loginService = null;

	/**
	 * Needed for the settings object and for restarting the web interface.
	 */
	private Run myRunObj = null;
	
	private RCCMDConfiguratorSettings rcs = null;
	/**
	 * myRunObj must not be null, since its settings are fetched here and used by every request.
	 */
	public CommandHandler(HashLoginService loginService, File realm, Run myRunObj)
	{
		this.loginService = loginService;
		this.myRunObj = myRunObj;
		this.rcs = this.myRunObj.getRcs();
	}

	
	/**
	 * Exceptions from handle are printed only; the client gets whatever was written before the
	 * failure.
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			handle(request, response);
		} catch (IOException e)
		{
			e.printStackTrace();
		} catch (ServletException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			handle(request, response);
		} catch (IOException e)
		{
			e.printStackTrace();
		} catch (ServletException e)
		{
			e.printStackTrace();
		} 
	}

	public void handle(HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException
	{
		String action = request.getParameter("action");

		String RCCMD_PATH = rcs.getRCCMD_PATH();

		Helper.printlnDebug("CommandHandler:handle(), action["+action+"] ", 9);

		// Replies with the parsed log as JSON when it has entries, or a
		// {"reply":"error","msg":...} object when parsing returned null or the log is empty.
		if ("getEventLog".equals(action))
		{
			String logfilepath = rcs.getEVENTLOG();
			if(null == logfilepath)
			{
				handleError("ERROR: cannot retrieve logfile name.", response);
				return;
			}
			File logfile = new File(logfilepath);
			// Built in advance so the null-result branch can send it unchanged; the empty-log
			// branch overwrites only "msg".
			JSONObject errObj = new JSONObject();
			try
			{
				errObj.put("reply", "error");
				errObj.put("msg",
						"parsing logfile (" + logfile + ") failed.");
			} catch (JSONException e1)
			{
			}

			JSONObject logresult = LogfileReader.parseLogfile(logfile);
			if (null == logresult)
			{
				handleResponse(errObj.toString(), response);
				return;
			}

			if (0 < logresult.length())
			{
				handleResponse(logresult.toString(), response);
				return;
			} else if (0 == logresult.length())
			{
				try
				{
					errObj.put("msg", "logfile (" + logfile
							+ ") is empty.");
					handleResponse(errObj.toString(), response);
					return;
				} catch (JSONException e)
				{
					return;
				}
			}
			try
			{
				errObj.put("msg", "parsing logfile (" + logfile
						+ ") failed.");
				handleResponse(errObj.toString(), response);
				return;
			} catch (JSONException e)
			{
			}

		} 
		else if ("aliveCheck".equals(action))
		{
			// run alivechecks for the given addresses
			String[] addressArr = null;
			String addresses = request.getParameter("addresses");
			if (null == addresses)
			{
				handleError("Error: no addresses given.", response);
				return;
			}
			// Addresses are split on single spaces, so "a b" gives two checks, while a double
			// space yields an empty address that is still passed to rccmd.
			addressArr = addresses.split(" ");
			System.out.print("running alivecheck for addresses [");
			Helper.printDebug("CommandHandler: AliveCheck running alivecheck for addresses [", 9);
			for (int i = 0; i < addressArr.length; i++)
			{
				if (null == addressArr[i])
					break;
				System.out.print(addressArr[i]);
				Helper.printDebug(addressArr[i], 9);
				if (i < (addressArr.length - 1))
				{
					System.out.print(", ");
					Helper.printDebug(", ", 9);
				}
			}
			System.out.println("]");
			Helper.printDebug("]\n", 9);

			// check each address and collect the results
			String alivestring = "";
			// The same argument array is reused for each address: rccmd -sc -a <address> -p 5769,
			// run in the RCCMD directory.
			String alivecommand = rcs.getRCCMD_PATH() + "/rccmd";

			String[] aliveArr = new String[] { alivecommand, "-sc", "-a", "",
					"", "" };
			int retval = 0;
			// On Windows the executable is rccmd.exe joined with a backslash instead of the slash
			// form.
			if (System.getProperty("os.name").startsWith("Windows"))
			{

				aliveArr[0] = rcs.getRCCMD_PATH() + "\\rccmd.exe";
			}
			for (int i = 0; i < addressArr.length; i++)
			{
				aliveArr[3] = addressArr[i];
				aliveArr[4] = "-p";
				aliveArr[5] = "5769";
				try
				{

					retval = Helper.blockRunSystemProcess(aliveArr,
							new File(RCCMD_PATH));
					// Exit code 0 counts as alive, so two addresses with exit codes 0 and 1 give
					// the reply "Ok Not Ok" after the final trim.
					alivestring += (0 == retval) ? "Ok" : "Not Ok";
					alivestring += " ";
				} catch (IOException e)
				{
					// An IOException adds a marker for that address, but any other exception adds
					// nothing, so the reply can hold fewer words than there were addresses.
					alivestring += "error: not checked ";
				} catch (Exception e)
				{
					Helper.printlnDebug("CommandHandler: handle: caught Exception["+e.getMessage()+"]!",9);
					
				}
			}

			handleResponse(alivestring.trim(), response);
		} else if ("getAccessProtocols".equals(action))
		{
			// Replies as JSON {"accessProtocols":[...],"accessProtocol":...}; if building it
			// throws, an empty body is still sent as application/json.
			String[] accessProtocols = rcs
					.getACCESS_PROTOCOLS();
			JSONObject jsonObj = new JSONObject();
			String accessProtocolsJSON = "";
			try
			{
				jsonObj.put("accessProtocols", accessProtocols);
				jsonObj.put("accessProtocol", rcs.getACCESS_PROTOCOL());
				accessProtocolsJSON = jsonObj.toString();
			} catch (Exception e)
			{
				e.printStackTrace();
				Helper.printlnDebug("CommandHandler: getAccessProtocols: caught Exception["+e.getMessage()+"]!",9);
			}
			answerAsJSON(accessProtocolsJSON, response);
			return;

		} else if ("getAccessPorts".equals(action))
		{
			// Both ports are sent as numbers in {"HTTP_PORT":...,"HTTPS_PORT":...}.
			int HTTP_PORT = rcs.getHTTP_PORT();
			int HTTPS_PORT = rcs.getHTTPS_PORT();
			JSONObject jsonObj = new JSONObject();
			String accessPortsJSON = "";
			try
			{
				jsonObj.put("HTTP_PORT", HTTP_PORT);
				jsonObj.put("HTTPS_PORT", HTTPS_PORT);
				accessPortsJSON = jsonObj.toString();
			} catch (Exception e)
			{
				e.printStackTrace();
				Helper.printlnDebug("CommandHandler: getAccessPorts: caught Exception["+e.getMessage()+"]!",9);
			}
			answerAsJSON(accessPortsJSON, response);
			return;

		} else if ("loggedinuser".equals(action))
		{
			String user = "";
			Principal princ = request.getUserPrincipal();
			if (null != princ)
			{
				user = princ.getName();
			}
			// The principal name is sent Base64-encoded using the platform default charset, for
			// example "admin" becomes "YWRtaW4="; with no principal the reply is empty.
			handleResponse(
					DatatypeConverter.printBase64Binary(user.getBytes()),
					response);
		} else if ("passwdupdate".equals(action))
		{
			try
			{
				// All four fields are Base64-decoded; a missing jsonmsg or field throws and is
				// answered with a 500 error.
				JSONObject jsonObj = new JSONObject(request.getParameter("jsonmsg"));
				
				Helper.printDebug("CommandHandler: received jsonObject for passwordupdate\n",9);
				
				String currentUserB64 = jsonObj.getString("admname");
				String currentUser = new String(DatatypeConverter.parseBase64Binary(currentUserB64));
				String currentPasswordB64 = jsonObj.getString("admpasswd");
				String currentPassword = new String(DatatypeConverter.parseBase64Binary(currentPasswordB64));

				
				String newPasswordB64 = jsonObj.getString("newpasswd");
				String newPassword = new String(DatatypeConverter.parseBase64Binary(newPasswordB64));

				
				String new_PwdHintB64 = jsonObj.getString("pwdHint");
				String new_PwdHint = new String(DatatypeConverter.parseBase64Binary(new_PwdHintB64));
				
				// Authentication uses the session principal's name with the supplied current
				// password, while the decoded admname becomes the new user name, so this call can
				// also rename the account.
				String username = null;
				Principal princ = request.getUserPrincipal();
				if (null != princ)
				{
					username = princ.getName();
				}
				// allow password change for current user only
				String result = setNewUserAccessData(rcs.getREALM(),
						username, currentPassword,
						currentUser, newPassword, request);
				// The hint is stored only after the credentials were written.
				if ("success".equals(result))
					Helper.savePasswordHint(new_PwdHint);
				Helper.printDebug("CommandHandler: setting new credentials returned: ["+result+"]\n", 6);
				handleResponse(result, response);
			} catch (Exception e)
			{
				e.printStackTrace();
				Helper.printlnDebug("CommandHandler: passwdupdate: caught Exception["+e.getMessage()+"]!",2);
				Helper.printlnDebug(e.toString(),3);
				handleError("Error: cannot read the password update.", response);
			}
		} else if ("setAccessProtocol".equals(action))
		{
			String accessProtocol = request.getParameter("protocol");
			// The failure text echoes the protocol after XML sanitising, while the success text
			// echoes it as received.
			String ret = "failure setting AccessProtocol["
					+ StringUtil.sanitizeXmlString(accessProtocol) + "]";
			String callerName = "CommandHandler:setAccessProtocol: ";
			Helper.printlnDebug(callerName+"setting to["+accessProtocol+"]...",9);
			if ((null != accessProtocol)
					&& (0 < accessProtocol.length()))
			{
				// Settings are saved only when the setter accepts the value, so a rejected
				// protocol changes nothing on disk.
				if (rcs
						.setACCESS_PROTOCOL(accessProtocol))
				{
					rcs.saveSettings();
					ret = "success setting AccessProtocol["
							+ accessProtocol + "]";
				}
			}
			Helper.printlnDebug(callerName+"reply ["+ret+"]",9);
			handleResponse(ret, response);
		} else if ("setAccessPorts".equals(action))
		{
			String accessPorts = request.getParameter("ports");
			String callerName = "CommandHandler:setAccessPorts: ";
			Helper.printlnDebug(callerName+"setting to["+accessPorts+"]...",9);
			String ret = "failure setting AccessPorts";
			try
			{
				boolean invalidPort = false;
				// Expects a JSON string such as {"HTTP_PORT":"8080","HTTPS_PORT":"8443"}; both
				// keys must be present or getString throws and the failure reply is sent.
				JSONObject accessPortsJSONobj = new JSONObject(accessPorts);
				String HTTP_PORT_str = accessPortsJSONobj
						.getString("HTTP_PORT");
				String HTTPS_PORT_str = accessPortsJSONobj
						.getString("HTTPS_PORT");
				// An empty value leaves that port unchanged, so only one port can be updated by
				// sending the other as "".
				if ((null != HTTP_PORT_str)
						&& (0 < HTTP_PORT_str.length()))
				{
					if (!rcs.setHTTP_PORT(HTTP_PORT_str))
					{

						Helper.printlnDebug("CommandHandler: setAccessPorts: Error: Cannot set HTTP_PORT ["+HTTP_PORT_str+"].\n",
								9);
						invalidPort = true;

					}
				}
				if ((null != HTTPS_PORT_str)
						&& (0 < HTTPS_PORT_str.length()))
				{
					if (!rcs.setHTTPS_PORT(HTTPS_PORT_str))
					{
						Helper.printlnDebug("CommandHandler: setAccessPorts: Error: Cannot set HTTPS_PORT ["+HTTPS_PORT_str+"].\n", 
								9);
						invalidPort = true;
					}
				}
				// Nothing is saved if either setter rejected its value, but a port accepted before
				// the other was rejected stays set in the in-memory settings.
				if (!invalidPort)
				{
					if (!rcs.saveSettings())
					{
						Helper.printlnDebug("CommandHandler: setAccessPorts: Error: Cannot save Access Ports [" 
								+ HTTP_PORT_str + ", " + HTTPS_PORT_str+"].\n",9);
					} else
					{
						ret = "set AccessPorts successfully";
					}
				}
			} catch (JSONException e)
			{
				// no valid JSON, we do nothing
			}
			catch(Exception e)
			{
				Helper.printlnDebug("CommandHandler: setAccessPorts: caught Exception["+e.getMessage()+"]!", 9);
			}
			Helper.printlnDebug(callerName+"reply ["+ret+"]",9);
			handleResponse(ret, response);
		} else if ("getHostIP".equals(action))
		{
			// The local address the request arrived on, so the reply matches the interface the
			// client reached.
			String ret = request.getLocalAddr();
			handleResponse(ret, response);
		}
		else if ("restartWebIf".equals(action))
		{
			Helper.printlnDebug("restartWebIf: stopping Webserver...",9);
			String reply = Helper.restartRCCMDWebIf(this.myRunObj);
			Helper.printlnDebug("restartWebIf: restarted Webserver with msg["+reply+"]...",9);
			handleResponse(reply, response);
		} 
		else if ("logoutUser".equals(action))
		{
			// getSession() creates a session if none exists before invalidating it; no body is
			// written.
			request.getSession().invalidate();
			response.setStatus(HttpServletResponse.SC_OK);
		}
		else if ("putPasswordHint".equals(action))
		{
			String hint = request.getParameter("hint");
			// An empty or missing hint ends the request with no body.
			if((null == hint) || (0 == hint.length()))
			{
				return;
			}
			if(!Helper.savePasswordHint(hint))
			{
				Helper.handleResponse("Error saving password hint.", response, request);
				return;
			}
			Helper.handleResponse("Password hint saved successfully", response, request);
		}
	}


	private void handleResponse(String responseString,
			HttpServletResponse response) throws IOException
	{
		response.setContentType("text/html;charset=utf-8");
		response.getWriter().print(responseString);
		response.setStatus(HttpServletResponse.SC_OK);

	}

	/**
	 * Same body format as handleResponse but with status 500.
	 */
	private void handleError(String responseString,
			HttpServletResponse response) throws IOException
	{
		response.setContentType("text/html;charset=utf-8");
		response.getWriter().print(responseString);
		response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

	}

	private void answerAsJSON(String responseString,
			HttpServletResponse response)
	{
		response.setContentType("application/json");
		try
		{
			response.getWriter().print(responseString);
		} catch (IOException e)
		{
			e.printStackTrace();
			Helper.printlnDebug("CommandHandler: answerAsJSON: caught Exception["+e.getMessage()+"]!",9);
		}
		response.setStatus(HttpServletResponse.SC_OK);

	}

	/**
	 * Checks run in order realm, current password, new user, new password, old user name, and the
	 * first empty one names the reply. On success the realm file holds one entry for newuser with
	 * the crypt credential of the new password and the single role admin; any earlier roles for
	 * that user are replaced.
	 */
	private String setNewUserAccessData(String REALM,
			String nameForAuthentication, String passwordForAuthentication,
			String newuser, String newpassword, HttpServletRequest request)
	{
		if((null == REALM) || (0 == REALM.length()))
		{
			return "Error: Cannot get realm.";
		}
		if((null == passwordForAuthentication) || (0 == passwordForAuthentication.length()))
		{
			return "Error: Current password empty.";
		}
		if((null == newuser) || (0 == newuser.length()))
		{
			return "Error: Username empty.";
		}
		if((null == newpassword) || (0 == newpassword.length()))
		{
			return "Error: New password empty.";
		}
		if((null == nameForAuthentication) || (0 == nameForAuthentication.length()))
		{
			return "Error: Cannot get old username from System";
		}
		
		
		
		Writer w = null;
		try
		{
			// Reloading before login makes authentication use the file as it is now, not a copy
			// loaded earlier.
			loginService.setConfig(REALM);
			UserIdentity user = loginService.login(nameForAuthentication,
					passwordForAuthentication, request);
			if (null == user)
			{
				return "Wrong Password.";
			}

			Properties realmprops = new Properties();
			String roleStr = "admin";
			String passwordinfo = Credential.Crypt.crypt(newuser,
					newpassword) + ", " + roleStr;

			try (InputStreamReader in = new InputStreamReader(new FileInputStream(REALM)))
			{
				realmprops.load(in);
			}
			// On a rename the old name's entry is dropped so only the new name can log in.
			if(!nameForAuthentication.equals(newuser))
			{
				realmprops.remove(nameForAuthentication);
			}
			realmprops.put(newuser, passwordinfo);
			// The file is rewritten from the Properties map, so prior comments and entry order are
			// not kept; each line is written as "name: value", which Properties.load reads back.
			w = new OutputStreamWriter(new FileOutputStream(REALM));

			w.write("#RCCMD realm.properties\r\n");
			w.write("# username: password [,rolename ...]\r\n");

			for(Object o : realmprops.keySet())
			{
				if(!(o instanceof String))
				{
					System.err.println("Warning: Object["+o+"] is no descendent of String.");
					Helper.printDebug("CommandHandler: Warning: Object["+o+"] is no descendent of String.\n", 9);
					continue;
				}
				String name = (String)o;
				String properties = realmprops.getProperty(name);
				w.write(name+": "+properties+"\r\n");
			}
			w.close();			

			// The second reload puts the new credentials into effect for later logins.
			loginService.setConfig(REALM);

		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
			Helper.printlnDebug("CommandHandler: setNewUserAccessData: caught Exception:["+e.getMessage()+"]",9);
			return "FileNotFound" + REALM;
		} catch (IOException e)
		{
			e.printStackTrace();
			Helper.printlnDebug("CommandHandler: setNewUserAccessData: caught Exception:["+e.getMessage()+"]",9);
			return  "Error Writing file: "+REALM; 
		}
		catch(Exception e)
		{
			Helper.printlnDebug("CommandHandler: setNewUserAccessData: caught Exception:["+e.getMessage()+"]",9);
			return "Error: "+e.getMessage();
		}
		return "success";
	}
	

}
