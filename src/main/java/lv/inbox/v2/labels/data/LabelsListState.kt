/*
 * Holds the label list and loading flag that LabelsViewModel publishes.
 */
package lv.inbox.v2.labels.data

data class LabelsListState(
    val labelList: List<UserLabel> = emptyList(),
    val isLoading: Boolean = false,
)
