/*
 * Shows a scrollable list of learning resources, each with its title, subject and class, a video
 * or document icon, an optional rating and trending badge, and a price or access state. The
 * adapter holds the list, the subscription flag and the set of purchased ids, and hands them,
 * along with the signed-in user id, to each holder's bind. Bind picks one of three states: free,
 * already purchased, or for sale. Tapping the button passes the resource to the download listener,
 * and tapping the row logs an analytics view and opens a video player or preview screen.
 */
package com.rallenia.mphunzitsiwanga.Adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenia.mphunzitsiwanga.Activities.PreviewActivity;
import com.rallenia.mphunzitsiwanga.Activities.VideoPlayerActivity;
import com.rallenia.mphunzitsiwanga.Models.Resource;
import com.rallenia.mphunzitsiwanga.R;
import com.rallenia.mphunzitsiwanga.Utils.AnalyticsManager;
import com.rallenia.mphunzitsiwanga.Utils.SessionManager;
import com.google.android.material.button.MaterialButton;

import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Displays dynamic pricing and unlocks access for subscribers.
 */
public class ResourceAdapter extends RecyclerView.Adapter<ResourceAdapter.ResourceViewHolder> {

    /**
     * Shared with the caller: updateData clears and refills this same list object, so the list
     * passed to the constructor must be mutable.
     */
    private List<Resource> resourceList;
    private final OnDownloadClickListener downloadClickListener;
    /**
     * Passed unchanged into every bind, together with purchasedResourceIds; only updateData
     * replaces them.
     */
    private boolean isSubscribed;
    /**
     * Ids of resources the user already owns; it is looked up only when a user id is present, so
     * it must be non-null then.
     */
    private Set<String> purchasedResourceIds;
    /**
     * Null until the first holder is created, because onCreateViewHolder is what fills it from the
     * session.
     */
    private String currentUserId;

    /**
     * Receives the tapped resource in every button state (free, downloaded or for sale), so the
     * listener itself must decide whether to download or to start a purchase.
     */
    public interface OnDownloadClickListener { void onDownloadClick(Resource resource); }

    public ResourceAdapter(List<Resource> resourceList, OnDownloadClickListener listener, boolean isSubscribed, Set<String> purchasedResourceIds) {
        this.resourceList = resourceList;
        this.downloadClickListener = listener;
        this.isSubscribed = isSubscribed;
        this.purchasedResourceIds = purchasedResourceIds;
    }

