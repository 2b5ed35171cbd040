/*
 * Builds and runs an embedded Jetty server. handleCMDParams turns key=value arguments into a
 * parameter map. The constructor calls setConfig to load the settings and pick the realm file, and
 * startServer then creates the login service, one HTTP or HTTPS connector, form-login constraints
 * and the servlet mappings before starting. startServer blocks, polling stopserver once a second
 * (or only waiting four seconds in test mode); if restartServer is set when it ends, it reloads
 * the configuration and calls itself again.
 */
package com.gx;

import com.gx.utils.Helper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.authentication.FormAuthenticator;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * This runs the server
 */
public class Run {
	
    /**
     * Created in setupServer. It must exist before configureAccess and setupHandlers, which hand
     * it to the security handler and the servlets.
     */
    private HashLoginService loginService = null;
    /**
     * Absolute path of the realm properties file, set by setConfig and read when a
     * HashLoginService is built.
     */
    private String realm = null;
    private File fRealm=null;
	private RCCMDConfiguratorSettings rcs=null;
	/**
	 * When true, startServer waits only four seconds instead of polling until stopped.
	 */
	private boolean runTest = false;
	/**
	 * Checked only after the server loop ends; when true, startServer reloads the configuration
	 * and runs again.
	 */
	private boolean restartServer = false;
	/**
	 * Polled by the startServer loop while setStopserver may be called from another thread, hence
	 * volatile.
	 */
	private volatile boolean stopserver = false;
	/**
	 * Base HTTP settings shared by both connectors; the HTTPS connector works on a copy.
	 */
	private HttpConfiguration defaultHttpConfig = new HttpConfiguration();
	private Helper help ;
	/**
	 * Null until setupHandlers runs, so getLoadServlet returns null before the server has been set
	 * up.
	 */
	private LoadServlet loadServlet = null;
	
	public Run(Map<String, String> parameters ) {
		
		// Must run first, because the secure port below comes from the settings that setConfig
		// loads.
		setConfig(parameters);
	    defaultHttpConfig.setSecureScheme("https");
	    defaultHttpConfig.setSecurePort(rcs.getHTTPS_PORT());
	    // Output buffer of 32 KiB and request and response headers of at most 8 KiB each.
	    defaultHttpConfig.setOutputBufferSize(32768);
	    defaultHttpConfig.setRequestHeaderSize(8192);
	    defaultHttpConfig.setResponseHeaderSize(8192);
	    defaultHttpConfig.setSendServerVersion(true);
	    defaultHttpConfig.setSendDateHeader(false);
}
    
	protected LoadServlet getLoadServlet() {
		return loadServlet;
	}

    public Helper getHelper(){
    	return help;
    }
	
	public RCCMDConfiguratorSettings getRcs() {
		return rcs;
	}

	public void setRcs(RCCMDConfiguratorSettings rcs) {
		this.rcs = rcs;
	}

	public boolean isStopserver() {
		return stopserver;
	}

	public void setStopserver(boolean stopserver) {
		this.stopserver = stopserver;
	}

	public boolean isRestartServer() {
		return restartServer;
	}

	public void setRestartServer(boolean restartServer) {
		this.restartServer = restartServer;
	}

	private void setConfig(Map<String, String> parameters){
		
		System.out.println("setConfig: called!");

		//*** handle main configfile: rccmd.cfg ***************************************************************************************
		File f = null; 
		String key = "config";
		String ret = parameters.get(key);
		String configFile = null;
		// A missing, empty or unreadable config file leaves configFile null, so the settings fall
		// back to their defaults.
		if (!parameters.containsKey(key) || null == ret  || 0 >= ret.length()){
			System.out.println("NO configfile in parameters given, using defaults!");
		}
		else{
			
			f = new File(ret);
			
			if ( !f.exists()  || !f.isFile() || !f.canRead() ){		
				System.out.println("WARNING: cannot read file " +f.getAbsolutePath() + ", using default Values!");
			}
			else{
				System.out.println("using configfile=" + f.getAbsolutePath());
				configFile = f.getAbsolutePath();
			}
		}		
		rcs= new RCCMDConfiguratorSettings(configFile);
		// Gives the static Helper the same settings instance that this server uses.
		Helper.setRcs(rcs);
		

		//*** handle realm config file ***************************************************************************************
		key = "realm";
		ret = parameters.get(key);

		// A non-empty "realm" parameter takes precedence over the realm path in the settings.
		if (parameters.containsKey(key) && null != ret  && 0 < ret.length()){
			f = new File(ret);
		}
		else if( null != rcs )
			f = new File(rcs.getREALM());
				
		// A missing realm file is only logged; startup continues with that path.
		if( null == f || !f.exists() ){
			Helper.printlnDebug("cannot find realm properties["+f+"]", 1);
			Helper.printlnBootLog("cannot find realm properties["+f+"]");
		}
		else{
			Helper.printlnDebug("using realm["+f.getAbsolutePath()+"]", 2);
			Helper.printlnBootLog("using realm["+f.getAbsolutePath()+"]");
		}
		realm = f.getAbsolutePath(); 
		fRealm = f;
		
		key = "test";
		ret = parameters.get(key);
		if (!parameters.containsKey(key) || 0 >= ret.length()){	
		}
		else{
			// Boolean.parseBoolean treats only "true", in any case, as true; any other value
			// leaves runTest false.
			runTest= Boolean.parseBoolean(ret);
		}		
	}
	
