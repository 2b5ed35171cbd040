/*
 * Serves one JSON configuration over HTTP. doGet and doPost both go through handleRequest, which
 * checks that a GxIniConfReadWriter can be built from the paths in rcs, then looks up the "action"
 * parameter in validActions and hands the request to the matching listener. The listeners read the
 * configuration as JSON through getConfig, write submitted JSON back through the reader/writer,
 * and answer through respond: JSON with status 200 on success, otherwise status 500. getConfReader
 * caches one reader/writer in crw; passing reload true rebuilds it, so reads after a write see the
 * file as it is now.
 */
package com.gx;

import com.gx.ini.GxIniConfReadWriter;
import com.gx.utils.AActionListener;
import com.gx.utils.Helper;
import com.gx.utils.IActionListener;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Servlet for the RCCMD configuration.
 * GET and POST requests are relayed by their parameter "action" to one of the actions
 * getConf, putConf or putBlatConf.
 */

public class RccmdCfgJsonHandler extends HttpServlet {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Settings that supply the configuration paths; taken from the Run passed to the constructor
	 * and reloaded after a successful putConf.
	 */
	private RCCMDConfiguratorSettings rcs=null; 	
  	/**
  	 * Cached reader/writer shared by all actions; only replaced when getConfReader builds one that
  	 * initializes.
  	 */
  	private GxIniConfReadWriter crw = null;
  	
  	/**
  	 * Maps each action name to its listener; filled once in the constructor and only read per
  	 * request.
  	 */
  	private Map<String, IActionListener> validActions;

	public RccmdCfgJsonHandler(Run run){
		super();
 		this.rcs = run.getRcs();
		validActions= new HashMap<String, IActionListener>();
 		// The listener fields are instance initializers, so they already exist when the
 		// constructor body runs.
 		validActions.put(this.getConf.getAction(), this.getConf);
		validActions.put(this.putConf.getAction(), this.putConf);
		validActions.put(this.putBlatConf.getAction(), this.putBlatConf);

	}
	
	//*** establish actionListeners ****************************************************************************	
	private AActionListener getConf = new AActionListener("getConf"){
		@Override
		public String handleAction(HttpServletRequest req,HttpServletResponse resp){
			
			// Reloads so the reply reflects the current file, not the cached reader.
			JSONObject rccmdConf = getConfig(true);
			JSONObject ret= new JSONObject();
			int error = 0;
		    String msg = "Error: cannot read file " + rcs.getRCCMD_CFG() + ".";
			try {
				// getConfig returns null when reading throws, and an empty object means nothing
				// was read; both are reported as a read failure.
				if( null == rccmdConf || 0 >= rccmdConf.length()  ){
					ret.put( "readRCCMDfile", "failure" );
					ret.put( "msg", msg );
					error =  1;
				}else if(rccmdConf.has("reply") && 0 == rccmdConf.getString("reply").compareTo("error") ){
					ret = rccmdConf;
					error =  1;
				}else{
					ret.put( "readRCCMDfile", "success" );
					ret.put( "rccmd_cfg", rccmdConf );
					// findCredsForHosts returns null when no host has a credentials file, and
					// org.json's put with a null value removes the key, so "hostsWithCreds" is
					// then absent.
					ret.put( "hostsWithCreds", findCredsForHosts(rccmdConf) );
				}
				
				// toString(3) pretty-prints with an indent of three spaces. On the error path the
				// JSON text is still sent, but as text/html with status 500.
				if (0 != error)
					errorResponse ( ret.toString(3), resp );
				else
					handleResponse(ret.toString(3), resp);
			
			} catch (Exception e) {
				e.printStackTrace();
				msg = "RccmdCfgJdonHandler: getConf: caught Exception[" +e.getMessage() +"]!";
				Helper.printlnDebug(msg, 9);
				errorResponse(msg, resp);	
			}
			
			return null;
		}
	};
	
