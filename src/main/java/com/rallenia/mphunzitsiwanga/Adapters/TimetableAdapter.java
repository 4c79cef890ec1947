package com.rallenia.mphunzitsiwanga.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenia.mphunzitsiwanga.Models.TimetableEntry;
import com.rallenia.mphunzitsiwanga.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Adapter for displaying timetable entries in a RecyclerView.
 * It binds the data from a list of TimetableEntry objects to the views in the item layout.
 */
public class TimetableAdapter extends RecyclerView.Adapter<TimetableAdapter.ViewHolder> {

    /**
     * May be null. getItemCount then reports 0, so onBindViewHolder is never called on a null
     * list.
     */
    private List<TimetableEntry> entries;

    public TimetableAdapter(List<TimetableEntry> entries) {
        this.entries = entries;
    }

    /**
     * Creates new ViewHolder instances by inflating the item layout. This is called by the RecyclerView.
     */
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_timetable_entry, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Binds the data from a TimetableEntry object to the TextView elements in the ViewHolder.
     */
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        TimetableEntry entry = entries.get(position);
        holder.textSubject.setText(entry.getSubject());
        holder.textPaper.setText(entry.getPaperName());
        holder.textDate.setText(formatDate(entry.getExamDate()));
        // Start and end times are shown exactly as stored, with no parsing or validation, e.g.
        // "09:00 - 11:30".
        holder.textTime.setText(entry.getStartTime() + " - " + entry.getEndTime());
    }

    @Override
    public int getItemCount() {
        return entries == null ? 0 : entries.size();
    }

    /**
     * Helper method to format the date string into a more readable format (e.g., "Mon, 15 Jan").
     * @param dateString The raw date string (expected format "yyyy-MM-dd").
     * @return A formatted date string for display.
     */
    private String formatDate(String dateString) {
        // Null or empty input shows "N/A" instead of going to the parser.
        if (dateString == null || dateString.isEmpty()) return "N/A";
        try {
            // SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of
            // failing. parse also ignores trailing text after a valid date. Only text it cannot
            // parse at all reaches the catch and is shown unchanged.
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date date = inputFormat.parse(dateString);
            if (date != null) {
                // Use a more user-friendly format for display
                SimpleDateFormat outputFormat = new SimpleDateFormat("EEE, dd MMM", Locale.getDefault());
                return outputFormat.format(date);
            }
        } catch (Exception e) {
            // If parsing fails, return the original string to avoid crashing
            return dateString;
        }
        return dateString;
    }

    /**
     * A static nested class that represents a single item view in the RecyclerView.
     * It holds references to the TextViews within the 'item_timetable_entry.xml' layout.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * These view references are filled once per holder and reused on every bind.
         */
        TextView textSubject, textPaper, textDate, textTime;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            // Find and store references to the views
            textSubject = itemView.findViewById(R.id.text_timetable_subject);
            textPaper = itemView.findViewById(R.id.text_timetable_paper);
            textDate = itemView.findViewById(R.id.text_timetable_date);
            textTime = itemView.findViewById(R.id.text_timetable_time);
        }
    }
}
