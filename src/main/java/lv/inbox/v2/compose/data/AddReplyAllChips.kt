/*
 * Fills the reply-all recipient chips from a message: To, Reply-To and From addresses all become
 * To chips, Cc becomes Cc and Bcc becomes Bcc, each passed to setChipsFromReply in that order.
 */
package lv.inbox.v2.compose.data

import lv.inbox.v2.message.model.Message

fun addReplyAllChips(message: Message, model: ComposeViewModel) {
    // The active account's own address is left out of To, Cc and Bcc
    if (message.to.isNotEmpty()) {
        for (address in message.to) {
            // This is exact, case-sensitive string equality against the active account name; with
            // no active account the name is null, so every address passes.
            if (address.address != model.accountManagerSingleton.getActiveAccountOrNull()?.name) {
                model.setChipsFromReply(address, EmailType.TO)
            }
        }
    }
    if (message.replyTo.isNotEmpty()) {
        for (address in message.replyTo) {
            if (address.address != model.accountManagerSingleton.getActiveAccountOrNull()?.name) {
                // An address present in more than one list is passed to setChipsFromReply once per
                // list it appears in.
                model.setChipsFromReply(address, EmailType.TO)
            }
        }
    }
    if (message.from.isNotEmpty()) {
        for (address in message.from) {
            if (address.address != model.accountManagerSingleton.getActiveAccountOrNull()?.name) {
                model.setChipsFromReply(address, EmailType.TO)
            }
        }
    }
    if (message.cc.isNotEmpty()) {
        for (address in message.cc) {
            if (address.address != model.accountManagerSingleton.getActiveAccountOrNull()?.name) {
                model.setChipsFromReply(address, EmailType.CC)
            }
        }
    }
    if (message.bcc.isNotEmpty()) {
        for (address in message.bcc) {
            if (address.address != model.accountManagerSingleton.getActiveAccountOrNull()?.name) {
                model.setChipsFromReply(address, EmailType.BCC)
            }
        }
    }
}