	/**
	 * Action putConf: stores the JSON given in parameter JSONConfig as RCCMD config
	 * 		    parameter 	- JSONConfig
	 * 		    return  	- JSONObject with up to date RCCMD config - reread after putConf
	 */
	private AActionListener putConf = new AActionListener("putConf"){
		@Override
		public String handleAction(HttpServletRequest req,HttpServletResponse resp){
			
			// Uses the cached reader only to confirm that the current configuration can be read
			// before anything is written.
			JSONObject rccmdConf = getConfig();
			JSONObject ret= new JSONObject();
			int errorCount = 0;

			String configJSon = req.getParameter("JSONConfig");
			Helper.printDebug ("RccmdCfgJsonHandler: received json:     " +configJSon+ " \n", 9);

			String errMsg = "RccmdCfgJsonHandler: something went wrong saving JSONObject!!\n";
			
			JSONObject configObj = new JSONObject();
			try{
				if( null == rccmdConf || 0 >= rccmdConf.length()  ){
					ret.put( "readRCCMDfile", "failure" );
					ret.put( "msg", errMsg);
					errorCount =  1;
				}
				if (0 == errorCount){
					// A malformed JSONConfig throws here and ends in the catch block, which sends
					// the generic JSON error.
					configObj = new JSONObject( configJSon );
				
					// Uses a fresh reader so the write goes through a reader/writer built from the
					// current file.
					GxIniConfReadWriter conf =  getConfReader(true);
					if (null != conf && conf.putJSONRCCMDConf(configObj) ){
						// Reloads the settings and rereads the file, so the reply shows what was
						// actually stored rather than echoing the request.
						rcs.readSettings( null );
						JSONObject repl = getConfig(true);
						handleResponse(repl.toString(), resp);   //repl.toString() ---> JSON [repl] as String
					}
					else
						handleErrorResponse(resp, errMsg );				

				}else{
					// Reached only when errorCount is non-zero, so the error response is what is
					// sent.
					if (0 != errorCount)
						errorResponse ( ret.toString(3), resp );
					else
						handleResponse(ret.toString(3), resp);
				}						
			}catch(Exception e){					
				handleErrorResponse(resp, errMsg );
			}			
			return null;
		}
	};
	
