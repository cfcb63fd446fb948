package android.databinding;

import android.view.View;

import hu.lantevio.android.sundayopen.BR;
import hu.lantevio.android.sundayopen.databinding.ShoplistItemBinding;

/**
 * Maps the app's binding layouts to their binding classes for DataBindingUtil. The only binding
 * layout is shoplist_item, whose root carries the tag "layout/shoplist_item_0".
 */
public class DataBinderMapper {

    /**
     * The app's minSdkVersion. ViewDataBinding reads it to decide how bindings are tagged on
     * views.
     */
    public static final int TARGET_MIN_SDK = 14;

    public DataBinderMapper() {
    }

    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        if (layoutId == hu.lantevio.android.sundayopen.R.layout.shoplist_item) {
            return ShoplistItemBinding.bind(view, bindingComponent);
        }
        return null;
    }

    /**
     * No layout has a merge root, so there is nothing to bind from several views.
     */
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        return null;
    }

    /**
     * 0 for a tag that is not a binding layout's root tag.
     */
    public int getLayoutId(String tag) {
        if ("layout/shoplist_item_0".equals(tag)) {
            return hu.lantevio.android.sundayopen.R.layout.shoplist_item;
        }
        return 0;
    }

    /**
     * The name of a BR id, null for an unknown id.
     */
    public String convertBrIdToString(int id) {
        switch (id) {
            case BR._all:
                return "_all";
            case BR.act:
                return "act";
            case BR.shop:
                return "shop";
            default:
                return null;
        }
    }
}
