/*
 * Callback contract for one download: start, progress counts, finished file, failure and
 * cancellation.
 */
package app.download

import java.io.File

interface DownloadListener {

    fun start()

    fun onProgress(progress: Int, total: Int)

    fun onComplete(file: File)

    fun onError(t: Throwable)

    fun cancel()

}
