/*
 * Maps an Action to its key through a reusable function object.
 */
package com.oblelor.dialer.ui

import com.oblelor.dialer.data.Action

object HomeScreenActionKey : (Action) -> Any {
    override fun invoke(action: Action): Any = action.key
}
