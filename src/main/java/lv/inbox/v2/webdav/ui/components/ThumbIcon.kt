/*
 * Draws the picture of a browser entry inside a Box that the caller's modifier sizes. An image
 * type that has a file is loaded with Coil's AsyncImage and cropped into rounded corners. Anything
 * else, including an image with no file, falls back to a vector icon tinted by iconOf. A share
 * badge is drawn on top in the bottom-end corner. The picture and the icon use matchParentSize,
 * which does not size the Box, so the modifier must give it a size or they take up no space.
 */
package lv.inbox.v2.webdav.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Slideshow
import androidx.compose.material.icons.filled.TableChart
import androidx.compose.material.icons.filled.TextSnippet
import androidx.compose.material.icons.filled.VideoFile
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import lv.inbox.v2.webdav.data.Thumb
import lv.inbox.v2.webdav.data.ThumbType

/** The picture of a browser entry: a downloaded image, else an icon in the colour of its kind; a badge when shared. */
@Composable
fun ThumbIcon(thumb: Thumb, isShared: Boolean, modifier: Modifier = Modifier) {
    Box(modifier) {
        // Both conditions must hold; an Image entry whose file is null gets the green image icon
        // from iconOf instead.
        if (thumb.type == ThumbType.Image && thumb.file != null) {
            AsyncImage(
                model = thumb.file,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.matchParentSize().clip(RoundedCornerShape(6.dp)),
            )
        } else {
            val (icon, tint) = iconOf(thumb.type)
            // The content description is the enum constant's name, for example "Pdf", not a
            // localised string.
            Icon(icon, contentDescription = thumb.type.name, tint = tint, modifier = Modifier.matchParentSize())
        }
        // The badge comes after the picture, so it is drawn over it. Padding is applied after the
        // background, so the 16dp blue circle holds a 12dp share glyph.
        if (isShared) {
            Icon(
                Icons.Filled.Share,
                contentDescription = null,
                tint = Color.White,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .size(16.dp)
                    .clip(CircleShape)
                    .background(Color(0xFF1E6FD9))
                    .padding(2.dp),
            )
        }
    }
}

/**
 * The when has no else branch, so adding a ThumbType constant stops the build until it is given an
 * icon and a colour here.
 */
private fun iconOf(type: ThumbType): Pair<ImageVector, Color> = when (type) {
    ThumbType.Folder -> Icons.Filled.Folder to Color(0xFF4A90D9)
    ThumbType.Pdf -> Icons.Filled.PictureAsPdf to Color(0xFFD93025)
    ThumbType.Image -> Icons.Filled.Image to Color(0xFF1E8E3E)
    ThumbType.Video -> Icons.Filled.VideoFile to Color(0xFF9334E6)
    ThumbType.Audio -> Icons.Filled.AudioFile to Color(0xFFE37400)
    ThumbType.Archive -> Icons.Filled.Archive to Color(0xFF795548)
    ThumbType.Document -> Icons.Filled.Description to Color(0xFF1A73E8)
    ThumbType.Spreadsheet -> Icons.Filled.TableChart to Color(0xFF188038)
    ThumbType.Presentation -> Icons.Filled.Slideshow to Color(0xFFF29900)
    ThumbType.Text -> Icons.Filled.TextSnippet to Color(0xFF5F6368)
    ThumbType.Unknown -> Icons.Filled.InsertDriveFile to Color(0xFF80868B)
}
