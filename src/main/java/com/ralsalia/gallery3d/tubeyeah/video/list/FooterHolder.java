/*
 * Holds the footer row that follows the last list item: a frame, a progress bar and a message
 * view, which the adapter shows or hides for loading, error and end-of-list states.
 */
package com.ralsalia.gallery3d.tubeyeah.video.list;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralsalia.gallery3d.R;

public class FooterHolder extends RecyclerView.ViewHolder {

    public FrameLayout footer;
    public TextView noMoreView;
    public ProgressBar loadView;

    public FooterHolder(View itemView) {
        super(itemView);
        footer = (FrameLayout) itemView.findViewById(R.id.fl_footer);
        noMoreView = (TextView) itemView.findViewById(R.id.no_more_view);
        loadView = (ProgressBar) itemView.findViewById(R.id.load_view);
    }
}
