/*
 * Wraps one servlet handler in a Jetty context with its own context path, resource base and the
 * creating thread's class loader.
 */
package com.gx;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.handler.ContextHandler;

public class OneContextHandler extends ContextHandler {
	public OneContextHandler(String sContextPath, String sResourceBase, Handler servletHandler) {
		this.setContextPath(sContextPath);
		this.setResourceBase(sResourceBase);
		this.setClassLoader(Thread.currentThread().getContextClassLoader());
		this.setHandler(servletHandler);
	}
}
