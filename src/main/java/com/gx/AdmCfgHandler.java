/*
 * Serves an admin HTTP endpoint that lists the users of a Jetty realm properties file, reports the
 * logged-in user, changes passwords and saves roles, picking the operation from the "action"
 * request parameter. Both GET and POST go through one dispatcher, and each operation returns a
 * plain-text or JSON string as the body. The realm file and the HashLoginService are given at
 * construction and shared by all requests. A map of parsed user entries is filled from the file at
 * construction and refilled on each user listing, and getUser reads from that map.
 */
package com.gx;

import com.gx.utils.Helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.server.UserIdentity;
import org.json.JSONException;
import org.json.JSONObject;

public class AdmCfgHandler extends HttpServlet
{
	private static final long	serialVersionUID	= 1L;
	/**
	 * Reloaded from the realm file after a successful password change so the new credentials take
	 * effect; also used to authenticate in handlePasswdChange and getUser.
	 */
	private HashLoginService	loginService		= null;
	private File				realm				= null;
	/**
	 * Cache of the realm file keyed by user name; cleared and refilled only in the constructor and
	 * handleUsersList, so role or password edits show up here only after the next listing.
	 */
	private HashMap<String, UserInfo>	users				= null;

	/**
	 * Fails with FileNotFoundException unless realm is an existing regular file, so later reads of
	 * it can assume it was present at startup.
	 */
	public AdmCfgHandler(HashLoginService loginService, File realm)
			throws IOException
	{
		this.loginService = loginService;
		this.realm = realm;
		if ((null == realm) || !realm.isFile())
			throw new FileNotFoundException(" gimme a proper file! [" + realm
					+ "] don't cut it, mate!");
		users = new HashMap<String, UserInfo>();
		getAllUsers(this.loginService, users);
	}

