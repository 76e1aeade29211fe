package com.baidu.mapapi.map;

/** Stand-in for the map SDK's location marker data. */
public class MyLocationData {
	final double latitude;
	final double longitude;

	private MyLocationData(Builder builder) {
		latitude = builder.latitude;
		longitude = builder.longitude;
	}

	public static class Builder {
		private double latitude;
		private double longitude;

		/**
		 * Accuracy and direction are ignored here, unlike the SDK builder, which keeps both.
		 */
		public Builder accuracy(float accuracy) {
			return this;
		}

		public Builder direction(float direction) {
			return this;
		}

		public Builder latitude(double latitude) {
			this.latitude = latitude;
			return this;
		}

		public Builder longitude(double longitude) {
			this.longitude = longitude;
			return this;
		}

		public MyLocationData build() {
			return new MyLocationData(this);
		}
	}
}
