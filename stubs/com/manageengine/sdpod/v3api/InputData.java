// Stand-in for the API framework's request body (see README: stubs/).
package com.manageengine.sdpod.v3api;

import org.json.JSONObject;

public class InputData {
    private final JSONObject inputJSON;

    public InputData(JSONObject inputJSON) {
        this.inputJSON = inputJSON;
    }

    public JSONObject getInputJSON() {
        return inputJSON;
    }
}
