package lv.inbox.mailapp.rest.model

// The identity models of the REST layer are the compose models under these names.
typealias Alias = lv.inbox.v2.compose.model.Alias
typealias Identity = lv.inbox.v2.compose.model.Identity
typealias Signature = lv.inbox.v2.compose.model.Signature
