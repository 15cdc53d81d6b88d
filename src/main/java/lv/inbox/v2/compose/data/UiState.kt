/*
 * UiState declares no properties, so its instances carry no data.
 */
package lv.inbox.v2.compose.data

class UiState
