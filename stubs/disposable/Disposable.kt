// Replacement for the framework's disposable module, which can't be had here.
package disposable

interface Disposable {
    fun dispose()
}
