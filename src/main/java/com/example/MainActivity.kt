/*
 * Reads the theme preference from the repository, forces a right-to-left layout and hosts
 * MainShell, which collects the view model's feedback, banned-notice and back-stack flows.
 * MainShell wraps AppContent in a modal navigation drawer, draws the feedback banner over the
 * content and shows the banned-account dialog on top of everything. Drawer items, the header and
 * the open-drawer callback all launch suspend helpers in one coroutine scope that MainShell
 * remembers. Dismissing the banner or the dialog writes null back into the view model's value, and
 * the next recomposition removes it.
 */
package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.ManageAccounts
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.ui.AppContent
import com.example.ui.AppFeedback
import com.example.ui.BannedNotice
import com.example.ui.MainViewModel
import com.example.ui.Screen
import com.example.ui.theme.GreenSuccess
import com.example.ui.theme.MyApplicationTheme
import com.example.ui.theme.RedError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Entry point: theme, right-to-left layout, navigation drawer, screens, feedback banner and the
// banned-account notice
class MainActivity : ComponentActivity() {
    /**
     * Everything runs inside setContent, so theme changes from the repository flow recompose the
     * whole tree.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // viewModel() gives the instance scoped to this activity, so the same MainViewModel
            // survives configuration changes and is shared by every composable below.
            val viewModel: MainViewModel = viewModel()
            // "LIGHT" is used until the repository flow emits its first value.
            val appTheme by viewModel.repository.appTheme.collectAsStateWithLifecycle(initialValue = "LIGHT")
            // Only the exact string "DARK" turns the dark theme on; "dark" or any other value
            // gives the light theme.
            MyApplicationTheme(darkTheme = appTheme == "DARK") {
                // Providing Rtl above MainShell mirrors every start/end placement below it,
                // including the drawer side and Alignment.TopEnd in the dialog.
                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
                    MainShell(viewModel)
                }
            }
        }
    }
}

/**
 * Owns the drawer state and the coroutine scope that every drawer and content callback below
 * launches into.
 */
@Composable
private fun MainShell(viewModel: MainViewModel) {
    // The drawer starts closed and its state is remembered across recompositions.
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    // The scope is tied to MainShell's composition, so coroutines launched from taps are cancelled
    // if MainShell leaves the composition.
    val scope = rememberCoroutineScope()
    // A non-null value shows the banner; null hides it.
    val feedback by viewModel.appFeedback.collectAsStateWithLifecycle()
    val bannedNotice by viewModel.bannedAccountNotice.collectAsStateWithLifecycle()
    // Only the size of the back stack is read here, to decide whether the system back key is
    // handled.
    val backStack by viewModel.backStack.collectAsStateWithLifecycle()

    // Android's back key goes back one screen, as the back arrow does; on the first screen it leaves the app.
    BackHandler(enabled = backStack.size > 1) { viewModel.navigateBack() }

    // The drawer content receives the same drawerState and scope, so its items can close the
    // drawer they live in.
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = { AppDrawerContent(drawerState, viewModel, scope) }
    ) {
        // Children of this Box are stacked in order, so the banner declared after AppContent is
        // drawn over it.
        Box(modifier = Modifier.fillMaxSize()) {
            // Opening is started in a coroutine because openDrawer takes the drawer state and runs
            // outside the click callback.
            AppContent(viewModel, onOpenDrawer = { scope.launch { openDrawer(drawerState) } })
            // current is the value captured for this composition, so the banner shows a stable
            // message even if the flow changes mid-frame.
            feedback?.let { current ->
                FeedbackBanner(
                    feedback = current,
                    onDismiss = { viewModel.appFeedback.value = null },
                    modifier = Modifier.align(Alignment.BottomCenter)
                )
            }
        }
    }

    // Placed outside the drawer so the dialog covers both the drawer and the content. The support
    // path clears the notice before navigating, so the dialog does not reappear over the support
    // screen.
    bannedNotice?.let { notice ->
        BannedNoticeDialog(
            notice = notice,
            onSupport = {
                viewModel.bannedAccountNotice.value = null
                viewModel.navigateTo(Screen.Support)
            },
            onOk = { viewModel.bannedAccountNotice.value = null }
        )
    }
}

/**
 * Reads the active user only to show its email in the header.
 */
