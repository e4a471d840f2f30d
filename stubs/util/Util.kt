// Replacement for the framework's util module, which can't be had here.
package util

import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/** Lower-case hex MD5 of the string's UTF-8 bytes. */
fun String.md5(): String =
    MessageDigest.getInstance("MD5").digest(toByteArray()).joinToString("") { "%02x".format(it) }

/** Starts [block] in this scope on [Dispatchers.IO], as feed loads block on network and disk. */
fun CoroutineScope.launch(block: suspend CoroutineScope.() -> Unit): Job = launch(Dispatchers.IO, block = block)

fun <T> CoroutineScope.launchAsync(block: suspend CoroutineScope.() -> T): Deferred<T> = async(Dispatchers.IO, block = block)
