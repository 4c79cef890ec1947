// Stands in for pdfium's document handle (pdfium-android, native, cannot load on the JVM), with the
// nested types the real PDF viewer names: Meta (getDocumentMeta), Bookmark (getTableOfContents) and
// Link (getPageLinks: getBounds, getDestPageIdx, getUri). It holds the page count read from the bytes.
package com.shockwave.pdfium;

import android.graphics.RectF;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PdfDocument {

    private static final Pattern OBJECT = Pattern.compile("\\bobj\\b(.*?)\\bendobj\\b", Pattern.DOTALL);
    private static final Pattern PAGES = Pattern.compile("/Type\\s*/Pages\\b");
    private static final Pattern COUNT = Pattern.compile("/Count\\s+(\\d+)");
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

    final int pageCount;
    ParcelFileDescriptor descriptor; // when opened from one, with its stream
    FileInputStream input;

    PdfDocument(int pageCount) {
        this.pageCount = pageCount;
    }

    /** The page tree root's /Count (the largest /Count of a /Pages node), else the /Page objects, else 1. */
    static int countPages(byte[] data) {
        String text = new String(data, StandardCharsets.ISO_8859_1);
        int count = 0;
        Matcher object = OBJECT.matcher(text);
        while (object.find()) {
            String body = object.group(1);
            Matcher n = COUNT.matcher(body);
            if (PAGES.matcher(body).find() && n.find()) count = Math.max(count, Integer.parseInt(n.group(1)));
        }
        if (count == 0) {
            Matcher page = PAGE.matcher(text);
            while (page.find()) count++;
        }
        return Math.max(count, 1);
    }

    public static class Meta {}

    public static class Bookmark {}

    public static class Link {
        private final RectF bounds;
        private final Integer destPageIdx;
        private final String uri;

        public Link(RectF bounds, Integer destPageIdx, String uri) {
            this.bounds = bounds; this.destPageIdx = destPageIdx; this.uri = uri;
        }

        public RectF getBounds() { return bounds; }
        public Integer getDestPageIdx() { return destPageIdx; }
        public String getUri() { return uri; }
    }
}
