// Stand-in for the Baidu Map search SDK (not served by any registry): base of every search result.
package com.baidu.mapapi.search.core;

public class SearchResult {
    public ERRORNO error = ERRORNO.NO_ERROR;

    public enum ERRORNO {
        /**
         * The SDK's enum also has many error codes; only NO_ERROR exists here.
         */
        NO_ERROR
    }
}
