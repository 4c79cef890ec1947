package com.rallenia.mphunzitsiwanga;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Stand-in for PdfDocument's native PDF writer (Skia), which Robolectric does not have (its native
 * calls do nothing, so a new document reads as closed). The app's own code runs: each finished
 * page's Canvas is Robolectric's recording canvas, and writeTo writes a small real PDF holding each
 * page's size with the text (drawText) and lines drawn on it. Text drawn through a StaticLayout is
 * not recorded by that canvas and so is not in the file.
 */
@Implements(PdfDocument.class)
public class PdfDocumentStandIn {

    @RealObject private PdfDocument real;

    private final List<String> pages = new ArrayList<>();
    private final List<int[]> sizes = new ArrayList<>();

    @Implementation
    protected long nativeCreateDocument() {
        return 1;
    }

    /** Each page draws on a new canvas of the host's own, released when the page is finished. */
    @Implementation
    protected static long nativeStartPage(long document, int width, int height, int left, int top, int right, int bottom) {
        return reflector(CanvasReflector.class).nInitRaster(0);
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        int height = page.getInfo().getPageHeight();
        ShadowCanvas canvas = Shadow.extract(page.getCanvas());
        StringBuilder content = new StringBuilder();
        for (int i = 0; i < canvas.getLinePaintHistoryCount(); i++) {
            ShadowCanvas.LinePaintHistoryEvent l = canvas.getDrawnLine(i);
            content.append(String.format(Locale.ROOT, "%.1f %.1f m %.1f %.1f l S\n",
                    l.startX, height - l.startY, l.stopX, height - l.stopY));
        }
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
            ShadowCanvas.TextHistoryEvent t = canvas.getDrawnTextEvent(i);
            int c = t.paint.getColor();
            // Centred text: Helvetica averages about half the font size per character.
            float x = t.paint.getTextAlign() == Paint.Align.CENTER ? t.x - t.text.length() * t.paint.getTextSize() / 4 : t.x;
            content.append(String.format(Locale.ROOT, "%.2f %.2f %.2f rg BT /F1 %.1f Tf %.1f %.1f Td (%s) Tj ET\n",
                    Color.red(c) / 255f, Color.green(c) / 255f, Color.blue(c) / 255f, t.paint.getTextSize(),
                    x, height - t.y, t.text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")));
        }
        pages.add(content.toString());
        sizes.add(new int[] {page.getInfo().getPageWidth(), height});
        reflector(PdfDocumentReflector.class, real).finishPage(page);
    }

    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        int n = pages.size();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < n; i++) kids.append(4 + 2 * i).append(" 0 R ");
        write(pdf, "%PDF-1.4\n");
        object(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>");
        object(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + n + " >>");
        object(pdf, offsets, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        for (int i = 0; i < n; i++) {
            byte[] stream = pages.get(i).getBytes(StandardCharsets.ISO_8859_1);
            object(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + sizes.get(i)[0] + " " + sizes.get(i)[1]
                    + "] /Resources << /Font << /F1 3 0 R >> >> /Contents " + (5 + 2 * i) + " 0 R >>");
            object(pdf, offsets, "<< /Length " + stream.length + " >>\nstream\n" + pages.get(i) + "endstream");
        }
        int xref = pdf.size();
        StringBuilder table = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int o : offsets) table.append(String.format(Locale.ROOT, "%010d 00000 n \n", o));
        write(pdf, table + "trailer\n<< /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        pdf.writeTo(out);
    }

    private static void object(ByteArrayOutputStream pdf, List<Integer> offsets, String body) throws IOException {
        offsets.add(pdf.size());
        write(pdf, offsets.size() + " 0 obj\n" + body + "\nendobj\n");
    }

    private static void write(ByteArrayOutputStream pdf, String text) throws IOException {
        pdf.write(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    @ForType(android.graphics.Canvas.class)
    interface CanvasReflector {
        @org.robolectric.util.reflector.Static
        long nInitRaster(long bitmapHandle);
    }

    @ForType(PdfDocument.class)
    interface PdfDocumentReflector {
        @Direct
        void finishPage(PdfDocument.Page page);
    }
}
