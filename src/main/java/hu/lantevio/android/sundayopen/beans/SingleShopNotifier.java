/*
 * Immutable pair of a shop and a flag saying whether its dialog should be shown once the view has
 * moved.
 */
package hu.lantevio.android.sundayopen.beans;

import hu.lantevio.android.sundayopen.restapi.beans.Shop;

public class SingleShopNotifier
{
	public final Shop shop;
	public final boolean displayDialogAfterMove;

	public SingleShopNotifier(Shop shop, boolean displayDialogAfterMove)
	{
		this.shop = shop;
		this.displayDialogAfterMove = displayDialogAfterMove;
	}
}
