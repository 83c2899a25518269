/*
 * Checks extension plugins against the installed platform plugin's version and collects data for
 * showing them. getVersionCompatibleStatus reads each extension's META-INF/toolkitconfig.json and
 * compares its START_VERSION with the platform version. A plugin that needs a newer platform has
 * its id recorded and clears the shared compatibility flag. getIncompatiblePluginItems turns the
 * recorded ids into a numbered HTML list. setIcon caches a logo per plugin, and getPluginIcon
 * falls back to the default logo. A whitelist starts with the platform id.
 */
package com.huawei.toolkit.service;

import com.huawei.toolkit.api.ToolkitPlatformApiExtensionPoint;
import com.huawei.toolkit.constants.CommonConstants;
import com.huawei.toolkit.enums.VersionCompatibleStatusEnum;
import com.huawei.toolkit.helper.ValidatorHelper;
import com.huawei.toolkit.helper.VersionCompareHelper;
import com.huawei.toolkit.util.CommonUtil;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.extensions.PluginDescriptor;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.updateSettings.impl.PluginDownloader;
import com.intellij.util.IconUtil;

import icons.ToolkitPlatformIcons;

import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.swing.Icon;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

@Slf4j
public class VersionCompatibleService {
    private static final VersionCompatibleService INSTANCE = new VersionCompatibleService();

    /**
     * Picks which logo resource path is loaded from each extension, based on the build-flavor
     * constant.
     */
    private static final String ICON_PATH = CommonConstants.IS_PLUGIN_HCS
            ? "icons/hcs-logo.png" : "icons/logo.png";

    /**
     * Replaced as a whole by each isInitDependencePluginFile call, so it holds the config of the
     * extension read last.
     */
    private HashMap<String, String> dependenceInfoMap = new HashMap<>();

    private final Map<String, Icon> pluginIconMap = new ConcurrentHashMap<>();

    /**
     * Starts true and is set false by any incompatible plugin; nothing in this class sets it back
     * to true.
     */
    private boolean isCompatibleForPlugins = true;

    private Set<String> incompatiblePluginSet = new HashSet<>();

    private List<String> pluginWhiteList = new ArrayList<>();

    private VersionCompatibleService() {
        this.pluginWhiteList.add(CommonConstants.PLATFORM_ID);
    }

    public static VersionCompatibleService getInstance() {
        return INSTANCE;
    }

    public boolean isCompatibleForPlugins() {
        return isCompatibleForPlugins;
    }

    public String getIncompatiblePluginItems() {
        // Sorting the ids alphabetically gives the list a stable order no matter how the set
        // iterates.
        List<String> pluginList = new ArrayList<>(incompatiblePluginSet);
        pluginList.sort(Comparator.comparing(String::toString));
        // The counter only moves for ids whose descriptor is found, so numbering has no gaps: ids
        // a, b, c with b unresolved give items 1 and 2 for a and c.
        AtomicInteger index = new AtomicInteger(1);
        List<String> names = new ArrayList<>();
        pluginList.forEach(pluginId -> {
            IdeaPluginDescriptor plugin = PluginManagerCore.getPlugin(PluginId.getId(pluginId));
            if (ObjectUtils.isNotEmpty(plugin)) {
                names.add(String.format("<p><span>&nbsp;%s.&nbsp;%s</span><p>", index.getAndIncrement(), plugin.getName()));
            }
        });
        return String.join("<br/>", names);
    }

    public Icon getPluginIcon(PluginDownloader downloader) {
        String pluginId = downloader.getId().getIdString();
        // Ids with no cached icon get the default platform logo.
        return pluginIconMap.getOrDefault(pluginId, ToolkitPlatformIcons.LOGO_ICON);
    }

    public void setIcon(ToolkitPlatformApiExtensionPoint extension, String pluginId) {
        if (ObjectUtils.isEmpty(extension) || StringUtils.isBlank(pluginId)) {
            return;
        }
        // The resource is resolved through the extension's own class loader, so each extension
        // supplies its own image at this path.
        try (InputStream inputStream = extension.getClass().getClassLoader().getResourceAsStream(ICON_PATH)) {
            // A missing resource returns quietly, and the plugin keeps the default logo.
            if (ObjectUtils.isEmpty(inputStream)) {
                return;
            }
            Image image = ImageIO.read(inputStream);
            pluginIconMap.put(pluginId, IconUtil.createImageIcon(image));
        } catch (IOException ex) {
            log.error("[EXCEPTION] Icon file is not exist, execute got IOException!");
        }
    }

    public VersionCompatibleStatusEnum getVersionCompatibleStatus(@NotNull ToolkitPlatformApiExtensionPoint extension,
                                                                  @NotNull PluginDescriptor pluginDescriptor) {
        // A missing or unreadable config file is reported as NO_EXIST, not as incompatible.
        if (!isInitDependencePluginFile(extension)) {
            return VersionCompatibleStatusEnum.NO_EXIST;
        }

        IdeaPluginDescriptor ideaPluginDescriptor = PluginManagerCore.getPlugin(PluginId.getId(CommonConstants.PLATFORM_ID));
        // An absent START_VERSION becomes empty, and invalidToolkitVersion then decides whether
        // that is acceptable.
        String startVersion = dependenceInfoMap.getOrDefault("START_VERSION", "");
        String pluginId = pluginDescriptor.getPluginId().getIdString();
        if (ObjectUtils.isEmpty(ideaPluginDescriptor) || ValidatorHelper.invalidToolkitVersion(startVersion)) {
            log.error("Failed to load toolkitconfig.json, PluginId:{}, START_VERSION:{}",
                    pluginId, startVersion);
            return VersionCompatibleStatusEnum.NO_EXIST;
        }

        String currenVersion = ideaPluginDescriptor.getVersion();
        // Only when compareVersion ranks the installed platform version below START_VERSION; equal
        // versions count as compatible.
        if (VersionCompareHelper.compareVersion(currenVersion, startVersion) < 0) {
            isCompatibleForPlugins = false;
            incompatiblePluginSet.add(pluginDescriptor.getPluginId().getIdString());
            return VersionCompatibleStatusEnum.INCOMPATIBLE;
        }
        return VersionCompatibleStatusEnum.COMPATIBLE;
    }

    private boolean isInitDependencePluginFile(ToolkitPlatformApiExtensionPoint extension) {
        try (InputStream fileInputSteam = extension.getClass().getClassLoader().getResourceAsStream(
                "META-INF/toolkitconfig.json")) {
            if (fileInputSteam == null) {
                log.error("[NULL] Toolkit config file is not exist");
                return false;
            }
            this.dependenceInfoMap = CommonUtil.OBJECT_MAPPER.readValue(fileInputSteam, HashMap.class);
            return true;
        } catch (IOException exception) {
            log.error("[EXCEPTION] Failed to get dependence info, execute got IOException!");
            return false;
        }
    }

    /**
     * Returns the live cache map itself, so callers can read or change entries directly.
     */
    public Map<String, Icon> getPluginIconMap() {
        return pluginIconMap;
    }

    /**
     * Replaces the whole list, including the platform id added in the constructor, with the
     * caller's list.
     */
    public void setPluginWhiteList(List<String> pluginWhiteList) {
        this.pluginWhiteList = pluginWhiteList;
    }

    public List<String> getPluginWhiteList() {
        return pluginWhiteList;
    }
}
