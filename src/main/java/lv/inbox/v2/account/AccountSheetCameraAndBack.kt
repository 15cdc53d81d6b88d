/*
 * Wraps two callbacks in one handler that runs the camera action and then the back action.
 */
package lv.inbox.v2.account

internal class AccountSheetCameraAndBack(
    private val onShowCameraClick: () -> Unit,
    private val onBackClick: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onShowCameraClick()
        onBackClick()
    }
}
