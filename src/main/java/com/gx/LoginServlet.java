/*
 * Answers GET and POST alike with a fixed "hello World" page: each handler calls handleRequest,
 * which passes the text through handleResponse to respond, where the content type, body and status
 * are set.
 */
package com.gx;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LoginServlet extends HttpServlet
{
    private static final long serialVersionUID = -1071022569324515858L;

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
    {
        handleRequest(" Post ", request, response);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
    {
        handleRequest(" Get ", request, response);
    }

    private void handleRequest(String requestString,
            HttpServletRequest request, HttpServletResponse response)
    {
        String responseString = "hello World";
        // The reply text never depends on the request.
        handleResponse(responseString, response, request);

    }

    private void handleResponse(String responseString,
            HttpServletResponse response, HttpServletRequest request)
    {
        // Every reply is UTF-8 HTML with status 200.
        respond(responseString, response, request,
                "text/html;charset=utf-8", HttpServletResponse.SC_OK);
    }

    private void respond(String responseString,
            HttpServletResponse response, HttpServletRequest request,
            String contentType, int responseCode)
    {
        response.setContentType(contentType);
        try
        {
            // If getting or writing to the writer throws, the stack trace is printed and the
            // status is still set.
            response.getWriter().print(responseString);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        response.setStatus(responseCode);

    }
}