	/**
	 * Action putBlatConf: stores the JSON given in parameter JSONConfig as blat config
	 *  	- parameter "JSONConfig" 
	 *  	- return  the received JSONObject on success, otherwise {"reply": "error","msg": ...}
	 */
	private AActionListener putBlatConf = new AActionListener("putBlatConf"){
		@Override
		public String handleAction(HttpServletRequest req,HttpServletResponse resp){
			
			// Uses the cached reader/writer if one exists and builds one only on the first call.
			GxIniConfReadWriter conf =  getConfReader();	
			String configJSon = req.getParameter("JSONConfig");
			Helper.printDebug ("RccmdCfgJsonHandler: received json:     " +configJSon+ " \n", 9);

			String errMsg = "RccmdCfgJsonHandler: something went wrong saving JSONObject(putBlatConf)!\n";
			
			JSONObject configObj = new JSONObject();	
			if( null == conf){
				handleErrorResponse( resp, errMsg );
				return null;
			}
			try {
				configObj = new JSONObject( configJSon );			
				if (!conf.putJSONBlatConf( configObj ) ) {	
					handleErrorResponse( resp, errMsg );				
					return null;
				}
				// On success the parsed request object is echoed without rereading the file.
				// Content type and status 200 were already set by handleRequest.
				resp.getWriter().println( configObj );
			}catch( JSONException e2){
				handleErrorResponse( resp, errMsg );
			} catch (IOException e) {
				e.printStackTrace();
				handleErrorResponse( resp, errMsg );
			} 				
			return null;
		}
	};	
	//*****************************************************************end of actionListeners***************************
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)  {
		try {
			handleRequest(req, resp);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ServletException e) {
			e.printStackTrace();
		}				
	}
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)  {
		try {
			handleRequest(req, resp);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ServletException e) {
			e.printStackTrace();
		}				
	}
	
	private void handleRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException{

		// Builds a separate reader/writer for every request only to test isInitialized. The cache
		// in crw is not touched here.
		String confPath =	rcs.getRCCMD_DEFAULT_CFG();
		GxIniConfReadWriter conf = new GxIniConfReadWriter(rcs.getRCCMD_CFG(), confPath, rcs.getRCCMD_PATH() );
	    String msg = "Error: cannot read file " + rcs.getRCCMD_CFG() + ".";		

		// Defaults for the dispatched action. respond overrides both for every reply sent through
		// it.
		resp.setContentType( "application/json" );
		resp.setStatus(HttpServletResponse.SC_OK);
		if ( !conf.isInitialized() ){
			handleErrorResponse(resp, msg );
			return ;
		}
		
		// get parameter action and relay to valid actions for handling...
		String action = req.getParameter("action");
		// A request without "action" gets a plain-text 500 before any listener runs.
		if (null == action){
			msg = "RccmdCfgJsonHandler: Error: missing parameter 'Action'.";
			errorResponse(msg,resp);
			return;			
		}
		IActionListener aListener = validActions.get(action); 
		if ( null == aListener ){
			// The unknown action name is echoed back, escaped because errorResponse sends
			// text/html.
			msg = "RccmdCfgJsonHandler: Error: Action ["+escapeHtml(action)+"] Unknown.";
			errorResponse(msg,resp);
			return;
		}
		aListener.handleAction( req, resp );

	} 
	
	/**
	 * escapes HTML special characters, as error responses are sent as text/html
	 */
	private static String escapeHtml(String s){
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	
	/**
	 * Writes the body before setting the status. A failed write is only printed, and the status is
	 * still set afterwards.
	 */
	private void respond(String content, HttpServletResponse response, String contentType, int status){
	        response.setContentType(contentType);
	        try {
				response.getWriter().print(content);
			} catch (Exception e) {
				e.printStackTrace();
			}
	        response.setStatus(status);
	}
	
	/**
	 * a successful HTTP response with 'content'
	 * @param content
	 * @param response
	 */
  	private void handleResponse(String content, HttpServletResponse response) {
  		
  		respond( content, response, "application/json", HttpServletResponse.SC_OK );
  	}
  	
  	/**
	 * an error HTTP response with String 'msg'
	 * @param msg
	 * @param response
	 */
	private void errorResponse(String msg, HttpServletResponse response){
		respond(msg, response, "text/html;charset=utf-8", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	}
	
	/**
	 *  a uniformed JSON Objct as return in any case
	 * @param response
	 * @param msg
	 */
	private void handleErrorResponse(HttpServletResponse response, String msg  ){	
		
		// Produces {"reply":"error","msg":msg} with status 500. If building the JSON fails, it
		// falls back to the text/html errorResponse.
		JSONObject ret = new  JSONObject();			
		try {
			ret.put("reply","error");
			ret.put("msg",msg);
			respond( ret.toString(), response, "application/json", HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
			Helper.printlnDebug(msg, 2);
		} catch (JSONException e) {
			e.printStackTrace();
			errorResponse(msg, response);
		}
	}
  	
  	private GxIniConfReadWriter getConfReader(boolean reload){  		
  		// Without reload, a cached reader/writer is returned as is. With reload, or when nothing
  		// is cached, a new one is built.
  		if (null != crw && !reload)
  			return crw;
  		GxIniConfReadWriter l_crw = null;
  		String confPath =	rcs.getRCCMD_DEFAULT_CFG();
  		
  		String errMsg = "RccmdCfgJsonHandler: Error cannot create GxIniConfReader object.\n";
		try {
			l_crw = new GxIniConfReadWriter(rcs.getRCCMD_CFG(), confPath, rcs.getRCCMD_PATH() );
			// On failure null is returned and the previous crw stays cached. For example, a reload
			// that fails still leaves the old reader for later calls without reload.
			if (!l_crw.isInitialized()){
				Helper.printDebug(errMsg, 2);
				return null;
			}
			crw = l_crw;
		} catch (Exception e2) {				
			Helper.printlnDebug(errMsg, 2);
			e2.printStackTrace();		
			return null;
		} 
		return crw;
  		
  	}
  	private GxIniConfReadWriter getConfReader(){
  		return getConfReader(false);

  	}
  	/**
  	 * Returns an error object when no reader/writer is available, null when reading throws, and
  	 * otherwise the reader's JSON.
  	 */
  	private JSONObject getConfig(boolean reload){
  		
  		GxIniConfReadWriter crw = getConfReader(reload);
		JSONObject rccmdConf = null;
		
		try {
			String msg = "Error: cannot read file " + rcs.getRCCMD_CFG() + ".";

			if (null == crw){
				rccmdConf = new JSONObject();
				rccmdConf.put("reply","error");
				rccmdConf.put("msg", msg);
				return rccmdConf;
			}

			rccmdConf = crw.getRCCMDConfAsJSON();
			
		} catch (Exception e) {

			e.printStackTrace();
			return null;
		}
		return rccmdConf;
  	}
  	
  	private JSONObject getConfig(){  	
  		return getConfig(false);
  	}
  	
	/**
	 * @return the shutdown hosts which have a credentials file, or null if there are none
	 */
	private  JSONArray findCredsForHosts(JSONObject json) throws JSONException{
	   	
		// Without a "shutdownHosts" entry there is nothing to check and the caller gets null.
		if (null == json || !json.has("shutdownHosts"))
			return null;
		
	   	// "shutdownHosts" is one space-separated string. For example, "a|x b" yields the entries
	   	// "a|x" and "b".
	   	String [] hosts = json.getString("shutdownHosts").split(" ");
	   	JSONArray ret = new JSONArray(); 	
	    for (String host:hosts){
	    	// Only the part before the first "|" is the host name, so "a|x" becomes "a".
	    	host = host.split("\\|")[0];
	        File fCreds = Helper.getCredsFile(host);
	    	if ( fCreds.exists())
	    		ret.put(host);    		
	    }
	   	// An empty result becomes null, so callers test for null rather than for length zero.
	   	return( 0 < ret.length() ? ret : null ) ;
	}
}
