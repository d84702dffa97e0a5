/*
 * Feeds a RecyclerView with one card per News entry plus one trailing footer row. getItemCount
 * reports the news count plus one, and getItemViewType maps that extra last position to type 2, so
 * onCreateViewHolder and onBindViewHolder can choose between VideoCardHolder and FooterHolder. The
 * footer's look comes from footerState, which setFooterState stores before refreshing only the
 * footer position, while setItems swaps the whole list and rebinds everything. Each bound card
 * receives the shared action listener and has its play state reset.
 */
package com.ralsalia.gallery3d.tubeyeah.video.list;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.tubeyeah.video.bean.News;
import com.ralsalia.gallery3d.tubeyeah.video.util.StreamUtils;

import java.util.ArrayList;
import java.util.List;

public class NewsListAdapter extends RecyclerView.Adapter {

    /**
     * setItems replaces this by reference, so the caller's list becomes the adapter's data.
     */
    private List<News> items = new ArrayList<>();
    private LayoutInflater inflater;

    /**
     * Starts at 0, which bindFooter handles through its default branch by hiding the footer.
     */
    private int footerState;
    private VideoCardHolder.OnVideoActionListener listener;

    public NewsListAdapter(Context context, VideoCardHolder.OnVideoActionListener listener) {
        inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        // Any type other than 1 gets the footer layout, so getItemViewType only produces 1 and 2.
        if (viewType == 1) {
            View view = inflater.inflate(R.layout.video_list_item_ly, parent, false);
            viewHolder = new VideoCardHolder(view);
        } else {
            View view = inflater.inflate(R.layout.video_list_load_more_ly, parent, false);
            viewHolder = new FooterHolder(view);
        }
        return viewHolder;
    }

    // 1: video item, 2: footer after the last item
    @Override
    public int getItemViewType(int position) {
        int type;
        // With 5 news items, positions 0 to 4 are cards and 5 is the footer; an empty list still
        // yields the footer at position 0.
        if (position >= items.size()) {
            type = 2;
        } else {
            type = 1;
        }
        return type;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case 1:
                News news = items.get(position);
                VideoCardHolder videoCardHolder = (VideoCardHolder) holder;
                bindNews(videoCardHolder, news);
                break;
            case 2:
                FooterHolder footerHolder = (FooterHolder) holder;
                bindFooter(footerHolder);
                break;
        }
    }

    private void bindNews(VideoCardHolder videoCardHolder, News news) {
        videoCardHolder.titleView.setText(news.title);
        // A zero duration hides the label instead of showing a formatted zero, and GONE also
        // removes it from layout.
        if (news.duration != 0) {
            videoCardHolder.durationView.setText(StreamUtils.formatDuration(news.duration));
            videoCardHolder.durationView.setVisibility(View.VISIBLE);
        } else {
            videoCardHolder.durationView.setVisibility(View.GONE);
        }
        videoCardHolder.viewsView.setText(StreamUtils.formatCount(news.viewCount));
        // A recycled holder may have been left showing its player from play(), so each bind
        // restores the thumbnail side and hides the error views.
        videoCardHolder.containerLayout.setVisibility(View.VISIBLE);
        videoCardHolder.playerContainer.setVisibility(View.INVISIBLE);
        videoCardHolder.errorIcon.setVisibility(View.GONE);
        videoCardHolder.errorText.setVisibility(View.GONE);
        Glide.with(videoCardHolder.itemView.getContext())
                .load(news.getThumbnailUrl())
                .into(videoCardHolder.thumbView);
        // VideoCardHolder reads this tag for its url, title and play order, so it must be set
        // before the card is clicked or played.
        videoCardHolder.itemView.setTag(news);
        videoCardHolder.setListener(listener);
        // Clears firstPlay and mobile data consent, so a reused holder logs a fresh play event and
        // asks again on mobile data.
        videoCardHolder.resetState();
    }

    // footer states: 1 hidden, 2 loading, 3 load error, 4 no more content
    private void bindFooter(FooterHolder holder) {
        switch (footerState) {
            case 1:
                holder.footer.setVisibility(View.GONE);
                break;
            case 2:
                holder.footer.setVisibility(View.VISIBLE);
                holder.loadView.setVisibility(View.VISIBLE);
                holder.noMoreView.setVisibility(View.GONE);
                break;
            case 3:
                holder.footer.setVisibility(View.VISIBLE);
                holder.loadView.setVisibility(View.GONE);
                holder.noMoreView.setVisibility(View.VISIBLE);
                holder.noMoreView.setText(R.string.data_load_error_tip_no_network);
                break;
            case 4:
                holder.footer.setVisibility(View.VISIBLE);
                holder.loadView.setVisibility(View.GONE);
                holder.noMoreView.setVisibility(View.VISIBLE);
                holder.noMoreView.setText(R.string.text_no_more_content);
                break;
            default:
                holder.footer.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // The extra row is the footer, counted even when footerState hides it.
        return items.size() + 1;
    }

    public void setItems(List<News> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    private int getNewsCount() {
        return items.size();
    }

    public void setFooterState(int state) {
        this.footerState = state;
        // The footer sits at index items.size(), so only that one row is rebound.
        notifyItemChanged(getNewsCount());
    }
}
