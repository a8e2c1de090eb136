/*
 * Maps the exact callback URLs the editor page navigates to onto actions for the presenter.
 */
package fi.selbenix.maggio.library.localnews

class LocalNewsEditorWebViewCallbacks private constructor() {
    enum class Callback {
        CLOSE_VIEW, OPEN_EDITOR, UNKNOWN
    }

    companion object {
        /**
         * Only exact string matches count; any other URL, including one with extra query text,
         * gives UNKNOWN.
         */
        fun onCallback(callback: String): Callback {
            return when (callback) {
                "maggio-callback:///local_feed_editor" -> {
                    Callback.OPEN_EDITOR
                }
                "maggio-callback:///skip-screen" -> {
                    Callback.CLOSE_VIEW
                }
                else -> {
                    Callback.UNKNOWN
                }
            }
        }
    }
}
