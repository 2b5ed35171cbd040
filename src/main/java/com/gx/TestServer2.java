package com.gx;

import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.SecurityHandler;
import org.eclipse.jetty.security.authentication.FormAuthenticator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHandler;

/** A simple embedded Jetty server with a form authenticator
 */
public class TestServer2
{
    public static void main(String[] args) throws Exception
    {
        // 1) Create a Jetty server on port 8086
        Server server = new Server(8086);
        
        server.addBean(new HashLoginService());
        // 2) Create a ServletContextHandler with contextPath.
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        server.setHandler(context);

        server.dumpStdErr();
        
        // Protect Servlets with a form authenticator
        SecurityHandler security=new ConstraintSecurityHandler();
        security.setAuthenticator( new FormAuthenticator() );

        ServletHandler servlets = context.getServletHandler();
        context.setHandler(security);
        security.setHandler(servlets);
        
        server.start();
        // 6) Dump the server state (Jetty Specific)
        server.dumpStdErr();
        
        // 7) wait the embedded server is stopped.
        server.join();
    }
}
