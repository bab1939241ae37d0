// Stand-in for the Baidu search SDK's forward geocode result: the app only receives it in a listener
// (this stand-in never sends one).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {
}
