/*
 * Lists curriculum resources as clickable rows showing a title, the subject with the year, and the
 * type, and passes the tapped resource to a listener that the caller sets. Data arrives only
 * through updateData, which swaps in the new list and redraws every row.
 */
package com.rallenia.mphunzitsiwanga.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenia.mphunzitsiwanga.Models.Curriculum.CurriculumResource;
import com.rallenia.mphunzitsiwanga.R;
import com.google.android.material.chip.Chip;

import java.util.ArrayList;
import java.util.List;

public class RelatedResourcesAdapter extends RecyclerView.Adapter<RelatedResourcesAdapter.ViewHolder> {

    /**
     * Starts empty, so the list shows no rows until updateData is called.
     */
    private List<CurriculumResource> items = new ArrayList<>();
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(CurriculumResource resource);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void updateData(List<CurriculumResource> newItems) {
        // The caller's list is kept as given; a null list would fail at the next getItemCount.
        this.items = newItems;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_related_resource, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        CurriculumResource item = items.get(position);
        holder.textTitle.setText(item.getTitle());
        // The year is formatted with %d, so getYear must return an integer type; a bullet
        // separates subject and year.
        holder.textMeta.setText(String.format("%s • %d", item.getSubject(), item.getYear()));
        // Every underscore becomes a space, so a type such as "past_paper" shows as "past paper".
        holder.chipType.setText(item.getType().replace("_", " "));

        holder.itemView.setOnClickListener(v -> {
            // The listener is read at click time, so one set after binding still gets clicks;
            // until one is set, taps do nothing.
            if (listener != null) {
                listener.onItemClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView textTitle, textMeta;
        Chip chipType;

        ViewHolder(View itemView) {
            super(itemView);
            textTitle = itemView.findViewById(R.id.text_title);
            textMeta = itemView.findViewById(R.id.text_meta);
            chipType = itemView.findViewById(R.id.chip_type);
        }
    }
}
