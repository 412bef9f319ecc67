// Stand-in for the API framework's request (see README: stubs/).
package com.manageengine.sdpod.v3api;

public class APIRequest {
    public Entity entity;
    public InputData inputData;
    public Long userId;

    /** The entity the request is addressed to, such as "account". */
    public static class Entity {
        private final String name;

        public Entity(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