    @NonNull
    @Override
    public ResourceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        // The signed-in user is read again each time a holder is created; a holder is always
        // created before its first bind, so bind always sees the value set here.
        SessionManager sessionManager = new SessionManager(context);
        this.currentUserId = sessionManager.getUserId();
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_resource, parent, false);
        return new ResourceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ResourceViewHolder holder, int position) {
        Resource resource = resourceList.get(position);
        holder.bind(resource, isSubscribed, purchasedResourceIds, currentUserId, downloadClickListener);
    }

    @Override
    public int getItemCount() { return resourceList.size(); }

    public void updateData(List<Resource> newList, boolean isSubscribed, Set<String> purchasedIds) {
        // Clearing and refilling keeps the same list object, so any other holder of that reference
        // sees the new contents too.
        this.resourceList.clear();
        this.resourceList.addAll(newList);
        this.isSubscribed = isSubscribed;
        this.purchasedResourceIds = purchasedIds;
        // All rows are rebound, since a change to the subscription flag or the purchased set can
        // change the state of any item.
        notifyDataSetChanged();
    }

    static class ResourceViewHolder extends RecyclerView.ViewHolder {
        /**
         * Each bind path gives these views a definite visibility, because holders are recycled and
         * would otherwise keep the previous resource's badges and prices.
         */
        TextView textResourceTitle, textResourceDetails, textResourcePrice, textOriginalPrice, textAccessStatus, textResourceRating;
        ImageView iconResourceType;
        MaterialButton buttonDownload;
        LinearLayout layoutTrending, layoutRating;
        View layoutFreeBadge;
        Context context;

        public ResourceViewHolder(@NonNull View itemView) {
            super(itemView);
            context = itemView.getContext();
            textResourceTitle = itemView.findViewById(R.id.text_resource_title);
            textResourceDetails = itemView.findViewById(R.id.text_resource_details);
            textResourcePrice = itemView.findViewById(R.id.text_resource_price);
            textOriginalPrice = itemView.findViewById(R.id.text_original_price);
            textAccessStatus = itemView.findViewById(R.id.text_access_status);
            iconResourceType = itemView.findViewById(R.id.icon_resource_type);
            buttonDownload = itemView.findViewById(R.id.button_download_resource);
            layoutRating = itemView.findViewById(R.id.layout_rating);
            textResourceRating = itemView.findViewById(R.id.text_resource_rating);
            layoutTrending = itemView.findViewById(R.id.layout_trending);
            layoutFreeBadge = itemView.findViewById(R.id.layout_free_badge);
        }

        void bind(final Resource resource, boolean isSubscribed, Set<String> purchasedIds, String userId, final OnDownloadClickListener listener) {
            textResourceTitle.setText(resource.getTitle());
            String details = "Subject: " + resource.getSubject() + " | " + resource.getClassName();
            textResourceDetails.setText(details);
            // Any type other than VIDEO gets the document icon.
            if (resource.getResourceType() == Resource.ResourceType.VIDEO) {
                iconResourceType.setImageResource(R.drawable.ic_video);
            } else {
                iconResourceType.setImageResource(R.drawable.ic_document);
            }

            // The rating row appears only when there is at least one review. For example, an
            // average of 4.0 from 8 reviews shows "4.0 (8 Reviews)" plus the trending badge, while
            // 4.5 from 5 reviews shows the rating but no badge, because the count must exceed
            // five.
            if (resource.getRatingCount() > 0) {
                layoutRating.setVisibility(View.VISIBLE);
                String ratingText = String.format(Locale.US, "%.1f (%d Reviews)", resource.getAverageRating(), resource.getRatingCount());
                textResourceRating.setText(ratingText);
                if (resource.getAverageRating() >= 4.0 && resource.getRatingCount() > 5) {
                    layoutTrending.setVisibility(View.VISIBLE);
                } else {
                    layoutTrending.setVisibility(View.GONE);
                }
            } else {
                layoutRating.setVisibility(View.GONE);
                layoutTrending.setVisibility(View.GONE);
            }

            // A resource counts as free when it is flagged free or its download price is zero.
            // This branch returns early, so no user or purchase lookup happens, yet the row still
            // opens the preview on tap.
            if (resource.isFree() || resource.getDownloadPrice() == 0) {
                layoutFreeBadge.setVisibility(View.VISIBLE);
                textResourcePrice.setVisibility(View.GONE);
                textOriginalPrice.setVisibility(View.GONE);
                textAccessStatus.setVisibility(View.GONE);
                buttonDownload.setIconResource(R.drawable.ic_download);
                buttonDownload.setVisibility(View.VISIBLE);
                if (listener != null) { buttonDownload.setOnClickListener(v -> listener.onDownloadClick(resource)); }
                itemView.setOnClickListener(v -> openPreview(resource));
                return;
            }

            layoutFreeBadge.setVisibility(View.GONE);
            // Without a signed-in user, the purchase state is shown with subscription forced off,
            // which shows the plain list price and skips the tier lookup.
            if (userId != null) {
                // A purchased resource shows "Downloaded" with the download icon instead of a
                // price and the cart.
                if (purchasedIds.contains(resource.getResourceId())) {
                    showDownloadedState(resource, listener);
                } else {
                    showPurchaseState(resource, isSubscribed, userId, listener);
                }
            } else {
                showPurchaseState(resource, false, null, listener);
            }

            // The row click is set on both the free and the paid path, so every bound row opens
            // the preview.
            itemView.setOnClickListener(v -> openPreview(resource));
        }

        /**
         * Hides both price views, so a recycled row from a priced item shows only the status
         * label.
         */
        private void showDownloadedState(Resource resource, OnDownloadClickListener listener) {
            textAccessStatus.setVisibility(View.VISIBLE);
            textAccessStatus.setText("Downloaded");
            textAccessStatus.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
            textResourcePrice.setVisibility(View.GONE);
            textOriginalPrice.setVisibility(View.GONE);
            buttonDownload.setIconResource(R.drawable.ic_download);
            buttonDownload.setVisibility(View.VISIBLE);
            if (listener != null) { buttonDownload.setOnClickListener(v -> listener.onDownloadClick(resource)); }
        }

        private void showPurchaseState(Resource resource, boolean isSubscribed, String userId, OnDownloadClickListener listener) {
            if (userId != null) {
                // Determine price based on subscription tier
                SessionManager sessionManager = new SessionManager(context);
                String tier = sessionManager.getSubscriptionTier();
                double effectivePrice = resource.getEffectiveDownloadPrice(tier);

                // For example, a subscriber with download price 10 and subscriber price 6 sees
                // 10.00 struck through next to the tier price marked "(Subscriber)". If the
                // subscriber price is not lower, only the tier price is shown, with no marker.
                if (isSubscribed && resource.getSubscriberDownloadPrice() < resource.getDownloadPrice()) {
                    // Show discounted price for subscriber
                    textOriginalPrice.setVisibility(View.VISIBLE);
                    textOriginalPrice.setPaintFlags(textOriginalPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    textOriginalPrice.setText(String.format(Locale.US, "%s %.2f", resource.getCurrency(), resource.getDownloadPrice()));

                    textResourcePrice.setVisibility(View.VISIBLE);
                    textResourcePrice.setText(String.format(Locale.US, "%s %.2f (Subscriber)", resource.getCurrency(), effectivePrice));
                } else {
                    // Show standard price for regular user
                    textOriginalPrice.setVisibility(View.GONE);
                    textResourcePrice.setVisibility(View.VISIBLE);
                    textResourcePrice.setText(String.format(Locale.US, "%s %.2f", resource.getCurrency(), effectivePrice));
                }

                // Non-subscribers see the "Preview Only" warning whichever price is shown;
                // subscribers get no status label.
                if (!isSubscribed) {
                    textAccessStatus.setVisibility(View.VISIBLE);
                    textAccessStatus.setText("Preview Only");
                    textAccessStatus.setTextColor(ContextCompat.getColor(context, R.color.colorWarning));
                } else {
                    textAccessStatus.setVisibility(View.GONE);
                }
            } else {
                textOriginalPrice.setVisibility(View.GONE);
                textResourcePrice.setVisibility(View.VISIBLE);
                textResourcePrice.setText(String.format(Locale.US, "%s %.2f", resource.getCurrency(), resource.getDownloadPrice()));
                textAccessStatus.setVisibility(View.GONE);
            }
            // Every unpurchased paid row shows the cart icon but calls the same download listener
            // as the other states.
            buttonDownload.setIconResource(R.drawable.ic_shopping_cart);
            buttonDownload.setVisibility(View.VISIBLE);
            if (listener != null) { buttonDownload.setOnClickListener(v -> listener.onDownloadClick(resource)); }
        }

        private void openPreview(Resource resource) {
            // A missing or empty URL stops here with a toast, so no analytics event is logged and
            // no screen opens.
            if (resource.getResourceUrl() == null || resource.getResourceUrl().isEmpty()) {
                Toast.makeText(context, "Preview URL is not available.", Toast.LENGTH_SHORT).show();
                return;
            }
            // Logged once per tap that has a usable URL, before the activity is started.
            new AnalyticsManager(context).logResourceView(
                    resource.getResourceId(),
                    resource.getTitle(),
                    resource.getResourceType().toString(),
                    resource.getSubject()
            );
            Intent intent;
            // Both targets receive the same four extras under the same keys; only the activity
            // class depends on whether the type is VIDEO.
            if (resource.getResourceType() == Resource.ResourceType.VIDEO) {
                intent = new Intent(context, VideoPlayerActivity.class);
                intent.putExtra("RESOURCE_URL", resource.getResourceUrl());
                intent.putExtra("RESOURCE_TITLE", resource.getTitle());
                intent.putExtra("RESOURCE_FILENAME", resource.getFileName());
                intent.putExtra("RESOURCE_ID", resource.getResourceId());
                context.startActivity(intent);
            } else {
                intent = new Intent(context, PreviewActivity.class);
                intent.putExtra("RESOURCE_URL", resource.getResourceUrl());
                intent.putExtra("RESOURCE_TITLE", resource.getTitle());
                intent.putExtra("RESOURCE_FILENAME", resource.getFileName());
                intent.putExtra("RESOURCE_ID", resource.getResourceId());
                context.startActivity(intent);
            }
        }
    }
}
