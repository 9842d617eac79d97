/*
 * Lists the four states an Action's state field can hold.
 */
package com.oblelor.dialer.data

enum class ActionState { READY, OFFLINE, AUTH_FAIL, CONNECTING }
