/*
 * Shows a page's job postings to its owner, with a dialog for adding or editing and a confirmation
 * for deleting. Two nullable states drive the dialogs: `editing` holds the job being edited and
 * `toDelete` the job awaiting confirmation. JobPostingDialog edits its own copies of the fields
 * and returns a trimmed copy of the entity. The section then inserts or updates by checking the
 * id. Repository failures show the exception message, or a fallback text, as failure feedback.
 */
package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.database.JobPostingEntity
import com.example.ui.theme.AmberPrimary
import com.example.ui.theme.TextGray
import kotlinx.coroutines.launch

/** The page's job postings for its owner, with add, edit and delete. */
@Composable
fun JobPostingsSection(viewModel: MainViewModel, pageId: Long) {
    val repository = viewModel.repository
    val scope = rememberCoroutineScope()
    // Keyed on pageId, so another page gets its own postings flow.
    val jobs by remember(pageId) { repository.getJobsForPage(pageId) }.collectAsState(initial = emptyList())
    // null: no dialog; a job with id 0: a new one.
    var editing by remember { mutableStateOf<JobPostingEntity?>(null) }
    var toDelete by remember { mutableStateOf<JobPostingEntity?>(null) }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("الوظائف الشاغرة", color = AmberPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        // The empty text does not replace the add button, which is always shown.
        if (jobs.isEmpty()) Text("لا توجد وظائف بعد", color = TextGray, fontSize = 12.sp)
        jobs.forEach { job ->
            Surface(
                shape = RoundedCornerShape(10.dp),
                color = MaterialTheme.colorScheme.surfaceVariant,
                modifier = Modifier.fillMaxWidth()
            ) {
                Row(modifier = Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(job.jobTitle, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        // Empty fields leave empty segments; for example, a blank salary shows as
                        // " • cycle • hours".
                        Text("${job.salary} • ${job.payCycle} • ${job.workHours}", color = TextGray, fontSize = 12.sp)
                    }
                    // Passes the existing entity, so the dialog starts from its values and the
                    // save keeps its id.
                    IconButton(onClick = { editing = job }) { EditIcon() }
                    IconButton(onClick = { toDelete = job }) { DeleteIcon() }
                }
            }
        }
        OutlinedButton(
            onClick = { editing = JobPostingEntity(pageId = pageId, jobTitle = "", jobDescription = "", workHours = "", salary = "") },
            modifier = Modifier.fillMaxWidth()
        ) { Text("إضافة وظيفة") }
    }

    editing?.let { job ->
        JobPostingDialog(
            job = job,
            onDismiss = { editing = null },
            onSave = { saved ->
                editing = null
                scope.launch {
                    // `editing` is cleared before this coroutine runs, so the dialog has already
                    // closed when the write starts.
                    try {
                        // Id 0 inserts; any other id updates the same row.
                        if (saved.id == 0L) repository.addJobPosting(saved) else repository.updateJobPosting(saved)
                        viewModel.showFeedback("تم حفظ الوظيفة")
                    } catch (e: Exception) {
                        viewModel.showFeedback(e.message ?: "تعذر حفظ الوظيفة", false)
                    }
                }
            }
        )
    }

    toDelete?.let { job ->
        ConfirmActionDialog(
            title = "حذف الوظيفة",
            message = "هل تريد حذف وظيفة \"${job.jobTitle}\"؟",
            onConfirm = {
                toDelete = null
                scope.launch {
                    // `toDelete` is already null here; the lambda still holds the captured job.
                    try {
                        repository.deleteJobPosting(job)
                        viewModel.showFeedback("تم حذف الوظيفة")
                    } catch (e: Exception) {
                        viewModel.showFeedback(e.message ?: "تعذر حذف الوظيفة", false)
                    }
                }
            },
            onDismiss = { toDelete = null }
        )
    }
}

/**
 * Add/edit dialog for one job. Only the title is required; every field is trimmed on save.
 */
@Composable
fun JobPostingDialog(job: JobPostingEntity, onDismiss: () -> Unit, onSave: (JobPostingEntity) -> Unit) {
    // Each field is remembered without a key, so it reads its value from `job` once, when the
    // dialog enters composition.
    var title by remember { mutableStateOf(job.jobTitle) }
    var description by remember { mutableStateOf(job.jobDescription) }
    var hours by remember { mutableStateOf(job.workHours) }
    var salary by remember { mutableStateOf(job.salary) }
    var payCycle by remember { mutableStateOf(job.payCycle) }
    var error by remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (job.id == 0L) "إضافة وظيفة" else "تعديل الوظيفة", fontWeight = FontWeight.Bold) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                PageTextField("المسمى الوظيفي", title) { title = it }
                PageTextField("وصف الوظيفة", description, singleLine = false) { description = it }
                PageTextField("ساعات الدوام", hours) { hours = it }
                PageTextField("الراتب", salary) { salary = it }
                PageTextField("دورة الدفع", payCycle) { payCycle = it }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                if (title.isBlank()) {
                    // Only a blank title is rejected; the other fields may be left empty.
                    error = "يرجى إدخال المسمى الوظيفي"
                } else {
                    // copy keeps id and pageId, which lets the caller tell a new job from an
                    // existing one.
                    onSave(job.copy(jobTitle = title.trim(), jobDescription = description.trim(), workHours = hours.trim(), salary = salary.trim(), payCycle = payCycle.trim()))
                }
            }) { Text("حفظ الوظيفة") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("إلغاء") }
        }
    )
}
