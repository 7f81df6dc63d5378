/*
 * Renders one category as a horizontal card row: an avatar box, a text column that fills the spare
 * width, and a trailing group of icon buttons. The category's isDeleted and isVisible flags choose
 * the avatar tint, the status label and which buttons appear. The composable keeps no state of its
 * own. Edit and delete requests are written into the two MutableState holders the caller passes
 * in, while visibility and restore calls go straight to the view model. Because it is declared on
 * ColumnScope, it can only be called from inside a Column.
 */
package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.database.CategoryEntity
import com.example.ui.theme.AmberPrimary
import com.example.ui.theme.RedError
import com.example.ui.theme.SlateDarkSurfaceVariant
import com.example.ui.theme.TextGray
import com.example.ui.theme.TextWhite

/**
 * Card content for one category: avatar, names, id and status labels,
 * followed by the action buttons.
 */
@Composable
fun ColumnScope.ApplicationStructureCardContent(
    category: CategoryEntity,
    viewModel: MainViewModel,
    editingCategory: MutableState<CategoryEntity?>,
    categoryToDelete: MutableState<CategoryEntity?>
) {
    // Outer row, padded 12dp on every side, with its three parts centred vertically.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // 1. Category icon avatar
        Surface(
            modifier = Modifier.size(44.dp),
            shape = RoundedCornerShape(12.dp),
            color = if (category.isDeleted) RedError.copy(alpha = 0.2f) else SlateDarkSurfaceVariant
        ) {
            // The surrounding 44dp box is tinted red at 20% alpha for a deleted category, and uses
            // the plain surface variant colour otherwise.
            CategoryAvatarContent(category)
        }

        // Gap between the avatar and the text column; weight(1f) on that column makes it take the
        // remaining width, which pushes the buttons to the right edge.
        Spacer(modifier = Modifier.width(12.dp))

        // 2. Main Texts column (nameAr, id, and tags)
        Column(
            modifier = Modifier
                .weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // First line holds the Arabic name and, when present, the English name.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Text(
                    text = category.nameAr,
                    color = TextWhite,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
                // The English name is skipped when it is empty or equal to the Arabic name. For
                // example, nameAr "Food" with nameEn "Food" shows only one "Food".
                if (category.nameEn.isNotEmpty() && category.nameEn != category.nameAr) {
                    Text(
                        text = "• ${category.nameEn}",
                        color = TextGray,
                        fontSize = 12.sp
                    )
                }
            }

            // Second line holds the Turkish name, the ID and at most one status label.
            Spacer(modifier = Modifier.height(2.dp))

            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // The Turkish name and its bullet separator are added together, so an empty nameTr
                // leaves no stray bullet before the ID.
                if (category.nameTr.isNotEmpty()) {
                    Text(
                        text = "Türkçe: ${category.nameTr}",
                        color = TextGray,
                        fontSize = 11.sp
                    )
                    Text("•", color = TextGray, fontSize = 11.sp)
                }
                // The ID is the only item on this line that is always shown.
                Text(
                    text = "ID: ${category.id}",
                    color = AmberPrimary,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium
                )

                // Status labels
                if (category.isDeleted) {
                    // Deleted takes priority over hidden: a category that is both deleted and not
                    // visible shows only this label.
                    Surface(
                        shape = RoundedCornerShape(4.dp),
                        color = RedError.copy(alpha = 0.2f)
                    ) {
                        DeletedLabel()
                    }
                } else if (!category.isVisible) {
                    // Reached only for a category that is not deleted and not visible.
                    Surface(
                        shape = RoundedCornerShape(4.dp),
                        color = AmberPrimary.copy(alpha = 0.2f)
                    ) {
                        HiddenLabel()
                    }
                }
            }
        }

        // 3. In-line Action Buttons
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            // A live category gets edit, visibility and delete buttons, and a deleted one gets
            // restore and purge. Delete and purge both write the same categoryToDelete state, so
            // the card itself does not tell those two actions apart. Restore calls
            // toggleIsDeleted, and this branch is shown only while isDeleted is true.
            if (!category.isDeleted) {
                // Edit
                IconButton(
                    onClick = { editingCategory.value = category },
                    modifier = Modifier.size(34.dp)
                ) { EditIcon() }

                // Visibility
                IconButton(
                    onClick = { viewModel.toggleVisibility(category) },
                    modifier = Modifier.size(34.dp)
                ) { VisibilityIcon(category) }

                // Delete
                IconButton(
                    onClick = { categoryToDelete.value = category },
                    modifier = Modifier.size(34.dp)
                ) { DeleteIcon() }
            } else {
                // Restore
                IconButton(
                    onClick = { viewModel.toggleIsDeleted(category) },
                    modifier = Modifier.size(34.dp)
                ) { RestoreIcon() }

                // Purge
                IconButton(
                    onClick = { categoryToDelete.value = category },
                    modifier = Modifier.size(34.dp)
                ) { PurgeIcon() }
            }
        }
    }
}
