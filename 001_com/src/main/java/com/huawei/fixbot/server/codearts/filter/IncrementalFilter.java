/*
 * Narrows a file's diagnostics to those that also appear in a per-URI set stored for the previous
 * version, held in a static synchronized map that all callers share. The public filter only reads
 * that map. The private helper works out the project root from the language server and asks git
 * for the file's content at HEAD~1.
 */
package com.huawei.fixbot.server.codearts.filter;

import com.huawei.fixbot.common.exception.FixBotException;
import com.huawei.fixbot.common.lsp.BaseLanguageServer;

import java.net.URI;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.lsp4j.Diagnostic;

public class IncrementalFilter  {
    private static final Logger LOGGER = LogManager.getLogger(IncrementalFilter.class);
    /**
     * Keyed by document URI. Lookups in each set use lsp4j Diagnostic equality, so a new
     * diagnostic is kept only if all its fields, range and message included, match a stored one.
     */
    private static final Map<String, HashSet<Diagnostic>> LAST_VERSION_CHECK_RESULT=Collections.synchronizedMap(new HashMap<>());

    public static List<Diagnostic> filter(BaseLanguageServer languageServer, String uri,List<Diagnostic> diagnostics) {
        // The result is null, not an empty list, when nothing is stored for the URI, so callers
        // can tell "no baseline" apart from "nothing kept".
        if(LAST_VERSION_CHECK_RESULT.containsKey(uri)){
            return filter( uri,diagnostics);
        }
        return null;
    }
    private static List<Diagnostic> filter(String uri,List<Diagnostic> diagnostics){
        HashSet<Diagnostic> lastVersionList = LAST_VERSION_CHECK_RESULT.get(uri);
        // Keeps the order of the incoming list and drops any diagnostic not found in the stored
        // set.
        return diagnostics.stream().filter(lastVersionList::contains).collect(Collectors.toList());
    }


    private  static List<Diagnostic> getLastVersionDiagnosticList(BaseLanguageServer languageServer,String uri) throws FixBotException {
        String rootPath = languageServer.getRootPath();
        // rootPath wins; rootUri is converted to a file-system path only when rootPath is null or
        // empty and a root URI exists.
        if((null==rootPath||rootPath.isEmpty()) && null!=languageServer.getRootUri()){
            try {
                rootPath = Path.of(URI.create(languageServer.getRootUri())).toString();
            }catch (IllegalArgumentException | FileSystemNotFoundException e){
                LOGGER.error("rooUri:{} is not a uri",languageServer.getRootUri(),e);
            }
        }
        // Only a null root path throws here; the case where neither a path nor a URI was given
        // ends up here.
        if(rootPath==null){
            throw new FixBotException("could not get project root path");
        }
        GitUtil.lastFileContent(rootPath, uri);
        return null;
    }

}
