/*
 * Holds the shared GDPR app type: global, with udc and pushService both off.
 */
package com.zalvono.moments.util

import com.zalvono.sylibx.gdprhelper.AppType

object GDPRUtil {
    @JvmField
    val APP_TYPE: AppType = AppType.global()
        .udc(false)
        .pushService(false)
}
