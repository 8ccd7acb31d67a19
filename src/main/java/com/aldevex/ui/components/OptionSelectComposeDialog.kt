/*
 * Renders an option dialog from an OptionSelectViewModel. OptionSelectComposeDialog observes
 * vm.optionItems and passes that one State down, through ListSections and SectionListContent when
 * there are section names or straight to ItemRow otherwise. Every row and checkbox click goes to
 * updateSelection with the row's full-list index, which rewrites the shared SnapshotStateList in
 * place, so all rows recompose from the new selections. Selection state lives only in that list;
 * rows keep none of their own.
 */
package com.aldevex.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.Card
import androidx.compose.material.Checkbox
import androidx.compose.material.CheckboxDefaults
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.Typography
import androidx.compose.material.contentColorFor
import androidx.compose.material.ripple.LocalRippleTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.aldevex.search.OptionItem
import com.aldevex.ui.theme.AppTheme
import com.aldevex.viewmodel.OptionSelectViewModel

import dev.percula.ktx.replaceContents

/**
 * Draws the row's Material checkbox. The caller owns both the toggle and the interaction source,
 * and i must be a valid index into optionItems or the label lookup throws.
 */
@Composable
fun CheckBox(
    checkedState: Boolean?,
    optionItems: List<OptionItem>,
    i: Int,
    interactionSource: MutableInteractionSource,
    onCheckedChange: (Boolean) -> Unit
) {
    // The provider covers only this checkbox, so the row's own clickable keeps the default ripple.
    CompositionLocalProvider(LocalRippleTheme provides CheckboxRippleTheme) {
        // A null selection state draws no checkbox, but the row stays clickable.
        if (checkedState != null) {
            // Example: label "Pool" with checked true gives the click label "Pool checkbox
            // selected status is true"; a null label is concatenated as the text "null".
            Checkbox(
                checked = checkedState,
                onCheckedChange = onCheckedChange,
                // Click handling here only carries the accessibility label; the toggle is done by onCheckedChange
                modifier = Modifier.clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    enabled = true,
                    onClickLabel = optionItems[i].label + " checkbox selected status is " + checkedState,
                    role = null,
                    onClick = {}
                ),
                enabled = true,
                colors = CheckboxDefaults.colors(checkedColor = Color.Gray)
            )
        }
    }
}

/**
 * Composes one row only when optionItem belongs to the given section, with section null matching
 * unsectioned items. The text and the checkbox's list come from the shared State at index i, while
 * the checked flag and the toggle use the optionItem parameter, so both must describe the same
 * list.
 */
@Composable
fun ItemRow(
    section: String?,
    i: Int,
    optionItem: OptionItem,
    vm: OptionSelectViewModel,
    sectionOptionItems: State<SnapshotStateList<OptionItem>?>,
    dialogTypography: Typography
) {
    // Read from the view model on every composition and captured into both click lambdas below.
    val isMultiSelect = vm.isMultiSelect
    // Null when no option list is set; updateSelection treats null like false because it tests ==
    // true.
    val mutuallyExclusive = vm.optionList.value?.mutuallyExclusive
    // Sections pass the full list, so rows from other sections compose nothing, not even a
    // divider.
    if (section == optionItem.section) {
        // Remembered per row and used only for the checkbox's clickable, which draws no
        // indication.
        val interactionSource = remember { MutableInteractionSource() }
        Column {
            // Fixed 56dp height; the label takes about 80 percent of the width, leaving the end of
            // the row for the checkbox.
            Row(
                modifier = Modifier
                    .height(56.dp)
                    .fillMaxWidth()
                    .clickable {
                        // The row and the checkbox share one update path, so tapping either gives
                        // the same result.
                        updateSelection(isMultiSelect, optionItem, sectionOptionItems, mutuallyExclusive, section, i)
                    }
                    .padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The label is read from the list at i, which only lines up because i is the
                // full-list index.
                sectionOptionItems.value?.get(i)?.label?.let { label ->
                    Text(
                        text = label,
                        modifier = Modifier
                            .padding(horizontal = 16.dp, vertical = 4.dp)
                            .fillMaxWidth(0.8f),
                        color = MaterialTheme.colors.onSurface,
                        style = dialogTypography.body1
                    )
                }
                // Nothing is drawn while the State holds null; the checkbox receives the full list
                // so its label lookup at i matches the row's text.
                sectionOptionItems.value?.let { items ->
                    CheckBox(optionItem.selected, items, i, interactionSource) {
                        updateSelection(isMultiSelect, optionItem, sectionOptionItems, mutuallyExclusive, section, i)
                    }
                }
            }
            // A hairline divider follows every shown row, the last included.
            Divider(
                modifier = Modifier.fillMaxWidth(),
                color = Color.LightGray,
                thickness = Dp.Hairline
            )
        }
    }
}

