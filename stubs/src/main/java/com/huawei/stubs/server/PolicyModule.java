// Part of the local stand-in server for the plug-in's servers (see StandInServer): the prompt center's policy bundle,
// which switches features on per user. Every request must carry a valid AK/SK signature, else it is refused with 401.
package com.huawei.stubs.server;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;

/**
 * POST /policy/bundle (served only when started with {@code --policy-open feature[,feature...]}, e.g.
 * {@code edit_suggestion}): answers each named feature as {@code [{"language":"all","status":"open"}]}; features not
 * named are left out (closed), but for {@code jdk_upgrade_language}, which a bundle always carries (empty: closed).
 */
public final class PolicyModule implements ServerModule {
    @Override
    public void register(StandInServer server, String[] args) {
        List<String> open = StandInServer.options(args, "--policy-open");
        if (open.isEmpty()) {
            return;
        }
        server.handleSigned("/policy/bundle", exchange -> answer(exchange, String.join(",", open).split(",")));
    }

    private static void answer(HttpExchange exchange, String[] features) throws IOException {
        StandInServer.readBody(exchange);
        ObjectNode bundle = StandInServer.JSON.createObjectNode();
        bundle.putArray("jdk_upgrade_language");
        for (String feature : features) {
            if (!feature.isBlank()) {
                ObjectNode info = bundle.putArray(feature.trim()).addObject();
                info.put("language", "all");
                info.put("status", "open");
            }
        }
        StandInServer.sendJson(exchange, 200, bundle);
    }
}
