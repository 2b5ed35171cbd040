/*
 * Contract for a handler that takes an HTTP request and response, returns a string, and exposes an
 * action value through a setter and getter.
 */
package com.gx.utils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface IActionListener {
	String handleAction(HttpServletRequest request, HttpServletResponse response);
	public void setAction(String action);
	public String getAction();
}
