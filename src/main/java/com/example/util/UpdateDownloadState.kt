/*
 * Models an update download as a sealed set of states, so a when over it can check every case.
 */
package com.example.util

import java.io.File

sealed class UpdateDownloadState {
    object Idle : UpdateDownloadState()
    /**
     * The percent is passed in separately; nothing here computes it from the byte counts.
     */
    data class Downloading(val progressPercent: Int, val downloadedBytes: Long, val totalBytes: Long) : UpdateDownloadState()
    data class ReadyToInstall(val apkFile: File) : UpdateDownloadState()
    data class Error(val message: String) : UpdateDownloadState()
}
