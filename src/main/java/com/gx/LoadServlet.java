/*
 * Serves a web configuration front end by sending each GET or POST to one of the anonymous
 * AActionListener objects in validActionsMap, chosen by the request's "action" parameter. Most
 * listeners read request parameters, do one job and write the reply themselves through
 * handleResponse, answerAsJSON or errorResponse, which all end in respond. The jobs cover reading
 * and saving text files limited to RCCMD_PATH by isRCCMDFile, parsing the event log and shutdown
 * scripts, starting, stopping and querying the rccmd service through OS-specific helpers, listing
 * manuals after copying them into the website's Help/manuals directory, and reading, writing,
 * removing and verifying per-host ".creds" files whose user name and password cross the wire
 * Base64-encoded. The shared state is the Run object and its settings rcs, plus manualsHelpDir,
 * all fixed in the constructor and only read afterwards by the listeners. Every handleAction
 * returns null, and handleRequest ignores that value.
 */
package com.gx;

import com.gx.ini.GxIniConfReadWriter;
import com.gx.ini.LogfileReader;
import com.gx.utils.AActionListener;
import com.gx.utils.FileCopy;
import com.gx.utils.Helper;
import com.gx.utils.IActionListener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.DatatypeConverter;

import org.eclipse.jetty.util.StringUtil;
import org.ini4j.Config;
import org.ini4j.InvalidFileFormatException;
import org.ini4j.Options;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadServlet extends HttpServlet {
        
    /**
     * generated
     */
    private static final long serialVersionUID = 1L;
    
	/**
	 * Set once by the constructor, which rejects null, so listeners can dereference it without a
	 * check; getWebIfStatus uses it to raise the stop flag.
	 */
	private Run myRunObj = null;
	/**
	 * Taken from myRunObj in the constructor; every path, script location and config key used by
	 * the handlers comes from here at request time, so changes to the settings object are seen by
	 * later requests.
	 */
	private RCCMDConfiguratorSettings rcs = null;
        /**
         * Destination of copyManuals and the directory listed by getLinksToManuals; with a website
         * root of "/www" and "/" as separator it becomes "/www/Help/manuals".
         */
        private String manualsHelpDir = null;
        
	/**
	 * Parses the event log file named by rcs.getEVENTLOG() into JSON and sends it as text/html;
	 * when parsing yields null this handler writes no body and sets no status itself.
	 */
	private AActionListener getEventLog = new AActionListener("getEventLog") {
            
            @Override
            public String handleAction(HttpServletRequest request,
                            HttpServletResponse response) {
                this.action="getEventLog";
                JSONObject js = LogfileReader.parseLogfile(new File(rcs.getEVENTLOG()));
                if ( null != js)
                    handleResponse(js.toString(),response, request);
                return null;
            }
        };
	/**
	 * Returns the raw text of the file named by the "fname" parameter; getFile gives null both for
	 * names outside RCCMD_PATH and for missing or unreadable files, and both cases become the same
	 * quoted-name message, still sent with status 200.
	 */
	private AActionListener getRCCMDFile = new AActionListener("getRCCMDFile") {
            
            @Override
            public String handleAction(HttpServletRequest request,
                            HttpServletResponse response) {
                String fname = request.getParameter("fname");
                String msg = getFile(fname);
                if        ( null ==  msg)    msg = "could not read or find file \"" + fname + "\"";
                handleResponse(msg,response, request);
                return null;
            }
        };
	/**
	 * Same read as getRCCMDFile but without a substitute message, so a null from getFile reaches
	 * PrintWriter.print, which writes the four characters "null" as the body.
	 */
	private AActionListener getCfgFile = new AActionListener("getCfgFile") {
            
            @Override
            public String handleAction(HttpServletRequest request,
                            HttpServletResponse response) {
                String fname = request.getParameter("fname");
                String msg = getFile(fname);
                handleResponse(msg,response, request);
                return null;
            }
        };
	/**
	 * Writes the "fcontent" parameter into the file "fname"; the reply is saveFile's status text,
	 * "success!" or an error sentence, sent with status 200 in every case.
	 */
	private AActionListener saveRCCMDFile = new AActionListener("saveRCCMDFile") {
            
            @Override
            public String handleAction(HttpServletRequest request,
                            HttpServletResponse response) {
                String content = request.getParameter("fcontent");
                String fname = request.getParameter("fname");
                String msg = saveFile(fname,content);
                handleResponse(msg,response, request);
                return null;
            }
        };
	private AActionListener parseShutdown = new AActionListener("parseShutdown") {
            
            @Override
            public String handleAction(HttpServletRequest request,
                            HttpServletResponse response) {
            	String fname = request.getParameter("fname");
            	// A missing name or one outside RCCMD_PATH is replaced by null, so only names that
            	// pass isRCCMDFile reach the writer as a path.
            	RCCMDShutdownWriter rccmdWriter = new RCCMDShutdownWriter(isRCCMDFile(fname) ? fname : null);
            	JSONObject js = rccmdWriter.allCmdsAsJsonArray();
                // Unlike most handlers this reply goes out as application/json.
                answerAsJSON(js.toString(),response, request);
                return null;
            }
        };
	/**
	 * Parses the "cmds" parameter as a JSON object and merges it into the shutdown file "fname"
	 * through updateSelectedList; any exception, including the IOException thrown here for a name
	 * outside RCCMD_PATH, turns the reply into "Exception:" plus its message, still with status
	 * 200.
	 */
	private AActionListener uploadShutdownJSON = new AActionListener("uploadShutdownJSON") {
            
            @Override
            public String handleAction(HttpServletRequest request,
                            HttpServletResponse response) {
            	JSONObject js;
            	String msg = "saved";
            	try {
            		js = new JSONObject(request.getParameter("cmds"));
            		String fname = request.getParameter("fname");
            		// Checked after the JSON parse, so a malformed "cmds" is reported before a bad
            		// file name would be.
            		if ( !isRCCMDFile(fname) ) throw new IOException("file is not in RCCMD_PATH");
            		RCCMDShutdownWriter rccmdWriter = new RCCMDShutdownWriter(fname);
                    rccmdWriter.updateSelectedList(js);
                    Helper.printlnDebug("received ShutdownScript from website:"
                    		+ js.toString() + "cmds[0].desc="
                    		+ js.getJSONArray("cmds").getJSONObject(0).getString("desc") 
                    		+"\n", 9);
            	}
            	catch ( Exception ex) {
            		ex.printStackTrace();
            		Helper.printlnDebug("LoadServlet: uploadShutdownJSON: caught Exception["
            				+ ex.getMessage() + "]"
                    		, 9);
            		msg = "Exception:"  + ex.getMessage();
            	}
            	handleResponse(msg, response, request);
                return null;
            }
        };
	/**
	 * Copies manuals into the help directory before listing them, so files added to the manual
	 * path show up in the same request; copyManuals' result is not checked, so the listing runs
	 * even if copying failed.
	 */
	private AActionListener getManualLinks = new AActionListener("getManualLinks") {
            
            @Override
            public String handleAction(HttpServletRequest request,
                            HttpServletResponse response) {
            	JSONObject jo = new JSONObject();
            	// first copy all manuals to the correct Directory
            	copyManuals();
                // A false result means the help directory could not be listed or a JSON put
                // failed, and the client gets a 500 with the message.
                if ( getLinksToManuals(jo) != true ) {
                	String msg = "ERROR: getting Links to Manuals failed\n";
                	Helper.printDebug(msg
                			, 1);
                	errorResponse(msg,response,request);
                	
                }
                else {
                	Helper.printDebug("returning new JSONObject jo:" + jo + "\n", 9);
                	handleResponse(jo.toString(),response, request);
                }
                return null;
            }
        };
        
	/**
	 * Runs start, restart, stop or only a status query on the rccmd service, depending on the
	 * "request" parameter, and answers with JSON holding valid, RCCMDStatus and lastCommand.
	 */
	private AActionListener getRCCMDStatus = new AActionListener("getRCCMDStatus") {
            
            @Override
            public String handleAction(HttpServletRequest request,
                            HttpServletResponse response) {
                JSONObject jo = new JSONObject();
                
                String req = request.getParameter("request");
                boolean failure = false,
                error = false;
                String host_os = Helper.getHostOS();

                // Host OS values "lin", "vma" and "mac" use the rccmdctl path; any other value,
                // null included, uses the batch file path. Because failure is false, a helper
                // returning false gives false == false, so error becomes !false, which is true,
                // and the fallback reply is sent.
                if ("lin".equals(host_os) || "vma".equals(host_os)) {
                    if ( getRCCMDStatusLin(jo, req) == failure )
                        error = !failure;
                }
                else if ("mac".equals(host_os)) {
                    if ( getRCCMDStatusLin(jo, req) == failure )
                        error = !failure;
                }
                else {
                    if ( getRCCMDStatusWin(jo, req) == failure )
                        error = !failure;
                }
                
                String msg;
                if (! error ) {
                    msg = jo.toString();
                }
                else{
                    Helper.printDebug("Error putting Data into JSONObject\n"
                                    , 9);
                    // Fixed fallback text in the same shape as the helpers' "valid" field, so the
                    // client can read both replies the same way.
                    msg = "{ \"valid\" : \"false\"}";
                }
                
                handleResponse(msg,response, request);
                return null;
            }
        };
        
	/**
	 * Reports that the web interface is running; with request=shutdown it first calls
	 * setStopserver(true) on the Run object and changes the reply text, while any other value
	 * leaves state untouched.
	 */
	private AActionListener getWebIfStatus = new AActionListener("getWebIfStatus") {
            
            @Override
            public String handleAction(HttpServletRequest request,
                            HttpServletResponse response) {
            	
            	String req = request.getParameter("request");
            	String msg = "WebIf running";
            	if ( "shutdown".equals(req) ) {
            		myRunObj.setStopserver(true);
            		msg = "WebIf stopping";
            	}
                handleResponse(msg,response,request);
                return null;
            }
        };
        /**
         * Sends the contents of RCCMD_PATH/.<hostname>.creds as a JSON object; for hostname "h1"
         * the file is "<RCCMD_PATH>/.h1.creds", and a missing parameter builds ".null.creds"
         * through string concatenation.
         */
        private AActionListener getCredsFile = new AActionListener("getCredsFile") {
            
            @Override
            public String handleAction(HttpServletRequest request,
                            HttpServletResponse response) {
                String hostname = request.getParameter("hostname");
                
                JSONObject od = new JSONObject();
                File file = new File(rcs.getRCCMD_PATH() + File.separator + "." + hostname + ".creds");
                // A missing or unreadable file gets a 500 telling the user to save first, which
                // suggests putCredsFile or setVCenterCredsFile must have run for this host.
                if ( false == file.exists() || false == file.canRead()) {
        	    	String msg = "LoadServlet: getCredsFile: Cannot read file " +
        	    				file.getAbsolutePath() + "...";
        	    	System.out.println(msg);
        	    	Helper.printlnDebug(msg,1);
        	    	msg = "Error: Cannot open credentials file "+ file.getAbsolutePath() + ". Save Changes, and try again.";
        	    	errorResponse(msg,response,request);
                	return null;
                }
                
                // The ini4j options allow empty, global and unnamed sections, so a plain key=value
                // file with no section header loads; turning escaping off keeps backslashes in
                // values such as passwords literal.
                Config iniConfig = new Config();
                iniConfig.setEmptySection(true);
                iniConfig.setGlobalSection(true);
                iniConfig.setUnnamedSection(true);
                iniConfig.setEscape(false); // do not escape with '\'
                String errorMsg = "Error: Cannot open file "+ file.getAbsolutePath() + ". Save Changes, and try again.";
                Options opts = null;

    			// Both failure kinds send the same 500 message; opts is only used past this block
    			// when load succeeded.
    			try {
                    opts = new Options();
                    opts.setConfig(iniConfig);
                    opts.load(file);
    			}
    			catch (InvalidFileFormatException e) {
    				e.printStackTrace();
    				errorResponse(errorMsg, response, request);
                	Helper.printlnDebug(errorMsg, 9);
    				System.out.println(errorMsg);
    	        	return null;
    			}
    			catch (Exception e) {
    				e.printStackTrace();
    				errorResponse(errorMsg, response, request);
                	Helper.printlnDebug(errorMsg, 9);
    				System.out.println(errorMsg);
    	        	return null;
    			}
                try {
    	            // Each key of the loaded file becomes a field of the reply; non-empty
    	            // VI_USERNAME and VI_PASSWORD values are Base64-encoded with the platform
    	            // default charset, so a user "root" is sent as "cm9vdA==", while empty values
    	            // are sent as they are.
    	            for (String section : opts.keySet()) {
    	                String val = opts.get(section);
    	                // user name and password are sent Base64 encoded
    	                if ( ( section.equals("VI_USERNAME") || section.equals("VI_PASSWORD") ) && ( 0 < val.length() ) ) val = DatatypeConverter.printBase64Binary(val.getBytes());
    	            	od.put(section, val );
    	            }
    	            // Adds "waittime" from the RCCMD config, read under HOST_SHUTDOWN_WAIT_KEY
    	            // with the host name appended, so a host "h1" is looked up by that key
    	            // followed by "h1".
    	            GxIniConfReadWriter ini = new GxIniConfReadWriter(rcs.getRCCMD_CFG(),null,rcs.getRCCMD_PATH());

    	            if (null != ini) {
    	                od.put("waittime", ini.get(rcs.getHOST_SHUTDOWN_WAIT_KEY() + hostname ) );
    	            }
                }
                catch (JSONException e) {
                    System.out.println("LoadServlet: failed to read creds file ["
                	    + file.getName() + "] to jsonObject");
                	Helper.printlnDebug("LoadServlet: failed to read creds file ["
                			.concat(file.getName()).concat("] to jsonObject")
                			,9);
    	            e.printStackTrace();

                } catch (InvalidFileFormatException e) {
                	Helper.printlnDebug("LoadServlet: getCredsFile ["
                			.concat(file.getName()).concat("] to jsonObject")
                			,9);
                	Helper.printlnDebug("LoadServlet: getCredsFile: caught InvalidFileFormatException ["
                			+ e.getMessage() + "]"
                			,9);
    				e.printStackTrace();
				} catch (IOException e) {
                	Helper.printlnDebug("LoadServlet: getCredsFile ["
                			.concat(file.getName()).concat("] to jsonObject")
                			,9);
                	Helper.printlnDebug("LoadServlet: getCredsFile: caught IOException ["
                			+ e.getMessage() + "]"
                			,9);
    				e.printStackTrace();
				} catch (Exception e) {
                	Helper.printlnDebug("LoadServlet: getCredsFile ["
                			.concat(file.getName()).concat("] to jsonObject")
                			,9);
                	Helper.printlnDebug("LoadServlet: getCredsFile: caught Exception ["
                			.concat(e.toString()).concat("]")
                			,9);
        	    	System.out.println("LoadServlet: getCredsFile: Tried to convert creds to Base64 and failed.");
    				e.printStackTrace();
				}
                Helper.printlnDebug("LoadServlet: getCredsFile: json keys:\t" + od.names(), 9);
                handleResponse(od.toString(),response, request);
                return null;
            }
        };
        /**
         * Expects the "hosts" parameter as a JSON object holding a "hosts" array; each element
         * that has VI_SERVER, VI_USERNAME and VI_PASSWORD is decoded, written to its creds file
         * and then verified, and elements missing any of the three are skipped without a message.
         */
        private AActionListener putCredsFile = new AActionListener("putCredsFile") {
            
            @Override
            public String handleAction(HttpServletRequest request,
                            HttpServletResponse response) {
                JSONObject od = null;
            	String credsStr = request.getParameter("hosts");
                try {
                    od = new JSONObject(credsStr);
                    JSONArray ja = null;
                    try {
                        ja = od.getJSONArray("hosts");
                    }
                    catch (JSONException e) {
                        System.out.println("could not read JSONArray hosts.");
                        Helper.printlnDebug("LoadServlet: putCredsFile: could not read JSONArray hosts.", 9);
                        errorResponse("Error: Cannot not read JSONArray hosts." ,response, request);
                        return null;
                    }
                    catch (Exception e) {
                        System.out.println("could not read JSONArray hosts.");
                        Helper.printlnDebug("LoadServlet: putCredsFile: caught Exception["
                                .concat(e.toString()).concat("].")
                                ,9);
                        errorResponse("Error: Cannot not read JSONArray hosts." 
                                .concat(" Caught Exception[")
                                .concat(e.toString()).concat("]")
                                ,response, request);
                        return null;
                    }
                    JSONObject o = null;
                    // Hosts are handled in array order and the loop stops at the first write or
                    // verify failure, so hosts processed earlier keep their newly written files.
                    for (int i = 0 ; i < ja.length() ;++i ) {
                        o = ja.getJSONObject(i);
                        if (o.has("VI_SERVER") && o.has("VI_USERNAME") && o.has("VI_PASSWORD") ) {
                        	// Reverses the Base64 encoding done by getCredsFile, turning bytes
                        	// into text with the platform default charset, so a name sent as
                        	// "cm9vdA==" is stored as "root".
                        	o.put("VI_USERNAME", 
                        		new String(DatatypeConverter.parseBase64Binary(o.getString("VI_USERNAME"))));

                        	o.put("VI_PASSWORD", 
                            		new String(DatatypeConverter.parseBase64Binary(o.getString("VI_PASSWORD"))));


                            // Writing comes before verification, and nothing here removes the file
                            // when verification then fails.
                            if ( !Helper.writeCredsToFile(o) ) {
                                //Failed writing creds...
                            	String errMsg = "LoadServlet: putCredsFile: Failed writing creds. ["
                                        + o.optString("VI_SERVER") + "]";
                            	System.out.println(errMsg);
                            	Helper.printlnDebug(errMsg ,9);
                            	errorResponse(errMsg, response, request);
                                return null;
                            }
                            StringBuilder sb = new StringBuilder();
                            if ( ! Helper.verifyESXiHostPassword(o.getString("VI_SERVER"),sb)) {
                                //Failed verifying creds...
                            	String errMsg = "LoadServlet: putCredsFile: Failed to verify creds. ["
                                        + o.optString("VI_SERVER") + "]";
                            	System.out.println(errMsg);
                            	Helper.printlnDebug(errMsg ,1);
                            	// The verifier's collected output in sb, not the log message,
                            	// becomes the 500 body the user sees.
                            	errorResponse(sb.toString(), response, request);
                                return null;
                            }
                            Helper.printlnDebug("LoadServlet: putCredsFile: saved credentials with this result: " 
                            		+ sb.toString() ,1);
                        }
                    }
                    handleResponse("Success.",response, request);
                    return null;
                } catch (Exception e) {
                    e.printStackTrace();
                    Helper.printlnDebug("LoadServlet: putCredsFile: Error: caught Exception[" + e.toString() + "].", 9);
                    errorResponse("LoadServlet: putCredsFile: Failed writing creds. ["
                            + StringUtil.sanitizeXmlString(credsStr) + "]", response, request);
                    System.out.println("LoadServlet: putCredsFile: Tried to convert creds from Base64 and failed.");
                    return null;
                }
            }
        };
        /**
         * Replies with {"info": installer version}; a failed put sends the error text through
         * handleResponse, so it arrives with status 200, not 500.
         */
        private AActionListener getInstallerInfo = new AActionListener("getInstallerInfo") {
            
            @Override
            public String handleAction(HttpServletRequest request,
                            HttpServletResponse response) {
            	JSONObject od = new JSONObject();
            	try {
                    od.put("info",Helper.getInstallerVersion());
            	} catch (JSONException e) {
            			e.printStackTrace();
            			handleResponse("Error: cannot retrieve Installer version",response, request);
            			return null;
            	}
                handleResponse(od.toString(),response,request);
                return null;
            }
        };
        /**
         * Expects the "hosts" parameter as a JSON object whose "hosts" array lists host names as
         * strings and removes each one's creds file in order; the first failure gives a 500 and
         * stops the loop, leaving earlier removals done.
         */
        private AActionListener rmCredsFile = new AActionListener("rmCredsFile") {
            
            @Override
            public String handleAction(HttpServletRequest request,
                            HttpServletResponse response) {
            	String jsonStr = request.getParameter("hosts");
                JSONObject od = null;
            	try {
                    od = new JSONObject(jsonStr);
    	            JSONArray ja = null;
                	try {
                		ja = od.getJSONArray("hosts");
                	}
                	catch (JSONException e) {
                		System.out.println("could not read JSONArray hosts.");
                		Helper.printlnDebug("LoadServlet: rmCredsFile: could not read JSONArray hosts.", 9);
                		errorResponse("ERROR: LoadServlet, rmCredsFile: could not read JSONArray hosts."  
                				,response, request);
                		return null;
                	}
                    for (int i = 0 ; i < ja.length() ;++i ) {
                    	String s = null;
                    	Object json = null;
                    	// When getString throws for an element, the get(i) after it is not reached
                    	// and json stays null, so the instanceof test passes and the element and
                    	// its class are logged; s then stays null and the else branch below sends
                    	// the 500.
                    	try {
                    		s = ja.getString(i);
                    		json = ja.get(i);
                    	} catch (Exception e) {
                    		if ( false == (json instanceof String )) {
                            	Helper.printlnDebug("LoadServlet: rmCredsFile: ERROR: host["
                            			.concat(ja.get(i).toString()).concat("] is no String:" + ja.get(i).getClass())
                            			,9);
                            	System.out.println("ERROR: host["
                            			+ ja.get(i) + "] is no String:" + ja.get(i).getClass());
                    		}
                    	}
                        if (null != s) {

                            if (!Helper.removeCredsFile(s)) {
                                //Failed removing creds...
                	    		System.out.println("LoadServlet: rmCredsFile: Failed removing creds for: " + s + "!");
                            	Helper.printlnDebug("LoadServlet: rmCredsFile: Failed removing creds for: " + s + "!"
                            			,9);
                                errorResponse("ERROR: LoadServlet, rmCredsFile: could not remove JSONArray hosts."  
                                		,response, request);
                                return null;
                            }
                        }
                        else {
                    		errorResponse("ERROR: LoadServlet, rmCredsFile: could not read hosts from JSON." ,response, request);
                    		if ( null != json ) {
                    			System.out.println("ERROR: host[" + json + "] is no String:" + json.getClass());
                    		}
                    		else {
                    			System.out.println("ERROR: host is no String.");
                    		}
                        	return null;
                        }
                    } // end of loop
                	// Sent only after every element was removed; an empty array reaches here at
                	// once and reports success with nothing removed.
                	handleResponse("Success.",response, request);
                }
            	catch (Exception e) {
                    //Failed removing creds...
                	e.printStackTrace();
            	    Helper.printlnDebug("LoadServlet: rmCredsFile: Failed removing creds for: " + jsonStr + "!"
            			,9);
            	    Helper.printlnDebug("LoadServlet: rmCredsFile: Caught Exception:["
            			+ e.getMessage() + "]!"
            			,9);
                    errorResponse("ERROR: LoadServlet, rmCredsFile: could not remove JSONArray hosts."  
                    		,response, request);
                    return null;
                }
                return null;
            }
        };
        /**
         * Takes a "host" parameter holding a JSON object with VI_SERVER and optional Base64
         * VI_USERNAME and VI_PASSWORD, decodes and writes the creds file, then runs
         * verifyVSphereCreds and verifyConfiguredHosts and finally stores the version string
         * printed by getESXiVersionNumber.pl as vCenterVersion in the RCCMD config.
         */
        private AActionListener setVCenterCredsFile = new AActionListener("setVCenterCredsFile") {
            
            @Override
            public String handleAction(HttpServletRequest request,
                            HttpServletResponse response) {
                String s = request.getParameter("host");
                JSONObject o = null;
            	String dbgMsg = "LoadServlet: setVCenterCredsFile: beginning to write for host.";
            	Helper.printlnDebug(dbgMsg
            			,9);
    		System.out.println(dbgMsg);
                try {
                    o = new JSONObject(s);
                	// s is reused: it first held the raw parameter and from here on holds the
                	// server name; a missing VI_SERVER throws here and takes the 500
                	// decoding-error path before anything is written.
                	s = o.getString("VI_SERVER");
                	String usr = "VI_USERNAME";
                    if ( null != o && o.has(usr)) {
                    	byte[] decUsr = DatatypeConverter.parseBase64Binary(o.getString(usr));
                    	o.put(usr, new String(decUsr));
                    }
                	String pass = "VI_PASSWORD";
                    if ( o.has(pass)) {
                    	byte[] decPw = DatatypeConverter.parseBase64Binary(o.getString(pass));
                    	o.put(pass, new String(decPw));
                    }
                } catch (Exception e) {
                	e.printStackTrace();
                	String errStr = "LoadServlet: setVCenterCredsFile: error decoding username or password for creds file!";
                	Helper.printlnDebug(errStr
                			,9);
                    errorResponse(errStr
                    		,response, request);
                    return null;
                } 

                // The file is written before any check of the server name or credentials, so it
                // stays on disk even when a later step fails.
                if ( !Helper.writeCredsToFile(o) ) {
                    //Failed writing creds...
                	String errMsg = "LoadServlet: setVCenterCredsFile: Failed writing creds. ["
                            + s + "]";
                	Helper.printlnDebug(errMsg ,9);
                	errorResponse(errMsg, response, request);
                    return null;
                }
                StringBuilder sb = new StringBuilder();
                
                // An empty VI_SERVER value gets here after the file was written; the handler logs
                // and returns without writing any reply.
                if ( null == s || 0 >= s.length() ) {
                    //no server provided...
                	String errMsg = "LoadServlet: setVCenterCredsFile: no Server provided.";
                	Helper.printlnDebug(errMsg ,1);
                    return null;
                }
                else if ( false == Helper.verifyVSphereCreds(s,sb,"vCenter")) {
                        //Failed verifying creds...
                        String errMsg = "LoadServlet: setVCenterCredsFile: Failed to verify creds. ["
                                + s + "]";
                        Helper.printlnDebug(errMsg
                        				,1);
                        Helper.printlnDebug("LoadServlet: setVCenterCredsFile: returned these lines: " + sb.toString()
                        				,9);
                        errorResponse(sb.toString(), response, request);
                        return null;
                }
                else {
                        Helper.printlnDebug("LoadServlet: setVCenterCredsFile: saved credentials with this result: " 
                                        + sb.toString() ,1);
                        // Cleared so the host check's messages are not mixed with the credential
                        // check's output, because the 500 body below is built from sb alone.
                        sb.setLength(0);

                        // verify, that all hosts, that are configured are part of the vCenter with which we can communicate
                        if ( false == Helper.verifyConfiguredHosts(sb, s)) {
                            String msg = sb.toString();
                            // The host check can return false without writing anything; this
                            // fallback keeps the 500 body from being empty.
                            if ( 0 == sb.length()) msg = "Warning: failed to run verification check for all configured Hosts in vCenter!";
                            String errMsg = "LoadServlet: failed to verify all configured ESXi Hosts with ones found in vCenter [" 
                            + msg + "]";
                            System.out.println(errMsg);
                            Helper.printlnDebug(errMsg ,1);
                            errorResponse(msg, response, request);
                            return null;
                        }
                        // store the vCenter version in the RCCMD config
                        sb.setLength(0);
                        StringBuilder st = new StringBuilder();
                        try {
                        // Runs the version script in RCCMD_PATH, pointed at the creds file just
                        // written for this server, and gathers its output in st; an exception here
                        // sends a 500 with the message while the earlier checks stay passed.
                        Helper.blockRunSystemProcess( new String[] {
                            rcs.getRCCMD_PATH() + "/getESXiVersionNumber.pl",
                            "--config",
                            rcs.getRCCMD_PATH() + "/." + o.getString("VI_SERVER") + ".creds"

                        }, st, new File(rcs.getRCCMD_PATH()) );
                        }
                        catch (Exception e) {
                            String msg = e.getMessage();
                            e.printStackTrace();
                            Helper.printlnDebug(msg);
                            st.append(msg);
                            errorResponse(st.toString(), response, request);
                            return null;
                        }
                        String ver = st.toString().trim();
                        // An empty output stores the placeholder sentence in the config entry
                        // rather than an empty value.
                        if (0 == ver.length() ) ver = "cannot retrieve vCenter version string.";
                        Helper.putRCCMDCFGEntry("vCenterVersion", ver);
                }
                handleResponse("Success.",response, request);
                return null;
            }
        };
        /**
         * Runs set_cfg_xml.sh and then registerGXPlugin.sh from RCCMD_PATH, gathering both outputs
         * in sb as the reply; an IOException from the first stops the second from running, and
         * this handler does not look at either call's return value.
         */
        private AActionListener reregisterVCPlugin = new AActionListener("reregisterVCPlugin") {
            
            @Override
            public String handleAction(HttpServletRequest request,
                            HttpServletResponse response) {
                StringBuilder sb = new StringBuilder();
                try {
                    Helper.blockRunSystemProcess( new String[] {
                        rcs.getRCCMD_PATH() + "/webconfig/resources/set_cfg_xml.sh"

                    }, sb, new File(rcs.getRCCMD_PATH()) );
                    Helper.blockRunSystemProcess( new String[] {
                        rcs.getRCCMD_PATH() + "/registerGXPlugin.sh"
                        
                    }, sb, new File(rcs.getRCCMD_PATH()) );
                } catch (IOException e) {
                    String msg = e.getMessage();
                    e.printStackTrace();
                    Helper.printlnDebug(msg);
                    sb.append(msg);
                    errorResponse(sb.toString(), response, request);
                    return null;
                }
                handleResponse(sb.toString(),response, request);
                return null;
            }
        };
        /**
         * Checks the credentials stored for the server named by the "host" parameter; the
         * verifier's text in sb is the body in both outcomes, with status 200 on success and 500
         * on failure.
         */
        private AActionListener verifyCredentials = new AActionListener("verifyCredentials") {
            
            @Override
            public String handleAction(HttpServletRequest request,
                            HttpServletResponse response) {

                String s = request.getParameter("host");
                StringBuilder sb = new StringBuilder();
                if ( false == Helper.verifyESXiHostPassword(s,sb)) {
                    //Failed verifying creds...
                    String msg = sb.toString();
                    String errMsg = "LoadServlet: verifyCredentials: Failed for ["
                            + s + "] with msg ["
                            + msg + "]";
                    Helper.printlnDebug(errMsg
                    				,1);
                    errorResponse(msg, response, request);
                    return null;
                }
                else {
                    String msg = sb.toString();
                    Helper.printlnDebug("LoadServlet: putCredsFile: saved credentials with this result: " 
                                    + msg ,1);
                    handleResponse(msg, response, request);
                }     
                return null;
            }
        };

        
        
        /**
         * Maps each action name, the "action" parameter value, to its listener; filled only in the
         * constructor and only read afterwards, with case-sensitive lookup, so a new action needs
         * both a listener field and a put there.
         */
        private Map<String,IActionListener> validActionsMap;
        
	/**
	 * Rejects a null Run up front, since rcs, manualsHelpDir and every handler depend on it; the
	 * map keys come from each listener's getAction().
	 */
	public LoadServlet(Run r) {
 		if ( null == r ) {
 			throw new NullPointerException("Cannot create a Load Servlet Object with a Null reference for a Run Object!");
 		}
		myRunObj = r;
		this.rcs = myRunObj.getRcs();
        // Built with the platform separator, unlike the "/Help/manuals/" URL prefix that
        // getLinksToManuals puts in front of file names.
        manualsHelpDir = rcs.getWEBSITE_ROOT() + File.separator + "Help" + File.separator + "manuals";
        validActionsMap = new HashMap<>();
        validActionsMap.put(getEventLog.getAction(),getEventLog);
        validActionsMap.put(getRCCMDFile.getAction(),getRCCMDFile);
        validActionsMap.put(getCfgFile.getAction(),getCfgFile);
        validActionsMap.put(saveRCCMDFile.getAction(),saveRCCMDFile);
        validActionsMap.put(parseShutdown.getAction(),parseShutdown);
        validActionsMap.put(uploadShutdownJSON.getAction(),uploadShutdownJSON);
        validActionsMap.put(getManualLinks.getAction(),getManualLinks);
        validActionsMap.put(getRCCMDStatus.getAction(),getRCCMDStatus);
        validActionsMap.put(getWebIfStatus.getAction(),getWebIfStatus);
        validActionsMap.put(getCredsFile.getAction(),getCredsFile);
        validActionsMap.put(putCredsFile.getAction(),putCredsFile);
        validActionsMap.put(getInstallerInfo.getAction(),getInstallerInfo);
        validActionsMap.put(rmCredsFile.getAction(),rmCredsFile);
        validActionsMap.put(setVCenterCredsFile.getAction(),setVCenterCredsFile);
        validActionsMap.put(reregisterVCPlugin.getAction(),reregisterVCPlugin);
        validActionsMap.put(verifyCredentials.getAction(), verifyCredentials);
	}
	
	/**
	 * GET and POST share one dispatch, so every action can be called either way with the same
	 * parameters.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) {
		handleRequest(" Post ",request, response);
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) {
		handleRequest(" Get ",request, response);
	}
	
	/**
	 * A missing "action" and an unknown one both get a 500; the unknown name goes through
	 * sanitizeXmlString before being echoed back in the body.
	 */
	private void handleRequest(String typ, HttpServletRequest request, HttpServletResponse response) {
                String action = request.getParameter("action");
                if ( null == action ) { 
                    errorResponse("LoadServlet: Error: missing parameter 'Action'."
                    		,response, request);
                    return;
                }
                else {
                    IActionListener actionListenerObj = validActionsMap.get(action);
                    if ( null == actionListenerObj ) {
                        errorResponse("LoadServlet: Error: Action ["
                                + StringUtil.sanitizeXmlString(action) + "] Unknown."
                                ,response, request);
                        return;
                    }
                    actionListenerObj.handleAction(request, response);
                }

		return;
	}
	
	/**
	 * runs either the command: status, start, restart or stop via rccmdctl,
	 * then queries the status. Results are judged by the exit codes of the process.
	 * 
	 * @param jo holds all the results
	 * @param request
	 * @return false if the results could not be put into jo
	 */
	protected boolean getRCCMDStatusLin(JSONObject jo, String request) {
		// ret turns true only after every process call ran without an exception, and it feeds the
		// "valid" field.
		boolean ret = false;

		// -999 marks "no command run"; for "status", or any value other than start, restart or
		// stop, cmdExitCode keeps it and lastCommand is judged on the status2 exit code.
		int	exitCode	= -999, cmdExitCode = -999;
		List <Integer> okCodes = new ArrayList<>();
		
		File dir = new File(rcs.getRCCMD_PATH());
		
		String [] cmd = new String[2];
		cmd[0]  = rcs.getRCCMD_PATH() + "/rccmdctl";
		
		try {
			if ( !"status".equals(request) ) { // only do something, if it's not a status command do either start, 
			// restart or stop.	
				if ( "start".equals(request) ) {
					cmd[1] = "start";
					exitCode = Helper.blockRunSystemProcess(cmd, dir);
				}
				else if ( "restart".equals(request) ) {
					cmd[1] = "restart";
					exitCode = Helper.blockRunSystemProcess(cmd, dir);
				}
				else if ( "stop".equals(request) ) {
					cmd[1] = "stop";
					exitCode = Helper.blockRunSystemProcess(cmd, dir);
					// Only stop treats exit code 3 as success before the shared codes are added;
					// since 0 and 3 are then added for every request, start and restart also count
					// 0 or 3 as success, and a start that exits with 1 is reported as "failure".
					okCodes.add(Integer.valueOf(3));
				}
			}
			// For an unknown request no command ran, so cmd[1] is still null here and is printed
			// as "null".
			if ( !"status".equals(request) ) 
			Helper.printlnDebug("ran Command: " + cmd[1] + " for Request: " + request + " with ExitCode: " + exitCode + "."
								, 9);
			cmdExitCode = exitCode;
			cmd[1] = "status2";
			okCodes.add(Integer.valueOf(0));
			okCodes.add(Integer.valueOf(3));
			// The status2 query always runs after any command, so RCCMDStatus reflects the state
			// after that command finished.
			exitCode = Helper.blockRunSystemProcess(cmd, dir);
			
			Helper.printlnDebug("ran Command: " + cmd[1] + " with ExitCode: " + exitCode + "."
								, 9);
			ret = true;
		}	catch ( IOException e) {
				
				System.err.println("LoadServlet: GetRCCMDStatusLin: Error running command[" 
									+ cmd[0] + " " + cmd[1] + "] " + e.getMessage() );
				Helper.printlnDebug("LoadServlet: GetRCCMDStatusLin: Error running command[" 
									+ cmd[0] + " " + cmd[1] + "] " + e.getMessage()
									,9);
		}
		catch (Exception e) {
			Helper.printlnDebug("LoadServlet: GetRCCMDStatusLin: caught Exception:["
								+ e.getMessage() + "]"
								,9);
		}
		
		try {
            String val = ( ret  ? "true" : "false" );
      String rccmdStatus;
      if ( false == ret ) {
          rccmdStatus = "unknown";
      }
      else {
          // Only exit code 0 from status2 means running; a status query exiting with 3 gives "not
          // running" and, because 3 is in okCodes, lastCommand "success".
          if ( 0 == exitCode ) {
              rccmdStatus = "running";
          }
          else {

              rccmdStatus = "not running";
          }
      }
			String lastCmd = ( okCodes.contains(
			    Integer.valueOf(-999 == cmdExitCode ? exitCode : cmdExitCode)
			    ) ) ? "success" : "failure"; 
			jo.put("valid", val);
                        jo.put("RCCMDStatus",rccmdStatus);
                        jo.put("lastCommand",lastCmd);
			// Returns true even when ret is false, because the JSON then carries valid=false and
			// "unknown"; false is returned only when filling jo itself failed.
			return true;
	    }   catch ( JSONException e) {
		
		}
		catch (Exception e) {
			Helper.printlnDebug("LoadServlet: GetRCCMDStatusLin: caught Exception:["
					+ e.getMessage() + "]", 9);
		}
		return false;
	}
	
	
	/**
	 * runs either the command: status, start, restart or stop via service_status.bat,
	 * then queries the status. Results are judged by the first character
	 * written to standard out by the query.
	 * 
	 * @param jo holds all the results
	 * @param request
	 * @return false if the results could not be put into jo
	 */
	protected boolean getRCCMDStatusWin(JSONObject jo, String request) {
		// These are the first characters of service_status.bat query output, and the names given
		// here are the only meaning this method attaches to them.
		char stopped='1',
		     err0   ='0',
		     starting='2',
		     running ='4',
		     stopping ='3';
		
		// exitCode holds the state expected after the command, running after start or restart and
		// stopped after stop, not a process exit code; for "status" it stays err0.
		char exitCode	= err0;
		StringBuilder stdoutFromProcess=new StringBuilder();
		
		
		File dir = new File(rcs.getRCCMD_PATH());
		
		String [] cmd = new String[3];
		cmd[0]  = rcs.getRCCMD_PATH() + "/webconfig/resources/service_status.bat";
		cmd[2]  = "rccmd";
		boolean ranOk = false;
		try {
			if ( !"status".equals(request) ) { // only do something, if it's not a status command do either start, restart or stop.	
				if ( "start".equals(request) ) {
					cmd[1] = "start";
					Helper.blockRunSystemProcess(cmd, stdoutFromProcess, dir);
					exitCode = running;
				}
				else if ( "restart".equals(request) ) {
					cmd[1] = "stop";
					Helper.blockRunSystemProcess(cmd, stdoutFromProcess, dir);
					// query until the service reports stopped, at most 60 times
					int queries = 0;
					// Polls until the first output character is stopped, at most 60 queries since
					// queries counts 0 to 59; empty output ends the wait early, and start runs
					// next whether or not stopped was ever seen.
					for (cmd[1] = "query" ; exitCode != stopped && queries++ < 60 ; ) {
						Helper.blockRunSystemProcess(cmd, stdoutFromProcess, dir);
						if (0 < stdoutFromProcess.length()) exitCode = stdoutFromProcess.charAt(0);
						else break;
						// Cleared after each query so the next charAt(0) reads that query's output
						// and not text left by an earlier call.
						stdoutFromProcess.delete(0,stdoutFromProcess.length());
					}
					cmd[1] = "start";
					Helper.blockRunSystemProcess(cmd, stdoutFromProcess, dir);
					exitCode = running;
				}
				else if ( "stop".equals(request) ) {
					cmd[1] = "stop";
					Helper.blockRunSystemProcess(cmd, stdoutFromProcess, dir);
					exitCode = stopped;
				}
			}
			if ( !"status".equals(request) ) 
			Helper.printlnDebug("ran Command: " + cmd[1] + " for Request: " + request + " with Output: "
								+ stdoutFromProcess.toString() + "."
								, 9);
			
			cmd[1] = "query";
			// Cleared so the final query's first character is the one judged below; the command
			// output logged above is dropped here.
			stdoutFromProcess.delete(0,stdoutFromProcess.length());
			Helper.blockRunSystemProcess(cmd, stdoutFromProcess, dir);			
			Helper.printlnDebug("ran Command: " + cmd[1] + " with Output: " + stdoutFromProcess.toString() + "."
								,9);
			
			ranOk = true;
		}	catch ( IOException e) {
				
				System.err.print("Error running command[");
				for (int i = 0; i<cmd.length ; i++) {
					System.err.print(cmd[i] + " ");
				}
				System.err.println("] " + e.getMessage() );
				Helper.printlnDebug("Error running command[" + cmd[0] + " " + cmd[1] + "] " + e.getMessage()
									,9);
		}
		catch (Exception e) {
			Helper.printlnDebug("LoadServlet: getRCCMDStatusWin: caught Exception:["
					+ e.getMessage() + "]", 9);
		}
		
		try {
			String val = ( ranOk  ? "true" : "false" );
			
			char lastError = '0';
			if ( 0 < stdoutFromProcess.length()) lastError = stdoutFromProcess.charAt(0);
			
      String rccmdStatus;
      if ( false == ranOk ) {
        rccmdStatus = "unknown";
      }
      else if ( 0 == stdoutFromProcess.length() ) {
          rccmdStatus = "running";
      }
      else {
          if ( lastError  == stopped ) {
              rccmdStatus = "not running";
          }
          else if ( lastError == starting ) {
              rccmdStatus = "starting";
          }
          else if ( lastError == stopping) {
              rccmdStatus = "stopping";
          }
          else if ( lastError == running) {
              rccmdStatus = "running";
          }
          else {
              rccmdStatus = "unknown.";
          }
      }
        String lastCmd;
        // Success when the final state equals the expected one, or when the service is still
        // moving toward it: expected running while starting, expected stopped while stopping. For
        // "status" the expected value is err0, so output beginning with '4' gives "failure", while
        // empty output, where lastError stays '0', gives "success".
        if ( lastError == exitCode) {
            lastCmd = "success";
        }
        else if ( exitCode == running && lastError == starting) {
            lastCmd = "success";
        }
        else if ( exitCode == stopped && lastError == stopping) {
            lastCmd = "success";
        }
      else { lastCmd = "failure"; }
			jo.put("valid", val);
                        jo.put("RCCMDStatus",rccmdStatus);
                        jo.put("lastCommand",lastCmd);
			// As in getRCCMDStatusLin, true means jo was filled, even if the commands failed and
			// valid is "false".
			return true;
			
	    }   catch ( JSONException e) {
		
		}
		catch (Exception e) {
			Helper.printlnDebug("LoadServlet: getRCCMDStatusWin: caught Exception:["
					+ e.getMessage() + "]", 9);
		}
		return false;
	}
	
	
	/**
	 * appends a link for every file found in Help/manuals to jo under "manuals"
	 */
	private boolean getLinksToManuals(JSONObject jo) {
		
		String hlp = this.manualsHelpDir;
	
		File mnlDir = new File(hlp);
		// listFiles returns null when the directory is missing, is not a directory or cannot be
		// read, and the caller then answers with a 500.
		File flst[] = mnlDir.listFiles();
		
		JSONObject o = new JSONObject();
		if ( null == flst) {
			return false;
		}
		try {
					
            // Every entry is listed, subdirectories included; JSONObject.append creates the
            // "manuals" array on the first call, so an empty directory leaves jo without a
            // "manuals" key and still returns true.
            for ( int i=0 ; i<flst.length ; i++) {
    			o = new JSONObject();
    			o.put("fileName", flst[i].getName());
    			// The link uses "/" on every platform because it is a URL path under the website
    			// root, not a file path.
    			o.put("filePath", "/Help/manuals/" + flst[i].getName());
    			jo.append("manuals", o);
            }
            return true;
        } catch (JSONException je) {
        	je.printStackTrace();
        }
		catch (Exception e) {
			Helper.printlnDebug("LoadServlet: getLinksToManuals: caught Exception:["
					+ e.getMessage() + "]", 9);
		}
		return false;
	}
	
	/**
	 * copy all manuals from the manual path to Help/manuals,
	 * skipping files that are already there
	 * 
	 * @return true if copied successfully
	 */
	private boolean copyManuals() {
                // Source directory for the manuals; a null listing (missing or unreadable
                // directory) returns false before the destination is touched.
                String manualsDir =  rcs.getManualPath();
		File mnlDir = new File(manualsDir);
                
                // check if the directory has any entries
		File flst[] = mnlDir.listFiles();        
                if ( null == flst) {
			Helper.printDebug("copyManuals: fArr is Null!\n"
					, 9);
			return false;
                }
		String srcPath = null,
                       filename= null;
		File destobj = null;

		String hlp = this.manualsHelpDir;
		File helpdir = new File(hlp);
		try {	
                    // An existing plain file at the destination path blocks copying, since mkdirs
                    // cannot turn it into a directory.
                    if ( helpdir.exists() && helpdir.isFile() ) { // destination must be a directory
    			Helper.printDebug("copyManuals: cannot copy Manuals, since destination Directory("
    					+ hlp + ") is a file.\n"
    					, 9);
    			return false;
    		}
    		else if (! helpdir.exists() ) { // doesn't exist, just create...
                        // but first, create parent dirs, if neccessary
                        if ( !helpdir.mkdirs() ) {
        					Helper.printDebug("copyManuals: cannot make parent Directories("
        							+ helpdir.toString() + ").\n"
        							, 9);
        				return false;
                        }
    		}
			
                    
			for ( int i=0 ; i< flst.length ; i++) {
				// check if file is already there. if not, copy...
                            filename= flst[i].getName();
                            srcPath = flst[i].getAbsolutePath();
                            destobj = new File(hlp,filename);
                            // Files already present by name are not copied again, so a changed
                            // manual under the same name keeps its old copy in the help directory.
                            if ( ! destobj.exists() ) {
                                // copy if it's not there...
                                FileCopy.copy(srcPath,destobj.getAbsolutePath());
                            }
			}
			return true;
                }
		catch (IOException e) {
			// The first IOException stops the loop and names the file being copied; files copied
			// before it remain in place.
			Helper.printDebug("copyManuals: exception copying file("
					+ srcPath + ") to file(" + destobj + ").\n"
					, 9);
			e.printStackTrace();
			return false;
		}
		catch (Exception e) {
			Helper.printlnDebug("LoadServlet: copyManuals: caught Exception:["
					+ e.getMessage() + "]", 9);
			return false;
		}
	}


    /**
     * Sets the content type before getWriter so the charset in it applies to the writer; a failure
     * while writing is only printed, and the status is set afterwards.
     */
    private void respond(String string, HttpServletResponse response, HttpServletRequest request, String contenttype, int status) {
        response.setContentType(contenttype);
        try {
            response.getWriter().print(string);
        } catch (Exception e) {
            e.printStackTrace();
        }
        response.setStatus( status);
    }

	/**
	 * sends string to the website as html with status 200
	 * 
	 * @param string
	 * @param response
	 */
	private void handleResponse(String string, HttpServletResponse response, HttpServletRequest request) { 
        respond(string, response, request, "text/html;charset=utf-8", HttpServletResponse.SC_OK);
	}

	/**
	 * sends string to the website as json with status 200
	 * 
	 * @param string
	 * @param response
	 */
	private void answerAsJSON(String string, HttpServletResponse response, HttpServletRequest request) { 
        respond(string, response, request, "application/json", HttpServletResponse.SC_OK);
	}
	
	/**
	 * sends string to the website as html with status 500
	 * 
	 * @param string
	 * @param response
	 */
	private void errorResponse(String string, HttpServletResponse response, HttpServletRequest request) { 
        respond(string, response, request, "text/html;charset=utf-8", HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
	}

	/**
	 * @return true if fname names a file inside RCCMD_PATH
	 */
	private boolean isRCCMDFile(String fname) {
		try {
			// Canonical paths resolve ".." and symbolic links before the prefix test, and the
			// appended separator makes the test stop at a directory boundary: with RCCMD_PATH
			// "/opt/rccmd", "/opt/rccmd/x" passes while "/opt/rccmd2/x" and "/opt/rccmd" itself
			// fail. A relative fname is resolved against the process working directory.
			return null != fname && new File(fname).getCanonicalPath().startsWith(new File(rcs.getRCCMD_PATH()).getCanonicalPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * reads text File and returns it as a String *s
	 * 
	 * @param fname	file name to be read
	 */
	private String getFile(String fname) {
          
		// Any name outside RCCMD_PATH, as well as a missing or unreadable file, yields null, which
		// callers turn into their own messages.
		if ( !isRCCMDFile(fname) )	return null;
		File f =  new File(fname);
		if ( !f.exists() || !f.canRead() )	return null;
		// read file to String...
		String ret = "";
	    StringBuilder sb = new StringBuilder();
                char [] cArr = new char[1024]; // read max 1024 chars at a time
		int realBytesRead = 0, cntr = 0;
		// Reads up to 1024 chars per call with FileReader's platform default charset until read
		// returns -1; an empty file gives "".
		try (BufferedReader b = new BufferedReader(new FileReader(f))) {
			
			while ( -1 != ( realBytesRead = b.read(cArr))) {
                            cntr += realBytesRead;
                            sb.append(cArr, 0, realBytesRead);
			}
		    ret = sb.toString();    
		}
		catch (FileNotFoundException e) {e.printStackTrace();
			 return null;
		}
		catch (Exception e) {e.printStackTrace();
	 	 	 return null;
		}
		if ( ret.length() != cntr) {
		    ret = sb.substring(0,cntr);
		}
		return ret;
	}
	
	/**
	 * writes String *fcontent to file *fname
	 * 
	 * @param fname	file name to be saved
	 * @param fcontent file content as one big String
	 */
	private String saveFile(String fname, String fcontent) {
		// The path check comes first, so no file is created outside RCCMD_PATH.
		if ( !isRCCMDFile(fname) ) return "cannot write to file [" + fname + "]";
		File f =  new File(fname);
		if ( !f.exists()) {
	        try {
                    // createNewFile throws IOException when the parent directory does not exist,
                    // and that returns the "cannot create" message.
                    f.createNewFile();
    		} 
	        catch (IOException e) {
                    e.printStackTrace();
                    Helper.printlnDebug("LoadServlet: saveFile: cannot create File[" + fname + "]"
                                    ,8);
                    Helper.printlnDebug("\tcaught Exception[" + e.getMessage() + "]" 
                                    , 9);
                    return "cannot create file [" + fname + "]";
                }
		    catch (Exception e) {
                        e.printStackTrace();
                        Helper.printlnDebug("LoadServlet: saveFile: cannot create File[" + fname + "]"
                                        ,8);
                        Helper.printlnDebug("\tcaught Exception[" + e.getMessage() + "]" 
                                        , 9);
                        return "cannot create file [" + fname + "]";
		    }
		}
		if ( !f.canWrite()){
			return "cannot write to file [" + fname + "]";
		}
		Helper.printDebug( "saving file [" + f.getAbsolutePath() + "]\n", 9);
		// FileWriter without append truncates the old content, so fcontent replaces the whole
		// file; a null fcontent makes write throw, and the file is then left empty.
		try (BufferedWriter b = new BufferedWriter(new FileWriter(f))) {
		    b.write(fcontent);
		} 
		catch (Exception e) {
                    e.printStackTrace();
                    Helper.printlnDebug("LoadServlet: saveFile: error writing to file[" + fname + "]"
                                    ,8);
                    Helper.printlnDebug("\tcaught Exception[" + e.getMessage() + "]" 
                                    , 9);
                    return "error writing to file [" + fname + "]";
		}

		// Callers send this text straight to the client as the status of the save.
		return "success!";
	}
}
