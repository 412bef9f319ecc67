package com.adventnet.servicedesk.tools;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.ServletException;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;

/**
 * Wraps every request in MSPHttpRequestWrapper, so that the application sees its path without an account's
 * login URL segment, and passes it on.
 */
public class LoginCookiesValveBase extends ValveBase {

    static Logger logger = Logger.getLogger(LoginCookiesValveBase.class.getName());

    @Override
    public void invoke(Request request, Response response) throws IOException, ServletException {
        request.setRequest(new MSPHttpRequestWrapper(request.getRequest()));
        getNext().invoke(request, response);
    }
}
