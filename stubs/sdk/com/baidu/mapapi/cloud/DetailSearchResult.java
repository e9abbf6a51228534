// Stand-in for the Baidu LBS cloud search: detail search result (only used in listener signatures).
package com.baidu.mapapi.cloud;

public class DetailSearchResult {
}
