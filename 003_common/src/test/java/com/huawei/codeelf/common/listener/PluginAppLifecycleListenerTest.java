/*
 * Checks that uninstalling another plug-in leaves the full line completion flag set, while
 * uninstalling this plug-in clears it. The scenario adds a full line completion descriptor to
 * PluginManagerCore, sets the flag and calls appFrameCreated. It then reads PluginStateManager's
 * private static LISTENERS by reflection and calls uninstall on every listener for each descriptor
 * in turn, recording the flag after each.
 */
package com.huawei.codeelf.common.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.codeelf.common.PluginTestHost;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.ide.plugins.PluginStateListener;
import com.intellij.ide.plugins.PluginStateManager;
import com.intellij.openapi.extensions.PluginId;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

/**
 * The plug-in's application listener: what an uninstalled plug-in does to the full line completion flag.
 */
class PluginAppLifecycleListenerTest {
    @Test
    void onlyThisPluginsUninstallClearsTheFullLineFlag() throws Exception {
        Map<String, Object> result = PluginTestHost.run(Uninstall.class);
        assertEquals(true, result.get("afterOther"));
        assertEquals(false, result.get("afterOwn"));
    }

    /** Runs inside the plug-in's class loader: full line completion on; another plug-in, then this one uninstalled. */
    public static class Uninstall implements Callable<Map<String, Object>> {
        @Override
        @SuppressWarnings("unchecked")
        public Map<String, Object> call() throws Exception {
            // The full line completion plug-in is present before appFrameCreated runs.
            PluginManagerCore.addPlugin(descriptor("org.jetbrains.completion.full.line"));
            CodeElfPersistentState.getInstance().isFullLineCompletionPluginDisabled = true;
            new PluginAppLifecycleListener().appFrameCreated(List.of());
            // LISTENERS is a private static field, hence setAccessible and get(null).
            Field listeners = PluginStateManager.class.getDeclaredField("LISTENERS");
            listeners.setAccessible(true);
            Map<String, Object> result = new HashMap<>();
            // The other plug-in comes first. result.isEmpty() is true only on the first pass, so
            // the keys are "afterOther" and then "afterOwn".
            for (String id : new String[] {"com.example.other", PluginInfoUtils.getPluginId().getIdString()}) {
                for (PluginStateListener listener : (List<PluginStateListener>) listeners.get(null)) {
                    listener.uninstall(descriptor(id));
                }
                result.put(result.isEmpty() ? "afterOther" : "afterOwn",
                    CodeElfPersistentState.getInstance().isFullLineCompletionPluginDisabled);
            }
            return result;
        }

        private static IdeaPluginDescriptor descriptor(String id) {
            // The proxy answers getPluginId with the given id, isEnabled with true and any
            // String-returning method with the id. Every other method returns null, which throws a
            // NullPointerException for a primitive return type.
            return (IdeaPluginDescriptor) Proxy.newProxyInstance(Uninstall.class.getClassLoader(),
                new Class<?>[] {IdeaPluginDescriptor.class},
                (proxy, method, args) -> "getPluginId".equals(method.getName()) ? PluginId.getId(id)
                    : "isEnabled".equals(method.getName()) ? (Object) true
                    : method.getReturnType() == String.class ? id : null);
        }
    }
}
