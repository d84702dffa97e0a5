/*
 * Asks for a folder name, either to create a new album or to rename an existing one. onCreate
 * reads the rename flag and album path, then runs afterTextChanged once so the OK button starts in
 * the right state, and afterTextChanged revalidates the name on each edit against the folder
 * getTargetFolder gives. onClick either renames through renameAlbum, which moves the folder and
 * rewrites the media rows under it, or creates the folder and returns it or opens the selection
 * screen. Cancel returns RESULT_CANCELED.
 */
package com.ralsalia.gallery3d.app;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.data.MediaSet;

import java.io.File;

/**
 * Dialog for a new album's name or an album's new name.
 * <ul>
 * <li>Rename (RENAME_TITLE, RENAME_ALBUM_PATH = the album's media path): renames its folder and
 * its media rows; the result carries RENAME_TITLE = true.</li>
 * <li>From the destination picker (KEY_FROM_ALBUM_LIST): makes the folder and returns it as
 * "path-return".</li>
 * <li>Otherwise: makes the folder and opens NewAlbumSelectActivity to fill it ("targetpath").</li>
 * </ul>
 */
public class NewAlbumDialogActivity extends Activity implements View.OnClickListener, TextWatcher {
    public static final String RENAME_TITLE = "rename-title";
    public static final String RENAME_ALBUM_PATH = "rename-album-path";
    public static final String REQUEST_NEWALBUM_FOR_ALBUMS = "request-newalbum-for-albums";
    public static final String REQUEST_NEWALBUM_FOR_ORDINARY_STORAGE_PATH =
            "request-newalbum-for-ordinary-storage-path";
    public static final String KEY_FROM_ALBUM_LIST = "from-album-list";
    public static final String KEY_HAS_SELECTION = "has-selection";

    private EditText nameView;
    private TextView errorView;
    private Button okButton;
    private boolean rename;
    /**
     * Null when not renaming or when no media set is found for the given path.
     */
    private String albumPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_album_dialog);
        Intent intent = getIntent();
        rename = intent.getBooleanExtra(RENAME_TITLE, false);
        MediaSet album = rename ? ((GalleryApp) getApplication()).getDataManager()
                .getMediaSet(intent.getStringExtra(RENAME_ALBUM_PATH)) : null;
        albumPath = album == null ? null : album.getPath();
        nameView = (EditText) findViewById(R.id.album_name);
        errorView = (TextView) findViewById(R.id.album_name_error);
        okButton = (Button) findViewById(R.id.ok);
        ((TextView) findViewById(R.id.title)).setText(rename ? R.string.rename_album : R.string.new_album);
        if (rename && albumPath != null) {
            // Prefills the current folder name for a rename.
            nameView.setText(new File(albumPath).getName());
        }
        nameView.addTextChangedListener(this);
        okButton.setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
        // Validates the starting text, so an empty name for a new album leaves OK disabled.
        afterTextChanged(nameView.getText());
    }

    /**
     * The folder the name stands for: beside the renamed album, else under Pictures.
     */
    private File getTargetFolder(String name) {
        // A rename whose album was not found falls back to the Pictures folder.
        File parent = rename && albumPath != null ? new File(albumPath).getParentFile()
                : new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
        return new File(parent, name);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The name is trimmed and rejected if empty, containing a slash or starting with a dot:
        // "Trips" passes, "a/b" and ".hidden" do not. The error line shows only for a valid name
        // whose folder already exists; an invalid name just disables OK. An unchanged rename name
        // hits an existing folder, so OK stays disabled.
        String name = s.toString().trim();
        boolean valid = !TextUtils.isEmpty(name) && !name.contains("/") && !name.startsWith(".");
        boolean exists = valid && getTargetFolder(name).exists();
        errorView.setVisibility(exists ? View.VISIBLE : View.GONE);
        okButton.setEnabled(valid && !exists);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void onClick(View v) {
        // Any view other than OK, such as cancel, closes without a result.
        if (v.getId() != R.id.ok) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // Trimmed the same way as in validation, so the folder matches the one that was checked.
        File folder = getTargetFolder(nameView.getText().toString().trim());
        Intent result = new Intent();
        if (rename) {
            // The result is RESULT_OK either way; the extra is true only when the path was known
            // and the move succeeded.
            result.putExtra(RENAME_TITLE, albumPath != null && renameAlbum(new File(albumPath), folder));
            setResult(RESULT_OK, result);
        } else if (folder.mkdirs()) {
            String path = folder.getAbsolutePath();
            if (getIntent().getBooleanExtra(KEY_FROM_ALBUM_LIST, false)) {
                // Returned with a trailing slash.
                result.putExtra("path-return", path + "/");
                setResult(RESULT_OK, result);
            } else {
                Intent select = new Intent(this, NewAlbumSelectActivity.class);
                select.putExtra("targetpath", path);
                startActivity(select);
            }
        }
        finish();
    }

    /**
     * Moves the folder, points its media rows at the new place and tells the media tree.
     */
    private boolean renameAlbum(File from, File to) {
        // A failed move returns false with the media rows untouched.
        if (!from.renameTo(to)) {
            return false;
        }
        ContentResolver resolver = getContentResolver();
        // The trailing slash keeps the prefix from matching a sibling folder: "Trips/" does not
        // match "Trips2/a.jpg".
        String oldPrefix = from.getAbsolutePath() + "/";
        String newPrefix = to.getAbsolutePath() + "/";
        Cursor cursor = resolver.query(MediaStore.Files.getContentUri("external"),
                new String[] {MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA},
                MediaStore.Files.FileColumns.DATA + " LIKE ?", new String[] {oldPrefix + "%"}, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String data = cursor.getString(1);
                    // Rechecks the prefix because LIKE treats "%" and "_" in a folder name as
                    // wildcards, so "my_pics/" would also match "myXpics/".
                    if (data == null || !data.startsWith(oldPrefix)) {
                        continue;
                    }
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Files.FileColumns.DATA,
                            newPrefix + data.substring(oldPrefix.length()));
                    values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, to.getName());
                    // The bucket id is recomputed from the new folder's lowercased absolute path,
                    // so the rows group under the renamed folder.
                    values.put(MediaStore.Images.ImageColumns.BUCKET_ID,
                            to.getAbsolutePath().toLowerCase().hashCode());
                    resolver.update(MediaStore.Files.getContentUri("external", cursor.getLong(0)),
                            values, null, null);
                }
            } finally {
                // Closed in finally so a failing update does not leak the cursor.
                cursor.close();
            }
        }
        ((GalleryApp) getApplication()).getDataManager().notifyChanges();
        // Returns true once the folder has moved, even when the query found no rows.
        return true;
    }
}
