/*
 * Shows each user's full name in a JavaFX list, leaving empty rows and rows with a null item
 * blank.
 */
package com.selrenor.pos.ui.caja

import com.selrenor.pos.api.UserDto

import javafx.scene.control.ListCell

internal class UserListCell : ListCell<UserDto>() {
    override fun updateItem(item: UserDto?, empty: Boolean) {
        super.updateItem(item, empty)
        text = if (empty || item == null) null else item.fullName
    }
}
