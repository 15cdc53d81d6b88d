/*
 * A closed set of attachment sources, so an exhaustive when can cover all six without an else
 * branch.
 */
package lv.inbox.v2.filepicker.data

/** Where an attachment is picked from. */
sealed interface PickerType {
    data object Camera : PickerType
    data object ImageGallery : PickerType
    data object Video : PickerType
    data object Document : PickerType
    data object VoiceRecorder : PickerType
    data object FromCloud : PickerType
}