	/**
	 * Constructs a single {@link ConstraintMapping} with a {@link Constraint} and a pathSpec.
	 * @param pathSpec - the pathSpec for the {@link ConstraintMapping}
	 * @param constraint - the {@link Constraint} for the cosntraintMapping
	 * @return the ConstraintMapping
	 */
	private ConstraintMapping getConstraintMapping (String pathSpec, Constraint constraint ){

		ConstraintMapping cm ;
		cm = new ConstraintMapping();
		cm.setConstraint(constraint);
		cm.setPathSpec(pathSpec);
		return cm;
	}
	
	/**
	 * @param ch - the ContraintSecurityHandler to configure
	 * @return true on success 
	 */
	private boolean configureAccess( ConstraintSecurityHandler ch ){

		if (null == ch)
			return false;
		
		// Default rule: every path needs an authenticated user in role "admin".
		Constraint constraint ;
		constraint = new Constraint();
		constraint.setName("FORM");
		constraint.setRoles(new String[]{"admin"});
		constraint.setAuthenticate(true);

		ch.addConstraintMapping( getConstraintMapping("/*", constraint ) );

		// access without authentication for static files and the open servlet
		Constraint c ;
		c = new Constraint();
		c.setName("No constriction");
		c.setAuthenticate(false);
		
		ch.addConstraintMapping( getConstraintMapping("/menu.ssi", c ) );
		ch.addConstraintMapping( getConstraintMapping("/script/*", c ) );
		ch.addConstraintMapping( getConstraintMapping("/img/*", c ) );
		ch.addConstraintMapping( getConstraintMapping("/open/*", c ) );

		// Unauthenticated requests are sent to /login.htm; failed logins go to
		// /login.htm?login=failed. False asks for a redirect rather than a forward.
		ch.setAuthenticator( new FormAuthenticator("/login.htm","/login.htm?login=failed",false) );
		ch.setLoginService(loginService);		

		return true;
	}//configureAccess
	
	/**
	 * @param ch - the ContraintSecurityHandler to configure
	 * @return a HandlerList with the context holding all added Servlets
	 * @throws IOException
	 */
	private HandlerList setupHandlers( ConstraintSecurityHandler ch  ) throws IOException{
		
        // Reads getRcs in its constructor, so setConfig must already have run.
        RccmdCfgJsonHandler rConfJsH = new RccmdCfgJsonHandler(this);
        AdmCfgHandler aCfgH= new AdmCfgHandler( loginService, fRealm );
        UserCfgHandler userConfH= new UserCfgHandler( loginService, fRealm );
        userConfH.setAdmCfgHandler( aCfgH );
 		CommandHandler cmdH= new CommandHandler(loginService, fRealm, this);
	
		ServletContextHandler context;
		 		
 		loadServlet = new LoadServlet(this);

		// Sessions keep the form-login state between requests; security enables the constraint
		// handler.
		context = new ServletContextHandler(ServletContextHandler.SESSIONS | ServletContextHandler.SECURITY);

		context.setWelcomeFiles(new String[]{rcs.getWEBSITE_WELCOME()});

		String[] welcomeFiles = context.getWelcomeFiles();
		Helper.printlnDebug( "Using welcome files:" );
		for(int i = 0; i < welcomeFiles.length; i++){
			Helper.printlnDebug( welcomeFiles[i] );
		}

		context.setSecurityHandler(ch);
		// Form bodies up to 1,000,000 bytes are accepted, leaving room for large configuration
		// posts.
		context.setMaxFormContentSize(1000000);
	    context.setContextPath("/");
	    context.setResourceBase( rcs.getWEBSITE_ROOT() );

	    ServletHandler sh=context.getServletHandler();

	    sh.addServletWithMapping(new ServletHolder(loadServlet),"/closed/load");
	    // The same handler instance serves both paths through two holders, so both URLs share its
	    // cached reader/writer.
	    sh.addServletWithMapping(new ServletHolder(rConfJsH),"/closed/rccmd.cfg/json");
	    sh.addServletWithMapping(new ServletHolder(rConfJsH),"/closed/rccmd.cfg/upload");
	    sh.addServletWithMapping(new ServletHolder(userConfH),"/closed/userConfig/config");
	    sh.addServletWithMapping(new ServletHolder(aCfgH),"/closed/userConfig/setPwd");
	    sh.addServletWithMapping(new ServletHolder(cmdH),"/closed/cmd");
	    sh.addServletWithMapping(new ServletHolder( new OpenCmdServlet( fRealm,this ) ),"/open/cmd");

		// Any path not matched by a servlet above is served as a static file from the website
		// root.
		ServletHolder fileServletHolder = context.addServlet(DefaultServlet.class, "/*");
	        fileServletHolder.setInitParameter("useFileMappedBuffer", "false");
	        fileServletHolder.setInitParameter("cacheControl", "max-age=0, public");
	        // Directory listings are off, and max-age=0 makes browsers revalidate every file.
	        fileServletHolder.setInitParameter("dirAllowed", "false");
	        fileServletHolder.setInitParameter("pathInfoOnly","true");

	    ch.setHandler( sh );
		
		HandlerList handlers = new HandlerList();		
		handlers.setHandlers(new Handler[] {context});
		return handlers;
		
	}//setupHandlers
	
