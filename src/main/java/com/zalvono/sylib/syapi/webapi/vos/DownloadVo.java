package com.zalvono.sylib.syapi.webapi.vos;

/**
 * Where a download was written and how many bytes it took.
 */
public class DownloadVo {
    public String filePathTemp;
    public String filePath;
    public long size;
}
