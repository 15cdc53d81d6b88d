/*
 * Loads an SVG file from the app's bundled assets through Coil and draws it as a decorative image,
 * recolored with a single tint color.
 */
package lv.inbox.v2.webdav.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import coil.compose.AsyncImage
import coil.decode.SvgDecoder
import coil.request.ImageRequest

/**
 * Renders a WebDAV action icon from an SVG asset, tinted with the given color.
 */
@Composable
fun WebDavActionIcon(
    assetPath: String,
    tint: Color,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    AsyncImage(
        model = ImageRequest.Builder(context)
            .data("file:///android_asset/$assetPath")
            .decoderFactory(SvgDecoder.Factory())
            .build(),
        contentDescription = null,
        modifier = modifier,
        colorFilter = ColorFilter.tint(tint)
    )
}
