/*
 * Shows the details layout under a toolbar that serves as the action bar, whose up button closes
 * the screen.
 */
package com.ralsalia.gallery3d.app;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.ralsalia.gallery3d.R;

public class  DetailsActivity extends AppCompatActivity{
    public static final String TAG = DetailsActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.details_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar can return null, so the bar is set up only when one exists.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            // The mask 4 is DISPLAY_HOME_AS_UP, and setDisplayOptions replaces the whole mask, so
            // every other display flag, the title among them, is turned off.
            actionBar.setDisplayOptions(4);
            // A null title keeps the bar blank even if the title flag is turned back on.
            actionBar.setTitle((CharSequence) null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            // exit from Details page
            case android.R.id.home:
                finish();
                break;
            default:
                // Returning false for any other item lets the framework keep handling it.
                consumed = false;
        }
        return consumed;
    }
}