	/**
	 * Exceptions from handle are printed and not rethrown, so the container sees a completed
	 * request even when nothing was written.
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

	/**
	 * Requests with no authenticated principal get no body at all; unknown or missing actions get
	 * the body "rejected".
	 */
	private void handle(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException
	{
		String action = null;

		String responseString = "rejected";

		if (null == request)
		{
			// ERROR!
			Helper.printDebug("AdmCfgHandler: ERROR: request is null\n",
					9);
			System.out.println("AdmCfgHandler: ERROR: request is null\n");
			return;
		}
		if (null == request.getUserPrincipal())
		{
			// ERROR!
			Helper.printDebug(
					"AdmCfgHandler: ERROR: request.getUserPrincipal() is null\n",
					9);
			System.out.println("AdmCfgHandler: ERROR: request.getUserPrincipal() is null\n");
			return;
		}

		action = request.getParameter("action");
		if ("passwdupdate".equals(action))
		{
			responseString = handlePasswdChange(request);
			// Any result other than "success" is sent back as the reply text, for example "Wrong
			// Password.".
			if (!"success".equals(responseString))
			{
				Helper.printDebug(
						"AdmCfgHandler: could not change Paasword.",
						7);
				handleResponse(responseString, response);
				return;
			}
			// will update for the user(s) specified in the file
			loginService.setConfig(realm.getAbsolutePath());
			handleResponse(responseString, response);
			return;

		}
		if ("listusers".equals(action))
		{
			responseString = handleUsersList();
		} else
		{
			if ("loggedinuser".equals(action))
			{
				responseString = getLoggedInUser(request);
			}
			else if ("saveRoles".equals(action))
			{
				responseString = saveRoles(request.getParameter("jsonmsg"));
			}
			else
			{
				// reject request
				handleResponse(responseString, response);
				return;
			}
		}

		handleResponse(responseString, response);

	}

	/**
	 * Expects JSON such as {"username":"bob","roles":"admin, user"} and passes both strings to
	 * UserCfgHandler.rolesChanger; a parse error, or an empty or missing field, yields "failed".
	 */
	private String saveRoles(String jsonmsg) throws FileNotFoundException, IOException
	{
		String s = "failed";
		if (null == jsonmsg)
		{
			return s;
		}

		String username = null;
		String roles = null;
		JSONObject jsonObj = null;

		try
		{
			// Creating JSONObject from String
			jsonObj = new JSONObject(jsonmsg);
			username = jsonObj.getString("username");
			roles = jsonObj.getString("roles");
		} catch (Exception e)
		{
			e.printStackTrace();
			Helper.printlnDebug("AdmCfgHandler: saveRoles: Caught Exception["+e.getMessage()+"]!",9);
		}

		// A missing key makes getString throw after jsonObj is set, so the null checks on username
		// and roles still catch that case.
		if (null == jsonObj)
			return s;
		if ((null == username) || (0 == username.length()))
			return s;
		if ((null == roles) || (0 == roles.length()))
			return s;

		if (UserCfgHandler.rolesChanger(realm, username, roles))
		{
			s = "success";
		}

		Helper.printDebug("roles were Changed", 9);

		return s;
	}

	private String getLoggedInUser(HttpServletRequest request)
	{
		return request.getUserPrincipal().getName();
	}

	/**
	 * Synchronized with getUser because the shared map is cleared and refilled here. Replies
	 * {"users":[{"roles":[...],"name":"bob"},...]}; with no users the "users" key is absent and
	 * the reply is {}.
	 */
	private synchronized String handleUsersList() throws FileNotFoundException, IOException
	{
		JSONObject j = new JSONObject();
		users.clear();
		getAllUsers(loginService, users);
		for (String name : users.keySet())
		{
			JSONObject p = new JSONObject();
			try
			{
				p.put("roles", users.get(name).getRoles());
				p.put("name", name);
				j.append("users", p);
			} catch (JSONException e)
			{
				System.err.println(e.getMessage());
				e.printStackTrace();
			}
		}
		return j.toString();
	}

	private void handleResponse(String responseString,
			HttpServletResponse response) throws IOException
	{
		response.setContentType("text/html;charset=utf-8");
		response.getWriter().print(responseString);
		response.setStatus(HttpServletResponse.SC_OK);

	}

	/**
	 * Authenticates with "admname" and "admpasswd", then sets the password of the user named in
	 * "username" to "newpasswd"; these may be different users.
	 */
	private String handlePasswdChange(HttpServletRequest request) throws FileNotFoundException, IOException
	{
		String jsondata = request.getParameter("jsonmsg");
		if ((null == jsondata) || (0 == jsondata.length()))
		{
			System.out.println("jsondata is null. returning prematurely");
			return "jsondata is null. returning prematurely";
		}
		String currentUser = null;
		String currentPasswd = null;
		String newPasswd = null;
		String newUser = null;

		try
		{
			// Creating JSONObject from String
			JSONObject jsonObj = new JSONObject(jsondata);
			currentUser = jsonObj.getString("admname");
			currentPasswd = jsonObj.getString("admpasswd");
			newPasswd = jsonObj.getString("newpasswd");
			newUser = jsonObj.getString("username");

		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		// A JSON parse failure leaves newPasswd null, so it also ends here.
		if ((null == newPasswd) || (0 == newPasswd.length()))
		{
			return "new password is empty. will not change.";
		}
		if (loginService.login(currentUser, currentPasswd, request) != null)
		{
			if (UserCfgHandler.passwordChanger(realm, newUser, newPasswd))
			{
				return "success";
			}
			return "failure";
		} else
		{
			return "Wrong Password.";
		}
	}

	/**
	 * Reads the realm file directly; a line "bob: pw, admin, user" yields password "pw" and roles
	 * ["admin", "user"], with roles trimmed but the password kept as split. Entries with an empty
	 * value are skipped.
	 */
	private void getAllUsers(HashLoginService loginService,
			HashMap<String, UserInfo> users) throws FileNotFoundException, IOException
	{
		
		Properties props = new Properties();
		FileInputStream fin = new FileInputStream(realm);
		InputStreamReader in = new InputStreamReader(fin);
		props.load(in);
		in.close();
		fin.close();
		
		for(Object o : props.keySet())
		{
			if(!(o instanceof String))
				continue;
			String name = (String)o;
			String entry = props.getProperty(name);
			
			if(0 == entry.length())
				continue;
			
			String [] entryarr = entry.split(",");
			String passwd = entryarr[0];
			ArrayList<String>roles = new ArrayList<String>();
			for(int k = 1; k < entryarr.length;k++)
				roles.add(entryarr[k].trim());
			
			users.put(name, new UserInfo(name, roles, passwd));
		}
	}

	/**
	 * Returns null for an empty name or a name not in the cached map; otherwise logs in with the
	 * cached password string, so the result depends on when the map was last refreshed.
	 */
	protected synchronized UserIdentity getUser(String username, HttpServletRequest request)
	{
		if ((null == username) || (0 == username.length()))
			return null;

		UserInfo uif = users.get(username);
		if (null == uif)
			return null;
		return loginService.login(username, uif.getPasswd(), request);
	}

}
