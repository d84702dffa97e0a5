/*
 * Builds a styled dialog from a layout with the app icon, a title, a body text, optional confirm
 * and later buttons, and a rating bar shown only when requested. Both constructors set the content
 * view before initViews looks up the children. initViews casts the context to Activity, so the
 * dialog must be created with an Activity. Callers then fill the dialog through the setters.
 * releaseListeners detaches the button listeners and drops the button references, after which the
 * button setters can no longer be used.
 */
package com.zalvilor.android.cameralib.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralsalia.gallery3d.R;

public class CommonDialog extends Dialog{

    private ImageView iconView;
    private TextView titleView;
    private TextView contentView;
    private TextView confirmButton;
    private TextView laterButton;
    private TextView cancelButton;
    private RatingBar ratingBar;
    /**
     * Read by initViews, so it must be set before that call, as the second constructor does.
     */
    private boolean showRating = false;

    private Context context = null;

    public CommonDialog(Context context) {
        super(context, R.style.Dialog);
        this.context = context;


        setContentView(R.layout.common_dialog);

        initViews();
    }

    public CommonDialog(Context context,boolean showRating) {
        super(context, R.style.Dialog);
        this.context = context;
        this.showRating = showRating;


        setContentView(R.layout.common_dialog);

        initViews();
    }


    private void initViews() {
        iconView = (ImageView) findViewById(R.id.iv_icon);
        titleView = (TextView) findViewById(R.id.tv_title);
        contentView = (TextView) findViewById(R.id.tv_content);
        confirmButton = (TextView) findViewById(R.id.tv_cofirm);
        cancelButton = (TextView) findViewById(R.id.tv_cancle);
        laterButton = (TextView) findViewById(R.id.tv_later);
        ratingBar = (RatingBar) findViewById(R.id.ratingbar);


        // Loads the icon of the app's own package; when it can't be found, the layout's default
        // image stays.
        Drawable drawable = loadAppIcon(((Activity) context).getPackageName());
        if (drawable != null) {
            iconView.setImageDrawable(drawable);
        }
        if(!showRating) ratingBar.setVisibility(View.GONE);
    }

    /**
     * Also moves the title. With the icon gone, the title gets a 24 dp left and 20 dp top margin;
     * otherwise it gets 14.3 dp left and no top margin. The existing params object is changed in
     * place.
     */
    public void setIconVisibility(int visibilityState){
        iconView.setVisibility(visibilityState);
        if(visibilityState == View.GONE){
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
            int left = CameraUtils.dpToPx(this.context, 24);
            int top = CameraUtils.dpToPx(this.context, 20);
            params.setMargins(left,top,0,0);
        }else{
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
            int left = CameraUtils.dpToPx(this.context, 14.3f);
            params.setMargins(left,0,0,0);
        }
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setTitleAndColor(String title,int color) {
        // Any color but 0 (fully transparent black) is applied; 0 keeps the current text colour.
        if(color != 0) titleView.setTextColor(color);
        titleView.setText(title);
    }

    /**
     * Returns null, and prints the stack trace, when the package is not installed.
     */
    public Drawable loadAppIcon(String packageName) {
        Drawable icon = null;
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            icon = info.loadIcon(pm);
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
        return icon;
    }

    /**
     * Color 0 leaves the current text color, as in setTitleAndColor.
     */
    public void setContentAndColor(String content,int color) {
        if(color != 0) contentView.setTextColor(color);
        contentView.setText(content);
    }


    /**
     * Makes the button visible with bold text in the dialog color. An empty text keeps the
     * layout's label, and a null listener keeps any listener set before.
     */
    public void setConfirmButton(String text,View.OnClickListener onClickListener){
        confirmButton.setVisibility(View.VISIBLE);
        confirmButton.getPaint().setFakeBoldText(true);
        confirmButton.setTextColor(getContext().getResources().getColor(R.color.dialog_certen));
        if(!TextUtils.isEmpty(text)){
            confirmButton.setText(text);
        }
        if(onClickListener !=null){
            confirmButton.setOnClickListener(onClickListener);
        }

    }

    public void setLaterButton(String text,View.OnClickListener onClickListener){
        laterButton.setVisibility(View.VISIBLE);
        laterButton.getPaint().setFakeBoldText(true);
        laterButton.setTextColor(getContext().getResources().getColor(R.color.dialog_certen));
        if(!TextUtils.isEmpty(text)){
            laterButton.setText(text);
        }
        if(onClickListener !=null){
            laterButton.setOnClickListener(onClickListener);
        }

    }

    /**
     * After this, setConfirmButton and setLaterButton would hit null fields and throw.
     */
    public void releaseListeners(){
        if(confirmButton != null){
            confirmButton.setOnClickListener(null);
            confirmButton = null;
        }
        if(laterButton != null){
            laterButton.setOnClickListener(null);
            laterButton = null;
        }
    }
}
