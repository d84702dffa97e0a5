/*
 * Runs the selection toolbar of a gallery list and carries out what its menu asks for. While
 * showing, it owns the activity's action bar: show registers it with the activity, updateBar
 * writes the title, and onPrepareMenu picks which actions are visible from the menu type, pick
 * mode and view mode. Clicks go to share, delete, the destination picker, or confirm. Delete, copy
 * and move run in FileTask off the main thread. When FileTask finishes, it ends selection mode
 * through SelectionManager and hides the bar, so the list and the bar leave selection together.
 */
package com.ralsalia.gallery3d.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.app.AbstractGalleryActivity;
import com.ralsalia.gallery3d.app.AlbumActivity;
import com.ralsalia.gallery3d.collage.CollageProcessActivity;
import com.ralsalia.gallery3d.app.fragment.GalleryFragment;
import com.ralsalia.gallery3d.app.fragment.MomentsFragment;
import com.ralsalia.gallery3d.app.fragment.NewAlbumFragment;
import com.ralsalia.gallery3d.data.MediaItem;
import com.ralsalia.gallery3d.data.MediaObject;
import com.ralsalia.gallery3d.data.MediaSet;
import com.ralsalia.gallery3d.data.Path;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The selection bar: while a list is in selection mode it holds the activity's toolbar, titled
 * with the selected count, and its menu acts on the selection: select all, share, delete, copy or
 * move to an album (through the destination picker, request 102 or 103), and in picker modes the
 * confirm action.
 */
public class ActionMenuHelper {
    /**
     * Request codes for the destination picker; the activity's result handler is expected to call
     * copyToTargetAlbum or moveToTargetAlbum once the album is chosen.
     */
    public static final int REQUEST_COPY = 102;
    public static final int REQUEST_MOVE = 103;
    /** Menu type of the new-album picker: confirm asks to move or copy into the album. */
    public static final int MENU_NEW_ALBUM = 6;
    /** Menu type of a multiple pick: confirm returns the items to the caller. */
    public static final int MENU_PICK = 9;

    /**
     * Receives the menu ids that onMenuItemClicked does not handle itself; its return value
     * becomes the click's result.
     */
    public interface ActionListener {
        boolean onMenuItemSelected(MenuItem item);
    }

    private final AbstractGalleryActivity activity;
    /**
     * May be null (two-argument constructor); every instanceof check below is then false, so the
     * fragment-specific branches are skipped.
     */
    private final GalleryFragment fragment;
    private final SelectionManager selectionManager;
    /**
     * Cleared by destroy, so later unhandled clicks return false.
     */
    private ActionListener actionListener;
    private boolean showing;
    private int menuType;
    private int viewMode;
    private boolean pickMode;
    private String pickTitle;
    private boolean multiple;
    private int tipType;
    /**
     * Upper bound on the selected count for enabling actions; a negative value means no limit.
     */
    private int maxCount = -1;
    /**
     * An empty title makes updateBar show the live selected count instead.
     */
    private String title = "";

    public ActionMenuHelper(AbstractGalleryActivity activity, GalleryFragment fragment,
            SelectionManager selectionManager) {
        this.activity = activity;
        this.fragment = fragment;
        this.selectionManager = selectionManager;
    }

    public ActionMenuHelper(AbstractGalleryActivity activity, SelectionManager selectionManager) {
        this(activity, null, selectionManager);
    }

    /**
     * True while the bar of a pick (menu type 6 or 9, or pick mode) is shown.
     */
    public static boolean isMenuShowing(ActionMenuHelper helper) {
        // A null helper or a hidden bar is never a showing pick, whatever its menu type.
        return isActive(helper)
                && (helper.pickMode || helper.menuType == MENU_NEW_ALBUM || helper.menuType == MENU_PICK);
    }

    public static boolean isActive(ActionMenuHelper helper) {
        return helper != null && helper.showing;
    }

    public boolean isShowing() {
        return showing;
    }

    public void setActionListener(ActionListener listener) {
        actionListener = listener;
    }

    // ---- settings ----

    public void setMenuType(int type) {
        menuType = type;
    }

    /**
     * The album lists' mode (1, 4, 8): their selection holds albums.
     */
    public void setViewMode(int mode) {
        viewMode = mode;
    }

    public void setPickMode(boolean pickMode, String title) {
        this.pickMode = pickMode;
        this.pickTitle = title;
    }

    public void setMultiple(boolean multiple) {
        this.multiple = multiple;
    }

    public void setTipType(int tipType) {
        this.tipType = tipType;
    }

