package com.zalvono.moments.network.vo;

import com.zalvono.sylib.syapi.webapi.vos.response.BasicResponseVo;

/**
 * The app's answers share the library's envelope: success and error code.
 */
public class BaseVo extends BasicResponseVo {
}
