/*
 * Shows a chat transcript as a scrolling list of message bubbles. User messages sit on the right
 * in the primary color, and every other role sits on the left. Messages are only added through
 * addMessage, which announces just the new last row, and getHistory hands out the same backing
 * list. Non-user text is rendered as Markdown with table and strikethrough support. One Markwon
 * instance renders it: it is built when the first row view is created and then shared by all rows.
 */
package com.rallenia.mphunzitsiwanga.Adapters;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenia.mphunzitsiwanga.Models.AIChatMessage;
import com.rallenia.mphunzitsiwanga.R;
import com.google.android.material.card.MaterialCardView;

import io.noties.markwon.Markwon;
import io.noties.markwon.ext.strikethrough.StrikethroughPlugin;
import io.noties.markwon.ext.tables.TablePlugin;

import java.util.ArrayList;
import java.util.List;

public class AIChatAdapter extends RecyclerView.Adapter<AIChatAdapter.ViewHolder> {

    /**
     * Backing list in display order, where each index equals the adapter position of its row.
     */
    private List<AIChatMessage> messages = new ArrayList<>();
    private Markwon markwon;

    /**
     * Appends at the end, so only the single row at size - 1 is announced. With 3 messages held,
     * the new one becomes position 3.
     */
    public void addMessage(AIChatMessage message) {
        messages.add(message);
        notifyItemInserted(messages.size() - 1);
    }

    /**
     * Returns the backing list itself, not a copy, so a caller that changes it must notify the
     * adapter itself.
     */
    public List<AIChatMessage> getHistory() {
        return messages;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Built once, on the first row created, from the parent's context, and reused for every
        // later bind.
        if (markwon == null) {
            markwon = Markwon.builder(parent.getContext())
                    .usePlugin(TablePlugin.create(parent.getContext()))
                    .usePlugin(StrikethroughPlugin.create())
                    .build();
        }
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_chat_message, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        AIChatMessage m = messages.get(position);
        // A null or unrecognized role gives false here, so that message is drawn as an AI message.
        boolean isUser = "user".equalsIgnoreCase(m.getRole());

        // The cast requires the bubble's parent to be a LinearLayout, whose gravity then places
        // the bubble on the left or the right.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.cardBubble.getLayoutParams();

        // Both branches set background, text color and sources visibility, because a recycled
        // holder keeps whatever the previous message left on it.
        if (isUser) {
            params.gravity = Gravity.END;
            holder.cardBubble.setCardBackgroundColor(
                ContextCompat.getColor(holder.itemView.getContext(), R.color.colorPrimary));
            holder.textContent.setTextColor(
                ContextCompat.getColor(holder.itemView.getContext(), android.R.color.white));
            holder.textSources.setVisibility(View.GONE);
            holder.textContent.setText(m.getContent());
        } else {
            params.gravity = Gravity.START;
            holder.cardBubble.setCardBackgroundColor(
                ContextCompat.getColor(holder.itemView.getContext(), R.color.colorCardBackground));
            holder.textContent.setTextColor(
                ContextCompat.getColor(holder.itemView.getContext(), R.color.textColorPrimary));
            holder.textSources.setVisibility(View.VISIBLE);
            
            // Render markdown for AI messages
            if (markwon != null) {
                markwon.setMarkdown(holder.textContent, m.getContent());
            } else {
                holder.textContent.setText(m.getContent());
            }
        }
        
        // Setting the params back makes the bubble lay out again with the new gravity.
        holder.cardBubble.setLayoutParams(params);
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        MaterialCardView cardBubble;
        TextView textContent;
        TextView textSources;

        ViewHolder(View v) {
            super(v);
            cardBubble = v.findViewById(R.id.card_chat_bubble);
            textContent = v.findViewById(R.id.text_message_content);
            textSources = v.findViewById(R.id.text_sources_label);
        }
    }
}
