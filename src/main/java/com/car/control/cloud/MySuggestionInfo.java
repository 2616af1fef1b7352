/*
 * Empty subclass of the Baidu map suggestion info, adding nothing.
 */
package com.car.control.cloud;

import com.baidu.mapapi.search.sug.SuggestionResult;

public class MySuggestionInfo extends SuggestionResult.SuggestionInfo {

}
