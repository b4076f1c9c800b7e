package com.quasavia.wibeat.sdk.rtls.map;

import android.support.annotation.NonNull;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;

public class VenueMapFragment extends MapFragment {


	private OnMapReadyCallback mMapReadyCallback;
	private VenueMap mVenueMap;

	public void getVenueMapAsync(@NonNull final OnVenueMapReadyCallback onVenueMapReadyCallback) {
		if(mVenueMap != null) {
			onVenueMapReadyCallback.onMapReady(mVenueMap);
			return;
		}

		if(mMapReadyCallback == null) {
			mMapReadyCallback = new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap googleMap) {
					mVenueMap = new VenueMap(googleMap, getActivity(), (ViewGroup) getView());
					mVenueMap.initMap();
					onVenueMapReadyCallback.onMapReady(mVenueMap);
					mMapReadyCallback = null;
				}
			};

			super.getMapAsync(mMapReadyCallback);
		}
	}

	@Override
	public void getMapAsync(OnMapReadyCallback callback) throws UnsupportedOperationException {
		throw new UnsupportedOperationException("Not supported");
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mVenueMap != null) {
			mVenueMap.destroy();
		}

		mVenueMap = null;
		mMapReadyCallback = null;
	}
}
