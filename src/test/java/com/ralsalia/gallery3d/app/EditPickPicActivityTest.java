/*
 * Drives EditPickPicActivity through its grid, the folder popup and a rotation. The grid opens on
 * the camera folder with a take-photo cell at position 0 followed by the folder's two photos;
 * clicking position 0 must start the still-image camera action, and clicking a photo starts
 * EditImageActivity with the photo's path in "photoPath". Clicking the folder bar opens a popup
 * listing three folders, and choosing the one at position 2 sets the name to "Trip", closes the
 * popup and reloads the grid to two items. A configuration change to landscape and back then
 * checks the grid's span count on the same grid view.
 */
package com.ralsalia.gallery3d.app;

import android.Manifest;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.app.view.PhotoItem;
import com.zalvilor.android.hicamera.edit.EditImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditPickPicActivityTest {

    @Test
    public void theEditPickerShowsAFolderTakesAPhotoAndOpensTheEditor() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestMedia.install("DCIM/Camera/a.jpg", "DCIM/Camera/b.jpg", "Pictures/Trip/c.jpg");
        ActivityController<EditPickPicActivity> controller = Robolectric.buildActivity(EditPickPicActivity.class).setup();
        EditPickPicActivity activity = controller.get();
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.recycler_view);
        TextView folder = (TextView) activity.findViewById(R.id.current_folder_name);
        // The camera folder first: the take-photo cell and its two photos.
        TestMedia.waitFor(() -> grid.getAdapter().getItemCount() == 3 && grid.findViewHolderForAdapterPosition(2) != null
                && ((PhotoItem) grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item)).getMediaItem() != null);
        assertEquals(activity.getString(R.string.folder_camera), folder.getText().toString());

        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item).performClick();
        // getNextStartedActivity consumes the intent it returns, so the next call yields the
        // editor intent started by the photo click.
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, shadowOf(activity).getNextStartedActivity().getAction());
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditImageActivity.class.getName(), edit.getComponent().getClassName());
        assertTrue(edit.getStringExtra("photoPath").contains("DCIM/Camera/"));

        // The folder list: all photos, the camera, then the other folders.
        activity.findViewById(R.id.folder_layout).performClick();
        // The popup is found through the application's shadow, which records the latest
        // PopupWindow shown.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RecyclerView folders = (RecyclerView) popup.getContentView();
        TestMedia.waitFor(() -> folders.getAdapter().getItemCount() == 3);
        // No window lays out the popup's list here, so it is measured and laid out at 480 by 600
        // pixels by hand; without this findViewHolderForAdapterPosition(2) finds no holder.
        folders.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        folders.layout(0, 0, 480, 600);
        // Position 2 comes after all photos at 0 and the camera at 1, so it is the Trip folder.
        folders.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals("Trip", folder.getText().toString());
        assertTrue(!popup.isShowing());
        TestMedia.waitFor(() -> grid.getAdapter().getItemCount() == 2);
        assertEquals(2, grid.getAdapter().getItemCount());

        // The grid takes five columns in landscape and three again back in portrait.
        for (String turn : new String[]{"land", "port"}) {
            // "+land" and "+port" change only the orientation qualifier; configurationChange then
            // hands the new configuration to the activity's controller.
            RuntimeEnvironment.setQualifiers("+" + turn);
            controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
            // Landscape expects 5 columns, portrait 3.
            assertEquals(turn.equals("land") ? 5 : 3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        }
    }
}
