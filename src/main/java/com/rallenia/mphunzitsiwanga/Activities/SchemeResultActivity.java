/*
 * Shows a generated scheme of work that arrives as a JSON string in the "SCHEME_DATA" intent
 * extra. onCreate sets up the toolbar, the week list and a floating button menu, then parses the
 * JSON into SchemeWeek objects held in schemeWeekList. That list is the same instance handed to
 * SchemeAdapter, so parsing refills it in place and then notifies the adapter. Parsing also sets
 * subject, form and term, which the export reads later. Export checks for storage permission on
 * Android 9 and below before passing those fields and the weeks to PdfExporter.
 */
package com.rallenia.mphunzitsiwanga.Activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenia.mphunzitsiwanga.Adapters.SchemeAdapter;
import com.rallenia.mphunzitsiwanga.Models.SchemeWeek;
import com.rallenia.mphunzitsiwanga.R;
import com.rallenia.mphunzitsiwanga.Utils.PdfExporter;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchemeResultActivity extends AppCompatActivity {
    private static final String TAG = "SchemeResultActivity";

    private RecyclerView recyclerViewScheme;
    private SchemeAdapter schemeAdapter;
    /**
     * The one list instance shared with the adapter; it is cleared and refilled but never
     * replaced, so the adapter always sees the current weeks.
     */
    private List<SchemeWeek> schemeWeekList = new ArrayList<>();
    private String subject;
    private String form;
    private int term;

    // --- Animated FAB Menu ---
    private FloatingActionButton fabMain, fabRegenerate, fabExport, fabShare;
    private Animation fabOpen, fabClose, rotateForward, rotateBackward;
    /**
     * Starts closed and is flipped only by animateFabMenu; it picks which set of animations the
     * next tap on the main button plays.
     */
    private boolean isFabMenuOpen = false;

    // --- Permission Launcher for Android 9 and below ---
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    callPdfExporter();
                } else {
                    Toast.makeText(this, "Storage permission is required to save the PDF on this Android version.", Toast.LENGTH_LONG).show();
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scheme_result);

        // Order matters: the toolbar must be the support action bar and the adapter must exist
        // before parsing, because parsing sets the subtitle and notifies the adapter.
        initializeToolbar();
        initializeViews();
        initializeFabMenu();

        String schemeData = getIntent().getStringExtra("SCHEME_DATA");
        if (schemeData != null) {
            parseAndDisplayScheme(schemeData);
        } else {
            Toast.makeText(this, "Could not load scheme data.", Toast.LENGTH_SHORT).show();
            Log.e(TAG, "No SCHEME_DATA extra found in intent.");
        }
    }

    private void initializeToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar_scheme_result);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
    }

    private void initializeViews() {
        recyclerViewScheme = findViewById(R.id.recycler_view_scheme);
        recyclerViewScheme.setLayoutManager(new LinearLayoutManager(this));
        schemeAdapter = new SchemeAdapter(schemeWeekList, this);
        recyclerViewScheme.setAdapter(schemeAdapter);
    }

    private void initializeFabMenu() {
        fabMain = findViewById(R.id.fab_main);
        fabRegenerate = findViewById(R.id.fab_regenerate);
        fabExport = findViewById(R.id.fab_export);
        fabShare = findViewById(R.id.fab_share);

        // Load animations
        fabOpen = AnimationUtils.loadAnimation(this, R.anim.fab_open);
        fabClose = AnimationUtils.loadAnimation(this, R.anim.fab_close);
        rotateForward = AnimationUtils.loadAnimation(this, R.anim.rotate_forward);
        rotateBackward = AnimationUtils.loadAnimation(this, R.anim.rotate_backward);

        // While the menu is closed, animateFabMenu has made the three secondary buttons
        // unclickable; before the first toggle, their clickability comes from the layout.
        fabMain.setOnClickListener(v -> animateFabMenu());

        fabExport.setOnClickListener(v -> checkStoragePermissionAndExport());
        fabRegenerate.setOnClickListener(v -> Toast.makeText(this, "Regenerate Clicked", Toast.LENGTH_SHORT).show());
        fabShare.setOnClickListener(v -> Toast.makeText(this, "Share Clicked", Toast.LENGTH_SHORT).show());
    }

    private void animateFabMenu() {
        // Each branch rotates the main button, plays the open or close animation on the three
        // secondaries and sets their clickability to match, so hidden buttons ignore taps.
        if (isFabMenuOpen) {
            fabMain.startAnimation(rotateBackward);
            fabRegenerate.startAnimation(fabClose);
            fabExport.startAnimation(fabClose);
            fabShare.startAnimation(fabClose);
            fabRegenerate.setClickable(false);
            fabExport.setClickable(false);
            fabShare.setClickable(false);
            isFabMenuOpen = false;
        } else {
            fabMain.startAnimation(rotateForward);
            fabRegenerate.startAnimation(fabOpen);
            fabExport.startAnimation(fabOpen);
            fabShare.startAnimation(fabOpen);
            fabRegenerate.setClickable(true);
            fabExport.setClickable(true);
            fabShare.setClickable(true);
            isFabMenuOpen = true;
        }
    }


    /**
     * Expects an object with a "scheme" member holding subject, form, an integer term and a weeks
     * array. A missing key or a wrong type raises JSONException, which ends parsing with a toast
     * and drops the weeks parsed so far, so an export reports the data as not ready.
     */
    private void parseAndDisplayScheme(String jsonString) {
        try {
            JSONObject root = new JSONObject(jsonString);
            JSONObject scheme = root.getJSONObject("scheme");
            subject = scheme.getString("subject");
            form = scheme.getString("form");
            term = scheme.getInt("term");
            if (getSupportActionBar() != null) {
                // For example, subject "Biology", form "Form 2" and term 1 give the subtitle
                // "Biology - Form 2 - Term 1".
                getSupportActionBar().setSubtitle(subject + " - " + form + " - Term " + term);
            }
            JSONArray weeksArray = scheme.getJSONArray("weeks");
            // Cleared first so that parsing again replaces the weeks instead of appending
            // duplicates.
            schemeWeekList.clear();
            for (int i = 0; i < weeksArray.length(); i++) {
                JSONObject weekObj = weeksArray.getJSONObject(i);
                // A week object with an "error" key is logged and skipped while the other weeks
                // still load, so 12 entries with one error yield 11 weeks.
                if (weekObj.has("error")) {
                    Log.e(TAG, "Error in week data: " + weekObj.getString("error"));
                } else {
                    // All five keys are required; a missing key or a non-array value throws and
                    // aborts the whole parse through the catch below.
                    SchemeWeek week = new SchemeWeek(
                            weekObj.getInt("week"),
                            jsonArrayToStringList(weekObj.getJSONArray("successCriteria")),
                            jsonArrayToStringList(weekObj.getJSONArray("plannedActivities")),
                            jsonArrayToStringList(weekObj.getJSONArray("methods")),
                            jsonArrayToStringList(weekObj.getJSONArray("resources"))
                    );
                    schemeWeekList.add(week);
                }
            }
            schemeAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            Log.e(TAG, "Error parsing scheme JSON", e);
            schemeWeekList.clear();
            Toast.makeText(this, "Failed to parse scheme data.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Keeps the array order; an empty array gives an empty list.
     */
    private List<String> jsonArrayToStringList(JSONArray jsonArray) throws JSONException {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            list.add(jsonArray.getString(i));
        }
        return list;
    }

    private void checkStoragePermissionAndExport() {
        // From Android 10 (Q) on, export goes ahead without WRITE_EXTERNAL_STORAGE; below that,
        // the permission is requested through the launcher unless it is already granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            callPdfExporter();
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                callPdfExporter();
            } else {
                requestPermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
    }

    private void callPdfExporter() {
        // Export needs the parsed subject and form and at least one week; term is not checked and
        // stays 0 if it was never parsed.
        if (subject != null && form != null && !schemeWeekList.isEmpty()) {
            PdfExporter pdfExporter = new PdfExporter();
            pdfExporter.exportSchemeToPdf(this, subject, form, term, schemeWeekList);
        } else {
            Toast.makeText(this, "Scheme data is not ready to export.", Toast.LENGTH_SHORT).show();
        }
    }
}
