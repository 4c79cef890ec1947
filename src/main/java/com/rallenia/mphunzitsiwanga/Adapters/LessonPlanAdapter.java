/*
 * Shows the stages of a lesson plan, each with title, duration, teacher and student activities,
 * and buttons. Share sends a plain-text summary through the system chooser. Export draws the stage
 * onto a single PDF page and saves it in the public Downloads folder: through MediaStore on
 * Android 10 and later, and through a direct file before that. For the direct file, the storage
 * write permission is checked first and requested from the hosting Activity when missing. The
 * context given at construction serves toasts, starting activities, permission checks and the
 * content resolver.
 */
package com.rallenia.mphunzitsiwanga.Adapters;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenia.mphunzitsiwanga.Models.LessonPlan;
import com.rallenia.mphunzitsiwanga.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public class LessonPlanAdapter extends RecyclerView.Adapter<LessonPlanAdapter.ViewHolder> {

    private final List<LessonPlan.LessonStage> stages;
    private final Context context;
    /**
     * Request code sent with the permission request, which the hosting Activity receives in its
     * permission result callback.
     */
    private static final int PERMISSION_REQUEST_CODE = 101;

    public LessonPlanAdapter(List<LessonPlan.LessonStage> stages, Context context) {
        this.stages = stages;
        this.context = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_lesson_stage, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        LessonPlan.LessonStage s = stages.get(position);
        holder.bind(s);
    }

    @Override
    public int getItemCount() {
        return stages.size();
    }

    /**
     * Not static, so its handlers can use the adapter's context.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView stageTitle;
        TextView stageDuration;
        TextView teacherActivity;
        TextView studentActivity;
        Button regenerateButton;
        Button shareButton;
        Button exportButton;

        ViewHolder(View v) {
            super(v);
            stageTitle = v.findViewById(R.id.text_stage_title);
            stageDuration = v.findViewById(R.id.text_stage_duration);
            teacherActivity = v.findViewById(R.id.text_teacher_activity);
            studentActivity = v.findViewById(R.id.text_student_activity);
            regenerateButton = v.findViewById(R.id.button_regenerate_stage);
            shareButton = v.findViewById(R.id.button_share_stage);
            exportButton = v.findViewById(R.id.button_export_stage);
        }

        /**
         * Listeners are set again on each bind and capture this stage, so a recycled row acts on
         * the stage it currently shows.
         */
        void bind(LessonPlan.LessonStage s) {
            stageTitle.setText(s.getStageTitle());
            stageDuration.setText(s.getDuration() + " mins");
            teacherActivity.setText(s.getTeacherActivity());
            studentActivity.setText(s.getStudentActivity());

            regenerateButton.setOnClickListener(v -> {
                Toast.makeText(context, "Regenerate feature coming soon!", Toast.LENGTH_SHORT).show();
            });

            shareButton.setOnClickListener(v -> {
                shareStage(s);
            });

            exportButton.setOnClickListener(v -> {
                // Without the permission, the export does not run and only the request is made.
                // This adapter does not retry it, so the user taps export again after granting.
                if (checkPermission()) {
                    exportStageToPdf(s);
                } else {
                    requestPermission();
                }
            });
        }

        private boolean checkPermission() {
            // From Android 10 on, the file goes through a MediaStore Downloads entry, so no
            // storage permission is checked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return true;
            }
            int perm = ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return perm == PackageManager.PERMISSION_GRANTED;
        }

        private void requestPermission() {
            // With a context that is not an Activity, no request can be shown, and the tap has no
            // effect.
            if (context instanceof Activity) {
                ActivityCompat.requestPermissions((Activity) context,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSION_REQUEST_CODE);
            }
        }

        private void shareStage(LessonPlan.LessonStage s) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");

            // For a stage titled "Intro" lasting 10, this begins "Lesson Stage: Intro (10 mins)",
            // then a blank line, the teacher section and the student section.
            String shareText = "Lesson Stage: " + s.getStageTitle() + " (" + s.getDuration() + " mins)\n\n" +
                    "Teacher Activity:\n" + s.getTeacherActivity() + "\n\n" +
                    "Student Activity:\n" + s.getStudentActivity();

            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Lesson Plan Stage: " + s.getStageTitle());
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

            context.startActivity(Intent.createChooser(shareIntent, "Share Lesson Stage Via"));
        }

        private void exportStageToPdf(LessonPlan.LessonStage s) {
            PdfDocument document = new PdfDocument();
            Paint paint = new Paint();
            TextPaint textPaint = new TextPaint(paint);

            // A single page of 595 by 842 units, numbered 1. Every part of the stage is drawn on
            // this one page whatever the text length.
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(595, 842, 1).create();
            PdfDocument.Page page = document.startPage(pageInfo);
            Canvas canvas = page.getCanvas();

            // x is the left margin and is reused as the right margin in the wrap width. y is the
            // baseline of the next line and grows as each block is drawn.
            int x = 20;
            int y = 25;

            textPaint.setTextSize(16);
            textPaint.setFakeBoldText(true);
            // Traced positions: the title baseline is at 25, duration at 45, "Teacher Activity:"
            // at 75, and the top of the teacher text at 90.
            canvas.drawText("Lesson Stage: " + s.getStageTitle(), x, y, textPaint);
            y += 20;

            textPaint.setTextSize(12);
            textPaint.setFakeBoldText(false);
            canvas.drawText("Duration: " + s.getDuration() + " minutes", x, y, textPaint);
            y += 30;

            textPaint.setFakeBoldText(true);
            canvas.drawText("Teacher Activity:", x, y, textPaint);
            y += 15;
            textPaint.setFakeBoldText(false);

            // Wraps the text to 595 - 2 * 20 = 555 units so it stays inside both margins, with a
            // spacing multiplier of 1.0, no extra spacing and no font padding.
            StaticLayout teacherLayout = new StaticLayout(
                    s.getTeacherActivity(),
                    textPaint,
                    595 - 2 * x,
                    Layout.Alignment.ALIGN_NORMAL,
                    1.0f,
                    0.0f,
                    false
            );
            // StaticLayout draws from the canvas origin, so the canvas is moved to (x, y) and then
            // restored, so that later drawText calls use page coordinates again.
            canvas.save();
            canvas.translate(x, y);
            teacherLayout.draw(canvas);
            canvas.restore();
            // The next heading goes 20 units below the block. A 60-unit teacher block puts
            // "Student Activity:" at 170 and the student text's top at 185.
            y += teacherLayout.getHeight() + 20;

            textPaint.setFakeBoldText(true);
            canvas.drawText("Student Activity:", x, y, textPaint);
            y += 15;
            textPaint.setFakeBoldText(false);

            StaticLayout studentLayout = new StaticLayout(
                    s.getStudentActivity(),
                    textPaint,
                    595 - 2 * x,
                    Layout.Alignment.ALIGN_NORMAL,
                    1.0f,
                    0.0f,
                    false
            );
            canvas.save();
            canvas.translate(x, y);
            studentLayout.draw(canvas);
            canvas.restore();

            // The page has to be finished before the document is written out.
            document.finishPage(page);

            // Spaces and characters that a file name can't hold become "_". A title of
            // "Main Activity" gives "Lesson_Stage_Main_Activity.pdf".
            String filename = "Lesson_Stage_" + s.getStageTitle().replaceAll("[\\s/\\\\:*?\"<>|]", "_") + ".pdf";
            savePdfToFile(document, filename);
        }

        private void savePdfToFile(PdfDocument document, String filename) {
            OutputStream outputStream = null;
            try {
                // On Q and later, this inserts a Downloads entry with the file name and the PDF
                // type, then writes to the returned URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf");
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);

                    Uri uri = context.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                    outputStream = context.getContentResolver().openOutputStream(uri);
                } else {
                    // Before Q, this writes straight into the public Downloads directory, and
                    // FileOutputStream replaces any existing file with the same name.
                    File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    File file = new File(downloads, filename);
                    outputStream = new FileOutputStream(file);
                }

                // The PDF is written in full before the document and then the stream are closed.
                document.writeTo(outputStream);
                document.close();
                outputStream.close();

                Toast.makeText(context, "PDF saved to Downloads folder", Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                document.close();
                try { if (outputStream != null) outputStream.close(); } catch (IOException ignored) {}
                Toast.makeText(context, "Error saving PDF: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }
}
