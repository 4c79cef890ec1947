/*
 * Renders a list of scheme weeks into a multi-page PDF table and writes it to the device's public
 * Downloads folder, reporting the outcome with a Toast. exportSchemeToPdf opens the first page,
 * drawHeader puts the title lines above the table, and drawTable lays out one row per week.
 * drawTable finishes and watermarks each filled page itself and returns the page the table ends
 * on. exportSchemeToPdf then watermarks and finishes that last page, and savePdfToFile writes and
 * closes the document.
 */
package com.rallenia.mphunzitsiwanga.Utils;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.widget.Toast;

import com.rallenia.mphunzitsiwanga.Models.SchemeWeek;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public class PdfExporter {

    private static final String TAG = "PdfExporter";
    /**
     * Null or empty data shows a Toast and returns before any document is created. Spaces in
     * subject and form become underscores in the file name; for example, "Life Skills", "Form 2"
     * and term 1 give "Scheme_Life_Skills_Form_2_Term1.pdf".
     */
    public void exportSchemeToPdf(Context context, String subject, String form, int term, List<SchemeWeek> schemeData) {
        if (schemeData == null || schemeData.isEmpty()) {
            Toast.makeText(context, "No scheme data to export.", Toast.LENGTH_SHORT).show();
            return;
        }

        PdfDocument document = new PdfDocument();
        // Page size is in PDF points; with a 40-point margin on each side, the usable width is 792
        // - 80 = 712, which equals the sum of the column widths in drawTable (50+140+200+160+162).
        int pageWidth = 792;
        int pageHeight = 1120;
        int margin = 40;
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, 1).create();
        PdfDocument.Page page = document.startPage(pageInfo);
        Canvas canvas = page.getCanvas();

        drawHeader(canvas, pageWidth, subject, form);
        // drawTable may finish this page and start others, so both page and canvas are reassigned
        // to the page it returns; otherwise the watermark and finishPage would go to the
        // already-finished first page.
        page = drawTable(document, page, pageHeight, pageWidth, margin, schemeData);
        canvas = page.getCanvas();
        // The watermark is drawn after the table so it overlays the content.
        drawWatermark(canvas, pageWidth, pageHeight);

        document.finishPage(page);
        savePdfToFile(context, document, "Scheme_" + subject.replace(" ", "_") + "_" + form.replace(" ", "_") + "_Term" + term + ".pdf");
    }

    /**
     * The three centred baselines at 60, 90 and 115 all sit above the table's top line at 140.
     */
    private void drawHeader(Canvas canvas, int pageWidth, String subject, String form) {
        Paint titlePaint = new Paint();
        titlePaint.setTextAlign(Paint.Align.CENTER);
        titlePaint.setFakeBoldText(true);

        titlePaint.setColor(Color.BLACK);
        titlePaint.setTextSize(20);
        canvas.drawText("SCHEME AND RECORDS OF WORK", pageWidth / 2f, 60, titlePaint);

        titlePaint.setTextSize(16);
        canvas.drawText("SUBJECT: " + subject.toUpperCase(), pageWidth / 2f, 90, titlePaint);
        canvas.drawText("FORM: " + form.toUpperCase(), pageWidth / 2f, 115, titlePaint);
    }

    /**
     * A row that would pass the bottom margin starts a new page, whose table goes on from the top
     * margin; the full page gets its column lines and watermark. Returns the page the table ends on.
     */
    private PdfDocument.Page drawTable(PdfDocument document, PdfDocument.Page page, int pageHeight, int pageWidth, int margin, List<SchemeWeek> schemeData) {
        Canvas canvas = page.getCanvas();
        // Setup Paints
        TextPaint cellPaint = new TextPaint();
        cellPaint.setColor(Color.BLACK);
        cellPaint.setTextSize(9);

        Paint headerPaint = new Paint(cellPaint);
        headerPaint.setFakeBoldText(true);
        headerPaint.setTextSize(10);

        Paint linePaint = new Paint();
        linePaint.setStrokeWidth(1);
        linePaint.setColor(Color.BLACK);

        // Define column widths
        // Total width available: pageWidth - 2*margin = 792 - 80 = 712
        int[] columnWidths = {50, 140, 200, 160, 162}; // WEEK, CRITERIA, ACTIVITIES, METHODS, RESOURCES

        // y tracks the current horizontal line position down the page; tableTop is where the
        // vertical grid lines start on the current page.
        int y = 140; // Start Y position for the table
        int startX = margin;
        int tableTop = 140; // The Y position of the top line of the header, then of each new page's table

        // Draw Header Row
        String[] headers = {"WEEK", "SUCCESS CRITERIA", "PLANNED ACTIVITIES", "METHODS", "RESOURCES"};
        // Draw the top line
        canvas.drawLine(startX, y, pageWidth - margin, y, linePaint);
        y += 20;
        int currentX = startX;
        for (int i = 0; i < headers.length; i++) {
            canvas.drawText(headers[i], currentX + 5, y, headerPaint);
            currentX += columnWidths[i];
        }
        y += 10;
        canvas.drawLine(startX, y, pageWidth - margin, y, linePaint); // Bottom line for header

        // Draw Data Rows
        for (SchemeWeek week : schemeData) {
            // Create StaticLayouts for each cell's content to handle wrapping
            StaticLayout weekLayout = new StaticLayout(String.valueOf(week.getWeekNumber()), cellPaint, columnWidths[0] - 10, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            StaticLayout criteriaLayout = new StaticLayout(formatListForPdf(week.getSuccessCriteria()), cellPaint, columnWidths[1] - 10, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            StaticLayout activitiesLayout = new StaticLayout(formatListForPdf(week.getPlannedActivities()), cellPaint, columnWidths[2] - 10, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            StaticLayout methodsLayout = new StaticLayout(formatListForPdf(week.getMethods()), cellPaint, columnWidths[3] - 10, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            StaticLayout resourcesLayout = new StaticLayout(formatListForPdf(week.getResources()), cellPaint, columnWidths[4] - 10, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

            // Calculate the required height for the current row
            int rowHeight = Math.max(0, weekLayout.getHeight());
            rowHeight = Math.max(rowHeight, criteriaLayout.getHeight());
            rowHeight = Math.max(rowHeight, activitiesLayout.getHeight());
            rowHeight = Math.max(rowHeight, methodsLayout.getHeight());
            rowHeight = Math.max(rowHeight, resourcesLayout.getHeight());
            rowHeight += 20; // Add some padding

            // The row moves to a new page when its bottom would pass pageHeight - margin (1080).
            // For example, y = 1050 with a row of 56 reaches 1106 and breaks. The y > tableTop
            // test keeps a row that is first on its page from breaking again, so a row taller than
            // the page is drawn anyway and runs past the margin.
            if (y + rowHeight > pageHeight - margin && y > tableTop) {
                int lineX = startX;
                canvas.drawLine(lineX, tableTop, lineX, y, linePaint);
                // The compound assignment inside the call advances lineX to each column's right
                // edge, so together with the left border this draws six vertical lines down to the
                // last row.
                for (int width : columnWidths) canvas.drawLine(lineX += width, tableTop, lineX, y, linePaint);
                drawWatermark(canvas, pageWidth, pageHeight);
                document.finishPage(page);
                // getPages() lists the pages finished so far, so after page 1 is finished the new
                // page is numbered 2.
                page = document.startPage(new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, document.getPages().size() + 1).create());
                canvas = page.getCanvas();
                // The continued table starts at the top margin with only a horizontal line; the
                // header row is not repeated.
                tableTop = y = margin;
                canvas.drawLine(startX, y, pageWidth - margin, y, linePaint);
            }

            // Draw row content
            int cellY = y + 10;
            drawCell(canvas, weekLayout, startX + 5, cellY);
            // Each cell's x position is the left margin plus the widths of the columns before it,
            // plus 5 points of padding.
            drawCell(canvas, criteriaLayout, startX + columnWidths[0] + 5, cellY);
            drawCell(canvas, activitiesLayout, startX + columnWidths[0] + columnWidths[1] + 5, cellY);
            drawCell(canvas, methodsLayout, startX + columnWidths[0] + columnWidths[1] + columnWidths[2] + 5, cellY);
            drawCell(canvas, resourcesLayout, startX + columnWidths[0] + columnWidths[1] + columnWidths[2] + columnWidths[3] + 5, cellY);

            y += rowHeight;
            canvas.drawLine(startX, y, pageWidth - margin, y, linePaint); // Draw line at the bottom of the row
        }

        // Draw vertical lines to complete the table grid
        int lineX = startX;
        // Closes the grid on the last page from that page's tableTop, which is 140 on the first
        // page or the margin on continuation pages.
        int tableBottom = y; // The Y position of the bottom line of the last row drawn

        canvas.drawLine(lineX, tableTop, lineX, tableBottom, linePaint); // Left border
        for (int width : columnWidths) {
            canvas.drawLine(lineX += width, tableTop, lineX, tableBottom, linePaint);
        }
        return page;
    }

    /**
     * Draws a large grey text at alpha 30 out of 255, rotated -45 degrees about the page centre.
     * save and restore keep the rotation from affecting later drawing on the canvas.
     */
    private void drawWatermark(Canvas canvas, int pageWidth, int pageHeight) {
        Paint watermarkPaint = new Paint();
        watermarkPaint.setTextSize(90);
        watermarkPaint.setColor(Color.GRAY);
        watermarkPaint.setAlpha(30); // Semi-transparent
        watermarkPaint.setFakeBoldText(true);
        watermarkPaint.setTextAlign(Paint.Align.CENTER);

        // Save canvas state, rotate, draw, and restore
        canvas.save();
        canvas.rotate(-45, pageWidth / 2f, pageHeight / 2f);

        String watermarkText = "Generated by Nzeru App";
        canvas.drawText(watermarkText, pageWidth / 2f, pageHeight / 2f, watermarkPaint);

        canvas.restore();
    }

    /**
     * A StaticLayout draws at the canvas origin, so the canvas is translated to the cell's
     * top-left corner and restored afterwards.
     */
    private void drawCell(Canvas canvas, StaticLayout layout, float x, float y) {
        canvas.save();
        canvas.translate(x, y);
        layout.draw(canvas);
        canvas.restore();
    }

    /**
     * On Android Q and later, the file is inserted through MediaStore into Downloads; on earlier
     * versions, it is written directly to the public Downloads directory, which is created if
     * missing.
     */
    private void savePdfToFile(Context context, PdfDocument document, String filename) {
        OutputStream outputStream = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, filename);
                values.put(MediaStore.Downloads.MIME_TYPE, "application/pdf");
                values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                Uri uri = context.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                outputStream = context.getContentResolver().openOutputStream(uri);
            } else {
                File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                if (!path.exists()) path.mkdirs();
                File file = new File(path, filename);
                outputStream = new FileOutputStream(file);
            }
            // Turning a null stream into an IOException sends it through the same close-and-report
            // path as write errors.
            if (outputStream == null) throw new IOException("Failed to get output stream.");

            document.writeTo(outputStream);
            document.close();
            outputStream.close();
            Toast.makeText(context, "PDF saved to Downloads folder", Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            // The document is closed on the error path too, releasing its pages whether or not the
            // write succeeded.
            document.close();
            try { if (outputStream != null) outputStream.close(); } catch (IOException ignored) {}
            Log.e(TAG, "Error writing PDF file", e);
            Toast.makeText(context, "Error saving PDF: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Joins items as bullet lines with no trailing newline, and returns "N/A" for null or empty
     * lists; for example, ["Charts","Chalk"] becomes "• Charts\n• Chalk".
     */
    private String formatListForPdf(List<String> items) {
        if (items == null || items.isEmpty()) {
            return "N/A";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            builder.append("• ").append(items.get(i));
            if (i < items.size() - 1) {
                builder.append("\n");
            }
        }
        return builder.toString();
    }
}
