/*
 * Shows one event's details. onCreate fills the title, date and chips straight from Intent extras
 * so the screen has content at once, then starts two independent Retrofit calls keyed by the same
 * event id. The event call fills the description and, for multi-day events, widens the date line.
 * The timetable call only reveals the timetable label and list when entries come back. Both
 * callbacks write to views, so initViews must run before either fetch starts. formatDate turns
 * ISO-style strings into a readable day label and falls back to the raw text.
 */
package com.rallenia.mphunzitsiwanga.Activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenia.mphunzitsiwanga.R;
import com.rallenia.mphunzitsiwanga.Adapters.TimetableAdapter;
import com.rallenia.mphunzitsiwanga.Models.Curriculum.ApiResponse;
import com.rallenia.mphunzitsiwanga.Models.Curriculum.SingleResponse;
import com.rallenia.mphunzitsiwanga.Models.DashboardEvent;
import com.rallenia.mphunzitsiwanga.Models.TimetableEntry;
import com.rallenia.mphunzitsiwanga.Network.CurriculumClient;
import com.rallenia.mphunzitsiwanga.Network.MalawiCurriculumApi;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.chip.Chip;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EventDetailActivity extends AppCompatActivity {

    private MalawiCurriculumApi api;
    /**
     * Read from the "event_id" extra with -1 as the default when the extra is absent; both
     * requests use this value unchanged.
     */
    private int eventId;

    private MaterialToolbar toolbar;
    private TextView textTitle, textDate, textDescription, labelTimetable;
    private Chip chipLevel, chipType;
    private RecyclerView recyclerTimetable;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_detail);

        // Get data passed in the Intent
        eventId = getIntent().getIntExtra("event_id", -1);
        String title = getIntent().getStringExtra("event_title");
        String date = getIntent().getStringExtra("event_date");
        String level = getIntent().getStringExtra("event_level");
        String type = getIntent().getStringExtra("event_type");

        // Initialize API
        api = CurriculumClient.getClient();

        // Must come before the setText calls below, because the view fields stay null until
        // initViews assigns them.
        initViews();
        setupToolbar();

        // Populate initial views from Intent extras
        textTitle.setText(title);
        // formatDate returns "Date not available" for a null or empty extra, so a missing date
        // still gives visible text.
        textDate.setText(formatDate(date));
        chipLevel.setText(level);
        chipType.setText(type);

        // Then, fetch the full details from the server
        fetchFullDetails();
        // Both requests run at the same time and their callbacks may arrive in either order, which
        // is harmless because each one updates different views.
        fetchTimetable();
    }

    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        textTitle = findViewById(R.id.text_detail_title);
        textDate = findViewById(R.id.text_detail_date);
        textDescription = findViewById(R.id.text_detail_description);
        labelTimetable = findViewById(R.id.label_timetable);
        chipLevel = findViewById(R.id.chip_level);
        chipType = findViewById(R.id.chip_type);
        recyclerTimetable = findViewById(R.id.recycler_timetable);
        progressBar = findViewById(R.id.progress_detail);

        // The layout manager is set here, before fetchTimetable supplies an adapter; a
        // RecyclerView without one lays out no rows.
        recyclerTimetable.setLayoutManager(new LinearLayoutManager(this));
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        }
        // The up arrow is routed to onBackPressed, so it behaves like the system back button.
        toolbar.setNavigationOnClickListener(view -> onBackPressed());
    }

    private void fetchFullDetails() {
        // The progress bar tracks only the details request; the timetable request shows no
        // indicator.
        progressBar.setVisibility(View.VISIBLE);

        api.getEventById(eventId).enqueue(new Callback<SingleResponse<DashboardEvent>>() {
            @Override
            public void onResponse(@NonNull Call<SingleResponse<DashboardEvent>> call, @NonNull Response<SingleResponse<DashboardEvent>> response) {
                progressBar.setVisibility(View.GONE);

                // Only a success code with a body whose data is set updates the views; an HTTP
                // error or empty payload leaves the Intent values as they are, with no message.
                if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
                    DashboardEvent fullEvent = response.body().getData();

                    // Update the views with the complete data
                    textDescription.setText(fullEvent.getDescription());

                    // If there's a distinct end date, display the full range
                    if (fullEvent.getEndDate() != null && !fullEvent.getEndDate().equals(fullEvent.getStartDate())) {
                        // The range is shown only when an end date exists and differs from the
                        // start as raw text; otherwise the date from the Intent stays, not the
                        // server's start date.
                        String formattedStart = formatDate(fullEvent.getStartDate());
                        String formattedEnd = formatDate(fullEvent.getEndDate());
                        textDate.setText(formattedStart + " - " + formattedEnd);
                    }
                }
                // If the call fails, the user will see the data passed in the Intent.
            }

            @Override
            public void onFailure(@NonNull Call<SingleResponse<DashboardEvent>> call, @NonNull Throwable t) {
                progressBar.setVisibility(View.GONE);
                // This runs only on transport failures such as no connection; HTTP error codes
                // reach onResponse and show nothing.
                Toast.makeText(EventDetailActivity.this, "Failed to load event details", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void fetchTimetable() {
        api.getEventTimetable(eventId).enqueue(new Callback<ApiResponse<TimetableEntry>>() {
            @Override
            public void onResponse(@NonNull Call<ApiResponse<TimetableEntry>> call, @NonNull Response<ApiResponse<TimetableEntry>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    List<TimetableEntry> timetableEntries = response.body().getData();
                    // A null or empty list leaves both the label and the list at their layout
                    // defaults; nothing here hides them again.
                    if (timetableEntries != null && !timetableEntries.isEmpty()) {
                        // If there are timetables, show the label and populate the RecyclerView
                        labelTimetable.setVisibility(View.VISIBLE);
                        // The RecyclerView has no adapter until this point, so before a successful
                        // response it shows no rows.
                        TimetableAdapter timetableAdapter = new TimetableAdapter(timetableEntries);
                        recyclerTimetable.setAdapter(timetableAdapter);
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<ApiResponse<TimetableEntry>> call, @NonNull Throwable t) {
                // Failures are ignored; the timetable section simply stays hidden.
            }
        });
    }

    /**
     * Picks the input pattern by whether the text contains a 'T'. Timestamps must carry
     * milliseconds and a zone designator and are read as UTC. Plain dates are read in the device
     * zone. The output is the weekday, day, month name and year in the default locale.
     */
    private String formatDate(String isoDate) {
        if (isoDate == null || isoDate.isEmpty()) return "Date not available";
        try {
            SimpleDateFormat inputFormat;
            // Dates may come with or without a time part
            if (isoDate.contains("T")) {
                // A timestamp without the fractional seconds does not match this pattern, so parse
                // throws and the raw string is shown instead.
                inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX", Locale.getDefault());
                // The UTC zone applies only to parsing; the output format uses the device zone, so
                // a timestamp near midnight UTC can show the neighbouring day.
                inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            } else {
                inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            }
            Date date = inputFormat.parse(isoDate);
            if (date != null) {
                // Use a fuller format for the detail view
                SimpleDateFormat outputFormat = new SimpleDateFormat("EEE, dd MMM yyyy", Locale.getDefault());
                return outputFormat.format(date);
            }
        } catch (Exception e) { /* Fallback to the raw string if parsing fails */ }
        // Reached when parsing throws or yields null; the input is returned unchanged.
        return isoDate;
    }
}
