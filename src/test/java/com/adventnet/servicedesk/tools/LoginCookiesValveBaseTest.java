/*
 * Starts an embedded Tomcat over a temporary folder holding x.html, then checks by status code
 * that a path prefixed with the account's login URL reaches the file just as the bare path does,
 * while an unknown or doubled prefix gets 404.
 */
package com.adventnet.servicedesk.tools;

import static com.adventnet.mspdesk.util.AccountMergeExample.add;
import static org.junit.Assert.assertEquals;

import com.adventnet.servicedesk.Main;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.catalina.startup.Tomcat;
import org.junit.Test;

public class LoginCookiesValveBaseTest {

    private static int status(int port, String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        return connection.getResponseCode();
    }

    @Test
    public void applicationSeesPathsWithoutTheAccountsLoginUrl() throws Exception {
        Long account = add("SDOrganization", "NAME", "Acme").getLong("ORG_ID");
        add("AccountDefinition", "ORG_ID", account, "LOGINURL", "acme");
        Path docBase = Files.createTempDirectory("docbase");
        Files.writeString(docBase.resolve("x.html"), "x");
        // Port 0 lets the operating system pick a free port, which the connector reports once the
        // server is running.
        Tomcat tomcat = Main.start(0, docBase.toString());
        try {
            int port = tomcat.getConnector().getLocalPort();
            for (int i = 0; i < 3; i++) {
                assertEquals(200, status(port, "/acme/x.html"));
            }
            assertEquals(200, status(port, "/x.html"));
            assertEquals(404, status(port, "/other/x.html"));
            // This test expects 404 here: once one prefix is removed, /acme/x.html is left, and
            // the docBase holds no such path.
            assertEquals(404, status(port, "/acme/acme/x.html"));
        } finally {
            tomcat.stop();
            tomcat.destroy();
        }
    }
}
