// Stand-in for the IntelliJ Platform's com.intellij.ide.plugins.RepositoryHelper: reads the plug-in list of a
// custom plug-in repository.
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.progress.ProgressIndicator;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Lists the plug-ins of a repository: its {@code <plugins><plugin id version><name/></plugin></plugins>} list at the URL. */
public final class RepositoryHelper {
    private RepositoryHelper() {
    }

    /**
     * The build and indicator are ignored, so the URL is fetched as given, with no build parameter
     * and no cancellation check, unlike the platform.
     */
    public static List<PluginNode> loadPlugins(String repositoryUrl, Object build, ProgressIndicator indicator)
        throws IOException {
        List<PluginNode> nodes = new ArrayList<>();
        try (InputStream in = new URL(repositoryUrl).openStream()) {
            NodeList plugins = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                .getElementsByTagName("plugin");
            for (int i = 0; i < plugins.getLength(); i++) {
                Element plugin = (Element) plugins.item(i);
                NodeList name = plugin.getElementsByTagName("name");
                nodes.add(new PluginNode(PluginId.getId(plugin.getAttribute("id")),
                    name.getLength() > 0 ? name.item(0).getTextContent() : plugin.getAttribute("id"),
                    plugin.getAttribute("version")));
            }
        } catch (javax.xml.parsers.ParserConfigurationException | org.xml.sax.SAXException e) {
            throw new IOException(e);
        }
        return nodes;
    }
}
