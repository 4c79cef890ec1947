/*
 * Runs a chat screen about one curriculum resource, where each typed question goes to a remote AI
 * endpoint and the answer is appended to the list. onCreate reads the resource id and title from
 * the launching intent and then wires the header, the views and the adapter, in that order,
 * because setupChat needs the RecyclerView that setupViews looks up. The adapter holds the whole
 * conversation and is the only store of history. sendMessage reads the last few entries back from
 * it to build each request. While a request is pending, the send button is disabled and the
 * progress bar is shown. Both Retrofit callbacks undo this.
 */
package com.rallenia.mphunzitsiwanga.Activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenia.mphunzitsiwanga.Adapters.AIChatAdapter;
import com.rallenia.mphunzitsiwanga.Models.AIChatMessage;
import com.rallenia.mphunzitsiwanga.Models.AIChatRequest;
import com.rallenia.mphunzitsiwanga.Models.AIChatResponse;
import com.rallenia.mphunzitsiwanga.Network.CurriculumClient;
import com.rallenia.mphunzitsiwanga.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AIChatActivity extends AppCompatActivity {

    private static final String TAG = "AIChatActivity";
    private RecyclerView recyclerChat;
    private TextInputEditText inputMessage;
    private MaterialButton btnSend;
    private LinearProgressIndicator progressChat;
    private AIChatAdapter chatAdapter;
    /**
     * Raw id from the intent, for example "api_42". sendMessage strips the "api_" prefix and
     * parses the rest as the integer path value, 42, for the chat endpoint.
     */
    private String resourceId;
    private String resourceTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ai_chat);

        // Either extra may be null. A null id stops sendMessage with a toast, and a null title
        // leaves the header subtitle as the layout set it.
        resourceId = getIntent().getStringExtra("RESOURCE_ID");
        resourceTitle = getIntent().getStringExtra("RESOURCE_TITLE");

        setupHeader();
        setupViews();
        setupChat();
    }

    private void setupHeader() {
        View back = findViewById(R.id.btn_back);
        TextView subtitle = findViewById(R.id.text_header_subtitle);
        // The header views are looked up defensively, so a layout without them still works; the
        // chat views below are not null-checked.
        if (back != null) {
            back.setOnClickListener(v -> onBackPressed());
        }
        if (subtitle != null && resourceTitle != null) {
            subtitle.setText(resourceTitle);
        }
    }

    private void setupViews() {
        recyclerChat = findViewById(R.id.recycler_chat);
        inputMessage = findViewById(R.id.input_message);
        btnSend = findViewById(R.id.btn_send);
        progressChat = findViewById(R.id.progress_chat);

        btnSend.setOnClickListener(v -> sendMessage());
    }

    private void setupChat() {
        chatAdapter = new AIChatAdapter();
        recyclerChat.setLayoutManager(new LinearLayoutManager(this));
        recyclerChat.setAdapter(chatAdapter);

        // Add initial greeting
        chatAdapter.addMessage(new AIChatMessage("assistant", "Hello! I am your Curriculum AI Assistant. I can help you understand \"" + resourceTitle + "\" and how it aligns with the official Malawi Syllabus. How can I help you today?"));
    }

    private void sendMessage() {
        String text = inputMessage.getText().toString().trim();
        // Input that is empty after trimming, such as only spaces, is ignored silently without a
        // toast or request.
        if (text.isEmpty()) return;
        if (resourceId == null) {
            Toast.makeText(this, "Error: Resource ID missing", Toast.LENGTH_SHORT).show();
            return;
        }

        // Add user message to UI
        chatAdapter.addMessage(new AIChatMessage("user", text));
        inputMessage.setText("");
        // Scrolls to the newest item, which is the user message just added.
        recyclerChat.smoothScrollToPosition(chatAdapter.getItemCount() - 1);

        // Show loading state
        progressChat.setVisibility(View.VISIBLE);
        // Prevents overlapping requests; onResponse and onFailure both re-enable the button and
        // hide the progress bar.
        btnSend.setEnabled(false);

        // Prepare history (up to four messages before the one just added)
        List<AIChatMessage> fullHistory = chatAdapter.getHistory();
        List<AIChatMessage> chatHistory = new ArrayList<>();
        // The window covers the last five adapter entries, and the loop stops before the final
        // one, which is the question itself and is sent separately as text. With 7 messages, start
        // is 2 and indices 2 to 5 are sent; with only the greeting and one question, start is 0
        // and just the greeting is sent.
        int start = Math.max(0, fullHistory.size() - 5);
        for (int i = start; i < fullHistory.size() - 1; i++) {
            chatHistory.add(fullHistory.get(i));
        }

        AIChatRequest request = new AIChatRequest(text, chatHistory);

        // For example "api_42" becomes 42; the request carries the question text plus the trimmed
        // history.
        CurriculumClient.getClient().getAIChatResponse(Integer.parseInt(resourceId.replace("api_", "")), request).enqueue(new Callback<AIChatResponse>() {
            @Override
            public void onResponse(Call<AIChatResponse> call, Response<AIChatResponse> response) {
                // Retrofit on Android delivers callbacks on the main thread, so views are updated
                // here directly.
                progressChat.setVisibility(View.GONE);
                btnSend.setEnabled(true);

                if (response.isSuccessful() && response.body() != null) {
                    AIChatResponse aiResponse = response.body();
                    // An HTTP success can still carry success:false; then the answer field, if
                    // present, is shown as the error, and nothing is added to the chat.
                    if (aiResponse.isSuccess()) {
                        chatAdapter.addMessage(new AIChatMessage("assistant", aiResponse.getAnswer()));
                        recyclerChat.smoothScrollToPosition(chatAdapter.getItemCount() - 1);
                    } else {
                        String errorMsg = aiResponse.getAnswer() != null ? aiResponse.getAnswer() : "AI returned success:false";
                        Toast.makeText(AIChatActivity.this, "AI Error: " + errorMsg, Toast.LENGTH_LONG).show();
                    }
                } else {
                    String errorBody = "Unknown Error";
                    try {
                        if (response.errorBody() != null) {
                            // The error body can be read only once, so it is captured into a
                            // string for both the log and the toast.
                            errorBody = response.errorBody().string();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error parsing error body", e);
                    }
                    Log.e(TAG, "Chat request failed: " + response.code() + " - " + errorBody);
                    Toast.makeText(AIChatActivity.this, "Server Error (" + response.code() + "): " + errorBody, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<AIChatResponse> call, Throwable t) {
                progressChat.setVisibility(View.GONE);
                btnSend.setEnabled(true);

                Log.e(TAG, "Chat network error", t);
                // Falls back to a fixed text because a Throwable's message can be null.
                String errorMsg = t.getMessage() != null ? t.getMessage() : "Unknown network error";
                Toast.makeText(AIChatActivity.this, "Network Connection Failed: " + errorMsg, Toast.LENGTH_LONG).show();
            }
        });
    }
}
