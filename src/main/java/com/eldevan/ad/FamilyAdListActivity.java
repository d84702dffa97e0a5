/*
 * Builds the discover page. onCreate sets the title from FamilyAD's resource id, makes the action
 * bar close the page, attaches GuidesAdapter and asks AdFeedService for the guides; the callback
 * swaps in the new list and redraws. The adapter picks a holder by each guide's type number and
 * binds text, images and click handlers that open the guide's gpUrl and report the click. At most
 * one VideosHolder is active: it is chosen by visible height when scrolling stops, after layout
 * and on resume, and cleared on pause, rebind or recycle.
 */
package com.eldevan.ad;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.eldevan.ad.bean.GuidesBean;
import com.eldevan.ad.config.AdFeedService;
import com.eldevan.ad.holder.CardHolder;
import com.eldevan.ad.holder.DetailsHolder;
import com.eldevan.ad.holder.PictureHolder;
import com.eldevan.ad.holder.VideosHolder;
import com.eldevan.ad.okhttp.callback.JsonDataCryptorCallback;
import com.eldevan.ad.utils.AndroidUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

/**
 * The discover page: the promoted apps of the guide feed (cached, else fetched), each shown by the
 * holder its type calls for. The most visible video guide plays its preview.
 */
public class FamilyAdListActivity extends BaseActivity {

    /**
     * Values of GuidesBean.type; any value other than 2, 3 or 4, including 1, gets a CardHolder.
     */
    static final int TYPE_CARD = 1;
    static final int TYPE_DETAILS = 2;
    static final int TYPE_PICTURE = 3;
    static final int TYPE_VIDEO = 4;

    private RecyclerView mListView;
    private final GuidesAdapter mAdapter = new GuidesAdapter();
    /**
     * The holder playing its preview, or null; changed through setActiveHolder, except that
     * onBindViewHolder clears it directly.
     */
    private VideosHolder mActiveHolder;

