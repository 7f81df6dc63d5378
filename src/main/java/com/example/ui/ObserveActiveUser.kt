/*
 * Feeds each active-user emission to ActiveUserCollector, suspending while the flow lasts.
 */
package com.example.ui

internal suspend fun MainViewModel.observeActiveUser() {
    val collector = ActiveUserCollector(this)
    repository.activeUser.collect(collector)
}