	/**
	 * @return a Jetty connector for HTTP
	 */
	private ServerConnector getConnector( Server server){

		ServerConnector connector = new ServerConnector(server, 
														new HttpConnectionFactory( defaultHttpConfig)			);	
		connector.setPort( rcs.getHTTP_PORT() );
		// Idle connections are closed after 30,000 ms.
		connector.setIdleTimeout(30000);
		Helper.printlnDebug("Run.getConnector: set Port to: "+rcs.getHTTP_PORT(), 1);
		return connector;
	}//getConnector   
	
	/**
	 * @param serv
	 * @param keystorePass
	 * @param keyManagerPass
	 * @return a Jetty connector for HTTPS
	 */
	private ServerConnector getSslConnector( Server serv, String keystorePass, String keyManagerPass){
		
	    // The keystore also serves as the truststore, with the same password.
	    SslContextFactory sslContextFactory = new SslContextFactory();
	    sslContextFactory.setKeyStorePath(rcs.getKEYSTORE() );
	    sslContextFactory.setKeyStorePassword(rcs.getKEYSTORE_KEY() );
	    sslContextFactory.setKeyManagerPassword(rcs.getKEYMANAGER_KEY() );
	    sslContextFactory.setTrustStorePath(rcs.getKEYSTORE() );
	    sslContextFactory.setTrustStorePassword(rcs.getKEYSTORE_KEY() );

	    sslContextFactory.setExcludeCipherSuites(
	            "SSL_RSA_WITH_DES_CBC_SHA",
	            "SSL_DHE_RSA_WITH_DES_CBC_SHA",
	            "SSL_DHE_DSS_WITH_DES_CBC_SHA",
	            "SSL_RSA_EXPORT_WITH_RC4_40_MD5",
	            "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA",
	            "SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA",
	            "SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA");

	    // A copy of the shared configuration; SecureRequestCustomizer marks requests on this
	    // connector as secure.
	    HttpConfiguration https_config = new HttpConfiguration(defaultHttpConfig);
	    https_config.addCustomizer(new SecureRequestCustomizer());
	    
	    // TLS is unwrapped first, then the decrypted bytes are handled as HTTP/1.1.
	    ServerConnector connector = new ServerConnector(serv,
	                new SslConnectionFactory(sslContextFactory,"http/1.1"),
	                new HttpConnectionFactory(https_config));

	    connector.setPort(rcs.getHTTPS_PORT() );
	    Helper.printlnDebug("RCCMDConfigurator.SslSelectChannelConnector: set Port to: "+rcs.getHTTPS_PORT(), 1);
	    return connector;
	}
	
	/**
	 * adds a HTTP or HTTPS connector, depending on the configured access protocol
	 * @param serv on which to add the connector
	 */
	private void addConnectors( Server serv ){
		
		// Only "http", compared without case, gives a plain connector; any other value gives
		// HTTPS.
		if( rcs.getACCESS_PROTOCOL().equalsIgnoreCase("http") )
			serv.addConnector( getConnector(serv) );
		else{	
			serv.addConnector( getSslConnector( serv, rcs.getKEYSTORE_KEY(), rcs.getKEYMANAGER_KEY() ) );

		}
	}
	
