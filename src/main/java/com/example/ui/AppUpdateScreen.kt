/*
 * Covers the in-app update path: reading the installed version, downloading an APK with progress,
 * handing the file to the package installer, and the screen that ties these together.
 * AppUpdateScreen reads the latest published entry from the repository and treats it as available
 * only when it is active and its version code exceeds the installed one. It then drives
 * downloadUpdateApk, whose onState callbacks move one UpdateDownloadState through Idle,
 * Downloading, ReadyToInstall or Error. Both the update card and the prompt dialog render from
 * that same state, so a download started in one shows its progress in the other.
 */
package com.example.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.data.database.AppUpdateEntity
import com.example.data.database.OsmanRepository
import com.example.ui.theme.AmberPrimary
import com.example.ui.theme.GreenSuccess
import com.example.ui.theme.RedError
import com.example.ui.theme.SlateDarkBackground
import com.example.ui.theme.SlateDarkSurface
import com.example.ui.theme.TextGray
import com.example.ui.theme.TextWhite
import com.example.util.UpdateDownloadState
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request

/** The installed version code and name: the manifest's versionCode and versionName. */
fun installedAppVersion(context: Context): Pair<Long, String> = try {
    // Flag 0 requests only the basic package info, which is enough for the version fields.
    val info = context.packageManager.getPackageInfo(context.packageName, 0)
    @Suppress("DEPRECATION")
    val code = if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()
    code to (info.versionName ?: "")
} catch (e: Exception) {
    // On any failure the installed version reads as code 0 with an empty name, so every active
    // update with a positive version code counts as newer.
    0L to ""
}

/**
 * Downloads the update's APK with OkHttp into the app's files (updates/), reporting Downloading
 * with the percentage as the bytes arrive, then ReadyToInstall with the file, or Error.
 */
suspend fun downloadUpdateApk(context: Context, repository: OsmanRepository, update: AppUpdateEntity, onState: (UpdateDownloadState) -> Unit) =
    withContext(Dispatchers.IO) {
        // Exceptions thrown while fetching or writing become an Error state through the catch
        // below instead of propagating to the caller.
        try {
            val request = Request.Builder().url(update.apkUrl).get().build()
            // execute() blocks the calling thread, which is why the whole function runs on
            // Dispatchers.IO. use closes the response on every path.
            repository.okHttpClient.newCall(request).execute().use { response ->
                val body = response.body
                // A non-success code or a missing body reports Error with the HTTP code and
                // returns from the use block only, so ReadyToInstall is never sent for that
                // response.
                if (!response.isSuccessful || body == null) {
                    onState(UpdateDownloadState.Error("فشل تنزيل التحديث (رمز: ${response.code})"))
                    return@use
                }
                // OkHttp's contentLength is -1 when the server sends no length, and the percentage
                // below then stays 0.
                val total = body.contentLength()
                val dir = File(context.filesDir, "updates").apply { mkdirs() }
                // The file name carries the version code, so a retry of the same version writes to
                // the same file, which outputStream truncates first.
                val apk = File(dir, "update-${update.versionCode}.apk")
                var downloaded = 0L
                // Starting below any real percentage makes the first chunk always emit, even when
                // its percentage is 0.
                var lastPercent = -1
                // This first report carries the total before any bytes arrive, so the progress
                // text can show the size immediately.
                onState(UpdateDownloadState.Downloading(0, 0, total))
                body.byteStream().use { input ->
                    apk.outputStream().use { output ->
                        val buffer = ByteArray(8 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            downloaded += read
                            // This is an integer percentage computed in Long arithmetic. With a
                            // total of 2,000,000 bytes, after 30,000 bytes it is 30,000 × 100 /
                            // 2,000,000 = 1. With an unknown length it is always 0.
                            val percent = if (total > 0) (downloaded * 100 / total).toInt() else 0
                            // Only a change of whole percent emits, so a known length gives at
                            // most 101 progress reports from the loop instead of one per 8 KB
                            // buffer. An unknown length gives just one.
                            if (percent != lastPercent) {
                                lastPercent = percent
                                onState(UpdateDownloadState.Downloading(percent, downloaded, total))
                            }
                        }
                    }
                }
                // This is reached only after the stream ends normally. Like every onState call
                // here, it runs on an IO dispatcher thread.
                onState(UpdateDownloadState.ReadyToInstall(apk))
            }
        } catch (e: Exception) {
            // The message may be null, in which case the text ends after the colon.
            onState(UpdateDownloadState.Error("تعذر تنزيل التحديث: ${e.message ?: ""}"))
        }
    }

