/*
 * Keeps the user's shop filter choices in a private SharedPreferences file: a JSON array of
 * category ids to skip, two on/off flags and a range index. Each getter reads the stored value
 * again on every call, and each toggle reads the current value and writes back the flipped one
 * with apply(). getActiveCategories works out the shown categories by taking the skip set away
 * from a category map that the caller supplies.
 */
package hu.lantevio.android.sundayopen.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import hu.lantevio.android.sundayopen.R;
import hu.lantevio.android.sundayopen.restapi.beans.Category;

import java.util.HashSet;
import java.util.Map;

public class FilterProvider {

	private static final String CATEGORIES_KEY = "cat_key";
	private static final String FILTER_ON_KEY = "filter_on_key";
	private static final String JUST_NOW_KEY = "just_now_key";

	private static final String RANGE_KEY = "range_key";
	private static FilterProvider INSTANCE = null;

	public static synchronized FilterProvider getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new FilterProvider();
		}
		return INSTANCE;
	}

	private final Gson gson = new Gson();

	private FilterProvider() {
	}

	public HashSet<Integer> getSkipCategories(Context context) {
		HashSet<Integer> skipCategoryIds = new HashSet<>();
		String json = getSP(context).getString(CATEGORIES_KEY, "[]");

		// With nothing stored, the "[]" default parses to an empty array, so the result is an
		// empty set; any repeated ids in the JSON collapse into one entry.
		int[] cats = gson.fromJson(json, int[].class);
		for (int id : cats) {
			skipCategoryIds.add(id);
		}

		return skipCategoryIds;
	}

	/**
	 * Returns null, not an empty set, when allCategories is null; for example, categories 1, 2 and
	 * 3 with stored skips {2} give {1, 3}.
	 */
	public HashSet<Integer> getActiveCategories(Context context, Map<String, Category> allCategories) {
		HashSet<Integer> activeCategoryIds = null;

		if (allCategories != null) {
			HashSet<Integer> skipCats = this.getSkipCategories(context);
			activeCategoryIds = new HashSet<>();
			for (Category c : allCategories.values()) {
				if (! skipCats.contains(c.getServerId())) {
					activeCategoryIds.add(c.getServerId());
				}
			}
		}

		return activeCategoryIds;
	}

	public void toggleCategoryFilter(Context context, Category cat) {
		this.toggleCategoryFilter(context, cat.getServerId());
	}

	public void setRangeIndex(Context context, int rangeIndex) {
		SharedPreferences.Editor editor = getSP(context).edit();
		editor.putInt(RANGE_KEY, rangeIndex);
		editor.apply();
	}

	public int getRangeIndex(Context context) {
		SharedPreferences prefs = getSP(context);
		// Falls back to the default_range_index resource until setRangeIndex has stored a value.
		int rangeIndex = prefs.getInt(RANGE_KEY, context.getResources().getInteger(R.integer.default_range_index));
		return rangeIndex;
	}

	/**
	 * Toggling the same id twice restores the original skip set.
	 */
	public void toggleCategoryFilter(Context context, int catId) {
		HashSet<Integer> skipCategoryIds = getSkipCategories(context);
		if (skipCategoryIds.contains(catId)) {
			skipCategoryIds.remove(catId);
		} else {
			skipCategoryIds.add(catId);
		}

		// The JSON array follows HashSet iteration order, so the stored order of ids can differ
		// from the order in which they were toggled.
		Integer[] skipArr = skipCategoryIds.toArray(new Integer[skipCategoryIds.size()]);
		SharedPreferences.Editor editor = getSP(context).edit();
		editor.putString(CATEGORIES_KEY, gson.toJson(skipArr));
		editor.apply();
	}

	public boolean isAllFilter(Context context) {
		return getSP(context).getBoolean(FILTER_ON_KEY, false);
	}

	public boolean isOpenedNowFilter(Context context) {
		return getSP(context).getBoolean(JUST_NOW_KEY, false);
	}

	public void toggleAllFilter(Context context) {
		SharedPreferences.Editor editor = getSP(context).edit();
		// The read and the write are separate steps, so two toggles running at once can both read
		// the same old value.
		editor.putBoolean(FILTER_ON_KEY, !isAllFilter(context));
		editor.apply();
	}

	public void toggleOpenedNowFilter(Context context) {
		SharedPreferences.Editor editor = getSP(context).edit();
		editor.putBoolean(JUST_NOW_KEY, !isOpenedNowFilter(context));
		editor.apply();
	}

	private SharedPreferences getSP(Context context) {
		// Every accessor opens the same file, named after this class's fully qualified name, so
		// all four keys live together there.
		return context.getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE);
	}
}