	/**
	 * @return
	 * @throws IOException
	 */
	private HashLoginService getLoginService() throws IOException{
		
		Helper.printlnDebug("realmpath=["+realm+"]", 9);
		HashLoginService s =  null;
		// HashLoginService reads user names, passwords and roles from the realm properties file.
		s= new HashLoginService("RCCMD Config",realm);
		Helper.printlnDebug("getLoginService: read config: "+s.getConfig(), 9);
		return s;
	}
	
	/**
	 * Sets up the server.
	 * @param serv the server to set up
	 * @throws IOException
	 */
	private  void setupServer( Server serv ) throws IOException{
		
        // Must come first: configureAccess and setupHandlers both read the loginService field.
        loginService = getLoginService();
	    addConnectors( serv );
		
	    ConstraintSecurityHandler ch=new ConstraintSecurityHandler();
	    
		if( !configureAccess( ch)  ) {
			System.err.println( "Run: configureAccess failed!" );
			return;
		}

		serv.setHandler( setupHandlers( ch ) );


	}

	public void startServer(Map<String, String> parameters){

	    Server server = new Server(); 
	    // Cleared on every start so that a restart does not stop at once on a flag left over from
	    // the last run.
	    stopserver = false;
		try {
			setupServer( server );
			server.start();
			Helper.printlnBootLog("RCCMDConfigurator started successfully. For more runtime info consult: " + rcs.getLogFile());
			System.out.println("Server running...");
			Helper.closeBootLog();
			if (runTest)
			{
				// Test mode only waits four seconds and then goes on to the restart check and
				// closeDebug.
				Thread.sleep(4000);
			}
			else
				while (server.isRunning()){
			        Thread.sleep(1000);
			        if (this.stopserver){
				        System.out.println("Server stopping...");
				        Helper.printlnDebug("Server stopping...", 9 );
				        System.out.flush();
			        	server.stop();
				        System.out.println("Server stopped...");
				        Helper.printlnDebug("Server stopped...", 9 );
			        }
			    }	

		} catch ( Exception e ) {
			e.printStackTrace();
		}
		
		// The flag is cleared before recursing, so one request restarts the server once. Each
		// restart adds a nested startServer call on the stack.
		if (this.restartServer){
			this.restartServer = false;
			this.loginService= new HashLoginService("RCCMD Config",realm);
			// Rereads the parameters so a changed config or realm file takes effect on restart.
			setConfig(parameters);
			System.out.println("restarting Server...");
			Helper.printlnDebug("restarting Server...", 9 );
			
			startServer(parameters);
		}
		Helper.printlnDebug("Server and program terminated.");
		Helper.closeDebug();
	}

	/** 
	 * @param args - the parameters handed over by commandline
	 * @param parameters - commandline arguments with key-value in Map<String, String>
	 */
	public static void handleCMDParams( String [] args, Map<String, String> parameters ){

		Map<String, String> argMap = new HashMap<String, String>();
		for (int i = 0; i < args.length; i++) {
            // The limit of 2 keeps further "=" in the value: "config=a=b" gives key "config" and
            // value "a=b". Arguments without "=" are skipped.
            String [] tmp = args[i].split("=", 2 );
            if( 2 > tmp.length  ){
            	continue;
            }
            argMap.put( tmp[0], tmp[1] );        	
            
        }
		
		String key = "config";
		String ret = argMap.get(key);
		// Preset to null and replaced only by the absolute path of an existing, readable file, so
		// the map always has this key.
		parameters.put(key, null);
		if (!argMap.containsKey(key) || 0 >= ret.length()){
		}
		else{
			
			File f = new File(ret);
			
			if ( !f.exists()  || !f.isFile() || !f.canRead() ){			
			}
			else{
				parameters.put( key, f.getAbsolutePath());
			}
		}

		key = "realm";
		ret = argMap.get(key);
		parameters.put(key, null);
		// An absent or empty realm value is stored as null, and setConfig then uses the realm path
		// from the settings.
		if (!argMap.containsKey(key) || null == ret || 0 >= ret.length()){
			parameters.put( key, null );
		}
		else{
			parameters.put( key, ret );
		}
		
		key = "test";
		ret = argMap.get(key);
		// "test" is copied only when non-empty; otherwise the key stays absent from the map.
		if (!argMap.containsKey(key) || 0 >= ret.length()){
		}
		else{			
			parameters.put( key,ret );
		}

	}
}
