// Stand-in for the IntelliJ Platform's com.intellij.openapi.vfs.VfsUtilCore: file helpers.
package com.intellij.openapi.vfs;

public class VfsUtilCore {
    public static String getRelativePath(VirtualFile file, VirtualFile ancestor) {
        if (!isAncestor(ancestor, file, false)) {
            return null;
        }
        String base = ancestor.getPath();
        String path = file.getPath();
        return path.length() == base.length() ? "" : path.substring(base.endsWith("/") ? base.length() : base.length() + 1);
    }

    public static boolean isAncestor(VirtualFile ancestor, VirtualFile file, boolean strict) {
        if (ancestor == null || file == null) {
            return false;
        }
        String base = ancestor.getPath();
        String path = file.getPath();
        if (path.equals(base)) {
            return !strict;
        }
        return path.startsWith(base.endsWith("/") ? base : base + "/");
    }

    /** Visits the file and, for folders the visitor enters, their children. */
    public static void visitChildrenRecursively(VirtualFile file, VirtualFileVisitor<?> visitor) {
        // Only visitFile is called here, with no after-children callback or skip results as in the
        // platform's visitor.
        if (visitor.visitFile(file) && file.isDirectory()) {
            for (VirtualFile child : file.getChildren()) {
                visitChildrenRecursively(child, visitor);
            }
        }
    }
}
