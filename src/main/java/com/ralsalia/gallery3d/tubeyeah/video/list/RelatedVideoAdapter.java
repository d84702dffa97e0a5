/*
 * Builds the related-videos list of a detail screen from a StreamInfo result. showStreamInfo
 * appends a title marker and a recommend header, then either an empty marker or the kept related
 * streams with divider markers between them, and remembers the first kept video. getItemViewType
 * reads each entry's type, onCreateViewHolder inflates the matching layout and holder, and
 * onBindViewHolder fills the title row from channelInfo and video rows from their DetailVideoBean.
 * Tapping a video row logs an analytics event and starts a new detail screen for that video,
 * finishing the current one first when the context is that detail activity.
 */
package com.ralsalia.gallery3d.tubeyeah.video.list;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.analytics.Analytics;
import com.ralsalia.gallery3d.tubeyeah.video.VideoDetailActivity;
import com.ralsalia.gallery3d.tubeyeah.video.bean.DetailVideoBean;
import com.ralsalia.gallery3d.tubeyeah.video.util.StreamUtils;

import java.util.ArrayList;
import java.util.List;

import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.stream.StreamInfo;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

/**
 * Flat list mixing ItemType markers and DetailVideoBean entries. The entry at a position decides its
 * view type, and DetailVideoBean entries always map to type 4.
 */
