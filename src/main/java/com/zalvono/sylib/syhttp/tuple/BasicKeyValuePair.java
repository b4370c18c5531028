/*
 * A pair of strings that can't change, key first and value second, as CgiEncryption reads them.
 */
package com.zalvono.sylib.syhttp.tuple;

public class BasicKeyValuePair {
    public final String first;
    public final String second;

    public BasicKeyValuePair(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
