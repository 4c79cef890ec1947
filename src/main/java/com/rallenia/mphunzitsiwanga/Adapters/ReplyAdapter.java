/*
 * Shows one forum post as a list: the first row is the original question and the remaining rows
 * are its replies in list order. The view type depends on position alone, and onBindViewHolder
 * maps each reply row back to the replies list by skipping the header. Both holders format their
 * timestamps with the same relative-time helper.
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

public class ReplyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Row kinds returned by getItemViewType and tested in both onCreateViewHolder and
     * onBindViewHolder.
     */
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_REPLY = 1;

    /**
     * The post is read on every count and bind, so its replies list supplies the rows directly.
     */
    private ForumPost post;

    public ReplyAdapter(ForumPost post) {
        this.post = post;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_post_header, parent, false);
            return new HeaderViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_reply, parent, false);
            return new ReplyViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Position 0 is the header and any other position p shows reply p - 1, so with 3 replies,
        // positions 1, 2 and 3 show replies 0, 1 and 2.
        if (holder.getItemViewType() == VIEW_TYPE_HEADER) {
            ((HeaderViewHolder) holder).bind(post);
        } else {
            // Adjust position to get the correct reply from the list
            ForumPost.Reply reply = post.getReplies().get(position - 1);
            ((ReplyViewHolder) holder).bind(reply);
        }
    }

    /**
     * A null replies list counts as no replies, which leaves only the header row.
     */
    @Override
    public int getItemCount() {
        // Total items = 1 (for the header) + number of replies
        return 1 + (post.getReplies() != null ? post.getReplies().size() : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the header, so a header holder is never bound to a reply position.
        return position == 0 ? VIEW_TYPE_HEADER : VIEW_TYPE_REPLY;
    }

    // ViewHolder for the original post question
    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView textAuthor, textTime, textQuestion;

        public HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            textAuthor = itemView.findViewById(R.id.text_header_author);
            textTime = itemView.findViewById(R.id.text_header_time);
            textQuestion = itemView.findViewById(R.id.text_header_question);
        }

        void bind(ForumPost post) {
            textAuthor.setText(post.getAuthorName());
            textQuestion.setText(post.getQuestion());
            textTime.setText(getRelativeTime(post.getPostTimestamp()));
        }
    }

    // ViewHolder for each reply
    static class ReplyViewHolder extends RecyclerView.ViewHolder {
        TextView textAuthor, textContent, textTime;

        public ReplyViewHolder(@NonNull View itemView) {
            super(itemView);
            textAuthor = itemView.findViewById(R.id.text_reply_author);
            textTime = itemView.findViewById(R.id.text_reply_time);
            textContent = itemView.findViewById(R.id.text_reply_content);
        }

        void bind(ForumPost.Reply reply) {
            textAuthor.setText(reply.getAuthorName());
            textContent.setText(reply.getText());
            textTime.setText(getRelativeTime(reply.getTimestamp()));
        }
    }

    /**
     * Timestamps are taken as epoch milliseconds and compared with the current clock; with a
     * one-minute minimum resolution no seconds are shown, so a time five minutes back reads "5
     * minutes ago".
     */
    private static String getRelativeTime(long timestamp) {
        return DateUtils.getRelativeTimeSpanString(
                timestamp, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
