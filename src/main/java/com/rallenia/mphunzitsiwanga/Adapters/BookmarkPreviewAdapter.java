/*
 * Lists bookmarked curriculum items as small cards, each with a title and a one-line subtitle.
 * Tapping a card reports its item to the listener given at construction. The list is kept as
 * passed in and read on each bind, so the caller owns it and must notify the adapter after
 * changing it.
 */
package com.rallenia.mphunzitsiwanga.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenia.mphunzitsiwanga.Models.Curriculum.BookmarkItem;
import com.rallenia.mphunzitsiwanga.R;

import java.util.List;

public class BookmarkPreviewAdapter extends RecyclerView.Adapter<BookmarkPreviewAdapter.ViewHolder> {

    private final List<BookmarkItem> items;
    private final OnBookmarkClickListener listener;

    public interface OnBookmarkClickListener {
        void onBookmarkClick(BookmarkItem item);
    }

    public BookmarkPreviewAdapter(List<BookmarkItem> items, OnBookmarkClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_bookmark_preview, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        BookmarkItem item = items.get(position);
        
        // A null title shows "Untitled", while an empty title is shown as it is.
        holder.textTitle.setText(item.getTitle() != null ? item.getTitle() : "Untitled");
        
        // Build subtitle from level and subject
        StringBuilder subtitle = new StringBuilder();
        // The subtitle joins level and subject with " • " and skips parts that are null or empty.
        // Level "Grade 5" with subject "Maths" gives "Grade 5 • Maths". Subject alone gives
        // "Maths", and neither gives "Resource".
        if (item.getLevel() != null && !item.getLevel().isEmpty()) {
            subtitle.append(item.getLevel());
        }
        if (item.getSubject() != null && !item.getSubject().isEmpty()) {
            if (subtitle.length() > 0) subtitle.append(" • ");
            subtitle.append(item.getSubject());
        }
        holder.textMeta.setText(subtitle.length() > 0 ? subtitle.toString() : "Resource");
        
        // The lambda captures this row's item, so a tap reports the item bound at that moment.
        // With a null listener, taps do nothing.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onBookmarkClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView textTitle;
        TextView textMeta;

        ViewHolder(View v) {
            super(v);
            textTitle = v.findViewById(R.id.text_bookmark_title);
            textMeta = v.findViewById(R.id.text_bookmark_meta);
        }
    }
}
