package com.adventnet.servicedesk;

import com.adventnet.persistence.Persistence;
import com.adventnet.servicedesk.tools.LoginCookiesValveBase;

import java.io.File;
import java.nio.file.Files;

import org.apache.catalina.Context;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.Tomcat;

/**
 * Starts the back end: opens the database (setting backend.db.url), then serves the docBase (backend.docbase) on
 * the port (backend.port) through embedded Tomcat, with the login URL valve in front.
 */
public class Main {

    public static void main(String[] args) throws Exception {
        start(Integer.getInteger("backend.port", 8080), System.getProperty("backend.docbase", "src/main/webapp")).getServer().await();
    }

    public static Tomcat start(int port, String docBase) throws Exception {
        Persistence.getInstance();
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
        tomcat.setPort(port);
        tomcat.getConnector();
        // The root context, because the valve reads the first path segment as the login URL.
        Context context = tomcat.addContext("", new File(docBase).getAbsolutePath());
        Tomcat.addServlet(context, "default", new DefaultServlet());
        context.addServletMappingDecoded("/", "default");
        tomcat.getHost().getPipeline().addValve(new LoginCookiesValveBase());
        tomcat.start();
        return tomcat;
    }
}
