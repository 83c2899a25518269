// Part of the local stand-in server for the plug-in's servers (see StandInServer): the plug-in marketplace, a custom
// plug-in repository offering the plug-ins named at start, and the release notes of the newest of them.
package com.huawei.stubs.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * GET /marketplace: the repository's plug-in list, {@code <plugins><plugin id="ID" version="V"><name>N</name></plugin>}
 * for each {@code --plugin ID:VERSION[:NAME]}. GET /release-notes/detail?local_version=V&ide=I: the release note of
 * the newest offered version ({@code {"version","description"}}; V itself when nothing is offered).
 */
public final class MarketplaceModule implements ServerModule {
    private static final Comparator<String> VERSIONS = (a, b) -> {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    };

    @Override
    public void register(StandInServer server, String[] args) {
        List<String[]> plugins = new ArrayList<>();
        StandInServer.options(args, "--plugin").forEach(option -> plugins.add(option.split(":", 3)));
        server.handle("/marketplace", exchange -> {
            StringBuilder xml = new StringBuilder("<plugins>\n");
            for (String[] plugin : plugins) {
                xml.append(String.format("  <plugin id=\"%s\" version=\"%s\"><name>%s</name></plugin>%n", plugin[0],
                    plugin[1], plugin.length > 2 ? plugin[2] : plugin[0]));
            }
            exchange.getResponseHeaders().set("Content-Type", "application/xml;charset=UTF-8");
            StandInServer.send(exchange, 200, xml.append("</plugins>\n").toString());
        });
        server.handle("/release-notes/detail", exchange -> {
            Map<String, String> query = StandInServer.parseForm(exchange.getRequestURI().getRawQuery());
            String local = query.getOrDefault("local_version", "");
            String newest = plugins.stream().map(plugin -> plugin[1]).max(VERSIONS).orElse(local);
            StandInServer.sendJson(exchange, 200, Map.of("version", newest, "description", "Version " + newest
                + " for " + query.getOrDefault("ide", "the IDE") + " (installed: " + local + ")."));
        });
    }
}
