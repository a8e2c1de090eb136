package fi.selbenix.maggio.library.util

import android.net.Uri
import java.io.File

/** The file's "file://" URL. */
fun File.toFileUrl(): String = Uri.fromFile(this).toString()
