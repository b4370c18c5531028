package com.zalvono.sylib.syhttp.relay;

import java.io.IOException;

/**
 * The relay could not reach the NAS.
 */
public class RelayException extends IOException {
    public RelayException(String message) {
        super(message);
    }
}
