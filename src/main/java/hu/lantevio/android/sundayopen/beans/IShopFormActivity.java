/*
 * Callbacks that the shop form screens use to reach their host activity. Through them the screens
 * step back to the map or finish, load opening hours from a geocode result, post a shop, and hand
 * over map and opening-hour settings.
 */
package hu.lantevio.android.sundayopen.beans;

import hu.lantevio.android.sundayopen.restapi.beans.Shop;
import hu.lantevio.android.sundayopen.service.ReverseGeocoder;
import hu.lantevio.android.sundayopen.view.ShopFormFragment;
import hu.lantevio.android.sundayopen.view.ShopFormMapFragment;

public interface IShopFormActivity
{
	public enum StepBack
	{
		TO_MAP,
		FINISH
	}
	public void stepBack(StepBack stepBack);
	public void loadOpeningHours(ReverseGeocoder.GeocodeResult results);
	public void postShop(Shop shop);
	public void setMapSettings(ShopFormMapFragment.MapSettings mapSettings);
	public void setOpeningsSettings(ShopFormFragment.OpenHourSettings openHourSettings);
}
