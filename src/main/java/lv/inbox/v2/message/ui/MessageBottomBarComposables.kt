/*
 * Supplies the icon contents for five message bottom bar items: reply, mark as, forward, delete
 * and more. Each ColumnScope extension paints one drawable resource at 24 dp with a content
 * description for accessibility services. Each stored lambda in the singleton object only calls
 * its matching function, so a caller gets the same lambda instance every time.
 */
package lv.inbox.v2.message.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import lv.inbox.mailapp.theme.R

/**
 * The ColumnScope receiver is unused in the body but means these can only be called inside a
 * column, matching the slot type of the stored lambdas.
 */
@Composable
fun ColumnScope.MessageBottomBarLambda1() {
    Icon(
        painter = painterResource(id = R.drawable.reply_left_icon),
        contentDescription = "Reply",
        modifier = Modifier.size(24.dp)
    )
}

@Composable
fun ColumnScope.MessageBottomBarLambda2() {
    Icon(
        painter = painterResource(id = R.drawable.mark_as_icon),
        contentDescription = "Mark as",
        modifier = Modifier.size(24.dp)
    )
}

@Composable
fun ColumnScope.MessageBottomBarLambda3() {
    Icon(
        painter = painterResource(id = R.drawable.forward_rigth_icons),
        contentDescription = "Forward",
        modifier = Modifier.size(24.dp)
    )
}

@Composable
fun ColumnScope.MessageBottomBarLambda4() {
    Icon(
        painter = painterResource(id = R.drawable.delete_icon),
        contentDescription = "Delete",
        modifier = Modifier.size(24.dp)
    )
}

@Composable
fun ColumnScope.MessageBottomBarLambda5() {
    Icon(
        painter = painterResource(id = R.drawable.more_icon),
        contentDescription = "More",
        modifier = Modifier.size(24.dp)
    )
}

// Icon contents of the floating bottom bar items
@Suppress("ObjectPropertyName", "ClassName")
object `ComposableSingletons$MessageBottomBarKt` {
    /**
     * The numbers match the functions: lambda-1 shows reply, lambda-2 mark as, lambda-3 forward,
     * lambda-4 delete and lambda-5 more.
     */
    internal val `lambda-1`: @Composable ColumnScope.() -> Unit = {
        MessageBottomBarLambda1()
    }

    internal val `lambda-2`: @Composable ColumnScope.() -> Unit = {
        MessageBottomBarLambda2()
    }

    internal val `lambda-3`: @Composable ColumnScope.() -> Unit = {
        MessageBottomBarLambda3()
    }

    internal val `lambda-4`: @Composable ColumnScope.() -> Unit = {
        MessageBottomBarLambda4()
    }

    internal val `lambda-5`: @Composable ColumnScope.() -> Unit = {
        MessageBottomBarLambda5()
    }
}
