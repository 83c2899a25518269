// Part of the local stand-in server for the plug-in's servers (see StandInServer): one group of endpoints.
package com.huawei.stubs.server;

/**
 * A group of endpoints of the stand-in server. Modules are found with {@link java.util.ServiceLoader}: list the class
 * in {@code META-INF/services/com.huawei.stubs.server.ServerModule} and it is registered on every start.
 */
public interface ServerModule {
    /**
     * Registers this module's handlers, with {@link StandInServer#handle}.
     *
     * @param server the server being started
     * @param args the command-line arguments (or none), for module options such as accounts
     */
    void register(StandInServer server, String[] args);
}
