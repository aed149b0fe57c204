/*
 * Holds a single stateless helper that overwrites a Typeface static through reflection, so the
 * change lasts for the rest of the process.
 */
package fenterel.app.keyboard.services

import android.content.Context
import android.graphics.Typeface
import java.io.File

object FontInstaller {
    // Replaces the Typeface static field named typefaceName (such as "DEFAULT") with the font in
    // file, so that every view that takes that typeface draws with the custom font.
    fun install(context: Context, typefaceName: String, file: File?) {
        // An unknown name throws NoSuchFieldException here, before anything is changed.
        val field = Typeface::class.java.getDeclaredField(typefaceName)
        field.isAccessible = true
        field.set(null, Typeface.createFromFile(file))
    }
}
