// Stands in for pdfium's Java face (pdfium-android, a native renderer that cannot load on the JVM) with
// exactly what the real PDF viewer (com.github.barteksc.pdfviewer: PDFView, DecodingAsyncTask, PdfFile,
// the document sources) calls. A renderer is not rebuilt: the page count is read from the PDF bytes,
// every page is A4 in points, pages render white, and there are no links, bookmarks or metadata.
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.ParcelFileDescriptor;

import com.shockwave.pdfium.util.Size;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PdfiumCore {

    private static final Size A4 = new Size(595, 842);

    public PdfiumCore(Context ctx) {}

    public PdfDocument newDocument(ParcelFileDescriptor fd, String password) throws IOException {
        // The descriptor stays open until closeDocument, as in pdfium.
        FileInputStream in = new FileInputStream(fd.getFileDescriptor());
        PdfDocument document = newDocument(in.readAllBytes(), password);
        document.input = in;
        document.descriptor = fd;
        return document;
    }

    public PdfDocument newDocument(byte[] data, String password) throws IOException {
        return new PdfDocument(PdfDocument.countPages(data));
    }

    public int getPageCount(PdfDocument doc) { return doc.pageCount; }

    public long openPage(PdfDocument doc, int pageIndex) { return pageIndex + 1L; }

    public Size getPageSize(PdfDocument doc, int index) { return A4; }

    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex, int startX, int startY,
                                 int drawSizeX, int drawSizeY, boolean renderAnnot) {
        bitmap.eraseColor(Color.WHITE);
    }

    public void closeDocument(PdfDocument doc) {
        if (doc.descriptor == null) return;
        try {
            doc.descriptor.close(); // as pdfium does
        } catch (IOException | RuntimeException e) {
            // Under Robolectric this needs java.io opened to it; close the descriptor through the JDK instead.
            try {
                doc.input.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
        doc.descriptor = null;
        doc.input = null;
    }

    public PdfDocument.Meta getDocumentMeta(PdfDocument doc) { return new PdfDocument.Meta(); }

    public List<PdfDocument.Bookmark> getTableOfContents(PdfDocument doc) { return new ArrayList<>(); }

    public List<PdfDocument.Link> getPageLinks(PdfDocument doc, int pageIndex) { return new ArrayList<>(); }

    /** Page points (origin bottom-left) to the device rectangle the page is drawn in. */
    public RectF mapRectToDevice(PdfDocument doc, int pageIndex, int startX, int startY, int sizeX,
                                 int sizeY, int rotate, RectF coords) {
        float sx = sizeX / (float) A4.getWidth();
        float sy = sizeY / (float) A4.getHeight();
        return new RectF(startX + coords.left * sx, startY + (A4.getHeight() - coords.top) * sy,
                startX + coords.right * sx, startY + (A4.getHeight() - coords.bottom) * sy);
    }
}
