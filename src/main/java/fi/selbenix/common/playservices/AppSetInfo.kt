/*
 * Carries an app set ID and scope; empty() sets both to null.
 */
package fi.selbenix.common.playservices

data class AppSetInfo(val identifier: String?, val scope: Int?) {
    companion object {
        fun empty(): AppSetInfo = AppSetInfo(null, null)
    }
}
