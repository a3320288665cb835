/*
 * Declares callbacks for a finished task and a string result.
 */
package at.obvenor.camera2.callback

interface Callback {
    fun onComplete()
    fun onResult(result: String)
}
