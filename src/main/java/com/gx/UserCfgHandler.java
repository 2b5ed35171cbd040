/*
 * Serves password changes, the current user name and logout over HTTP for users checked by a Jetty
 * HashLoginService that reads a realm properties file. GET and POST both go through handle, which
 * picks a branch from the action parameter and, in every branch it completes, answers in plain
 * text with status 200, using rejected for the failures it handles itself. A password change first
 * confirms the old password through the login service, then rewrites the realm file through
 * realmChanger, which the static passwordChanger and rolesChanger wrappers also use. Logout works
 * only after setAdmCfgHandler has supplied an AdmCfgHandler.
 */
package com.gx;

import com.gx.utils.Helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.UserAuthentication;
import org.eclipse.jetty.server.UserIdentity;
import org.eclipse.jetty.util.security.Credential;
import org.json.JSONException;
import org.json.JSONObject;

public class UserCfgHandler extends HttpServlet {
    private static final long serialVersionUID = 1L;
    /**
     * Checks the old password during a change and supplies the identity service used at logout; it
     * is set once, in the constructor.
     */
    private HashLoginService loginService = null;
    /**
     * Realm file that is read and rewritten; the constructor ensures it existed as a regular file
     * when this handler was built.
     */
    private File realm=null;
    /**
     * Stays null until setAdmCfgHandler is called, and logoutUser answers failure while it is.
     */
    private AdmCfgHandler adminConfigHandler=null;

    /**
     * Fails fast with FileNotFoundException when realm is null or not a regular file; loginService
     * is stored without any check.
     */
    public UserCfgHandler(HashLoginService loginService, File realm)  throws IOException {
        super();
        this.loginService = loginService;
        this.realm        = realm;
        if (null == realm || !realm.isFile()) {
            throw new FileNotFoundException(" gimme a proper file! ["+realm+"] don't cut it, mate!");
        }
        
    }
    
    /**
     * Assumes a principal is present; handle checks this before any branch calls it, so any other
     * caller must check too.
     */
    private String getLoggedInUser (HttpServletRequest request) {
        return (request.getUserPrincipal().getName());
    }
    
    /**
     * An IOException or ServletException from handle is printed and turned into status 500.
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) {
        try {
            handle( request, response);
        } catch (IOException e) {
            e.printStackTrace();
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } catch (ServletException e) {
            e.printStackTrace();
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Same handling as doPost, so every action can also be sent as a GET query.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) {
        try {
            handle( request, response);
        } catch (IOException e) {
            e.printStackTrace();
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } catch (ServletException e) {
            e.printStackTrace();
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
    
    /**
     * Returns without writing a body or setting a status when the request or its principal is
     * missing.
     */
    public void handle (HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        if (null == request) {
            Helper.printDebug("UserCfgHandler: ERROR: request is null\n", 9);
            System.out.println("UserCfgHandler: ERROR: request is null\n");
            return;
        }
        if (null == request.getUserPrincipal()) {
            Helper.printDebug("UserCfgHandler: ERROR: request.getUserPrincipal() is null\n", 9);
            System.out.println("UserCfgHandler: ERROR: request.getUserPrincipal() is null\n");
            return;
        }
        // A missing or unknown action falls to the final else and is answered with rejected.
        String action =  request.getParameter("action");
        
        if ("passwdupdate".equals(action)) {
            // Anything but the exact string success is an error text from handlePasswdChange; that
            // text goes only to the logs, and the client sees rejected.
            String message=handlePasswdChange(request);
            if (!"success".equals(message)) {
                System.out.println("could not change Password."+message);
                Helper.printDebug("UserCfgHandler: could not change Password."+message+"\n", 9);
                aborthandle(response);
                return;
            }
            System.out.println("message from handlePasswdChange is ["+message+"]");
            Helper.printDebug("UserCfgHandler: message from handlePasswdChange is ["+message+"]"+
                               "\n", 9);
            response.setContentType("text/html;charset=utf-8");
            response.getWriter().println("success");
            response.setStatus(HttpServletResponse.SC_OK);
        }
        else if ("loggedinuser".equals(action)) {
            String user=getLoggedInUser(request);
            response.setContentType("text/html;charset=utf-8");
            response.getWriter().println(user);
            response.setStatus(HttpServletResponse.SC_OK);
        }
        else if ("logout".equals(action)) {
            response.setContentType("text/html;charset=utf-8");
            // logoutUser runs before println, so the session is already invalidated when the body
            // of success or failure is written.
            response.getWriter().println(logoutUser(getLoggedInUser(request), request));
            response.setStatus(HttpServletResponse.SC_OK);
                
        }
        else {
            // cannot tell why we are called. better leave!
            aborthandle(response);
            return;
        }
        
    }
    
    public void setAdmCfgHandler (AdmCfgHandler admcfghandler) {
        adminConfigHandler=admcfghandler;
    }
    
    /**
     * Detaches the user's identity from the login service's identity service, logs out a new
     * UserAuthentication built for it and invalidates the HTTP session; getSession creates a
     * session first if there was none.
     */
    private String logoutUser (String user, HttpServletRequest request) {
        if (null==adminConfigHandler) return "failure";
        UserIdentity userid=adminConfigHandler.getUser(user, request);
        loginService.getIdentityService().disassociate(userid);
        System.out.println("Just logged out user ["+user+"]");
        Helper.printDebug("UserCfgHandler: Just logged out user ["+user+"]"+
                           "\n", 9);
        UserAuthentication auth=new UserAuthentication(user, userid);
        auth.logout();
        request.getSession().invalidate();
        return "success";
    }
    
