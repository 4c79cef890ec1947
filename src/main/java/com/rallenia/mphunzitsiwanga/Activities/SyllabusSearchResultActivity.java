/*
 * Parses the raw search response passed in SEARCH_RESULT_DATA, turns its "results" array into
 * SyllabusTopic objects with Gson and lists them vertically. A missing extra leaves the list
 * without an adapter. A missing "results" key or malformed JSON shows a toast instead.
 */
package com.rallenia.mphunzitsiwanga.Activities;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenia.mphunzitsiwanga.Adapters.SyllabusResultAdapter;
import com.rallenia.mphunzitsiwanga.Models.SyllabusTopic;
import com.rallenia.mphunzitsiwanga.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyllabusSearchResultActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_syllabus_search_result);

        Toolbar toolbar = findViewById(R.id.toolbar_syllabus_result);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        RecyclerView recyclerView = findViewById(R.id.recycler_view_syllabus_results);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        String resultDataJson = getIntent().getStringExtra("SEARCH_RESULT_DATA");

        if (resultDataJson != null) {
            try {
                JSONObject jsonResponse = new JSONObject(resultDataJson);
                // getJSONArray throws JSONException when the key is absent or not an array, which
                // is caught below.
                JSONArray resultsArray = jsonResponse.getJSONArray("results");

                // Convert JSONArray to a list of SyllabusTopic objects
                Gson gson = new Gson();
                // The anonymous TypeToken subclass keeps the generic type List<SyllabusTopic>,
                // which erasure would otherwise lose.
                Type listType = new TypeToken<List<SyllabusTopic>>() {}.getType();
                // The array is turned back into text for Gson, which maps JSON keys to
                // SyllabusTopic field names.
                List<SyllabusTopic> topics = gson.fromJson(resultsArray.toString(), listType);

                // An empty list still gets an adapter. The toast only explains why nothing is
                // shown.
                if (topics.isEmpty()) {
                    Toast.makeText(this, "No relevant topics found in the syllabus.", Toast.LENGTH_LONG).show();
                }

                SyllabusResultAdapter adapter = new SyllabusResultAdapter(topics);
                recyclerView.setAdapter(adapter);

            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(this, "Failed to parse search results.", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
