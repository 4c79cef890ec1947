/*
 * Lists the weeks of a scheme of work, showing each week's number and four bulleted sections:
 * success criteria, planned activities, methods and resources. Each holder formats its week's
 * lists through one shared helper that shows "N/A" for a missing or empty list.
 */
package com.rallenia.mphunzitsiwanga.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenia.mphunzitsiwanga.Models.SchemeWeek;
import com.rallenia.mphunzitsiwanga.R;

import java.util.List;

public class SchemeAdapter extends RecyclerView.Adapter<SchemeAdapter.SchemeViewHolder> {

    /**
     * Held by reference and only read on bind; the adapter never modifies it.
     */
    private final List<SchemeWeek> weeks;
    private final Context context;

    public SchemeAdapter(List<SchemeWeek> weeks, Context context) {
        this.weeks = weeks;
        this.context = context;
    }

    @NonNull
    @Override
    public SchemeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_scheme_week, parent, false);
        return new SchemeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SchemeViewHolder holder, int position) {
        SchemeWeek week = weeks.get(position);
        holder.bind(week);
    }

    @Override
    public int getItemCount() {
        return weeks.size();
    }

    class SchemeViewHolder extends RecyclerView.ViewHolder {
        private final TextView textWeekTitle, textSuccessCriteria, textPlannedActivities, textMethods, textResources;
        private final ImageButton buttonEditWeek;

        public SchemeViewHolder(@NonNull View itemView) {
            super(itemView);
            textWeekTitle = itemView.findViewById(R.id.text_week_title);
            textSuccessCriteria = itemView.findViewById(R.id.text_success_criteria);
            textPlannedActivities = itemView.findViewById(R.id.text_planned_activities);
            textMethods = itemView.findViewById(R.id.text_methods);
            textResources = itemView.findViewById(R.id.text_resources);
            buttonEditWeek = itemView.findViewById(R.id.button_edit_week);
        }

        void bind(SchemeWeek week) {
            // For example, week number 3 is titled "WEEK 3".
            textWeekTitle.setText("WEEK " + week.getWeekNumber());
            textSuccessCriteria.setText(formatList(week.getSuccessCriteria()));
            textPlannedActivities.setText(formatList(week.getPlannedActivities()));
            textMethods.setText(formatList(week.getMethods()));
            textResources.setText(formatList(week.getResources()));
            buttonEditWeek.setOnClickListener(v -> {
                // Editing is not implemented
            });
        }

        private String formatList(List<String> list) {
            // Null and empty lists both show "N/A", so a section never appears blank.
            if (list == null || list.isEmpty()) {
                return "N/A";
            }
            // For example, ["Read", "Discuss"] becomes "- Read\n- Discuss": each item gets a
            // bullet and a newline, and the last newline is cut off. The list is non-empty here,
            // so the builder always has content and the empty-string branch is not reached.
            StringBuilder sb = new StringBuilder();
            for (String item : list) {
                sb.append("- ").append(item).append("\n");
            }
            return sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "";
        }
    }
}