@Composable
private fun AppDrawerContent(drawerState: DrawerState, viewModel: MainViewModel, scope: CoroutineScope) {
    // null until the repository emits, and also when no user is signed in.
    val activeUser by viewModel.repository.activeUser.collectAsStateWithLifecycle(initialValue = null)
    ModalDrawerSheet {
        // Scrolling keeps the last items reachable when the screen is shorter than the full list.
        Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
            // Header: tapping it opens the profile.
            Surface(
                onClick = { scope.launch { drawerHeaderNavigateProfile(drawerState, viewModel) } },
                color = MaterialTheme.colorScheme.primaryContainer,
                modifier = Modifier.fillMaxWidth()
            ) {
                Column(modifier = Modifier.padding(20.dp)) {
                    Text(stringResource(R.string.app_name), fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(4.dp))
                    // An absent user, or the time before the first emission, shows an empty line
                    // instead of an email.
                    Text(activeUser?.email ?: "", fontSize = 13.sp)
                }
            }
            Spacer(Modifier.height(8.dp))
            // Each handler starts its helper in a new coroutine from MainShell's scope, so the tap
            // returns at once; repeated taps start separate coroutines.
            DrawerItem("الرئيسية", Icons.Default.Home) { scope.launch { drawerNavigateDashboard(drawerState, viewModel) } }
            DrawerItem("الملف الشخصي", Icons.Default.Person) { scope.launch { drawerNavigateProfile(drawerState, viewModel) } }
            DrawerItem("إعدادات الحساب", Icons.Default.ManageAccounts) { scope.launch { drawerNavigateAccountSettings(drawerState, viewModel) } }
            DrawerItem("إعدادات اللغة", Icons.Default.Language) { scope.launch { drawerNavigateLanguageSettings(drawerState, viewModel) } }
            DrawerItem("تحديث التطبيق", Icons.Default.SystemUpdate) { scope.launch { drawerNavigateAppUpdate(drawerState, viewModel) } }
            DrawerItem("الدعم الفني", Icons.Default.SupportAgent) { scope.launch { closeDrawerThenNavigateToSupport(drawerState, viewModel) } }
            DrawerItem("سياسة الخصوصية", Icons.Default.PrivacyTip) { scope.launch { closeDrawerThenNavigateToPrivacyPolicy(drawerState, viewModel) } }
            DrawerItem("عن المنصة", Icons.Default.Info) { scope.launch { drawerNavigateAboutPlatform(drawerState, viewModel) } }
            // The divider sets the last two items apart from the navigation items above.
            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
            DrawerItem("لوحة الإدارة", Icons.Default.AdminPanelSettings) { scope.launch { drawerAdminNavigation(drawerState, viewModel) } }
            DrawerItem("تسجيل الخروج", Icons.AutoMirrored.Filled.Logout) { scope.launch { drawerLogout(drawerState, viewModel) } }
        }
    }
}

/**
 * selected is always false, so no entry is highlighted as the current screen. The icon has no
 * description because the label already names the item.
 */
@Composable
private fun DrawerItem(label: String, icon: ImageVector, onClick: () -> Unit) {
    NavigationDrawerItem(
        label = { Text(label) },
        icon = { Icon(icon, contentDescription = null) },
        selected = false,
        onClick = onClick,
        modifier = Modifier.padding(horizontal = 12.dp)
    )
}

/**
 * A success message gets GreenSuccess and anything else gets RedError, under white text and a
 * white close icon.
 */
@Composable
private fun FeedbackBanner(feedback: AppFeedback, onDismiss: () -> Unit, modifier: Modifier = Modifier) {
    Surface(
        color = if (feedback.isSuccess) GreenSuccess else RedError,
        shape = RoundedCornerShape(12.dp),
        shadowElevation = 6.dp,
        modifier = modifier
            .padding(16.dp)
            .fillMaxWidth()
    ) {
        // The end padding is only 4.dp, so the trailing close button sits close to the edge.
        Row(
            modifier = Modifier.padding(start = 16.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(feedback.iconEmoji, fontSize = 18.sp)
            Spacer(Modifier.width(8.dp))
            // weight(1f) gives the message the width the emoji and button leave free, so long text
            // wraps instead of pushing the close button out of the row.
            Text(feedback.message, color = Color.White, fontSize = 14.sp, modifier = Modifier.weight(1f))
            // The shared closeIcon is tinted white, which shows against both banner colors.
            IconButton(onClick = onDismiss, content = ComposableSingletonsMainActivity.closeIcon)
        }
    }
}

/**
 * Tapping outside the dialog, pressing back, the small close icon and the OK button all call onOk;
 * only the confirm button calls onSupport.
 */
@Composable
private fun BannedNoticeDialog(notice: BannedNotice, onSupport: () -> Unit, onOk: () -> Unit) {
    AlertDialog(
        onDismissRequest = onOk,
        icon = ComposableSingletonsMainActivity.bannedIcon,
        title = {
            Box(modifier = Modifier.fillMaxWidth()) {
                // The 24.dp horizontal padding keeps the centered title clear of the 24.dp close
                // button in the top-end corner.
                Text(
                    notice.title,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.align(Alignment.Center).padding(horizontal = 24.dp)
                )
                // A 24.dp button holding the 16.dp dismissIcon.
                IconButton(
                    onClick = onOk,
                    modifier = Modifier.align(Alignment.TopEnd).size(24.dp),
                    content = ComposableSingletonsMainActivity.dismissIcon
                )
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(notice.message, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
                // A blank reason such as "  " is skipped, so no empty line is added between the
                // message and the hint.
                if (notice.reason.isNotBlank()) {
                    Text(notice.reason, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
                }
                // supportHintText pads itself by 12.dp inside this rounded, tinted surface.
                Surface(
                    shape = RoundedCornerShape(10.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant,
                    content = ComposableSingletonsMainActivity.supportHintText
                )
            }
        },
        confirmButton = {
            Button(onClick = onSupport, content = ComposableSingletonsMainActivity.contactSupportButtonContent)
        },
        dismissButton = {
            TextButton(onClick = onOk, content = ComposableSingletonsMainActivity.okButtonContent)
        }
    )
}
