/*
 * Shows SettingsFragment in the content container, with a toolbar as the action bar whose home
 * button closes the screen.
 */
package com.ralsalia.gallery3d.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.app.fragment.SettingsFragment;

public class SettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayOptions(4);
            // The title is set to null, so the toolbar shows no title text.
            actionBar.setTitle((CharSequence) null);
        }

        // Runs on each creation, including recreation, and swaps in a fresh fragment for any
        // fragment the framework may have restored there.
        getFragmentManager().beginTransaction().replace(R.id.content, new SettingsFragment()).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item is handled, by finishing; any other item returns false so default
        // handling can take it.
        final int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                finish();
                return true;
        }
        return false;
    }
}
