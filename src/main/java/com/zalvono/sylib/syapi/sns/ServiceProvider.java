/*
 * Source-retained int constants naming push services; the pairing helper selects register
 * parameters by them, and it falls back to GCM otherwise.
 */
package com.zalvono.sylib.syapi.sns;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@IntDef({
        ServiceProvider.GCM,
        ServiceProvider.BAIDU,
        ServiceProvider.XIAOMI,
        ServiceProvider.XINGE})
@Retention(RetentionPolicy.SOURCE)
public @interface ServiceProvider {
    int GCM = 0;
    int BAIDU = 1;
    int XIAOMI = 2;
    int XINGE = 3;
}
