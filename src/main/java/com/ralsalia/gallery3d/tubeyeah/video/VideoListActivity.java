/*
 * Shows the video feed as a list of playable cards, fetches pages through VideoListLoader and
 * keeps inline playback in step with the detail and fullscreen screens. Three load paths share one
 * loading flag: refreshFeed does a full-screen load that replaces the list, pull-to-refresh
 * prepends a page and scrolling near the end appends one. The last two go through loadMore after
 * setting loadType. setLoadingState raises the flag and onFeedLoaded clears it, always on the main
 * thread, because both callback classes post there. onPause, onItemClick and onActivityResult
 * record which card was playing and how to resume it, and onResume acts on that record once and
 * then clears it.
 */
package com.ralsalia.gallery3d.tubeyeah.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.analytics.Analytics;
import com.ralsalia.gallery3d.tubeyeah.video.list.NewsListAdapter;
import com.ralsalia.gallery3d.tubeyeah.video.list.VideoCardHolder;
import com.ralsalia.gallery3d.tubeyeah.video.bean.News;
import com.ralsalia.gallery3d.tubeyeah.video.callback.NewsCallback;
import com.ralsalia.gallery3d.tubeyeah.video.toro.PlayerCacheManager;
import com.ralsalia.gallery3d.tubeyeah.video.toro.Playable;
import com.ralsalia.gallery3d.tubeyeah.video.toro.media.PlaybackInfo;
import com.ralsalia.gallery3d.tubeyeah.video.toro.widget.Container;
import com.ralsalia.gallery3d.util.NetworkHelper;
import com.ralsalia.gallery3d.util.ResUtil;

import java.util.ArrayList;
import java.util.List;

public class VideoListActivity extends VideoBaseActivity implements View.OnClickListener, VideoCardHolder.OnVideoActionListener, NetworkHelper.NetworkListener {

    private static final String TAG = VideoListActivity.class.getSimpleName();

    private TextView emptyTipView;
    private ImageView noNetworkView;
    private SwipeRefreshLayout swipeRefresh;
    private ProgressBar loadingProgress;
    private Container contentPanel;
    /**
     * Index of the last visible row; updated on every scroll and read when scrolling stops to
     * decide on paging.
     */
    private int lastVisiblePosition;

    private NewsListAdapter adapter;
    /**
     * Kind of the latest paging request. It is not reset after a load, so after a pull-to-refresh
     * it stays TYPE_LOAD_REFRESH until a scroll load changes it, and a direct loadMore call reuses
     * it.
     */
    private int loadType = TYPE_LOAD_AUTO;
    private static final int TYPE_LOAD_REFRESH = 2;
    private static final int TYPE_LOAD_MORE = 3;

    private static final int TYPE_LOAD_AUTO = 1;

    private static final int TYPE_EMPTY_LOAD_SUCCESS = 1;
    private static final int TYPE_EMPTY_NO_NETWORK = 2;
    private static final int TYPE_EMPTY_ERROR = 3;


