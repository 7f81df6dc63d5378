package com.example.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.AmberPrimary
import com.example.ui.theme.RedError
import com.example.ui.theme.SlateDarkBorder
import com.example.ui.theme.SlateDarkSurface
import com.example.ui.theme.TextGray
import com.example.ui.theme.TextWhite
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Dark card that holds one row of an admin panel section. */
@Composable
fun AdminCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = SlateDarkSurface, contentColor = TextWhite),
        content = content
    )
}

/** Confirmation asked before an action that cannot be undone. */
@Composable
fun AdminConfirmDialog(title: String, text: String, confirmLabel: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = SlateDarkSurface,
        title = { Text(title, color = TextWhite, fontSize = 16.sp, fontWeight = FontWeight.Bold) },
        text = { Text(text, color = TextGray, fontSize = 13.sp) },
        confirmButton = {
            Button(
                onClick = { onConfirm(); onDismiss() },
                colors = ButtonDefaults.buttonColors(containerColor = RedError)
            ) { Text(confirmLabel) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("إلغاء", color = TextGray) } }
    )
}

/** Runs a repository call; its success or its error reaches the feedback banner. */
fun CoroutineScope.adminAction(viewModel: MainViewModel, done: String, block: suspend () -> Unit) {
    launch {
        try {
            block()
            viewModel.showFeedback(done)
        } catch (e: CancellationException) {
            // The section left the composition: nothing failed, so nothing is shown.
            throw e
        } catch (e: Exception) {
            viewModel.showFeedback(e.message ?: "تعذر تنفيذ العملية", false)
        }
    }
}

/** Field colours for the dark admin surface, as SupportChannelEditDialog sets them. */
@Composable
fun adminFieldColors() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = TextWhite,
    unfocusedTextColor = TextWhite,
    focusedBorderColor = AmberPrimary,
    unfocusedBorderColor = SlateDarkBorder
)

@Composable
fun AdminEmptyText(text: String) {
    Text(text, color = TextGray, fontSize = 13.sp, modifier = Modifier.padding(16.dp))
}
