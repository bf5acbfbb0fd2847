/*
 * Stand-in for the geocoding service (a network service, not rebuilt): a Robolectric shadow of
 * android.location.Geocoder, named in robolectric.properties. Robolectric's own geocoder answers only what is
 * set on the very instance, and the app makes a new one for each look-up. This one knows the places added with
 * addPlace, each an address with its coordinates, and answers a look-up with the nearest of them. The start
 * resets it.
 */
package com.dalmeno.datecamera.host;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class StandInGeocoder {
	private static final List<Address> places = new ArrayList<>();

	public static void addPlace(Address place) {
		places.add(place);
	}

	@Implementation
	protected static boolean isPresent() {
		return true;
	}

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		List<Address> nearest = new ArrayList<>(places);
		nearest.sort(Comparator.comparingDouble(place -> distance(place, latitude, longitude)));
		return nearest.subList(0, Math.min(maxResults, nearest.size()));
	}

	private static float distance(Address place, double latitude, double longitude) {
		float[] metres = new float[1];
		Location.distanceBetween(place.getLatitude(), place.getLongitude(), latitude, longitude, metres);
		return metres[0];
	}

	public static void reset() {
		places.clear();
	}
}
