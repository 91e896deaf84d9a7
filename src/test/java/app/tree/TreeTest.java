/*
 * Builds a four-node tree from a flat list of (id, parent id, label) nodes through
 * CheckableTreeAdapter, backed by a real ListView under Robolectric. The first test checks how the
 * nodes are linked, their order and depth, and the row count as nodes expand and collapse. The
 * second renders rows with getView and clicks their check boxes to check how checking spreads down
 * to children and up to parents. JUnit makes a new instance for each test, so both tests start
 * from an unlinked, unchecked tree.
 */
package app.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.raltenia.wmf.huamanage101k.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The tree rules that the department, line and authority pickers rest on. */
@RunWith(RobolectricTestRunner.class)
public class TreeTest {

    /**
     * The root's parent id matches no node in the list, which makes it the single top-level node.
     */
    private final TreeNode root = new TreeNode<>("1", "0", "总部");
    private final TreeNode east = new TreeNode<>("2", "1", "东区");
    private final TreeNode gate = new TreeNode<>("3", "2", "东门");
    private final TreeNode west = new TreeNode<>("4", "1", "西区");
    private final ListView list = new ListView(RuntimeEnvironment.getApplication());
    // The grandchild comes before its parent: linking must not depend on the order of the flat list.
    private final CheckableTreeAdapter adapter = new CheckableTreeAdapter(list, RuntimeEnvironment.getApplication(),
            new ArrayList<>(Arrays.asList(gate, root, east, west)), 0, false, true);

    @Test
    public void flatIdPidListBecomesATree() {
        // All nodes come back depth-first (root, east, gate, west) even though the input order was
        // gate, root, east, west.
        assertEquals(Arrays.asList(root, east, gate, west), adapter.getAllNodes());
        assertEquals(Arrays.asList(east, west), root.getChildren());
        assertEquals(0, root.getDepth());
        assertEquals(2, gate.getDepth());
        // At first only the root row is shown.
        assertEquals(1, adapter.getCount());

        adapter.toggleNode(0);
        // Expanding the root shows root, east and west; gate stays hidden because east is still
        // collapsed.
        assertEquals(3, adapter.getCount());
        adapter.toggleNode(0);
        assertEquals(1, adapter.getCount());
        assertFalse(east.isExpanded());
    }

    @Test
    public void checkingANodeChecksItsSubtreeAndAncestors() {
        // After this expansion the rows are root at position 0, east at 1 and west at 2.
        adapter.toggleNode(0);
        CheckBox eastBox = checkBoxOf(1);
        eastBox.performClick();
        assertTrue(east.isChecked());
        assertTrue(gate.isChecked());
        assertTrue(root.isChecked());
        assertFalse(west.isChecked());

        checkBoxOf(2).performClick();
        // West is checked first, then east is unchecked, which also unchecks gate.
        checkBoxOf(1).performClick();
        // West is still checked, so the root stays checked.
        assertFalse(east.isChecked());
        assertFalse(gate.isChecked());
        assertTrue(root.isChecked());

        checkBoxOf(2).performClick();
        // Once west is unchecked, no child of the root is checked, so the root loses its check
        // too.
        assertFalse(root.isChecked());
    }

    private CheckBox checkBoxOf(int position) {
        // A null convertView makes the adapter build a fresh row on each call, and clicking its
        // check box acts on the node at that position.
        View row = adapter.getView(position, null, new FrameLayout(RuntimeEnvironment.getApplication()));
        return row.findViewById(R.id.checkbox);
    }
}
