/*
 * A response whose DownloadVo is set in code rather than parsed.
 */
package com.zalvono.sylib.syapi.webapi.vos.response;

import com.zalvono.sylib.syapi.webapi.vos.DownloadVo;

public class DownloadResponseVo extends BasicResponseVo {

    /**
     * Transient, so Gson neither fills nor writes it.
     */
    private transient DownloadVo mDownloadVo;

    public DownloadVo getDownloadVo() {
        return mDownloadVo;
    }

    public void setDownloadVo(DownloadVo downloadVo) {
        mDownloadVo = downloadVo;
    }
}
