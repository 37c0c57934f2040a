/*
 * Contract an owner implements to decide whether a message action may run.
 */
package com.jalberix.chat.holder

interface ActionPermission {

    fun isAllowed(): Boolean

}
