/*
 * On creation the provider installs DebugTools with the application context; openFile maps the URI
 * path into the package's data directory, refuses any path that resolves outside it, and opens the
 * result read-only.
 */
package com.renvolia.framework.debug

import android.content.pm.PackageManager
import android.net.Uri
import android.os.ParcelFileDescriptor
import debugtools.DebugTools
import debuglog.DebugLogger
import java.io.File
import java.io.FileNotFoundException
import provider.BaseProvider

/**
 * Content provider that installs the debug tools on creation and serves read-only files
 * from the application's data directory.
 */
class InitProvider : BaseProvider() {
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        var file: File? = null
        context?.run {
            try {
                // Looked up through PackageManager; any null link in this chain leaves dataDir
                // null.
                val dataDir = packageManager?.getPackageInfo(packageName, 0)?.applicationInfo?.dataDir
                uri.path?.let { file = resolveInDataDir(dataDir, it) }
            } catch (e: PackageManager.NameNotFoundException) {
                DebugLogger.log("Error Package name not found ", e)
            }
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    private fun resolveInDataDir(dataDir: String?, path: String): File {
        // Both sides are canonicalized so ".." segments and symbolic links are resolved before the
        // containment check.
        val base = File(dataDir ?: "").canonicalFile
        val candidate = File(dataDir, path).canonicalFile
        // The trailing separator keeps a sibling such as /data/data/app2 from passing as a child
        // of /data/data/app.
        val basePath = base.path.trimEnd(File.separatorChar) + File.separator
        if (candidate != base && !candidate.path.startsWith(basePath)) {
            throw FileNotFoundException("File not found: $path")
        }
        return candidate
    }

    override fun onCreate(): Boolean {
        context?.run {
            applicationContext?.let { DebugTools.install(it) }
        }
        return true
    }
}