public class RelatedVideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    private List<Object> items = new ArrayList<>();
    private LayoutInflater inflater;
    /**
     * Supplies the title and view count shown in the title row.
     */
    private DetailVideoBean channelInfo;
    /**
     * Null until showStreamInfo keeps at least one related video.
     */
    private DetailVideoBean firstVideo;
    /**
     * Sent as the source value in the click analytics bundle; null unless setSource was called.
     */
    private String source;

    public RelatedVideoAdapter(Context context, DetailVideoBean channelInfo) {
        inflater = LayoutInflater.from(context);
        this.channelInfo = channelInfo;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * Entries are appended to the existing list, so each call adds its own title and header rows.
     */
    public void showStreamInfo(StreamInfo info) {
        items.add(new ItemType(1));
        items.add(new ItemType(3));
        List<InfoItem> relatedVideos = info.getRelatedStreams();
        // The empty marker appears only when the stream reports no related items at all; if items
        // exist but every one is dropped below, neither the empty marker nor any video row is
        // added.
        if (relatedVideos == null || relatedVideos.size() <= 0) {
            items.add(new ItemType(6));
        }

        if (relatedVideos != null && relatedVideos.size() > 0) {
            List<DetailVideoBean> list = new ArrayList<>();
            for (InfoItem infoItem : relatedVideos) {
                if (infoItem instanceof StreamInfoItem) {
                    // Entries that are not StreamInfoItem, or whose getDuration() returns -1, are
                    // dropped before counting.
                    if (-1 != ((StreamInfoItem) infoItem).getDuration()) {
                        list.add(DetailVideoBean.fromItem((StreamInfoItem) infoItem));
                    }
                }
            }
            // The first kept video, in stream order, is what getFirstVideo returns.
            if (list.size() > 0) {
                firstVideo = list.get(0);
            }
            int length = list.size();
            if (length > 0) {
                // Dividers go only between videos: 3 videos give video, divider, video, divider,
                // video, five entries in all.
                for (int i = 0; i < length; i++) {
                    items.add(list.get(i));
                    if (i != length - 1) {
                        items.add(new ItemType(2));
                    }
                }
            }
        }
        // A full refresh, since the number of added positions varies with the kept videos.
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        int type = 0;
        Object item = items.get(position);
        if (item instanceof ItemType) {
            type = ((ItemType) item).type;
        } else {
            type = 4;
        }
        return type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout and holder switches use the same type numbers, 1, 2, 3, 4 and 6, that
        // showStreamInfo and getItemViewType produce.
        int layoutId = getLayoutId(viewType);
        View view = inflater.inflate(layoutId, parent, false);
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType) {
            case 1:
                viewHolder = new TitleHolder(view);
                break;
            case 2:
                viewHolder = new DividerHolder(view);
                break;
            case 3:
                viewHolder = new RecommendHolder(view);
                break;
            case 4:
                viewHolder = new VideoHolder(view);
                break;
            case 6:
                viewHolder = new EmptyHolder(view);
                break;
        }
        return viewHolder;
    }

    private int getLayoutId(int viewType) {
        int id = 0;
        switch (viewType) {
            case 1:
                id = R.layout.relate_title;
                break;
            case 2:
                id = R.layout.relate_divider;
                break;
            case 3:
                id = R.layout.relate_recommend;
                break;
            case 4:
                id = R.layout.relate_video;
                break;
            case 6:
                id = R.layout.empty_related_video;
                break;
        }
        return id;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Binding goes by holder class; divider, recommend header and empty rows have nothing to
        // fill.
        if (holder instanceof TitleHolder) {
            ((TitleHolder) holder).titleView.setText(channelInfo.title);
            ((TitleHolder) holder).viewsView.setText(channelInfo.viewCount);
        } else if (holder instanceof DividerHolder) {

        } else if (holder instanceof RecommendHolder) {

        } else if (holder instanceof VideoHolder) {
            // Only type 4 positions get a VideoHolder, and those positions hold a DetailVideoBean,
            // so this cast matches.
            DetailVideoBean video = (DetailVideoBean) items.get(position);
            ((VideoHolder) holder).durationView.setText(StreamUtils.formatDuration(video.duration));
            ((VideoHolder) holder).titleView.setText(video.title);
            ((VideoHolder) holder).viewsView.setText(video.viewCount);
            // The tag carries the bean to onClick, which receives only the clicked view and no
            // position.
            holder.itemView.setTag(video);
            Glide.with(holder.itemView.getContext()).load(video.thumbnailUrl).into(((VideoHolder) holder).thumbView);
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public void onClick(View v) {
        // Only the vd_video id is handled. The clicked view must carry the DetailVideoBean tag set in
        // onBindViewHolder.
        switch (v.getId()) {
            case R.id.vd_video:
                // Sized for the three keys put below.
                Bundle bundle = new Bundle(3);
                bundle.putString("event_name", "video_detail");
                bundle.putString("action", "click_recommend");
                bundle.putString("source", source);
                Analytics.getInstance().logEvent(bundle);

                // This is the bean tagged in onBindViewHolder for the clicked row.
                DetailVideoBean video = (DetailVideoBean) v.getTag();
                Context context = v.getContext();
                Intent intent = VideoDetailActivity.createIntent(context, -1, video.url, null,
                        video.title, video.viewCount, false, "recommend");
                // When the row lives inside a detail activity, that activity finishes with a false
                // result before the new one starts; from any other context the new screen is
                // simply started.
                if (context instanceof VideoDetailActivity) {
                    ((VideoDetailActivity) context).finishWithResult(false);
                }
                context.startActivity(intent);
                break;
        }
    }

    /**
     * Null before showStreamInfo runs or when no related stream was kept.
     */
    public DetailVideoBean getFirstVideo() {
        return firstVideo;
    }

    /**
     * Row for type 1, filled from channelInfo.
     */
    private class TitleHolder extends RecyclerView.ViewHolder {

        private TextView titleView;
        private TextView viewsView;

        private TitleHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.relate_title_tv);
            viewsView = (TextView) view.findViewById(R.id.co_item_views);
        }
    }

    private class DividerHolder extends RecyclerView.ViewHolder {
        private DividerHolder(View view) {
            super(view);
        }
    }

    private class RecommendHolder extends RecyclerView.ViewHolder {
        private RecommendHolder(View view) {
            super(view);
        }
    }

    /**
     * Row for type 4, the only holder that makes its view clickable.
     */
    private class VideoHolder extends RecyclerView.ViewHolder {
        private ImageView thumbView;
        private TextView durationView;
        private TextView titleView;
        private TextView viewsView;

        private VideoHolder(View itemView) {
            super(itemView);
            thumbView = (ImageView) itemView.findViewById(R.id.vd_thumb);
            titleView = (TextView) itemView.findViewById(R.id.title_view);
            durationView = (TextView) itemView.findViewById(R.id.vd_duration);
            viewsView = (TextView) itemView.findViewById(R.id.vd_viewed);
            // Every video row shares the adapter as its click listener, which is why onClick
            // relies on the view tag.
            itemView.setOnClickListener(RelatedVideoAdapter.this);
        }
    }

    private class EmptyHolder extends RecyclerView.ViewHolder {
        private EmptyHolder(View view) {
            super(view);
        }
    }

    /**
     * Marker entry whose number becomes the row's view type: 1 title, 2 divider, 3 recommend
     * header, 6 empty.
     */
    private class ItemType {
        int type;

        private ItemType(int type) {
            this.type = type;
        }
    }
}
