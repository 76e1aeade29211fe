package com.baidu.mapapi.search.share;

import com.baidu.mapapi.model.LatLng;

/** Stand-in for the share search's request: a point, a name and a snippet. */
public class LocationShareURLOption {
	LatLng location;
	String name;
	String snippet;

	public LocationShareURLOption location(LatLng location) {
		this.location = location;
		return this;
	}

	public LocationShareURLOption name(String name) {
		this.name = name;
		return this;
	}

	public LocationShareURLOption snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}
}
