/*
 * Defines the row kinds of the settings list: an app version row, a toggle row and a button group
 * card. Each holder wraps its view binding and passes the binding's root to
 * RecyclerView.ViewHolder. Because the class is sealed, a when over the three kinds needs no else
 * branch.
 */
package fi.selbenix.maggio.library.ui

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import fi.selbenix.maggio.library.standalone.databinding.MViewExtraSettingsCardBinding
import fi.selbenix.maggio.library.standalone.databinding.SettingsItemAppVersionBinding
import fi.selbenix.maggio.library.standalone.databinding.SettingsItemToggleBinding

sealed class SettingsItemHolder(view: View) : RecyclerView.ViewHolder(view) {
    class AppVersion(val binding: SettingsItemAppVersionBinding) : SettingsItemHolder(binding.root)
    class Toggle(val binding: SettingsItemToggleBinding) : SettingsItemHolder(binding.root)
    class ButtonGroup(val binding: MViewExtraSettingsCardBinding) : SettingsItemHolder(binding.root)
}
