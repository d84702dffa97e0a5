package com.ralsalia.gallery3d.app.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralsalia.gallery3d.R;

/**
 * Header row of the moments grid: the date, the place and the icon that selects the whole group.
 * As in PhotoItem, the header counts as selected while its select icon is enabled.
 */
public class MomentsHeaderItem extends RelativeLayout {
    private TextView timeText;
    private TextView titleText;
    private ImageView selectIcon;
    private int position = -1;

    public MomentsHeaderItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        timeText = (TextView) findViewById(R.id.header_time);
        titleText = (TextView) findViewById(R.id.header_title);
        selectIcon = (ImageView) findViewById(R.id.header_select);
        selectIcon.setEnabled(false);
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public ImageView getSelectIcon() {
        return selectIcon;
    }

    public void setSelectIconVisible(boolean visible) {
        selectIcon.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setTime(String time) {
        timeText.setText(time);
    }

    public void setTitle(String title) {
        titleText.setText(title);
        titleText.setVisibility(TextUtils.isEmpty(title) ? GONE : VISIBLE);
    }

    /**
     * Listener for taps on the select icon; null leaves the taps to the header itself.
     */
    public void setListener(OnClickListener listener) {
        selectIcon.setOnClickListener(listener);
        selectIcon.setClickable(listener != null);
    }

    @Override
    public void setSelected(boolean selected) {
        selectIcon.setEnabled(selected);
    }

    @Override
    public boolean isSelected() {
        return selectIcon.isEnabled();
    }
}
