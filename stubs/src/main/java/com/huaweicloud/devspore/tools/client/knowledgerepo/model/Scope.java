// Stand-in for the devspore tool SDK's com.huaweicloud.devspore.tools.client.knowledgerepo.model.Scope: which
// knowledge repositories a list request covers.
package com.huaweicloud.devspore.tools.client.knowledgerepo.model;

public enum Scope {
    ALL,
    MINE,
    PUBLIC
}
