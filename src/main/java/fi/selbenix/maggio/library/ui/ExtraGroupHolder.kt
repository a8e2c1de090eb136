/*
 * Pairs a settings view group with its card view and optional title label.
 */
package fi.selbenix.maggio.library.ui

import android.view.View
import android.widget.TextView
import fi.selbenix.maggio.library.io.model.SettingsViewGroup

data class ExtraGroupHolder(val group: SettingsViewGroup, val cardView: View, val title: TextView?)
