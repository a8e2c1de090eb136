// Stand-in for the optional booklibraryui module: the audio player's state stream the app's top bar
// follows (maggio/library/ui/TopBarConfigurator.kt). Nothing plays in this build, so the stream
// emits no state.
package fi.selbenix.booklibraryui

import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.BehaviorSubject

object AudioPlayerGateway {
    class PlaybackState(val title: String?, val isPlaying: Boolean, val progress: Float)

    val state: Observable<PlaybackState> = BehaviorSubject.create()
}