    public void hideTips() {
        tipType = 0;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    // ---- showing ----

    public void show() {
        showing = true;
        // showing must be set before updateBar, which does nothing while the bar is hidden.
        activity.setActionMenu(this);
        updateBar();
    }

    public void hide() {
        if (showing) {
            showing = false;
            // Only pick mode and the title are reset here; menu type, view mode, multiple and
            // maxCount stay as set for the next show.
            pickMode = false;
            title = "";
            activity.setActionMenu(null);
        }
    }

    public void refresh() {
        if (showing) {
            updateBar();
            // Rebuilds the options menu so onPrepareMenu re-evaluates which actions are enabled
            // for the new count.
            activity.invalidateOptionsMenu();
        }
    }

    public void resume() {
        // Puts the bar back after the activity returns if the list is still in selection mode, for
        // example after the destination picker.
        if (selectionManager.isInSelectionMode()) {
            show();
        }
    }

    public void pause() {
    }

    public void destroy() {
        hide();
        actionListener = null;
    }

    /**
     * Leaves selection mode (Back or the close button). The new-album picker, which stays in
     * selection mode, asks instead whether to discard the new album.
     */
    public void cancel() {
        // handleBack returning true means the fragment consumed Back (the discard prompt), so
        // selection mode is kept; otherwise selection is left and the bar hidden.
        if (menuType == MENU_NEW_ALBUM && fragment instanceof NewAlbumFragment
                && fragment.handleBack()) {
            return;
        }
        selectionManager.leaveSelectionMode();
        hide();
    }

    // ---- title ----

    public void setTitle(String count) {
        title = count;
        updateBar();
    }

    public void updateTitle() {
        setTitle(String.valueOf(selectionManager.getSelectedCount()));
    }

    public void updateSelection(Path path, boolean selected) {
        refresh();
    }

    private void updateBar() {
        ActionBar bar = activity.getActionBar();
        if (!showing || bar == null) {
            return;
        }
        bar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        bar.setHomeAsUpIndicator(R.drawable.ic_close);
        // For example, with pickMode on, pickTitle "Pick" and an empty title with 2 selected, the
        // bar reads "Pick (2)"; without pick mode it reads just "2".
        String count = TextUtils.isEmpty(title) ? String.valueOf(selectionManager.getSelectedCount()) : title;
        bar.setTitle(pickMode && !TextUtils.isEmpty(pickTitle) ? pickTitle + " (" + count + ")" : count);
        activity.showToolbar();
    }

    // ---- menu ----

    public boolean onCreateMenu(Menu menu) {
        activity.getMenuInflater().inflate(R.menu.selection_menu, menu);
        return true;
    }

    public void onPrepareMenu(Menu menu) {
        // Any non-zero view mode marks an album list, where share, copy and move are hidden and
        // only delete remains.
        boolean albums = viewMode != 0;
        boolean confirm = menuType == MENU_NEW_ALBUM || menuType == MENU_PICK || pickMode || multiple
                || fragment instanceof MomentsFragment;
        int count = selectionManager.getSelectedCount();
        // For example, with maxCount 3, a count of 4 leaves actions visible but disabled; a count
        // of 0 always disables them.
        boolean some = count > 0 && (maxCount < 0 || count <= maxCount);
        // Select all stays visible and enabled in every mode.
        setItem(menu, R.id.action_select_all, true, true);
        setItem(menu, R.id.action_confirm, confirm, some);
        setItem(menu, R.id.action_delete, !confirm, some);
        setItem(menu, R.id.action_share, !confirm && !albums, some);
        setItem(menu, R.id.action_copy, !confirm && !albums, some);
        setItem(menu, R.id.action_move, !confirm && !albums, some);
    }

    private static void setItem(Menu menu, int id, boolean visible, boolean enabled) {
        // A missing item is skipped, so the same preparation works with menus that lack some ids.
        MenuItem item = menu.findItem(id);
        if (item != null) {
            item.setVisible(visible);
            item.setEnabled(enabled);
        }
    }

    public boolean onMenuItemClicked(MenuItem item) {
        int id = item.getItemId();
        // The home button is the close icon set in updateBar.
        if (id == android.R.id.home) {
            cancel();
        } else if (id == R.id.action_select_all) {
            selectionManager.selectAll();
            refresh();
        } else if (id == R.id.action_share) {
            share();
        } else if (id == R.id.action_delete) {
            // Delete asks first; FileTask runs only from the dialog's positive button.
            addAction(R.id.action_delete, null, false);
        } else if (id == R.id.action_copy) {
            startDestinationPicker(REQUEST_COPY, R.string.copy);
        } else if (id == R.id.action_move) {
            startDestinationPicker(REQUEST_MOVE, R.string.move);
        } else if (id == R.id.action_confirm) {
            confirm();
        } else {
            // Any other id falls through to the listener; no listener means the click is not
            // handled.
            return actionListener != null && actionListener.onMenuItemSelected(item);
        }
        return true;
    }

    // ---- actions ----

    /**
     * The media items the selection stands for; a selected album stands for all its items.
     */
    public List<MediaItem> getSelectedItems() {
        List<MediaItem> items = new ArrayList<>();
        for (Path path : selectionManager.getSelected()) {
            // Paths whose object is neither an item nor a set add nothing.
            MediaObject object = activity.getDataManager().getMediaObject(path);
            if (object instanceof MediaItem) {
                items.add((MediaItem) object);
            } else if (object instanceof MediaSet) {
                MediaSet set = (MediaSet) object;
                // A selected album is expanded to all its items, so one album can add many
                // entries.
                items.addAll(set.getMediaItems(0, set.getItemCount()));
            }
        }
        return items;
    }

    private void share() {
        List<MediaItem> items = getSelectedItems();
        if (items.isEmpty()) {
            return;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        boolean video = false;
        boolean image = false;
        for (MediaItem item : items) {
            uris.add(item.getUri());
            // Media type 4 marks a video here; any other type counts as an image.
            if (item.getMediaType() == 4) {
                video = true;
            } else {
                image = true;
            }
        }
        // One Uri uses ACTION_SEND with a single stream extra; two or more use
        // ACTION_SEND_MULTIPLE with a list.
        Intent intent = new Intent(uris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
        intent.setType(image && video ? "*/*" : video ? "video/*" : "image/*");
        if (uris.size() == 1) {
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        // Lets the chosen app read the content Uris without its own storage permission.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
    }

    private void startDestinationPicker(int requestCode, int titleRes) {
        Intent intent = new Intent(activity, AlbumActivity.class);
        // Opens the album browser at the all-local-albums set, titled "Copy" or "Move", and waits
        // for the chosen album.
        intent.putExtra("media-path", "/local/all");
        intent.putExtra("media-title", activity.getString(titleRes));
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Picker modes: a new album asks whether to move or copy; a multiple pick returns the content
     * URIs of the selection with read permission.
     */
    private void confirm() {
        if (fragment instanceof MomentsFragment && ((MomentsFragment) fragment).getSelectionTag() == 4) {
            // The collage picker hands the photos to the collage maker, which returns "path_list";
            // a picker locked to replace one collage photo returns it on a tap instead.
            if (!activity.isProcessing()) {
                ArrayList<String> paths = new ArrayList<>();
                for (MediaItem item : getSelectedItems()) {
                    paths.add(item.getFilePath());
                }
                Intent intent = new Intent(activity, CollageProcessActivity.class);
                intent.putExtra("piece_size", paths.size());
                intent.putStringArrayListExtra("photo_path", paths);
                // activity.isProcessing guards against starting the collage maker a second time
                // while one is running.
                activity.startActivityForResult(intent, 108);
            }
            return;
        }
        // The new-album picker shows a dialog instead of returning a result.
        if (menuType == MENU_NEW_ALBUM && fragment instanceof NewAlbumFragment) {
            ((NewAlbumFragment) fragment).showCreateAlbumDialog();
            return;
        }
        List<MediaItem> items = getSelectedItems();
        // An empty selection leaves the activity open with no result set.
        if (items.isEmpty()) {
            return;
        }
        Intent result = new Intent();
        ClipData clip = null;
        for (MediaItem item : items) {
            Uri uri = item.getUri();
            if (clip == null) {
                // The first Uri becomes the intent data and seeds the ClipData; later Uris are
                // added to the clip, so single-item callers reading getData still work.
                result.setData(uri);
                clip = ClipData.newRawUri(null, uri);
            } else {
                clip.addItem(new ClipData.Item(uri));
            }
        }
        result.setClipData(clip);
        // The read grant covers both the data Uri and every Uri in the clip.
        result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.setResult(Activity.RESULT_OK, result);
        activity.finish();
    }

    /**
     * Asks, then runs an action on the selection: R.id.action_delete deletes the selected items,
     * R.id.action_delete_album every item of the list's album. The listener hears the outcome.
     */
    public void addAction(final int id, final DeleteActionListener listener, boolean burst) {
        // Any id other than action_delete_album deletes the current selection.
        final boolean album = id == R.id.action_delete_album;
        new AlertDialog.Builder(activity)
                .setMessage(album ? R.string.message_delete_album : R.string.message_delete_photos)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Items are collected only when Delete is pressed, not when the dialog
                        // opens; with no media set the album delete gets an empty list, and
                        // FileTask then reports failure.
                        MediaSet set = selectionManager.getMediaSet();
                        List<MediaItem> items = album
                                ? (set == null ? new ArrayList<MediaItem>()
                                        : set.getMediaItems(0, set.getItemCount()))
                                : getSelectedItems();
                        new FileTask(items, null, false, listener).execute();
                    }
                })
                .show();
    }

    public void registerAction(int id, DeleteActionListener listener) {
        addAction(id, listener, false);
    }

    /**
     * Copies the selection into the destination album chosen last ("path-return").
     */
    public void copyToTargetAlbum() {
        runTransfer(false);
    }

    /**
     * Moves the selection into the destination album chosen last ("path-return").
     */
    public void moveToTargetAlbum() {
        runTransfer(true);
    }

    private void runTransfer(boolean move) {
        // The path comes from the data manager, where the destination picker leaves it; with none,
        // nothing runs and the selection stays as it was.
        String target = activity.getDataManager().getReturnPath();
        if (TextUtils.isEmpty(target)) {
            return;
        }
        new FileTask(getSelectedItems(), new File(target), move, null).execute();
    }

    /**
     * Deletes (no target), copies or moves the items off the main thread and ends the selection.
     */
    private class FileTask extends AsyncTask<Void, Void, Boolean> {
        private final List<MediaItem> items;
        /**
         * A null target means delete; otherwise it is the album folder to copy or move into.
         */
        private final File target;
        private final boolean move;
        private final DeleteActionListener listener;

        FileTask(List<MediaItem> items, File target, boolean move, DeleteActionListener listener) {
            this.items = items;
            this.target = target;
            this.move = move;
            this.listener = listener;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            ContentResolver resolver = activity.getContentResolver();
            // An empty list reports failure; otherwise any failed item turns the result false, but
            // the loop still tries the rest.
            boolean ok = !items.isEmpty();
            for (MediaItem item : items) {
                try {
                    if (target == null) {
                        // Removes the media store row first, then the file; a file already gone
                        // counts as success.
                        resolver.delete(item.getUri(), null, null);
                        File file = new File(item.getFilePath());
                        ok &= !file.exists() || file.delete();
                    } else {
                        transfer(resolver, item);
                    }
                } catch (IOException | RuntimeException e) {
                    ok = false;
                }
            }
            return ok;
        }

        private void transfer(ContentResolver resolver, MediaItem item) throws IOException {
            File source = new File(item.getFilePath());
            // Creates the destination folder before uniqueFile checks for name clashes in it.
            target.mkdirs();
            File dest = uniqueFile(target, source.getName());
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, dest.getAbsolutePath());
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, dest.getName());
            values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, target.getName());
            values.put(MediaStore.Images.ImageColumns.BUCKET_ID,
                    target.getAbsolutePath().toLowerCase().hashCode());
            // A move first tries a rename and, if it works, points the existing row at the new
            // file. If the rename fails (for example, across storage volumes), it falls back to
            // copy, insert, then delete.
            if (move && source.renameTo(dest)) {
                resolver.update(item.getUri(), values, null, null);
                return;
            }
            copyFile(source, dest);
            values.put(MediaStore.MediaColumns.MIME_TYPE, item.getMimeType());
            values.put(MediaStore.MediaColumns.SIZE, dest.length());
            values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
            values.put(MediaStore.MediaColumns.DATE_MODIFIED, dest.lastModified() / 1000);
            // Media type 4 inserts into the video table, everything else into the images table;
            // dates are stored in seconds.
            resolver.insert(item.getMediaType() == 4 ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (move) {
                resolver.delete(item.getUri(), null, null);
                // The source is removed only after the copy and the insert completed without
                // throwing.
                source.delete();
            }
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            if (target != null) {
                // Tells the data manager the target folder changed so albums showing it reload.
                activity.getDataManager().notifyPathUpdated(target.getPath());
            }
            // Runs on the main thread after all items: leaves selection mode (the list reloads
            // through onSelectionEnd), then hides the bar, then reports the result.
            selectionManager.finishAction();
            hide();
            if (listener != null) {
                listener.onResult(ok);
            }
        }
    }

    private static File uniqueFile(File dir, String name) {
        File file = new File(dir, name);
        int dot = name.lastIndexOf('.');
        // For "a.jpg" with a.jpg present, tries a_1.jpg, then a_2.jpg, until a free name is found.
        // A leading dot, as in ".nomedia", keeps the whole name as base with no extension, giving
        // ".nomedia_1".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, base + "_" + i + ext);
        }
        return file;
    }

    private static void copyFile(File from, File to) throws IOException {
        InputStream in = new FileInputStream(from);
        try {
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // Copies in 8 KB chunks until read returns -1 at end of file.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // The nested finally blocks close the output before the input, and close the input
                // even if opening the output fails.
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
