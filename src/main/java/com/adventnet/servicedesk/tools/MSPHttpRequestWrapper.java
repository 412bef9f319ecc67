/*
 * Wraps a servlet request so that getRequestURI and getServletPath return the path without a
 * leading segment that the account utility resolves to an account as a login URL; other request
 * methods pass through to the wrapped request.
 */
package com.adventnet.servicedesk.tools;

import com.adventnet.servicedesk.utils.MSPFactory;

import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

class MSPHttpRequestWrapper extends HttpServletRequestWrapper {
    private String uri = null;

    public MSPHttpRequestWrapper(HttpServletRequest request) {
        super(request);
    }

  @Override
	public String getRequestURI() {
	return trimmedURI(super.getRequestURI());
  }
  @Override
	public String getServletPath() {
	return trimmedURI(super.getServletPath());
  }
    // Strips a leading account login URL segment from the path, if one is present.
    private  String trimmedURI(String path){
    	try{
    		LoginCookiesValveBase.logger.log(Level.FINE, "URL 123123: {0}" , path);
    		// A leading slash makes segments[0] empty, so "/acme/login.do" yields segments[1]
    		// "acme".
    		String[] segments = path.split("/");
    		if(segments.length>1) {
	    		Object account = MSPFactory.getAccountUtil().getAccountForLoginUrl(segments[1]);
	    		if(account != null) {
	    			// "/acme/login.do" becomes "/login.do", while a bare "/acme" becomes "/".
	    			if(path.indexOf("/", 1) != -1) {
	    				path = path.substring(path.indexOf("/", 1));
	    			}else {
	    				path = "/";
	    			}
		    		LoginCookiesValveBase.logger.log(Level.FINE, "Trimmed servletname: {0}" , path);
	    		}
    		}
    	}catch(Exception e) {
    		// On any exception, including a null path, the path is returned as it stood.
    		e.printStackTrace();
    	}
    	
    	return path;
    }
}
