/*
 * Lists forum posts with title, author, relative post time, reply count and a last-activity line.
 * On a click, the holder looks up its adapter position in the shared list at that moment and
 * passes that post to the listener set through setOnItemClickListener. Since each click reads the
 * listener field then, the listener can be set or replaced after rows already exist.
 */
package com.rallenia.mphunzitsiwanga.Adapters;

import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenia.mphunzitsiwanga.Models.ForumPost;
import com.rallenia.mphunzitsiwanga.R;

import java.util.List;

public class ForumAdapter extends RecyclerView.Adapter<ForumAdapter.ForumViewHolder> {

    /**
     * Kept as passed in, so the caller owns it and must notify the adapter after changing it,
     * because clicks index into it.
     */
    private List<ForumPost> forumPostList;
    private OnItemClickListener listener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public ForumAdapter(List<ForumPost> forumPostList) {
        this.forumPostList = forumPostList;
    }

    @NonNull
    @Override
    public ForumViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_forum, parent, false);
        return new ForumViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ForumViewHolder holder, int position) {
        ForumPost currentPost = forumPostList.get(position);

        holder.textPostTitle.setText(currentPost.getTitle());
        holder.textPostAuthor.setText(currentPost.getAuthorName());
        holder.textPostTime.setText(getRelativeTime(currentPost.getPostTimestamp()));

        // A null replies list counts as zero, so such a post shows "0 Replies" and "No replies
        // yet".
        int replyCount = (currentPost.getReplies() != null) ? currentPost.getReplies().size() : 0;
        holder.textReplyCount.setText(replyCount + " Replies");

        // The last-activity time appears only when there is at least one reply.
        if (replyCount > 0) {
            holder.textLastActivity.setText("Last reply: " + getRelativeTime(currentPost.getLastActivityTimestamp()));
        } else {
            holder.textLastActivity.setText("No replies yet");
        }
    }

    @Override
    public int getItemCount() {
        return forumPostList.size();
    }

    /**
     * Timestamps are epoch milliseconds compared with the current clock at bind time. With minute
     * resolution, a gap under a minute is not shown in seconds, and the label only changes when
     * the row is bound again.
     */
    private String getRelativeTime(long timestamp) {
        return DateUtils.getRelativeTimeSpanString(
                timestamp,
                System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS
        ).toString();
    }

    public interface OnItemClickListener {
        void onItemClick(ForumPost post);
    }

    /**
     * Not static, so each holder can reach the adapter's listener and list.
     */
    class ForumViewHolder extends RecyclerView.ViewHolder {
        TextView textPostTitle;
        TextView textPostAuthor;
        TextView textPostTime;
        TextView textReplyCount;
        TextView textLastActivity;

        public ForumViewHolder(@NonNull View itemView) {
            super(itemView);
            textPostTitle = itemView.findViewById(R.id.text_post_title);
            textPostAuthor = itemView.findViewById(R.id.text_post_author);
            textPostTime = itemView.findViewById(R.id.text_post_time);
            textReplyCount = itemView.findViewById(R.id.text_reply_count);
            textLastActivity = itemView.findViewById(R.id.text_last_activity);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is resolved at click time. NO_POSITION, as during removal or
                    // before layout, drops the click instead of indexing the list.
                    int position = getAdapterPosition();
                    if (listener != null && position != RecyclerView.NO_POSITION) {
                        listener.onItemClick(forumPostList.get(position));
                    }
                }
            });
        }
    }
}
