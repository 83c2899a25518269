/*
 * Finds which of two regions, yellow or green, the machine can reach by opening a TLS socket to
 * that region's ping host on port 443. The result is stored in the persisted region setting and
 * recorded in a shared volatile flag. checkRegion first tries the stored region. If there is none,
 * or it does not connect, initRegion probes both hosts in parallel and takes the first that
 * connects. When neither connects, it may warn the user and then retries on a timer until one
 * does. Within this class the flag is only ever set to true.
 */
package com.huawei.codeelf.common.statusbar;

import com.huawei.codeelf.common.CommonBundle;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.model.RegionEnum;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.huawei.codeelf.common.util.EnvPropertiesKey;
import com.huawei.codeelf.common.util.EnvUtils;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.intellij.ide.BrowserUtil;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

import java.net.InetSocketAddress;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckRegionStatus {
    private static final Logger log = LoggerFactory.getLogger(CheckRegionStatus.class);
    /**
     * Marked volatile because timer and pool threads set it while other threads read it through
     * getReachableState.
     */
    private static volatile boolean isReachableBySocket = false;

    /**
     * socket 连接超时时长，8秒
     */
    private final static int SOCKET_TIME_OUT_MS = 8 * 1000;

    /**
     * 定时器执行周期
     */
    private final static int TIMER_PERIOD_MS = 60 * 1000;

    /**
     * 定时器延迟执行时间
     */
    private final static int TIMER_DELAY_MS = 500;

    /**
     * 区域检查、网络连通性初始化
     */
    public static void checkRegion(Project project) {
        // Any stored value other than the yellow type, including an unknown one, is probed against
        // the green host.
        String region = CodeElfPersistentState.getInstance().region;
        if (region == null || region.isEmpty()) {
            initRegion(project);
        } else {
            String host = RegionEnum.YELLOW.getType().equals(region) ? EnvUtils.getProperty(EnvPropertiesKey.Y_PING_HOST) : EnvUtils.getProperty(EnvPropertiesKey.G_PING_HOST);
            // Blocks the calling thread for up to SOCKET_TIME_OUT_MS while the stored region's
            // host is tried.
            String checkRegion = getReachableRegionState(host, SOCKET_TIME_OUT_MS, region);
            if (checkRegion == null) {
                initRegion(project);
            } else {
                isReachableBySocket = true;
            }
        }
    }

    /**
     * 初始化区域信息和网络连通性状态
     */
    private static void initRegion(Project project) {
        // Blocks until at least one probe answers, and until both have answered if the first one
        // to finish fails.
        String region = getConnectedRegionAsync(EnvUtils.getProperty(EnvPropertiesKey.Y_PING_HOST), EnvUtils.getProperty(EnvPropertiesKey.G_PING_HOST));
        if (region != null) {
            CodeElfPersistentState.getInstance().region = region;
            isReachableBySocket = true;
            return;
        } else if (!getReachableState()) {
            NotificationUtil.warn(project, PluginInfoUtils.getPluginName(), I18nBundle.message("network.unavailable"),
                    new NotificationAction(I18nBundle.message("network.unavailable.view.help.doc")) {
                        @Override
                        public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
                            BrowserUtil.browse(CommonBundle.message("codemate.network.help"));
                        }
                    });
        }
        // Each failed call starts its own Timer thread, which first runs after TIMER_DELAY_MS and
        // then every TIMER_PERIOD_MS.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                String region = getConnectedRegionAsync(EnvUtils.getProperty(EnvPropertiesKey.Y_PING_HOST), EnvUtils.getProperty(EnvPropertiesKey.G_PING_HOST));
                if (region != null) {
                    CodeElfPersistentState.getInstance().region = region;
                    isReachableBySocket = true;
                    // Cancelling after the first success stops the retries; until a probe
                    // succeeds, the timer keeps probing both hosts.
                    timer.cancel();
                }
            }
        }, TIMER_DELAY_MS, TIMER_PERIOD_MS);
    }

    /**
     * Both hosts are probed in parallel on the common pool. The first probe to finish supplies the
     * result; if it is null, the caller also waits for the other probe.
     */
    private static String getConnectedRegionAsync(String yellowHost, String greenhost) {
        CompletableFuture<String> yellowFuture = CompletableFuture.supplyAsync(() -> {
            try {
                return getReachableRegionState(yellowHost, SOCKET_TIME_OUT_MS, RegionEnum.YELLOW.getType());
            } catch (Exception e) {
                log.error("Get Region by socket failed! {}", e.getMessage());
            }
            return null;
        });
        CompletableFuture<String> greenFuture = CompletableFuture.supplyAsync(() -> {
            try {
                return getReachableRegionState(greenhost, SOCKET_TIME_OUT_MS, RegionEnum.GREEN.getType());
            } catch (Exception e) {
                log.error("Get Region by socket failed! {}", e.getMessage());
            }
            return null;
        });
        // anyOf completes with whichever probe finishes first. For example, if green connects in
        // one second while yellow waits out its timeout, "green"'s type is returned after about a
        // second. If yellow instead fails quickly with null, orElseGet joins both futures and
        // returns green's result, which may also be null.
        CompletableFuture<Object> result = CompletableFuture.anyOf(yellowFuture, greenFuture);
        return Optional.ofNullable(result.join()).map(Object::toString)
                .orElseGet(() -> Optional.ofNullable(yellowFuture.join()).orElse(greenFuture.join()));
    }

    /**
     * Returns the given region label when the host connects and null otherwise, so callers can
     * tell success by a null check.
     */
    public static String getReachableRegionState(String address, int timeOut, String region) {
        return isReachableBySocket(address, timeOut) ? region : null;
    }

    public static boolean isReachableBySocket(final String address, final int timeOut) {
        SSLSocketFactory socketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        // The socket is created unconnected so the timeout applies to connect; try-with-resources
        // closes it on every path.
        try (SSLSocket sok = (SSLSocket) socketFactory.createSocket()) {
            sok.connect(new InetSocketAddress(address, 443), timeOut);
            // Only a TCP connection to port 443 is tested here. Any exception, such as a timeout
            // or an unknown host, is logged and gives false.
            if (sok.isConnected()) {
                return true;
            }
        } catch (Exception e) {
            log.error("Connect address {} failed! {}", address, e.getMessage());
        }
        return false;
    }

    public static boolean getReachableState() {
        return isReachableBySocket;
    }

    /**
     * Shows the same help-link warning as initRegion. Its message asks the user to wait for the
     * connection.
     */
    public static void warnConnecting(@NotNull Project project) {
        NotificationUtil.warn(project, PluginInfoUtils.getPluginName(), I18nBundle.message("wait.connect.network"),
                new NotificationAction(I18nBundle.message("network.unavailable.view.help.doc")) {
                    @Override
                    public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
                        BrowserUtil.browse(CommonBundle.message("codemate.network.help"));
                    }
                });
    }
}
