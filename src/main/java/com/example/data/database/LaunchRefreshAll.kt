package com.example.data.database

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** يُنفّذ كل أجزاء refreshAllFromSupabase بالتوازي داخل نطاق كوروتينات خارجي. */
internal fun CoroutineScope.launchRefreshAll(supabaseUrl: String, supabaseKey: String, repository: OsmanRepository): Job {
    launch { repository.refreshPart1(supabaseUrl, supabaseKey) }
    launch { repository.refreshPart2(supabaseUrl, supabaseKey) }
    launch { repository.refreshPart3(supabaseUrl, supabaseKey) }
    launch { repository.refreshPart4(supabaseUrl, supabaseKey) }
    launch { repository.refreshPart5(supabaseUrl, supabaseKey) }
    launch { repository.refreshPart6(supabaseUrl, supabaseKey) }
    launch { repository.refreshPart7(supabaseUrl, supabaseKey) }
    launch { repository.refreshPart8(supabaseUrl, supabaseKey) }
    launch { repository.refreshPart9(supabaseUrl, supabaseKey) }
    launch { repository.refreshPart10(supabaseUrl, supabaseKey) }
    launch { repository.refreshPart11(supabaseUrl, supabaseKey) }
    launch { repository.refreshPart12(supabaseUrl, supabaseKey) }
    // Part 13 takes no URL or key, unlike the other parts.
    launch { repository.refreshPart13() }
    // Only part 14's Job is returned, so joining it does not wait for parts 1–13. Those run
    // concurrently as separate children of this scope and finish independently.
    return launch { repository.refreshPart14(supabaseUrl, supabaseKey) }
}
