/*
 * Names how a login was made; used in the success analytics event.
 */
package com.jalberix.wiatag.ui.login

enum class LoginMethod {
    UNIT_ID,
    ACCOUNT,
    QR_CODE,
    DEEPLINK
}
