// Stand-in for the optional booklibraryui module: the audio miniplayer the app's top bar shows
// while books are configured (maggio/library/ui/TopBarConfigurator.kt). The module's own layout is
// not in this build, so the miniplayer is the platform's one-line list item, a TextView that shows
// the title of what plays and the configured colours; ResourceIds names that layout and its view.
package fi.selbenix.booklibraryui

import android.view.View
import fi.selbenix.booklibraryui.databinding.BooklibraryuiMiniplayerBinding
import fi.selbenix.common.appconfig.ColorGroup

object ResourceIds {
    val miniplayerId: Int = android.R.id.text1
    val miniplayerLayout: Int = android.R.layout.simple_list_item_1
}

class MiniplayerController(private val binding: BooklibraryuiMiniplayerBinding) {
    class Config(
        val progressBarPosition: ProgressBarPosition,
        val backgroundColor: ColorGroup?,
        val tintColor: ColorGroup?,
        val progressColor: ColorGroup?,
        val progressBarColor: ColorGroup?,
    ) {
        enum class ProgressBarPosition { TOP, BOTTOM }
    }

    fun onPlaybackStateChanged(state: AudioPlayerGateway.PlaybackState) {
        binding.root.text = state.title
        binding.root.visibility = if (state.title == null) View.GONE else View.VISIBLE
    }
}

fun configureMiniplayerView(binding: BooklibraryuiMiniplayerBinding, config: MiniplayerController.Config) {
    val context = binding.root.context
    config.backgroundColor?.let { binding.root.setBackgroundColor(it.colorForCurrentTheme(context)) }
    config.tintColor?.let { binding.root.setTextColor(it.colorForCurrentTheme(context)) }
}
