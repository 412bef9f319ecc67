// Stand-in for the API framework's error (see README: stubs/).
package com.manageengine.sdpod.v3api;

public class SDPAPIException extends Exception {

    public SDPAPIException(int statusCode) {
        super("API error " + statusCode);
    }
}