/** Hands the downloaded APK to the package installer through the app's FileProvider. */
fun installUpdateApk(context: Context, apk: File) {
    // The authority must match a FileProvider declared for this package, and the file must lie
    // under a path it exposes. Otherwise getUriForFile throws IllegalArgumentException, which the
    // screen's install wrapper catches.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apk)
    val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, "application/vnd.android.package-archive")
        // The read grant lets the installer open the content URI. NEW_TASK allows starting from a
        // Context that is not an Activity.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    // startActivity throws ActivityNotFoundException when nothing handles the intent, and the
    // screen's install wrapper turns that into feedback.
    context.startActivity(intent)
}

/**
 * Locale.US fixes the decimal point. For example, 1,572,864 bytes gives 1,572,864 / 1,048,576 =
 * 1.5, formatted as "1.5".
 */
private fun megabytes(bytes: Long) = String.format(Locale.US, "%.1f", bytes / (1024.0 * 1024.0))

/**
 * Checks for the newest published version (fetchLatestAppUpdate, appUpdateFlow) and compares
 * it with the installed version code. A newer one shows the update card (and a prompt once found);
 * its APK downloads with progress, then installs, or opens in the browser. Otherwise the
 * up-to-date card. Built from ComposableSingletons.AppUpdateComponents.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppUpdateScreen(viewModel: MainViewModel) {
    val repository = viewModel.repository
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val parts = ComposableSingletons.AppUpdateComponents
    // Without an initial value the flow's current value is read directly, so latest is null until
    // an entry is known.
    val latest by repository.appUpdateFlow.collectAsStateWithLifecycle()
    // Read once and remembered, rather than querying the package manager on every recomposition.
    val installed = remember { installedAppVersion(context) }
    var checking by remember { mutableStateOf(false) }
    var showPrompt by remember { mutableStateOf(false) }
    // available is recomputed on every recomposition from the flow value. For example, with
    // installed code 41, an active entry with code 42 qualifies, while code 41 or an inactive 42
    // does not.
    val available = latest?.takeIf { it.isActive && it.versionCode > installed.first }
    // A download belongs to the version it fetched: a newer one found by a check starts anew.
    var downloadState by remember(available?.versionCode) { mutableStateOf<UpdateDownloadState>(UpdateDownloadState.Idle) }

    // Setting checking before launching disables the three refresh buttons at once. The prompt
    // opens only when the fetched entry passes the same test as available, and the dialog
    // additionally needs available, which comes from appUpdateFlow.
    fun check() {
        checking = true
        scope.launch {
            val found = repository.fetchLatestAppUpdate()
            checking = false
            if (found != null && found.isActive && found.versionCode > installed.first) showPrompt = true
        }
    }

    // Moving to Downloading with total -1 before the coroutine starts removes the Idle and retry
    // buttons immediately and hides the size text until the real total arrives.
    fun download(update: AppUpdateEntity) {
        downloadState = UpdateDownloadState.Downloading(0, 0, -1)
        // The coroutine lives in the screen's remembered scope, which is cancelled when the screen
        // leaves composition.
        scope.launch { downloadUpdateApk(context, repository, update) { downloadState = it } }
    }

    // Failures from getUriForFile or startActivity become a feedback message rather than an
    // exception in the click handler.
    fun install(apk: File) {
        try {
            installUpdateApk(context, apk)
        } catch (e: Exception) {
            viewModel.showFeedback("تعذر فتح ملف التثبيت: ${e.message ?: ""}", false)
        }
    }

    // This browser link is offered next to the in-app download in both the card and the prompt, in
    // every download state.
    fun openInBrowser(update: AppUpdateEntity) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(update.apkUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            viewModel.showFeedback("تعذر فتح الرابط في المتصفح", false)
        }
    }

    // Checks once when the screen opens. Later checks come from the top-bar action, the icon in
    // the version row and the full-width button below.
    LaunchedEffect(Unit) { check() }

    Scaffold(
        containerColor = SlateDarkBackground,
        topBar = {
            TopAppBar(
                title = { Text("تحديث التطبيق") },
                navigationIcon = {
                    IconButton(onClick = { viewModel.navigateBack() }, content = parts.`lambda$_1844353075`)
                },
                actions = {
                    IconButton(onClick = { check() }, enabled = !checking, content = parts.`lambda$1743529950`)
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = SlateDarkSurface,
                    titleContentColor = TextWhite
                )
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The installed name and code come from the remembered installedAppVersion pair, for
            // example an empty name and 0 when the lookup failed.
            Surface(shape = RoundedCornerShape(12.dp), color = SlateDarkSurface, modifier = Modifier.fillMaxWidth()) {
                Row(modifier = Modifier.padding(start = 14.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "الإصدار المثبت: ${installed.second} (${installed.first})",
                        color = TextWhite,
                        fontSize = 13.sp,
                        modifier = Modifier.weight(1f)
                    )
                    IconButton(onClick = { check() }, enabled = !checking, content = parts.`lambda$411388265`)
                }
            }

            // While a check runs, a progress row replaces the up-to-date card, so that card cannot
            // appear before the result is known.
            if (checking) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(modifier = Modifier.size(24.dp)) { parts.`lambda$_267598265`() }
                    Spacer(Modifier.width(8.dp))
                    Text("جارٍ البحث عن تحديثات...", color = TextGray, fontSize = 13.sp, modifier = Modifier.weight(1f))
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), color = AmberPrimary, strokeWidth = 2.dp)
                }
            }

            // The card renders one set of controls per download state. Idle shows a download
            // button, Downloading shows progress, ReadyToInstall shows completed progress plus an
            // install button, and Error shows the message plus a retry.
            if (available != null) {
                Surface(shape = RoundedCornerShape(12.dp), color = SlateDarkSurface, modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        UpdateDetails(available)
                        when (val state = downloadState) {
                            is UpdateDownloadState.Idle -> Button(
                                onClick = { download(available) },
                                colors = ButtonDefaults.buttonColors(containerColor = AmberPrimary),
                                modifier = Modifier.fillMaxWidth(),
                                content = parts.`lambda$_943917427`
                            )
                            is UpdateDownloadState.Downloading -> DownloadProgress(state.progressPercent, state.downloadedBytes, state.totalBytes)
                            is UpdateDownloadState.ReadyToInstall -> {
                                // A finished file has no running total, so its own length fills
                                // both counts. That gives 100% with the file size in MB.
                                DownloadProgress(100, state.apkFile.length(), state.apkFile.length(), done = true)
                                Button(
                                    onClick = { install(state.apkFile) },
                                    colors = ButtonDefaults.buttonColors(containerColor = GreenSuccess),
                                    modifier = Modifier.fillMaxWidth(),
                                    content = parts.`lambda$18554581`
                                )
                            }
                            is UpdateDownloadState.Error -> {
                                // Retrying calls download again, which resets the state and writes
                                // over the same versioned file.
                                Text(state.message, color = RedError, fontSize = 12.sp)
                                Button(
                                    onClick = { download(available) },
                                    colors = ButtonDefaults.buttonColors(containerColor = AmberPrimary),
                                    modifier = Modifier.fillMaxWidth(),
                                    content = parts.`lambda$625148138`
                                )
                            }
                        }
                        TextButton(
                            onClick = { openInBrowser(available) },
                            modifier = Modifier.fillMaxWidth(),
                            content = parts.`lambda$1167625065`
                        )
                    }
                }
            } else if (!checking) {
                // Shown only when nothing newer is available and no check is running.
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = SlateDarkSurface,
                    modifier = Modifier.fillMaxWidth(),
                    content = parts.`lambda$400609414`
                )
            }

            // Same action as the two icons, disabled by the same checking flag.
            Button(
                onClick = { check() },
                enabled = !checking,
                colors = ButtonDefaults.buttonColors(containerColor = AmberPrimary),
                modifier = Modifier.fillMaxWidth(),
                content = parts.`lambda$348494901`
            )

            Surface(
                shape = RoundedCornerShape(12.dp),
                color = SlateDarkSurface,
                modifier = Modifier.fillMaxWidth(),
                content = parts.`lambda$1406167794`
            )
        }
    }

    // The prompt shown when a check finds a newer version; a forced update can't be put off.
    if (showPrompt && available != null) {
        // For a forced update, onDismissRequest ignores the request, and the dismiss slot takes
        // parts.`lambda$_1546840608` in place of the button that clears showPrompt.
        AlertDialog(
            onDismissRequest = { if (!available.isForceUpdate) showPrompt = false },
            containerColor = SlateDarkSurface,
            title = { Text("تحديث جديد متوفر 🚀", color = TextWhite, fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    UpdateDetails(available)
                    // The body shows progress or the error but no action buttons. Those sit in
                    // confirmButton, which is empty while Downloading, so the prompt cannot start
                    // a second download mid-transfer.
                    when (val state = downloadState) {
                        is UpdateDownloadState.Downloading -> DownloadProgress(state.progressPercent, state.downloadedBytes, state.totalBytes)
                        is UpdateDownloadState.ReadyToInstall -> DownloadProgress(100, state.apkFile.length(), state.apkFile.length(), done = true)
                        is UpdateDownloadState.Error -> Text(state.message, color = RedError, fontSize = 12.sp)
                        is UpdateDownloadState.Idle -> {}
                    }
                    // Same browser fallback as the card, reachable in every download state.
                    TextButton(onClick = { openInBrowser(available) }, content = parts.`lambda$_1153734194`)
                }
            },
            confirmButton = {
                when (val state = downloadState) {
                    is UpdateDownloadState.Idle -> Button(
                        onClick = { download(available) },
                        colors = ButtonDefaults.buttonColors(containerColor = AmberPrimary),
                        content = parts.`lambda$_1576947817`
                    )
                    is UpdateDownloadState.Downloading -> {}
                    is UpdateDownloadState.ReadyToInstall -> Button(
                        onClick = { install(state.apkFile) },
                        colors = ButtonDefaults.buttonColors(containerColor = GreenSuccess),
                        content = parts.`lambda$_555258801`
                    )
                    is UpdateDownloadState.Error -> Button(
                        onClick = { download(available) },
                        colors = ButtonDefaults.buttonColors(containerColor = AmberPrimary),
                        content = parts.`lambda$_1113242864`
                    )
                }
            },
            dismissButton = if (available.isForceUpdate) parts.`lambda$_1546840608` else {
                { TextButton(onClick = { showPrompt = false }, content = parts.`lambda$_1589928657`) }
            }
        )
    }
}

/**
 * A blank title falls back to a default heading. The version line appends the size only when
 * fileSizeMb is positive and the release date only when it is non-blank, so an entry with size 0
 * and no date shows just the version name and code.
 */
