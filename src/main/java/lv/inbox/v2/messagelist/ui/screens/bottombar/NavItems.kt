package lv.inbox.v2.messagelist.ui.screens.bottombar

import androidx.annotation.DrawableRes

/** One tab of the primary bottom bar. */
data class BottomNavItem(
    val route: String,
    val title: String,
    @DrawableRes val selectedIcon: Int,
    @DrawableRes val unselectedIcon: Int,
)

/** One action of the selection bar; `option` is a MessageOptions value. */
data class OptionNavItem(
    val option: String,
    val title: String,
    @DrawableRes val icon: Int,
)
