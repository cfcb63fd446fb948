/*
 * Copies the eight views of a shop list row into the holder's fields, looking each one up by its
 * resource id and casting it to the field's type. Each lookup is required, so a layout without one
 * of these ids fails at bind time. The field name in each message string identifies the missing
 * view. The unbind method nulls the same eight fields.
 */
package hu.lantevio.android.sundayopen.adapters;

import android.view.View;

import butterknife.ButterKnife;

import hu.lantevio.android.sundayopen.R;

public class ShopListAdapter$ViewHolder$$ViewBinder<T extends ShopListAdapter.ViewHolder> implements ButterKnife.ViewBinder<T>
{
	@Override
	public void bind(ButterKnife.Finder finder, T target, Object source)
	{
		View view;
		view = finder.findRequiredView(source, R.id.shop_icon, "field 'shopIcon'");
		target.shopIcon = finder.castView(view, R.id.shop_icon, "field 'shopIcon'");
		view = finder.findRequiredView(source, R.id.shop_name, "field 'name'");
		target.name = finder.castView(view, R.id.shop_name, "field 'name'");
		view = finder.findRequiredView(source, R.id.shop_address, "field 'address'");
		target.address = finder.castView(view, R.id.shop_address, "field 'address'");
		view = finder.findRequiredView(source, R.id.category, "field 'category'");
		target.category = finder.castView(view, R.id.category, "field 'category'");
		view = finder.findRequiredView(source, R.id.today_opening, "field 'todayOpen'");
		target.todayOpen = finder.castView(view, R.id.today_opening, "field 'todayOpen'");
		view = finder.findRequiredView(source, R.id.star_rating, "field 'starRating'");
		target.starRating = finder.castView(view, R.id.star_rating, "field 'starRating'");
		// The voteCountWrap field is a plain View, so the found view is assigned without a cast.
		view = finder.findRequiredView(source, R.id.vote_count, "field 'voteCountWrap'");
		target.voteCountWrap = view;
		view = finder.findRequiredView(source, R.id.vote_count_text, "field 'voteCountText'");
		target.voteCountText = finder.castView(view, R.id.vote_count_text, "field 'voteCountText'");
	}

	@Override
	public void unbind(T target)
	{
		target.shopIcon = null;
		target.name = null;
		target.address = null;
		target.category = null;
		target.todayOpen = null;
		target.starRating = null;
		target.voteCountWrap = null;
		target.voteCountText = null;
	}
}