/**
 * Every row click and checkbox change lands here, and i is the row's position in the whole list,
 * not within its section. Multi-select rows that have a message and are not labelled "Any" toggle
 * on their own. Everything else, including "Any", behaves like a radio button.
 */
private fun updateSelection(
    isMultiSelect: Boolean,
    optionItem: OptionItem,
    sectionOptionItems: State<SnapshotStateList<OptionItem>?>,
    mutuallyExclusive: Boolean?,
    section: String?,
    i: Int
) {
    // The "Any" label is matched as a literal string, so the check fails if the label text
    // changes.
    if (isMultiSelect && !optionItem.message.isNullOrEmpty() && optionItem.label != "Any") {
        // Example, multi-select with [Any on, X off, Y off] where X and Y carry messages: clicking
        // X clears Any and flips X, giving [Any off, X on, Y off], and a second click on X gives
        // all off. A null list makes the click do nothing.
        sectionOptionItems.value?.let { items ->
            // The list is rewritten in place through replaceContents, so the same
            // SnapshotStateList stays held by State and its writes trigger recomposition.
            replaceContents(items, items.mapIndexed { index, item ->
                when {
                    // The first entry is the "Any" option; picking a specific value clears it
                    index == 0 && (item.message.isNullOrEmpty() || item.label == "Any") && item.selected ->
                        item.copy(selected = false)
                    // With mutually exclusive sections, picking a value clears every selection
                    // in the other sections. This branch comes before the toggle, but the
                    // clicked row is in the current section, so it never reaches here.
                    mutuallyExclusive == true && item.selected && item.section != section ->
                        item.copy(selected = false)
                    // The flip is based on optionItem.selected as captured when the row was
                    // composed, not on item.selected from the list.
                    i == index -> item.copy(selected = !optionItem.selected)
                    else -> item
                }
            })
        }
        // Without this return the radio-style pass below would run too and clear the other
        // selections just kept.
        return
    }
    // Radio-style pass. Example: with [A on, B off, C off], clicking C gives [A off, B off, C on].
    // Clicking A while it is on changes nothing, so a selected row cannot be cleared here.
    sectionOptionItems.value?.let { items ->
        replaceContents(items, items.mapIndexed { index, item ->
            if (!item.selected && index == i) {
                // The item here is unselected, so with an up-to-date optionItem this sets selected
                // to true.
                item.copy(selected = !optionItem.selected)
            } else if (item.selected && index != i) {
                // This pass ignores item.section, so picking a value in one section clears the
                // selections in every other section too.
                item.copy(selected = false)
            } else {
                item
            }
        })
    }
}

/**
 * One section block: header text, a 1dp divider, then the section's rows. titleOffset is the
 * dialog title's x offset, so changing it there moves the section headers as well.
 */
@Composable
fun ListSections(
    vm: OptionSelectViewModel,
    section: String,
    optionItems: State<SnapshotStateList<OptionItem>?>,
    dialogTypography: Typography,
    titleOffset: Int
) {
    // With titleOffset 32 this is 32 - 8 - 8 = 16. The Row's 8dp horizontal padding is added
    // before the offset.
    val sectionTitleOffset = titleOffset - 8 - 8
    Column(
        modifier = Modifier
            .padding(top = 8.dp)
            .fillMaxWidth()
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Arrangement.End sets the header at the row's end, and the offset then shifts it
            // right by sectionTitleOffset.
            Text(
                text = section,
                modifier = Modifier
                    .padding(vertical = 4.dp)
                    .offset(x = sectionTitleOffset.dp),
                color = MaterialTheme.colors.onSurface,
                style = dialogTypography.h6
            )
        }
        // At 1dp this divider is thicker than the hairline under each row.
        Divider(
            modifier = Modifier.fillMaxWidth(),
            color = Color.LightGray,
            thickness = 1.dp
        )
        // Each section walks the whole item list, so composition cost grows with sections times
        // items.
        SectionListContent(vm, optionItems, section, dialogTypography)
    }
}

/**
 * Composes nothing unless show is true; then it shows a Card with an optional title, a sectioned
 * or flat list, and a Cancel/OK row laid over the card's bottom. observeAsState runs before the
 * show check, so the LiveData stays observed while the dialog is hidden.
 */
