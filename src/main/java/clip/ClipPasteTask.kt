package clip

import android.content.ClipDescription
import android.net.Uri

// A sent image's content URI, its description and an optional link URI.
class ClipPasteTask(
    private val contentUri: Uri?,
    private val description: ClipDescription,
    private val linkUri: Uri?
)