    /**
     * Rejections still use status 200 with the body rejected, so clients must read the body, not
     * the status, to detect failure.
     */
    private void aborthandle (HttpServletResponse response) throws IOException {
        response.setContentType("text/html;charset=utf-8");
        response.getWriter().println("rejected");
        response.setStatus(HttpServletResponse.SC_OK);

    }
    
    /**
     * Returns the literal success or a readable reason; jsonmsg must be a JSON object with string
     * fields oldpasswd, newpasswd and username, and a missing field makes getString throw, which
     * yields the cannot read message.
     */
    private String handlePasswdChange (HttpServletRequest request) throws FileNotFoundException, IOException {
        String jsondata = request.getParameter("jsonmsg");
        
        if (null == jsondata || 0 == jsondata.length()) {
            System.out.println("jsondata is null. returning prematurely!");
            Helper.printDebug("UserCfgHandler: jsondata is null. returning prematurely!"+
                               "\n", 9);
            return "jsondata is null. returning prematurely";
        }
        String oldpasswd=null;
        String newpasswd=null;
        String username = null;
        try 
        {
            JSONObject json=new JSONObject(jsondata );
            oldpasswd = json.getString("oldpasswd");
            newpasswd = json.getString("newpasswd");
            username  = json.getString("username");
        } catch (JSONException ex) 
        {
            ex.printStackTrace();
            return "cannot read jsonmsg: " + ex.getMessage();
        }
        String activeUser = getLoggedInUser(request);
        // Case is ignored and only the trimmed form is compared; the login check and realm lookup
        // below use username unchanged.
        if (!(activeUser.equalsIgnoreCase(username.trim()))) return "Cannot change Password for someone other than yourself! you are ["+activeUser+"] changing for ["+username+"]";
        if (null == newpasswd || 0 == newpasswd.length()) return "new password is empty. will not change.";
        
        // Points the login service at the realm file before the old password is checked against
        // it.
        loginService.setConfig(realm.getAbsolutePath());
        
        // the message gets logged by the caller, so it must not carry the password
        if (null==loginService.login(username, oldpasswd, request)) return "Wrong Password.";
        
                
        // passwordChanger returns false when the user has no entry in the realm file; on success
        // the service is pointed at the rewritten file again.
        if (passwordChanger(realm, username, newpasswd)) {
            loginService.setConfig(realm.getAbsolutePath());
        }
        else return "failure";
        
        return "success";
        
    }
    
    /**
     * Replaces only the password and keeps the user's current roles.
     */
    protected static boolean passwordChanger (File realm, String username, String passwd) throws FileNotFoundException, IOException {
        return realmChanger(realm, username, passwd, null);
    }   
    
    /**
     * Keeps the stored password and replaces the role list; an empty roles string keeps the
     * existing roles instead.
     */
    protected static boolean rolesChanger (File realm, String username, String roles) throws FileNotFoundException, IOException {
        return realmChanger(realm, username, null, roles);

    }
    
    /**
     * Loads the whole realm file, rewrites one user's entry and writes every entry back; returns
     * false without writing when the user is absent or has an empty value, or when both passwd and
     * roles are null. A stored value CRYPT:ab, admin, user with a new password and null roles
     * becomes the new crypt string followed by , admin,user.
     */
    protected static boolean realmChanger (File realm, String username, String passwd, String roles) throws FileNotFoundException, IOException {

        Properties props      = new Properties(); 
        String      uservalue = null;
        // Reading here and writing below both use the platform default charset.
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(realm))) {
            props.load(in);
        }
        uservalue = props.getProperty(username);
        if (null == uservalue || 0 == uservalue.length()) return false;
        if (null == passwd && null == roles) return (false);
        // The text before the first comma is the stored password; each later part is a role.
        String [] values = uservalue.split(",");
        String pass=values[0];
        String rolesprep=null;
        
        if (null != roles && 0 < roles.length()) {
             rolesprep = roles;
        } else {
            rolesprep = "";
            for (int i=1; i<values.length; i++){
                if (i >1 ) rolesprep += ",";
                rolesprep += values[i].trim();
            }
        }
        
        // Credential.Crypt salts with the user name; when passwd is null the stored password text
        // is kept unchanged.
        if (null != passwd) pass =  Credential.Crypt.crypt(username, passwd);
        String newpass =  pass;
        
        // With no roles the entry holds just the password, with no trailing comma.
        if (0 < rolesprep.length()) {
            newpass = pass + ", " + rolesprep;
        }
        
        props.put(username, newpass);
        // Opening the stream truncates the realm file; earlier comments and line order are lost,
        // since only the fixed header is written and entries follow Properties key order.
        Writer w = new OutputStreamWriter(new FileOutputStream(realm));
        w.write("#RCCMD realm.properties\r\n# username: password [,rolename ...]\r\n");
        for (Object k: props.keySet()) {
            // Keys that are not Strings are skipped, so only name entries are written back.
            if (!(k instanceof String)) {
                System.out.println("Warning: Object["+k+"] is no descendent of String.");
                Helper.printDebug("UserCfgHandler: Warning: Object["+k+"] is no descendent of String."+
                                   "\n", 9);
                continue;
            }
            String key = (String)k;
            String newval= props.getProperty(key);
            w.write(key + ": "+newval+"\r\n");
        }
        w.close();
        return (true);
    }
    
}
