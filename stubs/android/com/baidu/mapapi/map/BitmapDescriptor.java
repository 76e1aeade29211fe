package com.baidu.mapapi.map;

/** Stand-in for the map SDK's marker image; the app only declares one. */
public class BitmapDescriptor {
}
