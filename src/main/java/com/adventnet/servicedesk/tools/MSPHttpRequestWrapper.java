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
	String servletName = super.getRequestURI();
	return trimmedURI(servletName);
  }
  @Override
	public String getServletPath() {
	String servletName = super.getServletPath();
	return trimmedURI(servletName);
  }
    // Strips a leading account login URL segment from the path, if one is present.
    private  String trimmedURI(String servletName){
    	// Any exception, including one from a null path, returns the path unchanged.
    	try{
    		LoginCookiesValveBase.logger.log(Level.FINE, "URL 123123: {0}" , servletName);
    		// A leading slash leaves element 0 empty, so element 1 is the first segment:
    		// "/acme/home.do" splits to ["", "acme", "home.do"].
    		String[] servletn = servletName.split("/");
    		if(servletn.length>1) {
	    		Object account = MSPFactory.getAccountUtil().getAccountForLoginUrl(servletn[1]);
	    		if(account != null) {
	    			// Keeps everything from the second slash on, so "/acme/home.do" becomes
	    			// "/home.do"; a bare "/acme" becomes "/".
	    			if(servletName.indexOf("/", 1) != -1) {
	    				servletName = servletName.substring(servletName.indexOf("/", 1));
	    			}else {
	    				servletName = "/";
	    			}
		    		LoginCookiesValveBase.logger.log(Level.FINE, "Trimmed servletname: {0}" , servletName);
	    		}
    		}
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    	
    	return servletName;
    }
}
