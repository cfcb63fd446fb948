package hu.lantevio.android.sundayopen.service;

import com.google.android.gms.maps.model.LatLng;

/**
 * Pozicio esemeny, azt tarolja, hogy honnan hogyan jutottunk mondjuk GPS-el, vagy amikor a servizes dolgok
 * mennek. Melyik esemenyrol van szo, mely koordinatahoz indultak, sikerult-e a setup.
 */
public class Position {
	/**
	 * Immutable bus event. position can be null when no fix was found, and apiConnected is the
	 * client state at the moment of posting.
	 */
	private final Type type;
	private final LatLng position;
	private final boolean apiConnected;

	public Position(Type type, LatLng position, boolean apiConnected) {
		this.type = type;
		this.position = position;
		this.apiConnected = apiConnected;
	}

	public Type getType() {
		return type;
	}

	public LatLng getPosition() {
		return position;
	}

	public boolean isApiConnected() {
		return apiConnected;
	}

	/**
	 * honnan hogyan jutottunk el az alkalmazasig.
	 */
	public enum Type {
		ON_API_CONNECT, ON_API_CONNECT_FAIL, ON_REQUEST, ON_GPS_ON, USER_INJECTED, SHOP_EDIT;
	}
}
