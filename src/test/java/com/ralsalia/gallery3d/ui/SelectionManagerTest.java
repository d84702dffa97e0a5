/*
 * Tests how SelectionManager enters and leaves selection mode by recording each listener callback,
 * in order, as a string in events. manager() builds one with a null context and the auto-leave
 * setting under test. Mode changes are logged as "mode N" and item changes as the path and its new
 * state.
 */
package com.ralsalia.gallery3d.ui;

import com.ralsalia.gallery3d.data.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SelectionManagerTest {
    /**
     * Shared by both callbacks, so the order of mode and item events can be checked as one list.
     */
    private final List<String> events = new ArrayList<>();
    private final Path a = Path.fromString("/local/image/1/10");
    private final Path b = Path.fromString("/local/image/1/11");

    private SelectionManager manager(boolean autoLeave) {
        SelectionManager manager = new SelectionManager(null, false);
        manager.setAutoLeaveSelectionMode(autoLeave);
        manager.setListener(new SelectionManager.SelectionListener() {
            @Override
            public void onActionSelected(int action) {
                events.add("mode " + action);
            }

            @Override
            public void onSelectionChanged(Path path, boolean selected) {
                events.add(path + " " + selected);
            }
        });
        return manager;
    }

    @Test
    public void aSelectionEntersTheModeOnceAndAnEmptySelectionLeavesIt() {
        SelectionManager manager = manager(true);
        manager.toggle(a);
        manager.setSelectionMode(true);
        manager.updateSelection();
        manager.updateSelection();
        manager.toggle(b);
        manager.toggle(a);
        manager.deselect(b);

        // mode 1 appears once, before a's selection, though a was toggled first and
        // updateSelection ran twice; removing the last item with auto-leave on ends with mode 2.
        assertEquals(Arrays.asList("mode 1", a + " true", b + " true", a + " false", b + " false",
                "mode 2"), events);
        assertFalse(manager.isInSelectionMode());
    }

    @Test
    public void withoutAutoLeaveTheModeOutlivesItsItemsUntilLeft() {
        SelectionManager manager = manager(false);
        manager.enterSelectionMode();
        manager.select(a);
        manager.deselect(a);
        // Without auto-leave, emptying the selection keeps the mode on.
        assertTrue(manager.isInSelectionMode());

        manager.select(b);
        // Leaving clears b and reports mode 2 as the last event.
        manager.leaveSelectionMode();
        assertFalse(manager.isItemSelected(b));
        assertEquals(0, manager.getSelectedCount());
        assertEquals("mode 2", events.get(events.size() - 1));
    }
}
