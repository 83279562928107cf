/*
 * Maps file kinds to a lowercase dot extension, built from the constant's name, and to a MIME
 * type. getContentType returns the type of the first constant, in declaration order, whose
 * extension ends the URI, and falls back to the octet-stream type.
 */
package com.ralrevan.camera;

enum FileExt {
    TXT("application/json"),
    LGS("application/json"),
    JPG("image/jpeg"),
    PNG("image/png"),
    BIN("application/octet-stream"),
    T7("application/octet-stream"),
    SKB("application/octet-stream"),
    FTR("application/octet-stream"),
    IDX("application/octet-stream");

    final String ext;
    final String mimeType;

    FileExt(String mimeType) {
        this.mimeType = mimeType;
        // JPG gives ".jpg" and T7 gives ".t7".
        this.ext = '.' + name().toLowerCase();
    }


    boolean hasExt(String uri) {
        // The URI is lowercased first, so "A.JPG" matches JPG.
        return uri.toLowerCase().endsWith(ext);
    }

    static String getContentType(String uri) {
        for (FileExt fileExt : FileExt.values()) {
            if (fileExt.hasExt(uri)) {
                return fileExt.mimeType;
            }
        }
        // An unmatched URI such as "x.gif" gets BIN's type.
        return FileExt.BIN.mimeType;
    }
}
