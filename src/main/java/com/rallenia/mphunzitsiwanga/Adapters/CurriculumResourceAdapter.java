/*
 * Shows curriculum resources, each with a type badge, a subject/level/year line, a price label, a
 * type icon, and open and bookmark buttons. The price label depends on three inputs in order: a
 * purchase record looked up through SessionManager, the adapter-wide subscription flag, and the
 * resource's own free or paid state. Open taps, on the button or anywhere on the card, go to
 * onDownloadClick. Bookmark taps go to onBookmarkClick with the row's current position, so the
 * caller can update that item and notify its row. updateData replaces the list and appendData adds
 * to its end.
 */
package com.rallenia.mphunzitsiwanga.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenia.mphunzitsiwanga.Models.Curriculum.CurriculumResource;
import com.rallenia.mphunzitsiwanga.R;
import com.rallenia.mphunzitsiwanga.Utils.SessionManager;
import com.google.android.material.button.MaterialButton;

import java.util.List;
import java.util.Locale;

public class CurriculumResourceAdapter extends RecyclerView.Adapter<CurriculumResourceAdapter.ViewHolder> {

    /**
     * Callbacks for row actions. Passing a null listener makes both kinds of tap do nothing.
     */
    public interface OnItemActionListener {
        void onDownloadClick(CurriculumResource resource);
        void onBookmarkClick(CurriculumResource resource, int position);
    }

    /**
     * Kept as passed in and changed in place by updateData and appendData, so it must be a mutable
     * list.
     */
    private final List<CurriculumResource> items;
    private final OnItemActionListener listener;
    /**
     * One flag for all rows. setSubscribed rebinds every row, because any price label may change.
     */
    private boolean isSubscribed = false;

    public void setSubscribed(boolean subscribed) {
        this.isSubscribed = subscribed;
        notifyDataSetChanged();
    }

    public CurriculumResourceAdapter(List<CurriculumResource> items, OnItemActionListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_curriculum_resource, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bind(items.get(position), this.isSubscribed, listener);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Clears before copying, so newData must not be this same list object, or the result is empty.
     */
    public void updateData(List<CurriculumResource> newData) {
        items.clear();
        items.addAll(newData);
        notifyDataSetChanged();
    }
    
    public void appendData(List<CurriculumResource> newData) {
        // The range starts at the old size: with 10 items and 5 new ones, rows 10 to 14 are
        // announced as inserted.
        int startPos = items.size();
        items.addAll(newData);
        notifyItemRangeInserted(startPos, newData.size());
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView textTitle;
        private final TextView textDetails;
        private final TextView badgeType;
        private final TextView textPrice;
        private final ImageView iconResourceType;
        private final MaterialButton buttonDownload;
        private final MaterialButton buttonBookmark;

        ViewHolder(View itemView) {
            super(itemView);
            iconResourceType = itemView.findViewById(R.id.icon_resource_type);
            textTitle = itemView.findViewById(R.id.text_resource_title);
            badgeType = itemView.findViewById(R.id.badge_type);
            textDetails = itemView.findViewById(R.id.text_resource_details);
            textPrice = itemView.findViewById(R.id.text_price);
            buttonBookmark = itemView.findViewById(R.id.button_bookmark);
            buttonDownload = itemView.findViewById(R.id.button_download);
        }

        /**
         * Every view's state is set on each bind, because a holder is reused for other resources.
         */
        void bind(CurriculumResource item, boolean isSubscribed, OnItemActionListener listener) {
            textTitle.setText(item.getTitle());
            badgeType.setText(item.getTypeLabel());

            // Build meta description: Subject • Level • Year
            StringBuilder meta = new StringBuilder();
            // Null parts are skipped, and the separator only goes between present parts. Subject
            // "Physics" and year 2021 with no level give "Physics • 2021".
            if (item.getSubject() != null) meta.append(item.getSubject());
            if (item.getLevel() != null) {
                if (meta.length() > 0) meta.append(" • ");
                meta.append(item.getLevel());
            }
            if (item.getYear() != null) {
                if (meta.length() > 0) meta.append(" • ");
                // Locale.US keeps the year in ASCII digits whatever the device locale is.
                meta.append(String.format(Locale.US, "%d", item.getYear()));
            }
            textDetails.setText(meta.toString());
            
            // Check if globally purchased or if we are subscribed
            SessionManager sessionManager = new SessionManager(itemView.getContext());
            // Purchase records are keyed by the resource id with the prefix "api_", so id 42 is
            // checked as "api_42".
            boolean isPurchased = sessionManager.isResourcePurchased("api_" + item.getId());
            
            // A purchase wins over the subscription, and a subscription turns only paid items into
            // "Free to View". A free item under a subscription falls through to the last branch
            // and shows its own price label in green.
            if (isPurchased) {
               textPrice.setText("Purchased");
               textPrice.setTextColor(itemView.getContext().getResources().getColor(android.R.color.holo_green_dark)); // Green
            } else if (isSubscribed && !item.isFree()) {
               textPrice.setText("Free to View");
               textPrice.setTextColor(itemView.getContext().getResources().getColor(android.R.color.holo_green_dark)); // Green
            } else {
               textPrice.setText(item.getPriceLabel());
               if (item.isFree()) {
                   textPrice.setTextColor(itemView.getContext().getResources().getColor(android.R.color.holo_green_dark));
               } else {
                   textPrice.setTextColor(itemView.getContext().getResources().getColor(R.color.colorAccent)); // Accent for Paid
               }
            }
            
            // Icon based on type
            String type = item.getType();
            // The match is case-sensitive on the substring "video". Any other type, or null,
            // counts as a document, and its button gets the view icon.
            if (type != null && type.contains("video")) {
                iconResourceType.setImageResource(R.drawable.ic_video);
                buttonDownload.setIconResource(R.drawable.ic_video);
            } else {
                iconResourceType.setImageResource(R.drawable.ic_document);
                buttonDownload.setIconResource(R.drawable.ic_visibility);
            }
            
            // Bookmark state
            buttonBookmark.setIconResource(
                item.isBookmarked() ? R.drawable.ic_bookmark_filled : R.drawable.ic_bookmark_outline
            );

            View.OnClickListener actionListener = v -> {
               if (listener != null) listener.onDownloadClick(item);
            };
            buttonDownload.setOnClickListener(actionListener);
            // Force card click to also open the resource
            itemView.setOnClickListener(actionListener);

            buttonBookmark.setOnClickListener(v -> {
               // The position is read at tap time rather than at bind time, since rows may have
               // moved since binding. NO_POSITION means the row is being removed or is not laid
               // out yet, and the tap is then ignored.
               if (listener != null && getBindingAdapterPosition() != RecyclerView.NO_POSITION) {
                   listener.onBookmarkClick(item, getBindingAdapterPosition());
               }
            });
        }
    }
}
