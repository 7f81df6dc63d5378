package com.example.data.database

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** يُنفّذ كل أجزاء refreshAllFromSupabase بالتوازي داخل نطاق كوروتينات خارجي. */
internal fun CoroutineScope.launchRefreshAll(supabaseUrl: String, supabaseKey: String, repository: OsmanRepository): Job {
    launch { repository.refreshCategories(supabaseUrl, supabaseKey) }
    launch { repository.refreshPages(supabaseUrl, supabaseKey) }
    launch { repository.refreshProducts(supabaseUrl, supabaseKey) }
    launch { repository.refreshProductImages(supabaseUrl, supabaseKey) }
    launch { repository.refreshProductAttributes(supabaseUrl, supabaseKey) }
    launch { repository.refreshProductReactions(supabaseUrl, supabaseKey) }
    launch { repository.refreshFavorites(supabaseUrl, supabaseKey) }
    launch { repository.refreshJobPostings(supabaseUrl, supabaseKey) }
    launch { repository.refreshReports(supabaseUrl, supabaseKey) }
    launch { repository.refreshNotifications(supabaseUrl, supabaseKey) }
    launch { repository.refreshUsers(supabaseUrl, supabaseKey) }
    launch { repository.refreshSupportChannels(supabaseUrl, supabaseKey) }
    // The system errors and app update refresh takes no URL or key, unlike the others.
    launch { repository.refreshSystemErrorsAndAppUpdate() }
    // Only the last refresh's Job is returned, so joining it does not wait for the others. Those run
    // concurrently as separate children of this scope and finish independently.
    return launch { repository.refreshChatAndLogs(supabaseUrl, supabaseKey) }
}
