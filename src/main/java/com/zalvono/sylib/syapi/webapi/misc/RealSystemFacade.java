/*
 * The SystemFacade backed by the device: Build.MODEL and the system clock in milliseconds.
 */
package com.zalvono.sylib.syapi.webapi.misc;

import android.os.Build;

public class RealSystemFacade implements SystemFacade {
    @Override
    public String model() {
        return Build.MODEL;
    }

    @Override
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
