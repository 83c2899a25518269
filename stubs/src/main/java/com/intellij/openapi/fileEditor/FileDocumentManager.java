// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileEditor.FileDocumentManager: the documents of files: loaded on first request, saved back on demand.
package com.intellij.openapi.fileEditor;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.vfs.VirtualFile;

/** One document per file, loaded from disk (again when the file changed and the document did not); a changed document stays unsaved until saveDocument. */
public class FileDocumentManager {
    private static final FileDocumentManager INSTANCE = new FileDocumentManager();

    private final Map<VirtualFile, Document> documents = new ConcurrentHashMap<>();
    /** Time stamp and length of each file when its document last took the file's text. */
    private final Map<VirtualFile, String> loadedStamps = new ConcurrentHashMap<>();
    private final Map<Document, VirtualFile> files = Collections.synchronizedMap(new java.util.IdentityHashMap<>());

    public static FileDocumentManager getInstance() {
        return INSTANCE;
    }

    public Document getDocument(VirtualFile file) {
        if (file == null || file.isDirectory()) {
            return null;
        }
        Document document = documents.get(file);
        String stamp = file.getTimeStamp() + ":" + file.getLength();
        if (document != null && (document.isModifiedSinceSave() || stamp.equals(loadedStamps.get(file)))) {
            return document;
        }
        String text;
        try {
            text = new String(file.contentsToByteArray(), file.getCharset()).replace("\r\n", "\n");
        } catch (IOException e) {
            return document;
        }
        loadedStamps.put(file, stamp);
        document = documents.computeIfAbsent(file, f -> {
            Document created = new Document(text);
            files.put(created, f);
            return created;
        });
        // as after the IDE's refresh, a document without unsaved changes takes its file's changes on disk
        if (!document.isModifiedSinceSave() && !text.equals(document.getText())) {
            document.setText(text);
            document.markSaved();
        }
        return document;
    }

    public VirtualFile getFile(Document document) {
        return files.get(document);
    }

    public Document[] getUnsavedDocuments() {
        List<Document> unsaved = new ArrayList<>();
        for (Map.Entry<Document, VirtualFile> entry : new ArrayList<>(files.entrySet())) {
            if (entry.getKey().isModifiedSinceSave()) {
                unsaved.add(entry.getKey());
            }
        }
        return unsaved.toArray(new Document[0]);
    }

    public void saveDocument(Document document) {
        VirtualFile file = files.get(document);
        if (file == null || !document.isModifiedSinceSave()) {
            return;
        }
        try {
            file.setBinaryContent(document.getText().getBytes(file.getCharset()));
            document.markSaved();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void saveAllDocuments() {
        for (Document document : getUnsavedDocuments()) {
            saveDocument(document);
        }
    }
}
