/*
 * Tests OptionSelectComposeDialog without a Compose test rule, by reading the semantics tree
 * directly. Helpers find the Compose roots of every shown dialog, flatten their unmerged semantics
 * nodes, and gather the text of a node and its descendants. The click helper invokes the OnClick
 * action of the first clickable node that contains a given text. The dialog's choices live in
 * OptionSelectViewModel, so the tests check selection on its optionItems and count calls to the
 * dismiss and confirm callbacks.
 */
package com.aldevex.ui.components

import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.aldevex.search.OptionItem
import com.aldevex.viewmodel.OptionSelectViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class OptionSelectComposeDialogTest {

    /**
     * Searches each showing dialog's view tree depth-first for Compose roots; an empty list means
     * no dialog is up.
     */
    private fun roots(): List<RootForTest> {
        val found = ArrayList<RootForTest>()
        fun walk(v: View) {
            if (v is RootForTest) found.add(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        // Dialogs that were shown and later closed stay in ShadowDialog's list, so only those
        // still showing are walked.
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { walk(it.window!!.decorView) }
        return found
    }

    private fun nodes(): List<SemanticsNode> {
        val all = ArrayList<SemanticsNode>()
        fun walk(n: SemanticsNode) { all.add(n); n.children.forEach(::walk) }
        // Unmerged nodes keep each Text on its own node, so a button's label sits on a child of
        // the clickable node.
        roots().forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return all
    }

    /**
     * Collects this node's Text entries, then every descendant's, so a row's clickable node
     * matches the label inside it.
     */
    private fun texts(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap(::texts)

    /** Clicks the nearest clickable node around the given text. */
    private fun click(text: String) {
        // Nodes are listed in pre-order, so a clickable ancestor is tested before its descendants;
        // first throws if no node matches.
        val node = nodes().first { it.config.getOrNull(SemanticsActions.OnClick) != null && text in texts(it) }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        // Idling lets the state change recompose before the next lookup.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun listsTicksAndAnswersButtons() {
        val vm = OptionSelectViewModel()
        // Single-select list titled Beds, with Any ticked at the start.
        vm.open("Beds", listOf(OptionItem("Any", true), OptionItem("1+"), OptionItem("2+")), isMultiSelect = false)
        val show = mutableStateOf(false)
        var dismissed = 0
        var confirmed = 0
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { OptionSelectComposeDialog(show.value, { dismissed++ }, { confirmed++ }, vm) }
        shadowOf(Looper.getMainLooper()).idle()
        // While show is false the composable adds no dialog.
        assertTrue(roots().isEmpty())

        show.value = true
        shadowOf(Looper.getMainLooper()).idle()
        val shown = nodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
        assertTrue(shown.containsAll(listOf("Beds", "Any", "1+", "2+", "Cancel", "OK")))

        click("2+")
        // In single-select, ticking 2+ clears Any, which leaves one selection.
        assertEquals(listOf(false, false, true), vm.optionItems.value!!.map { it.selected })

        click("Cancel")
        // Each button fires its own callback once; OK is still found after Cancel because show
        // stays true.
        click("OK")
        assertEquals(1, dismissed)
        assertEquals(1, confirmed)
    }

    @Test
    fun sectionsAndMultiSelect() {
        val vm = OptionSelectViewModel()
        // No title here. The fourth argument of each item names its section, matching the section
        // names in the OptionList.
        vm.open(null, listOf(
            OptionItem("Any", true, null, "Type"),
            OptionItem("House", false, "house", "Type"),
            OptionItem("Condo", false, "condo", "Type"),
            OptionItem("Lot", true, "lot", "Land")
        ), isMultiSelect = true, OptionSelectViewModel.OptionList(listOf("Type", "Land"), mutuallyExclusive = true))
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { OptionSelectComposeDialog(true, {}, {}, vm) }
        shadowOf(Looper.getMainLooper()).idle()
        val shown = nodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
        assertTrue(shown.containsAll(listOf("Type", "Land", "House", "Lot")))

        // A specific value clears "Any" and, being mutually exclusive, the other section
        click("House")
        click("Condo")
        // Any is cleared, House and Condo are both ticked because multi-select allows it, and Lot
        // is cleared because Land is exclusive with Type.
        assertEquals(listOf(false, true, true, false), vm.optionItems.value!!.map { it.selected })
    }
}
