package com.zalvono.sylib.syapi.webapi.misc;

/**
 * The device facts a request reads, behind an interface so that they can be given.
 */
public interface SystemFacade {
    String model();

    long currentTimeMillis();
}
