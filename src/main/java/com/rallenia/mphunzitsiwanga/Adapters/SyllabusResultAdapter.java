/*
 * Shows syllabus search results, one row per topic, with its skill, a "subject - form" line, and
 * the topic's success criteria as a bulleted list built during bind.
 */
package com.rallenia.mphunzitsiwanga.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenia.mphunzitsiwanga.Models.SyllabusTopic;
import com.rallenia.mphunzitsiwanga.R;

import java.util.List;

public class SyllabusResultAdapter extends RecyclerView.Adapter<SyllabusResultAdapter.ViewHolder> {
    /**
     * Used as given and never modified by the adapter.
     */
    private final List<SyllabusTopic> results;

    public SyllabusResultAdapter(List<SyllabusTopic> results) {
        this.results = results;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_syllabus_result, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        SyllabusTopic result = results.get(position);
        holder.bind(result);
    }

    @Override
    public int getItemCount() {
        return results.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView skillTitle, subjectForm, successCriteria;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            skillTitle = itemView.findViewById(R.id.text_skill_title);
            subjectForm = itemView.findViewById(R.id.text_subject_form);
            successCriteria = itemView.findViewById(R.id.text_success_criteria_list);
        }

        void bind(SyllabusTopic result) {
            skillTitle.setText(result.getSkill());
            // For example, subject "Maths" and form "3" show as "Maths - 3".
            subjectForm.setText(result.getSubject() + " - " + result.getForm());

            // A null criteria list leaves the builder empty, so the criteria text is blank rather
            // than "N/A". For example, ["Label parts", "Explain"] becomes "- Label parts\n-
            // Explain" once the final newline is removed.
            StringBuilder criteriaBuilder = new StringBuilder();
            if (result.getSuccessCriteria() != null) {
                for (String criterion : result.getSuccessCriteria()) {
                    criteriaBuilder.append("- ").append(criterion).append("\n");
                }
            }
            // Trim last newline
            if (criteriaBuilder.length() > 0) {
                criteriaBuilder.setLength(criteriaBuilder.length() - 1);
            }

            successCriteria.setText(criteriaBuilder.toString());
        }
    }
}
