// Stand-in for the Baidu location SDK's geofence client: the app only declares fields of this type.
package com.baidu.location;

public class GeofenceClient {
}