    // AdFeedService keeps only a weak reference to it.
    private final JsonDataCryptorCallback<List<GuidesBean>> mGuidesCallback =
            new JsonDataCryptorCallback<List<GuidesBean>>() {
                // Failures are ignored, so the list keeps its current contents, which start empty.
                @Override
                public void onError(Call call, Exception e, int id) {
                }

                @Override
                public void onResponse(List<GuidesBean> response, int id) {
                    // A null response leaves the old list in place, and a page that is finishing
                    // is not updated.
                    if (response != null && !isFinishing()) {
                        // The adapter takes the returned list itself, not a copy.
                        mAdapter.guides = response;
                        mAdapter.notifyDataSetChanged();
                    }
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_ad_list);
        TextView back = (TextView) findViewById(R.id.tv_back);
        try {
            // getDiscoverResId is 0 if the host never set it; getString then throws and the catch
            // keeps the layout's own title.
            String discoverName = getResources().getString(FamilyAD.getDiscoverResId());
            if (!TextUtils.isEmpty(discoverName)) {
                back.setText(discoverName);
            }
        } catch (Exception e) {
        }
        // A click anywhere on the action bar, not only on the back text, closes the page.
        findViewById(R.id.include_action_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mListView = (RecyclerView) findViewById(R.id.ad_list);
        mListView.setLayoutManager(new LinearLayoutManager(this));
        mListView.setAdapter(mAdapter);
        mListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Choosing only once scrolling stops keeps the active preview from changing over
                // and over during a drag or fling.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    activateVisibleVideo();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Also called after a layout that changes the items in view.
                if (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                    // The idle check skips calls made mid-scroll, leaving those to
                    // onScrollStateChanged.
                    activateVisibleVideo();
                }
            }
        });
        // The fetch starts after the adapter is attached, and mGuidesCallback is a field, so the
        // page keeps the callback alive for the whole fetch.
        new AdFeedService().getData(mGuidesCallback);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause cleared the active holder, so returning to the page picks and starts one again.
        activateVisibleVideo();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the playing preview while the page is hidden.
        setActiveHolder(null);
    }

    /**
     * Makes the video guide that shows the most of itself the active one.
     */
    private void activateVisibleVideo() {
        // Example: video rows showing 120 and 300 pixels pick the 300 one; rows with nothing in
        // view never win, since the test is strictly greater than 0, so best stays null and any
        // active preview stops.
        VideosHolder best = null;
        int bestHeight = 0;
        Rect rect = new Rect();
        for (int i = 0; i < mListView.getChildCount(); i++) {
            View child = mListView.getChildAt(i);
            RecyclerView.ViewHolder holder = mListView.getChildViewHolder(child);
            // getLocalVisibleRect returns false for a child wholly clipped out of the list.
            if (holder instanceof VideosHolder && child.getLocalVisibleRect(rect)
                    && rect.height() > bestHeight) {
                best = (VideosHolder) holder;
                bestHeight = rect.height();
            }
        }
        setActiveHolder(best);
    }

    private void setActiveHolder(VideosHolder holder) {
        // Returning on the same holder keeps a playing preview from restarting on every scroll
        // callback.
        if (holder == mActiveHolder) {
            return;
        }
        if (mActiveHolder != null) {
            // The old holder is deactivated before the new one is set, so at most one preview is
            // active; getAdapterPosition may be RecyclerView.NO_POSITION for a holder being
            // recycled.
            mActiveHolder.deactivate(mActiveHolder.itemView, mActiveHolder.getAdapterPosition());
        }
        mActiveHolder = holder;
        if (holder != null) {
            holder.setActive(holder.itemView, holder.getAdapterPosition());
        }
    }

    private void openGuide(View view, GuidesBean bean) {
        // Opens the guide's link first, then reports the click with the tapped view and its guide.
        AndroidUtils.openGooglePlay(this, bean.gpUrl);
        FamilyAdLifecycleMonitorImpl.getInstance().onItemClick(view, bean);
    }

    private class GuidesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        List<GuidesBean> guides = new ArrayList<>();

        @Override
        public int getItemViewType(int position) {
            // The guide's own type number becomes the view type that onCreateViewHolder maps to a
            // holder.
            return guides.get(position).type;
        }

        @Override
        public int getItemCount() {
            return guides.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            switch (viewType) {
                case TYPE_DETAILS:
                    return new DetailsHolder(inflater.inflate(R.layout.item_ad_details, parent, false));
                case TYPE_PICTURE:
                    return new PictureHolder(inflater.inflate(R.layout.item_ad_picture, parent, false));
                case TYPE_VIDEO:
                    return new VideosHolder(inflater.inflate(R.layout.item_ad_videos, parent, false),
                            FamilyAdListActivity.this);
                // Unknown type numbers fall back to the card layout, so a new type from the feed
                // still shows.
                default:
                    return new CardHolder(inflater.inflate(R.layout.item_ad_card, parent, false));
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final GuidesBean bean = guides.get(position);
            // Reported on every bind, so a guide that scrolls back into view is reported again.
            FamilyAdLifecycleMonitorImpl.getInstance().onBindViewHolder(bean);
            // A new listener per bind captures this position's guide, so a reused holder opens the
            // guide it now shows.
            View.OnClickListener open = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openGuide(v, bean);
                }
            };
            if (holder instanceof VideosHolder) {
                // A rebound holder no longer shows the guide it was playing, so it stops being the
                // active one here, without a deactivate call, before onBind shows the new guide.
                if (holder == mActiveHolder) {
                    mActiveHolder = null;
                }
                ((VideosHolder) holder).onBind(position, bean);
            } else if (holder instanceof DetailsHolder) {
                DetailsHolder details = (DetailsHolder) holder;
                details.mTvTitle.setText(bean.name);
                details.mTvDate.setText(bean.date);
                details.mTvAppContent.setText(bean.description);
                Glide.with(FamilyAdListActivity.this).load(bean.icon).into(details.mIvIcon);
                details.mRlDetail.setOnClickListener(open);
            } else if (holder instanceof PictureHolder) {
                PictureHolder picture = (PictureHolder) holder;
                picture.mTvTitle.setText(bean.name);
                picture.mTvdate.setText(bean.date);
                Glide.with(FamilyAdListActivity.this).load(bean.icon).into(picture.mIvIcon);
                // Only the first image is loaded; a null or empty image list loads none.
                if (bean.getImages() != null && !bean.getImages().isEmpty()) {
                    Glide.with(FamilyAdListActivity.this).load(bean.getImages().get(0).getUrl())
                            .into(picture.mIvContent);
                }
                picture.mRlPicture.setOnClickListener(open);
            } else {
                // Every other holder is a CardHolder, matching the default branch of
                // onCreateViewHolder.
                CardHolder card = (CardHolder) holder;
                card.mTvTitle.setText(bean.name);
                card.mAppContent.setText(bean.description);
                card.mBtGo.setText(bean.getButton());
                card.mGpBar.setRating(bean.rating);
                Glide.with(FamilyAdListActivity.this).load(bean.icon).into(card.mIvAppIcon);
                card.mRlCard.setOnClickListener(open);
                // Both the card body and its button open the guide.
                card.mBtGo.setOnClickListener(open);
            }
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            // A recycled holder has left the screen, so its preview stops and no holder is active
            // until the next pick.
            if (holder == mActiveHolder) {
                setActiveHolder(null);
            }
        }
    }
}