@Composable
fun OptionSelectComposeDialog(
    show: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    vm: OptionSelectViewModel
) {
    // A null title drops the whole title row, so the list starts at the card's top.
    val dialogTitle = vm.title
    // Read once per composition; only optionItems is observed through observeAsState.
    val sectionNames = vm.optionList.value?.sectionNames
    val optionItems = vm.optionItems.observeAsState()
    // When show turns false nothing below is composed, which takes the Dialog window away.
    if (show) {
        AppTheme {
            // Back presses and outside taps go to vm.onDismissRequest, not to onDismiss, so the
            // Cancel button and these dismissals take different paths.
            Dialog(
                onDismissRequest = { vm.onDismissRequest() },
                properties = DialogProperties(dismissOnBackPress = true, dismissOnClickOutside = true)
            ) {
                // Read inside the Dialog content so the values come from AppTheme.
                val dialogTypography = MaterialTheme.typography
                val elevation = 8.dp
                val shape = MaterialTheme.shapes.medium
                // Sizes are plain Ints turned into dp where used; titleOffset also goes to
                // ListSections, so it positions the section headers too.
                val titleRowHeight = 48
                val titleVerticalPadding = 12
                val titleOffset = 32
                // One value sets both the button row's height and the list's bottom padding,
                // keeping them equal.
                val buttonRowHeight = 56
                val buttonBoxHorizontalPadding = 8
                // The card's height wraps its content, so it grows with the list and shrinks for a
                // short one.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .wrapContentHeight()
                        .padding(4.dp),
                    shape = shape,
                    backgroundColor = MaterialTheme.colors.surface,
                    contentColor = contentColorFor(MaterialTheme.colors.surface),
                    elevation = elevation
                ) {
                    Column {
                        if (dialogTitle != null) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Surface(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(titleRowHeight.dp)
                                ) {
                                    Text(
                                        text = dialogTitle,
                                        modifier = Modifier
                                            .padding(vertical = titleVerticalPadding.dp)
                                            .offset(x = titleOffset.dp),
                                        color = MaterialTheme.colors.onSurface,
                                        style = dialogTypography.h5
                                    )
                                }
                            }
                        }
                        // The buttons overlay the bottom of this Box, and the list's bottom
                        // padding equals buttonRowHeight, so no rows sit behind them.
                        Box(modifier = Modifier.wrapContentSize()) {
                            // Bottom padding keeps the list clear of the button row
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .align(Alignment.TopCenter)
                                    .padding(bottom = buttonRowHeight.dp)
                            ) {
                                // A null sectionNames falls back to the flat list, which passes
                                // section null, so only items without a section appear there.
                                if (sectionNames != null) {
                                    // One lazy item per section; each section's rows sit in a
                                    // plain Column, so they are all composed together, not lazily.
                                    LazyColumn {
                                        // Items are indexed by section name; the dialog gets no
                                        // key per section.
                                        itemsIndexed(sectionNames.toTypedArray()) { _, section ->
                                            ListSections(vm, section, optionItems, dialogTypography, titleOffset)
                                        }
                                    }
                                } else {
                                    Column {
                                        LazyColumn {
                                            // A null list leaves the column empty; index is the
                                            // full-list position that ItemRow and updateSelection
                                            // need.
                                            optionItems.value?.let { items ->
                                                itemsIndexed(items.toTypedArray()) { index, optionItem ->
                                                    ItemRow(null, index, optionItem, vm, optionItems, dialogTypography)
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = buttonBoxHorizontalPadding.dp, vertical = 4.dp)
                                    .align(Alignment.BottomCenter)
                            ) {
                                Surface(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(buttonRowHeight.dp)
                                ) {
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .height(buttonRowHeight.dp),
                                        horizontalArrangement = Arrangement.Center,
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        // Cancel only calls onDismiss; the dialog does not revert
                                        // selections already changed in the list.
                                        TextButton(onClick = onDismiss) {
                                            Text(text = "Cancel")
                                        }
                                        Spacer(modifier = Modifier.width(4.dp))
                                        // OK only calls onConfirm; the chosen items are already in
                                        // vm.optionItems, changed in place on each tap.
                                        TextButton(onClick = onConfirm) {
                                            Text(text = "OK")
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Composes an ItemRow for every item of the whole list, each with its full-list index, and lets
 * ItemRow skip items of other sections. A null section composes an empty Column.
 */
@Composable
fun SectionListContent(
    vm: OptionSelectViewModel,
    sectionOptionItems: State<SnapshotStateList<OptionItem>?>,
    section: String?,
    dialogTypography: Typography
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // ListSections always passes a name, so ItemRow's null-section path is reached only from
        // the flat list.
        if (section != null) {
            sectionOptionItems.value?.mapIndexed { index, optionItem ->
                ItemRow(section, index, optionItem, vm, sectionOptionItems, dialogTypography)
            }
        }
    }
}
