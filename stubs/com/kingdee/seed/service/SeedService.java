// Stand-in for the host platform's model-gateway session service: each call opens a new session.
package com.kingdee.seed.service;

import java.util.UUID;

public class SeedService {

    public String getSessionId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
