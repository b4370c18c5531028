package com.zalvono.sylib.syapi.webapi.net;

/**
 * Api retriever which supports getting Api by API name
 */
public interface ApiRetriever {

    /**
     * May return null for an unknown name, as ApiManager does.
     */
    Api retrive(String apiName);
}