@Composable
private fun UpdateDetails(update: AppUpdateEntity) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(update.title.ifBlank { "تحديث جديد متوفر" }, color = TextWhite, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text(
            "الإصدار ${update.versionName} (${update.versionCode})" +
                (if (update.fileSizeMb > 0) " • ${update.fileSizeMb} MB" else "") +
                (if (update.releaseDate.isNotBlank()) " • ${update.releaseDate}" else ""),
            color = AmberPrimary,
            fontSize = 12.sp
        )
        if (update.isForceUpdate) Text("تحديث إجباري", color = RedError, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        if (update.description.isNotBlank()) Text(update.description, color = TextGray, fontSize = 12.sp, lineHeight = 18.sp)
    }
}

/**
 * The bar's fraction is percent / 100, so 45 fills 0.45. The megabyte part is added only when
 * totalBytes is positive, which hides it for an unknown length of -1, and done switches the
 * leading wording.
 */
@Composable
private fun DownloadProgress(percent: Int, downloadedBytes: Long, totalBytes: Long, done: Boolean = false) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        LinearProgressIndicator(
            progress = { percent / 100f },
            color = AmberPrimary,
            modifier = Modifier.fillMaxWidth()
        )
        Text(
            (if (done) "اكتمل التنزيل" else "جارٍ التنزيل") + " $percent%" +
                (if (totalBytes > 0) " (${megabytes(downloadedBytes)} / ${megabytes(totalBytes)} MB)" else ""),
            color = TextGray,
            fontSize = 12.sp
        )
    }
}
