/*
 * Queues an export with the system download service, turning the given path into an absolute URL
 * and building a filename-safe name from the store host, the time and the format.
 */
package com.velrotra.android.ui

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import com.velrotra.android.data.ApiConfig
import com.velrotra.android.model.ExportFormat

/**
 * Downloads an export file to the device's public Downloads directory via DownloadManager,
 * showing a notification that stays visible once the download completes.
 */
object ExportDownloader {
    fun download(context: Context, downloadPath: String, format: ExportFormat, storeHost: String) {
        // A path that does not start with http is treated as relative, so the API base URL is put
        // in front of it.
        val url = if (downloadPath.startsWith("http")) downloadPath else ApiConfig.BASE_URL + downloadPath
        // Any character that is not a letter, digit, dot, underscore or hyphen becomes an
        // underscore, so shop:8080/x becomes shop_8080_x; only an empty host falls back to store,
        // because spaces have already turned into underscores.
        val safeStore = storeHost.replace(Regex("[^A-Za-z0-9._-]"), "_").ifBlank { "store" }
        val filename = "velrotra_${safeStore}_${System.currentTimeMillis()}.${format.extension}"

        val request = DownloadManager.Request(Uri.parse(url))
            .setTitle("Velrotra export")
            .setDescription(filename)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
        (context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
    }
}
