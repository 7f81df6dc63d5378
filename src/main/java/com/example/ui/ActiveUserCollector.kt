/*
 * Reacts to each active-user emission by checking whether the signed-in account is deleted,
 * suspended or banned; if it is, it logs out, posts a BannedNotice and resets navigation to the
 * Auth screen. Nothing is checked on the Splash, Auth, EmailVerification or AdminPanel screens, or
 * when there is no active id or it is "ADMIN"/"admin". A non-empty local user table decides the
 * outcome and the emitted user is ignored. Only when that table is empty does the emitted user
 * itself decide.
 */
package com.example.ui

import com.example.data.database.UserEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first

class ActiveUserCollector(private val viewModel: MainViewModel) : FlowCollector<UserEntity?> {
    override suspend fun emit(user: UserEntity?) {
        val curr = viewModel.currentScreen.value
        if (curr is Screen.Splash || curr is Screen.Auth || curr is Screen.EmailVerification) return
        if (curr is Screen.AdminPanel) return

        // Reads the id once with first() so this emit finishes, instead of suspending on a second
        // collection.
        val activeId = viewModel.repository.activeUserId.first()
        if (activeId == null || activeId == "ADMIN" || activeId == "admin") return

        val users = viewModel.repository.getAllUsersDirect()

        // كشف الحظر فقط عند وجود حساب واحد أو أكثر في DB المحلية.
        if (users.isNotEmpty()) {
            val normalizedId = activeId
            val dbUser = users.find { it.id == normalizedId }
            // A missing row counts as banned: with rows present, an active id that matches no row
            // triggers logout just like status BANNED.
            val isBanned = dbUser == null || dbUser.isDeleted || dbUser.status in listOf("SUSPENDED", "BANNED", "SOFT_DELETED", "DELETED")
            if (isBanned) {
                // A null dbUser falls back to "BANNED", so it gets the ban texts rather than the
                // suspension ones.
                val status = dbUser?.status ?: "BANNED"
                // Logout runs before the notice and navigation, so the session is already ended
                // when Auth becomes the root.
                viewModel.repository.logout()
                // Title and body both switch on status. SUSPENDED gets one pair of texts, and
                // every other status gets the other pair. The raw status is passed as the third
                // argument.
                viewModel.bannedAccountNotice.value = BannedNotice(
                    if (status == "SUSPENDED") "\u062a\u0645 \u062a\u0639\u0644\u064a\u0642 \u0627\u0644\u062d\u0633\u0627\u0628 \u0645\u0624\u0642\u062a\u0627\u064b \u2744\ufe0f"
                    else "\u062a\u0645 \u062d\u0638\u0631 \u0647\u0630\u0627 \u0627\u0644\u062d\u0633\u0627\u0628 \u26d4",
                    if (status == "SUSPENDED") "\u062a\u0645 \u062a\u0639\u0644\u064a\u0642 \u062d\u0633\u0627\u0628\u0643 \u0645\u0624\u0642\u062a\u0627\u064b \u0645\u0646 \u0642\u0628\u0644 \u0625\u062f\u0627\u0631\u0629 \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0644\u0645\u0631\u0627\u062c\u0639\u0629 \u0627\u0644\u0646\u0634\u0627\u0637. \u064a\u0631\u062c\u0649 \u0627\u0644\u062a\u0648\u0627\u0635\u0644 \u0645\u0639 \u0641\u0631\u064a\u0642 \u0627\u0644\u062f\u0639\u0645 \u0627\u0644\u0641\u0646\u064a."
                    else "\u062a\u0645 \u0625\u064a\u0642\u0627\u0641 \u0648\u062d\u0638\u0631 \u0647\u0630\u0627 \u0627\u0644\u062d\u0633\u0627\u0628 \u0645\u0646 \u0642\u0628\u0644 \u0625\u062f\u0627\u0631\u0629 \u0627\u0644\u0645\u0646\u0635\u0629 \u0644\u0645\u062e\u0627\u0644\u0641\u0629 \u0634\u0631\u0648\u0637 \u0627\u0644\u0627\u0633\u062a\u062e\u062f\u0627\u0645. \u0644\u0627 \u064a\u0645\u0643\u0646\u0643 \u0627\u0633\u062a\u062e\u062f\u0627\u0645 \u0627\u0644\u0645\u0646\u0635\u0629 \u0628\u0647\u0630\u0627 \u0627\u0644\u062d\u0633\u0627\u0628.",
                    status
                )
                viewModel.navigateToRoot(Screen.Auth)
            }
            // Returns whether banned or not, so with any local rows the emitted user is never
            // consulted.
            return
        }

        // إن لم تكن الداتابيز المحلية جاهزة بعد، استخدم اشتراك الحساب الحالي فقط للحظر الصريح.
        if (user != null && (user.isDeleted || user.status in listOf("SUSPENDED", "BANNED", "SOFT_DELETED", "DELETED"))) {
            // When only isDeleted is true, status may be any other value, and it then receives the
            // ban texts.
            val status = user.status
            viewModel.repository.logout()
            viewModel.bannedAccountNotice.value = BannedNotice(
                if (status == "SUSPENDED") "\u062a\u0645 \u062a\u0639\u0644\u064a\u0642 \u0627\u0644\u062d\u0633\u0627\u0628 \u0645\u0624\u0642\u062a\u0627\u064b \u2744\ufe0f"
                else "\u062a\u0645 \u062d\u0638\u0631 \u0647\u0630\u0627 \u0627\u0644\u062d\u0633\u0627\u0628 \u26d4",
                if (status == "SUSPENDED") "\u062a\u0645 \u062a\u0639\u0644\u064a\u0642 \u062d\u0633\u0627\u0628\u0643 \u0645\u0624\u0642\u062a\u0627\u064b \u0645\u0646 \u0642\u0628\u0644 \u0625\u062f\u0627\u0631\u0629 \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0644\u0645\u0631\u0627\u062c\u0639\u0629 \u0627\u0644\u0646\u0634\u0627\u0637. \u064a\u0631\u062c\u0649 \u0627\u0644\u062a\u0648\u0627\u0635\u0644 \u0645\u0639 \u0641\u0631\u064a\u0642 \u0627\u0644\u062f\u0639\u0645 \u0627\u0644\u0641\u0646\u064a."
                else "\u062a\u0645 \u0625\u064a\u0642\u0627\u0641 \u0648\u062d\u0638\u0631 \u0647\u0630\u0627 \u0627\u0644\u062d\u0633\u0627\u0628 \u0645\u0646 \u0642\u0628\u0644 \u0625\u062f\u0627\u0631\u0629 \u0627\u0644\u0645\u0646\u0635\u0629 \u0644\u0645\u062e\u0627\u0644\u0641\u0629 \u0634\u0631\u0648\u0637 \u0627\u0644\u0627\u0633\u062a\u062e\u062f\u0627\u0645. \u0644\u0627 \u064a\u0645\u0643\u0646\u0643 \u0627\u0633\u062a\u062e\u062f\u0627\u0645 \u0627\u0644\u0645\u0646\u0635\u0629 \u0628\u0647\u0630\u0627 \u0627\u0644\u062d\u0633\u0627\u0628.",
                status
            )
            viewModel.navigateToRoot(Screen.Auth)
        }
    }
}