    private Handler mainHandler;
    private List<News> newsList;
    /**
     * Guards all three load paths so only one request runs at a time; set in setLoadingState and
     * cleared in onFeedLoaded.
     */
    private volatile boolean loading;
    private boolean initialLoadDone;
    /**
     * currentPlayer, needContinue and playerStateRestored carry a card's playback across a pause:
     * onPause, onItemClick and onActivityResult write them, and onResume consumes and clears them.
     */
    private Playable currentPlayer;
    private boolean needContinue;
    private boolean playerStateRestored;
    /**
     * True from a card tap that opens the detail screen until the next onPause, so that onPause
     * keeps the card onItemClick stored instead of asking the container.
     */
    private boolean detailLaunched;

    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The system sends this when audio output is about to move to the speaker, such as
            // when headphones are unplugged, so playback is paused.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                contentPanel.pausePlayback();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainHandler = new Handler(Looper.getMainLooper());
        newsList = new ArrayList<>();
        loading = false;
        initialLoadDone = false;
        needContinue = false;
        playerStateRestored = false;
        detailLaunched = false;
        setContentView(R.layout.video_list_activity);
        setupToolbar();
        initViews();
        registerNoisyReceiver();
        NetworkHelper.getInstance().addListener(this);
        Analytics.getInstance().logEvent("video_feed", "action", "show");
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            ab.setDisplayOptions(4);
        }
    }

    private void initViews() {
        loadingProgress = (ProgressBar) findViewById(R.id.load_data_view);
        emptyTipView = (TextView) findViewById(R.id.empty_refresh_tip);
        emptyTipView.setOnClickListener(this);
        noNetworkView = (ImageView) findViewById(R.id.no_network_iv);
        noNetworkView.setOnClickListener(this);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_widget);
        swipeRefresh.setColorSchemeColors(Color.parseColor("#00BCD4"));
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                pullRefresh();
            }
        });
        contentPanel = (Container) findViewById(R.id.content_panel);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        contentPanel.setLayoutManager(layoutManager);
        // Playback state is keyed by the adapter order itself, so key 5 maps back to position 5;
        // NO_POSITION gets no key, and a non-Integer key gets no position.
        contentPanel.setCacheManager(new PlayerCacheManager() {
            @Override
            public Object get(int order) {
                if (order == RecyclerView.NO_POSITION) {
                    return null;
                }
                return order;
            }

            @Override
            public Integer getPosition(Object key) {
                if (key instanceof Integer) {
                    return (Integer) key;
                }
                return null;
            }
        });
        // A finished card does not hand playback on to the next one.
        contentPanel.setAutoPlay(false);
        adapter = new NewsListAdapter(this, this);
        contentPanel.setAdapter(adapter);
        contentPanel.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                lastVisiblePosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                // Requiring at least one child stops an empty list, where the end check would
                // pass, from paging. With 10 items, stopping with index 8 or 9 visible triggers
                // loadMoreOnScroll.
                if (visibleItemCount > 0) {
                    // Load more once scrolling stops near the end of the list
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && (lastVisiblePosition >= totalItemCount - 2)) {
                        loadMoreOnScroll();
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // initialLoadDone is set only when refreshFeed actually starts a request, so the automatic
        // load runs once; later retries come from the empty views or network changes.
        if (!initialLoadDone) {
            refreshFeed();
        }
        // onActivityResult runs before onResume on return, so its flags are already set here.
        // Restoring saved state wins over simply resuming, and all three fields are cleared so a
        // later resume does not replay. The casts require the stored card to be a
        // RecyclerView.ViewHolder backed by a SimpleExoPlayerView.
        if (currentPlayer != null) {
            ((SimpleExoPlayerView) currentPlayer.getPlayerView()).showController();
            if (playerStateRestored) {
                contentPanel.restorePlayer((RecyclerView.ViewHolder) currentPlayer);
            } else if (needContinue) {
                contentPanel.playItem(currentPlayer);
            }
            playerStateRestored = false;
            needContinue = false;
            currentPlayer = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // After a card tap, onItemClick has already stored the card and the detail screen decides
        // whether to continue. So the playing state is read only for other pauses, including the
        // fullscreen player launch.
        if (!detailLaunched) {
            currentPlayer = contentPanel.getCurrentPlayer();
            if (currentPlayer != null && currentPlayer.isPlaying()) {
                needContinue = true;
            }
        }
        detailLaunched = false;
        // Runs on every pause, so no card keeps playing behind another screen.
        contentPanel.pausePlayback();
    }

    /**
     * Full-screen load that replaces the list. The guard turns overlapping calls into no-ops, and
     * the analytics event is sent only when a request actually starts.
     */
    private void refreshFeed() {
        if (!loading) {
            initialLoadDone = true;
            setLoadingState(true);
            VideoListLoader.getInstance().requestVideoList(new RefreshCallback(), 10);
            Analytics.getInstance().logEvent("video_feed", "action", "refresh");
        }
    }

    /**
     * Shared by pull-to-refresh and scroll paging; the loadType set by the caller decides whether
     * the page is prepended and which indicator shows. Because it is public, a direct call keeps
     * whatever loadType the last paging left.
     */
    public void loadMore() {
        if (!loading) {
            setLoadingState(false);
            VideoListLoader.getInstance().requestVideoList(new LoadMoreCallback(), 10);
            Analytics.getInstance().logEvent("video_feed", "action", "load_more");
        }
    }

    /**
     * True means a full-screen load: the swipe layout and both empty views are hidden, and the
     * centre spinner shows unless the swipe spinner already does. False means paging, where only
     * the footer or the swipe spinner changes.
     */
    private void setLoadingState(boolean autoOrRefresh) {
        loading = true;
        if (autoOrRefresh) {
            if (swipeRefresh.isRefreshing()) {
                loadingProgress.setVisibility(View.GONE);
            } else {
                loadingProgress.setVisibility(View.VISIBLE);
            }
            emptyTipView.setVisibility(View.GONE);
            noNetworkView.setVisibility(View.GONE);
            swipeRefresh.setVisibility(View.GONE);
        } else {
            if (loadType == TYPE_LOAD_MORE) {
                adapter.setFooterState(2);
            } else if (loadType == TYPE_LOAD_REFRESH) {
                swipeRefresh.setRefreshing(true);
            }
        }
    }

    /**
     * If a load is running, nothing new starts, and the swipe spinner the user pulled stays until
     * that load's onFeedLoaded clears it.
     */
    private void pullRefresh() {
        if (!loading) {
            // loadType changes only when no load is running, so a late pull cannot relabel a
            // request already in flight.
            loadType = TYPE_LOAD_REFRESH;
        }
        loadMore();
    }

    private void loadMoreOnScroll() {
        if (!loading) {
            loadType = TYPE_LOAD_MORE;
        }
        loadMore();
    }

    /**
     * Always clears the loading flag and both spinners. For paging, isSuccess is true only for a
     * non-empty result; for a full-screen load it means the request succeeded. A failed
     * full-screen load still shows earlier items, because setNewsList keeps them.
     */
    private void onFeedLoaded(boolean autoOrPull, boolean isSuccess) {
        loading = false;
        swipeRefresh.setRefreshing(false);
        loadingProgress.setVisibility(View.GONE);
        if (autoOrPull) {
            // setLoadingState hid the swipe layout, so this branch must show it again when items
            // exist; the empty views appear only when nothing is loaded.
            if (newsList == null || newsList.size() == 0) {
                emptyTipView.setVisibility(View.VISIBLE);
                // Being offline takes priority over the error tip: with no connection the image is
                // shown instead, whatever isSuccess is.
                if (NetworkHelper.getInstance().isConnected()) {
                    showEmptyState(isSuccess ? TYPE_EMPTY_LOAD_SUCCESS : TYPE_EMPTY_ERROR);
                } else {
                    showEmptyState(TYPE_EMPTY_NO_NETWORK);
                }
            } else {
                emptyTipView.setVisibility(View.GONE);
                noNetworkView.setVisibility(View.GONE);
                swipeRefresh.setVisibility(View.VISIBLE);
            }
        } else if (loadType == TYPE_LOAD_MORE) {
            // Only scroll paging sets a footer: 1 after a non-empty page, 4 on failure while
            // connected, 3 when offline. Pull-to-refresh needs nothing beyond the spinner cleared
            // above.
            if (isSuccess) {
                adapter.setFooterState(1);
            } else {
                if (NetworkHelper.getInstance().isConnected()) {
                    adapter.setFooterState(4);
                } else {
                    adapter.setFooterState(3);
                }
            }

        }
    }

    /**
     * TYPE_EMPTY_NO_NETWORK swaps the text tip for the image. The other two states only restyle
     * the tip's text, icon and colour and leave its visibility to the caller.
     */
    private void showEmptyState(int state) {
        switch (state) {
            case TYPE_EMPTY_LOAD_SUCCESS:
                emptyTipView.setText(R.string.no_content);
                emptyTipView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_related_video, 0, 0);
                emptyTipView.setTextColor(Color.parseColor("#D3D3D3"));
                break;
            case TYPE_EMPTY_NO_NETWORK:
                emptyTipView.setVisibility(View.GONE);
                noNetworkView.setVisibility(View.VISIBLE);
                break;
            case TYPE_EMPTY_ERROR:
                emptyTipView.setText(R.string.data_load_error_tip_fail);
                emptyTipView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_data_reset_tip_icon, 0, 0);
                emptyTipView.setTextColor(ResUtil.getColor(R.color.empty_refresh_tip_color));
                break;
        }

    }

    /**
     * A null or empty result leaves the current items in place rather than clearing them.
     */
    public void setNewsList(List<News> list) {
        if (list == null || list.size() == 0) {
            return;
        }
        newsList.clear();
        newsList.addAll(list);
        adapter.setItems(newsList);
    }

    private void appendNewsList(List<News> list) {
        if (list == null || list.size() == 0) {
            return;
        }
        // Pull-to-refresh puts the new page above the existing items; scroll paging adds it at the
        // end.
        if (loadType == TYPE_LOAD_REFRESH) {
            newsList.addAll(0, list);
        } else {
            newsList.addAll(list);
        }
        adapter.setItems(newsList);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.empty_refresh_tip:
            case R.id.no_network_iv:
                refreshFeed();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPlayerClick(SimpleExoPlayerView simpleExoPlayerView, int position, Uri mediaUrl, PlaybackInfo playbackInfo, String mediaType, boolean needContinueInMobileData) {
        // surfaceSize is the card's on-screen size. videoSize starts the same and becomes the
        // decoded video's size once the player knows it, with -1 marking an unknown dimension. For
        // a 1080x608 card playing a 1280x720 stream, the two sizes are 1080x608 and 1280x720.
        Point surfaceSize = new Point(simpleExoPlayerView.getWidth(), simpleExoPlayerView.getHeight());
        Point videoSize = new Point(simpleExoPlayerView.getWidth(), simpleExoPlayerView.getHeight());
        SimpleExoPlayer player = simpleExoPlayerView.getPlayer();
        if (player != null) {
            Format format = player.getVideoFormat();
            if (format != null && format.width != -1 && format.height != -1) {
                videoSize.set(format.width, format.height);
            }
        }
        // Uses the same request code as the detail screen, so onActivityResult handles results
        // from both. detailLaunched stays false, so onPause records this card as usual.
        Intent intent = SinglePlayerActivity.createIntent(this, position, mediaUrl, "", playbackInfo, surfaceSize, videoSize, true, mediaType, needContinueInMobileData);
        startActivityForResult(intent, 100);
    }

    @Override
    public void onItemClick(Playable playable, int position, String url, PlaybackInfo playbackInfo, String title, String views, boolean needContinueInMobileData) {
        currentPlayer = playable;
        // Tells onPause to keep this card rather than query the container.
        detailLaunched = true;
        Analytics.getInstance().logEvent("video_feed", "action", "detail");
        Intent intent = VideoDetailActivity.createIntent(this, position, url, playbackInfo, title, views, needContinueInMobileData, "feed");
        startActivityForResult(intent, 100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On a cancel or missing data nothing is read, so needContinue keeps what onPause
        // recorded, and a card that was playing before a fullscreen launch still resumes.
        if (resultCode == RESULT_OK && requestCode == 100 && data != null) {
            PlaybackInfo info = data.getParcelableExtra("toro:demo:player:result:playback");
            // An order of -1 means no order was returned, and the playback update is skipped.
            final int order = data.getIntExtra("toro:demo:player:result:order", -1);
            needContinue = data.getBooleanExtra("custom:need:continue", false);
            playerStateRestored = data.getBooleanExtra("player:result:state", false);
            if (currentPlayer != null) {
                ((VideoCardHolder) currentPlayer).setMobileDataAllowed(data.getBooleanExtra("custom:continue:in:mobile:data", false));
            }
            if (order >= 0 && contentPanel != null) {
                contentPanel.updatePlaybackInfo(order, info);
                // After the info is stored, the remembered card's handle is pointed back at the
                // adapter position of its play order.
                if (currentPlayer != null && currentPlayer.getPlaybackHandle() != null) {
                    currentPlayer.getPlaybackHandle().setPosition(contentPanel.findPosition(currentPlayer.getPlayOrder()));
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                isHandled = true;
                break;
        }
        return isHandled;
    }

    @Override
    public void onNetworkStatusChanged(NetworkHelper.NetworkStatus status) {
        // Only an empty feed reacts: reconnecting restyles the tip and retries, and losing the
        // network shows the image.
        if (newsList.isEmpty()) {
            if (status != NetworkHelper.NetworkStatus.NetworkNotReachable) {
                showEmptyState(TYPE_EMPTY_LOAD_SUCCESS);
                refreshFeed();
            } else {
                showEmptyState(TYPE_EMPTY_NO_NETWORK);
            }
        }
    }

    @Override
    protected void onDestroy() {
        unregisterNoisyReceiver();
        NetworkHelper.getInstance().removeListener(this);
        super.onDestroy();
    }

    private void registerNoisyReceiver() {
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(noisyReceiver, filter);
    }

    /**
     * The field is nulled after unregistering, so a second call skips unregisterReceiver, which
     * throws for a receiver that is no longer registered.
     */
    private void unregisterNoisyReceiver() {
        if (noisyReceiver != null) {
            unregisterReceiver(noisyReceiver);
            noisyReceiver = null;
        }
    }

    /**
     * Used only by refreshFeed: a success replaces the list, a failure keeps it, and each ends in
     * onFeedLoaded(true, ...).
     */
    class RefreshCallback implements NewsCallback {
        @Override
        public void onSuccess(final List<News> resultList) {
            // Both callback classes post to mainHandler, so list and view changes run on the main
            // thread whatever thread NewsCallback is called on.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    setNewsList(resultList);
                    onFeedLoaded(true, true);
                }
            });
        }

        @Override
        public void onFailure() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onFeedLoaded(true, false);
                }
            });
        }
    }

    /**
     * Used by loadMore for both pull and scroll paging; loadType decides whether the page is
     * prepended or appended.
     */
    class LoadMoreCallback implements NewsCallback {
        @Override
        public void onSuccess(final List<News> resultList) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    appendNewsList(resultList);
                    // VideoListLoader never passes an empty list to onSuccess, so this is true
                    // whenever the request succeeded.
                    onFeedLoaded(false, resultList != null && resultList.size() > 0);
                }
            });
        }

        @Override
        public void onFailure() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onFeedLoaded(false, false);
                }
            });
        }
    }
}
