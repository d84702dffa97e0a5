/*
 * Keeps the gallery behind the write-storage permission and privacy consent. When both already
 * hold at creation or restart, launchGallery forwards the launching intent to the gallery class;
 * otherwise the permission layout and a privacy policy strip are shown. onResume requests the
 * permission half a second after the layout is ready, and onRequestPermissionsResult either sets
 * the granted bit or swaps to a panel that points to system settings. The consent dialog is
 * inflated from a stub and fills in agreement text fetched through a Retrofit callback, with a
 * bundled asset page whenever the reply is unusable.
 */
package com.ralsalia.gallery3d.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.photos.analytics.EventTracker;
import com.ralsalia.gallery3d.PrivacyPolicyActivity;
import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.analytics.Analytics;
import com.ralsalia.gallery3d.analytics.event.StartupReportEvent;
import com.ralsalia.gallery3d.cloudcontrol.privacy.PrivacyApiClient;
import com.ralsalia.gallery3d.cloudcontrol.privacy.bean.AgreementResDataBean;
import com.ralsalia.gallery3d.util.ActivityStarter;
import com.ralsalia.gallery3d.util.DataReportPrefs;
import com.ralsalia.gallery3d.util.PermissionUtil;
import com.ralsalia.gallery3d.util.ResUtil;
import com.ralsalia.gallery3d.util.TimeUtils;
import com.ralsalia.gallery3d.util.WebViewUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PermissionActivity extends Activity {
    private static final String TAG = PermissionActivity.class.getSimpleName();

    /**
     * Set when initViews builds the layout, or on restart without full access; onResume makes its
     * request or re-check only once this is true.
     */
    private boolean isLayoutReady = false;
    /**
     * True after a refusal, while the settings panel is shown; it stops onResume from asking again
     * and is kept across recreation through the saved state.
     */
    private boolean isWaitingForGrantWriteStorage = false;

    private LinearLayout mainLayout;
    private LinearLayout writeStorageLayout;
    private View dialogView;

    /**
     * Only bit 4 is ever set, by checkStoragePermission or onRequestPermissionsResult, so the
     * tests "== 4" and "& 4" used below always agree.
     */
    private int permissionState = 0;// 4 : write storage granted

    /**
     * onSaveInstanceState always writes true, so after any recreation onResume skips the automatic
     * request and only re-checks whether it can launch.
     */
    private boolean isConfigurationChanged = false;

    /**
     * Makes launchGallery start the pick for result at most once per instance.
     */
    private boolean isPickStarted = false;
    private boolean isDialogShown = false;  //记录隐私设置弹窗的展示情况

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before the fast path, so launches that forward straight to the gallery are counted
        // too.
        reportAppStart();

        permissionState = checkStoragePermission();
        // Fast path: no layout is built, and launchGallery either finishes this screen or starts
        // the pick for result.
        if (permissionState == 4 && DataReportPrefs.isPrivacyAgreed()) {
            launchGallery();
        } else {
            // A non-null bundle means recreation, so the refusal state and the recreation marker
            // are restored before initViews picks the visible panel.
            if (savedInstanceState != null) {
                isConfigurationChanged = savedInstanceState.getBoolean("isConfigurationChanged", false);
                if (savedInstanceState.getBoolean("isWaitingForGrantWriteStorage")) {
                    isWaitingForGrantWriteStorage = true;
                }
            }
            initViews();
        }
    }

    /**
     * Logs app_start on each creation and a StartupReportEvent at most once per calendar day; the
     * time of the last daily report lives in this activity's private prefs, and a missing value
     * defaults to 0.
     */
    private void reportAppStart() {
        Analytics.getInstance().logEvent("app_start");
        if (!TimeUtils.isSameDay(getPrefs().getLong("last_report_daily", 0))) {
            Analytics.getInstance().logEvent(new StartupReportEvent());
            getPrefs().edit().putLong("last_report_daily", System.currentTimeMillis()).apply();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // isConfigurationChanged is written as true whatever its current value, marking any later
        // onCreate as a recreation.
        outState.putBoolean("isWaitingForGrantWriteStorage", isWaitingForGrantWriteStorage);
        outState.putBoolean("isConfigurationChanged", true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventTracker.getInstance().onResume(this);
        // The second condition keeps a screen that shows the refusal panel from asking again each
        // time it resumes.
        if (isLayoutReady && !isWaitingForGrantWriteStorage) {
            if ((permissionState & 4) == 0 && !isConfigurationChanged) {
                // Waits 500 ms on a Handler bound to the main thread; the answer comes back in
                // onRequestPermissionsResult with request code 1.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        requestStoragePermission();
                    }
                }, 500);
            } else {
                isWaitingForGrantWriteStorage = false;
                // Launching also needs consent, so with storage granted but no consent the screen
                // stays for the privacy prompt.
                if (permissionState == 4 && DataReportPrefs.isPrivacyAgreed()) {
                    launchGallery();
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventTracker.getInstance().onPageEnd(TAG);
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventTracker.getInstance().onPageStart(TAG);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventTracker.getInstance().onPause(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The user may have granted the permission in settings meanwhile, so it is read again;
        // onRestart runs before onResume, which then uses the ready flag set here.
        permissionState = checkStoragePermission();
        if (permissionState == 4 && DataReportPrefs.isPrivacyAgreed()) {
            launchGallery();
        } else {
            isLayoutReady = true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        setResult(resultCode, data);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 from requestStoragePermission is handled, and only the first entry,
        // write storage, decides the outcome; an empty result, as when the request is interrupted,
        // changes nothing.
        if (1 == requestCode) {
            if (grantResults == null || grantResults.length <= 0) {
                return;
            }
            if (PackageManager.PERMISSION_GRANTED == grantResults[0]) {
                // Granting only sets the bit; the gallery opens from onResume, which runs again
                // once the system dialog closes.
                permissionState |= 4;
            } else {
                // A refusal switches to the settings panel and hides the policy strip so the two
                // don't overlap.
                isWaitingForGrantWriteStorage = true;
                mainLayout.setVisibility(View.GONE);
                writeStorageLayout.setVisibility(View.VISIBLE);
                RelativeLayout policy = (RelativeLayout) findViewById(R.id.app_policy);
                if (policy != null) {
                    policy.setVisibility(View.GONE);   //弹授权窗口的时候隐藏下面跳隐私权限的弹窗
                }

                Animation animation = AnimationUtils.loadAnimation(this, R.anim.anim_tips_in);
                writeStorageLayout.setAnimation(animation);
            }
        }
    }

    private int checkStoragePermission() {
        int permission = 0;

        // Two permissions are checked, but only the first result, write storage, sets bit 4, so
        // the return value is either 0 or 4.
        int[] checkState = PermissionUtil.checkPermissions(this,
                new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.MANAGE_DOCUMENTS
                });

        if (checkState[0] == PackageManager.PERMISSION_GRANTED) {
            permission |= 4;
        }

        return permission;
    }

    private void requestStoragePermission() {
        PermissionUtil.requestPermissions(this,
                new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.MANAGE_DOCUMENTS
                }, 1);
    }

    protected void launchGallery() {
        // The launching intent is reused so its action, data and extras reach the gallery class;
        // action is read first, so the checks below still see the original even if the intent is
        // swapped.
        Intent intent = getIntent();
        String action = intent.getAction();

        if (Intent.ACTION_MAIN.equals(action)) {
            // A plain launcher intent is replaced by an empty one, so only the class name set next
            // is carried over.
            intent = new Intent();
        }

        intent.setClassName(getApplicationContext(), PermissionUtil.GALLERY_CLASS_NAME);

        // With this flag the caller's result request has already been passed on, so the gallery
        // can answer the original caller directly and this screen need not wait.
        final boolean hasCallerPermission = hasFlag(intent.getFlags(), Intent.FLAG_ACTIVITY_FORWARD_RESULT);

        if ((Intent.ACTION_GET_CONTENT.equals(action) || Intent.ACTION_PICK.equals(action)) && !hasCallerPermission) {
            // This activity stays open and forwards the result in onActivityResult; coming back
            // to it (onRestart, onResume) does not open a second picker.
            if (!isPickStarted) {
                isPickStarted = true;
                startActivityForResult(intent, 0);
            }
        } else {
            // CLEAR_TOP removes instances of the gallery class above it in the task, so it does
            // not stack on the existing one; this screen then finishes.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.startActivity(intent);
            this.finish();
        }
    }

    private boolean hasFlag(int flags, int flag) {
        // True only when every bit of flag is set in flags, e.g. flags 0x02000001 with flag
        // 0x02000000 gives true, and flags 0x00000001 gives false.
        return (flags & flag) == flag;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reached only for changes the manifest declares as handled; the whole layout is rebuilt,
        // which also drops the inflated dialog reference.
        super.onConfigurationChanged(newConfig);

        initViews();
    }

    private void initViews() {
        // Panel choice follows current state: with storage granted both panels are hidden, after a
        // refusal the settings panel shows, otherwise the layout's own visibility stays.
        isLayoutReady = true;

        setContentView(R.layout.permission);
        // setContentView has replaced the view tree, so the old dialog view is gone;
        // showPrivacyDialog inflates the stub again.
        dialogView = null;
        mainLayout = (LinearLayout) findViewById(R.id.permission_main);
        writeStorageLayout = (LinearLayout) findViewById(R.id.permission_write_storage);

        //隐藏授权弹框布局
        if ((permissionState & 4) == 4) {
            mainLayout.setVisibility(View.GONE);
            writeStorageLayout.setVisibility(View.GONE);
        } else if (isWaitingForGrantWriteStorage) {
            mainLayout.setVisibility(View.GONE);
            writeStorageLayout.setVisibility(View.VISIBLE);
        }

        Button activityExit = (Button) findViewById(R.id.permission_exit);
        activityExit.setText(activityExit.getText().toString().toUpperCase());
        RelativeLayout settingsLayout = (RelativeLayout) findViewById(R.id.permission_settings_layout);
        activityExit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        settingsLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent;
                // A device permission manager is used when PermissionUtil reports one, otherwise
                // the standard app-details settings page for this package. This screen then
                // finishes, so the next launch re-checks the permission in onCreate.
                if (PermissionUtil.hasPermissionManager(PermissionActivity.this)) {
                    intent = new Intent("android.intent.action.tct.MANAGE_PERMISSIONS");
                    intent.putExtra("android.intent.extra.tct.PACKAGE_NAME", getPackageName());
                } else {
                    Uri packageURI = Uri.fromParts("package", getPackageName(), null);
                    intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                }

                ActivityStarter.startActivitySafely(PermissionActivity.this, intent);
                finish();
            }
        });

        if (!DataReportPrefs.isPrivacyAgreed()) {
            showPrivacyPolicyLink();
        }
    }

    private SharedPreferences getPrefs() {
        // Named after the class, private to this app; here it holds only the time of the last
        // daily report.
        return getSharedPreferences(TAG, MODE_PRIVATE);
    }


    /**
     * 显示隐私权限设置的弹窗
     * */
    private void showPrivacyPolicyLink() {
        // Shows the bottom strip with an underlined policy link that opens the policy page and a
        // start button that opens the consent dialog; onRequestPermissionsResult hides this strip
        // when the refusal panel appears.
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.app_policy);
        Button buttonStart = (Button) layout.findViewById(R.id.btn_start);
        TextView clickPrivacy = (TextView) findViewById(R.id.privacy_policy_click);

        String privacyPolicy = getResources().getString(R.string.privacy_policy);
        Spanned spanned = Html.fromHtml("<u>" + privacyPolicy + "</u>");
        clickPrivacy.setText(spanned);
        layout.setVisibility(View.VISIBLE);

        /**
         * 点击隐私权限弹窗内容跳转到隐私政策页面
         * */
        clickPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPrivacyPolicy();
            }
        });

        buttonStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPrivacyDialog();
            }
        });
    }

    /**
     * 弹出隐私设置的弹窗
     * */
    private void showPrivacyDialog() {
        try {
            // A ViewStub can be inflated only once, so the inflated view is cached in dialogView
            // and reused. Any error here is caught and ignored, and the agreement is fetched again
            // each time the dialog is shown.
            if (dialogView == null) {
                ViewStub dialogStub = (ViewStub) findViewById(R.id.dialog_stub);
                dialogView = dialogStub.inflate();
            }

            dialogView.setVisibility(View.VISIBLE);
            isDialogShown = true;

            //获取服务器传下来的协议信息
            fetchAgreement();
        } catch (Throwable throwable){}
    }

    /**
     * 在主线程上显示用户协议弹框
     * @param checkBoxCheckDescription 必选协议内容
     * @param url 用户协议数据
     */
    private void showAgreementOnMainThread(final String checkBoxCheckDescription, final String url) {
        try {
            // Posting to the main looper makes sure the dialog views are touched on the UI thread,
            // whichever thread the fetchAgreement callback runs on.
            Handler handler = new Handler(getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showAgreementDialog(checkBoxCheckDescription,url);
                }
            });
        }catch (Exception e) {
        }
    }

    /**
     * 如果返回数据失败，显示默认协议
     */
    private void showDefaultAgreement() {
        try {
            // Same posting as above, but with the bundled asset page and the built-in checkbox
            // text.
            Handler handler = new Handler(getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showAgreementDialog(ResUtil.getString(R.string.privacy_dialog_data_check),"file:///android_asset/privacy/dialog_data/UserAgreementData.html");
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * 使用云控接口获取用户协议数据
     */
    private void fetchAgreement() {
        // Falls back to the default agreement on transport failure, an unsuccessful HTTP status, a
        // missing body, a code other than "0", missing data or a missing url. confirmData may
        // still be empty; showAgreementDialog then uses the built-in text.
        PrivacyApiClient.getInstance().fetchUserAgreementData(new Callback<AgreementResDataBean>() {
            @Override
            public void onResponse(Call<AgreementResDataBean> call, Response<AgreementResDataBean> response) {
                if (response.isSuccessful()) {
                    AgreementResDataBean bean = response.body();
                    if (bean != null && "0".equals(bean.code)) {
                        if (bean.data == null) {
                            showDefaultAgreement();
                        } else {
                            String url = bean.data.url;
                            String checkBoxCheckDes = bean.data.confirmData;
                            if (url != null) {
                                showAgreementOnMainThread(checkBoxCheckDes,url);
                            } else {
                                showDefaultAgreement();
                            }
                        }
                    } else {
                        showDefaultAgreement();
                    }
                } else {
                    showDefaultAgreement();
                }
            }

            @Override
            public void onFailure(Call<AgreementResDataBean> call, Throwable t) {
                showDefaultAgreement();
            }
        });
    }

    /**
     * 显示用户协议弹框
     */
    private void showAgreementDialog(String checkDes, String url){
        // Does nothing when the dialog was never inflated or was dropped by initViews. Otherwise
        // it loads the agreement into a WebView with a progress bar, wires the checkbox to the
        // agree button, and gives agree, disagree and the policy link one shared click listener.
        if(dialogView != null) {
            final Button agree = (Button) dialogView.findViewById(R.id.tv_agree);
            Button disAgree = (Button) dialogView.findViewById(R.id.tv_disagree);
            final CheckBox checkBoxAgreement = (CheckBox) dialogView.findViewById(R.id.checkbox);
            final WebView tvContent = (WebView) dialogView.findViewById(R.id.tv_content);
            tvContent.setVisibility(View.VISIBLE);
            tvContent.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);

                    if (dialogView != null) {
                        // The null checks matter because initViews can clear dialogView while a
                        // page is still loading.
                        dialogView.findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                    if (dialogView != null) {
                        dialogView.findViewById(R.id.progress_bar).setVisibility(View.GONE);
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);

                    // 如果页面加载出错，则加载本地默认页面
                    if (null != tvContent) {
                        // On a load error the bundled asset page is loaded instead, so the dialog
                        // still shows agreement text when the remote url fails.
                        tvContent.loadUrl("file:///android_asset/privacy/dialog_data/UserAgreementData.html");
                    }
                }
            });

            WebViewUtils.configure(tvContent);
            WebSettings webSettings = tvContent.getSettings();
            webSettings.setJavaScriptEnabled(true);// 可用JS
            webSettings.setBuiltInZoomControls(true); // 设置显示缩放按钮
            webSettings.setSupportZoom(true); // 支持缩放
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            tvContent.setWebChromeClient(new WebChromeClient());
            tvContent.getSettings().setJavaScriptEnabled(true);
            tvContent.loadUrl(url);

            final TextView jumpPolicy = (TextView) dialogView.findViewById(R.id.tv_policy);
            TextView title = (TextView) dialogView.findViewById(R.id.title);
            String titleStr = getResources().getString(R.string.privacy_data) + " & " + getResources().getString(R.string.privacy_privacy);
            title.setText(titleStr);

            checkBoxAgreement.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Agree follows the checkbox; its starting enabled state comes from the
                    // layout, not from this code.
                    agree.setEnabled(isChecked);
                }
            });

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view.getId() == R.id.tv_agree) {
                        // Consent is saved before launching, so later onCreate and onRestart calls
                        // take the fast path.
                        DataReportPrefs.setPrivacyAgreed(true);  //用户同意隐私政策
                        proceedToGallery();
                        Analytics.getInstance().logEvent("agree_click"); //同意协议时，上报同意事件
                    } else if (view.getId() == R.id.tv_disagree) {
                        // 拒绝
                        DataReportPrefs.setPrivacyAgreed(false);
                        // The disagree click is logged while analytics is still enabled; uploads
                        // are turned off only afterwards.
                        Analytics.getInstance().logEvent("disagree_click");
                        Analytics.getInstance().setEnabled(false);   //禁用日志上传
                        // The gallery opens even after a refusal. Consent stays false, so the
                        // prompt returns on the next start. launchGallery finishes this screen,
                        // except while it relays a pick to its caller.
                        proceedToGallery();
                    } else if (view.getId() == R.id.tv_policy) {
                        openPrivacyPolicy();
                    }
                }
            };

            agree.setOnClickListener(listener);
            disAgree.setOnClickListener(listener);
            jumpPolicy.setOnClickListener(listener);
            jumpPolicy.setText(Html.fromHtml("<u>" + getResources().getString(R.string.privacy_click_jump) + "</u>"));
            // An empty or null description from the server falls back to the built-in checkbox
            // text.
            checkBoxAgreement.setText(TextUtils.isEmpty(checkDes) ? ResUtil.getString(R.string.privacy_dialog_data_check) : checkDes);

            dialogView.findViewById(R.id.content).setVisibility(View.VISIBLE);
            // Hidden for now; onPageStarted shows it again once the WebView starts loading.
            dialogView.findViewById(R.id.progress_bar).setVisibility(View.GONE);
        }
    }

    /**
     * 进入相册
     */
    private void proceedToGallery() {
        launchGallery();
    }

    /**
     * 跳转隐私政策页面
     */
    private void openPrivacyPolicy() {
        // Opens on top of this screen, which stays, so coming back goes through onRestart and the
        // prompt is still there.
        ActivityStarter.startActivitySafely(this, new Intent(PermissionActivity.this, PrivacyPolicyActivity.class));
    }

}
