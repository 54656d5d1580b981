/*
 * Labels account rows in a JavaFX list: empty rows stay blank, a null item shows the localized
 * "caja.cierre.sindeposito" text, otherwise number, name and a bank or control tag.
 */
package com.selrenor.pos.ui.caja

import com.selrenor.pos.api.AccountDto
import com.selrenor.pos.i18n.I

import javafx.scene.control.ListCell

internal class AccountListCell : ListCell<AccountDto>() {
    override fun updateItem(item: AccountDto?, empty: Boolean) {
        super.updateItem(item, empty)
        text = when {
            empty -> null
            item == null -> I.get("caja.cierre.sindeposito")
            else -> item.number + " · " + item.name +
                " (" + (if (item.kind == "bank") "bancaria" else "control") + ")"
        }
    }
}
