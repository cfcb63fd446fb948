/*
 * Binds the shoplist_item layout to two variables, an Activity and a Shop, and writes one computed
 * value: the shop's formatted distance into the unnamed text view mboundView1. The constructor
 * takes the views that mapBindings finds, stores them as fields, and marks everything dirty.
 * setAct and setShop store their value, set a dirty bit under the object lock and request a
 * rebind. executeBindings takes and clears the dirty bits, then formats the distance from both
 * variables. The static inflate and bind factories build an instance, and bind first checks that
 * the root view's tag names this layout.
 */
package hu.lantevio.android.sundayopen.databinding;

import android.app.Activity;
import android.databinding.DataBindingUtil;
import android.view.View;

import hu.lantevio.android.sundayopen.BR;
import hu.lantevio.android.sundayopen.R;
import hu.lantevio.android.sundayopen.restapi.beans.Shop;

public class ShoplistItemBinding extends android.databinding.ViewDataBinding  {

    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps each view id to its slot in the array that mapBindings fills; slots 0 and 1, the root
     * and the distance text, are not listed, so this table covers slots 2 to 11.
     */
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        sViewsWithIds.put(R.id.shop_icon, 2);
        sViewsWithIds.put(R.id.center_block, 3);
        sViewsWithIds.put(R.id.shop_name, 4);
        sViewsWithIds.put(R.id.shop_address, 5);
        sViewsWithIds.put(R.id.category, 6);
        sViewsWithIds.put(R.id.today_opening, 7);
        sViewsWithIds.put(R.id.right_block, 8);
        sViewsWithIds.put(R.id.star_rating, 9);
        sViewsWithIds.put(R.id.vote_count, 10);
        sViewsWithIds.put(R.id.vote_count_text, 11);
    }
    // views
    public final android.widget.TextView category;
    public final android.widget.LinearLayout centerBlock;
    private final android.widget.RelativeLayout mboundView0;
    private final android.widget.TextView mboundView1;
    public final android.widget.LinearLayout rightBlock;
    public final hu.lantevio.android.sundayopen.view.extension.ShopTextView shopAddress;
    public final android.widget.ImageView shopIcon;
    public final hu.lantevio.android.sundayopen.view.extension.ShopTextView shopName;
    public final android.widget.LinearLayout starRating;
    public final android.widget.TextView todayOpening;
    public final android.widget.LinearLayout voteCount;
    public final android.widget.TextView voteCountText;
    // variables
    private Activity mAct;
    private Shop mShop;
    /**
     * Bit 0x1 marks act, 0x2 marks shop and 0x4 marks a full invalidation. The constructor's
     * invalidateAll overwrites the initial -1 with 0x4 before any binding runs.
     */
    private long mDirtyFlags = -1L;

    public ShoplistItemBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // 12 is the size of the slot array, one entry for each slot from 0 to 11.
        final Object[] bindings = mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds);
        this.category = (android.widget.TextView) bindings[6];
        this.centerBlock = (android.widget.LinearLayout) bindings[3];
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView1 = (android.widget.TextView) bindings[1];
        this.mboundView1.setTag(null);
        this.rightBlock = (android.widget.LinearLayout) bindings[8];
        this.shopAddress = (hu.lantevio.android.sundayopen.view.extension.ShopTextView) bindings[5];
        this.shopIcon = (android.widget.ImageView) bindings[2];
        this.shopName = (hu.lantevio.android.sundayopen.view.extension.ShopTextView) bindings[4];
        this.starRating = (android.widget.LinearLayout) bindings[9];
        this.todayOpening = (android.widget.TextView) bindings[7];
        this.voteCount = (android.widget.LinearLayout) bindings[10];
        this.voteCountText = (android.widget.TextView) bindings[11];
        // invalidateAll runs last so the first binding pass writes the distance text even if
        // neither variable is ever set.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs, which replaces any pending bits with 0x4; the 0x7 mask
                // in executeBindings still covers it.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        if (BR.act == variableId) {
            setAct((Activity) variable);
        }
        else if (BR.shop == variableId) {
            setShop((Shop) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setAct(Activity act) {
        // The field is written before the lock is taken; executeBindings reads mAct only after it
        // has taken its snapshot of the flags.
        this.mAct = act;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        super.requestRebind();
    }
    public Activity getAct() {
        return mAct;
    }

    public void setShop(Shop shop) {
        // Same pattern as setAct, with bit 0x2 marking the shop as changed.
        this.mShop = shop;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        super.requestRebind();
    }
    public Shop getShop() {
        return mShop;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String shopDistance = null;
        // variable values
        android.app.Activity act = mAct;
        hu.lantevio.android.sundayopen.restapi.beans.Shop shop = mShop;


        if ((dirtyFlags & 0x7L) != 0) {

            // read Util.formatDistance(act, shop.distance)
            shopDistance = hu.lantevio.android.sundayopen.util.Util.formatDistance(act, shop!=null?shop.getDistance():0);
        }
        if ((dirtyFlags & 0x7L) != 0) {

            this.mboundView1.setText(shopDistance);
        }
    }

    /**
     * The first two overloads inflate through DataBindingUtil with the given parent. The other two
     * inflate with no parent and then go through bind.
     */
    public static hu.lantevio.android.sundayopen.databinding.ShoplistItemBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    public static hu.lantevio.android.sundayopen.databinding.ShoplistItemBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot, android.databinding.DataBindingComponent bindingComponent) {
        return android.databinding.DataBindingUtil.<hu.lantevio.android.sundayopen.databinding.ShoplistItemBinding>inflate(inflater, R.layout.shoplist_item, root, attachToRoot, bindingComponent);
    }
    public static hu.lantevio.android.sundayopen.databinding.ShoplistItemBinding inflate(android.view.LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    public static hu.lantevio.android.sundayopen.databinding.ShoplistItemBinding inflate(android.view.LayoutInflater inflater, android.databinding.DataBindingComponent bindingComponent) {
        return bind(inflater.inflate(R.layout.shoplist_item, null, false), bindingComponent);
    }
    public static hu.lantevio.android.sundayopen.databinding.ShoplistItemBinding bind(android.view.View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    public static hu.lantevio.android.sundayopen.databinding.ShoplistItemBinding bind(android.view.View view, android.databinding.DataBindingComponent bindingComponent) {
        // The tag check rejects a view inflated from another layout, and the exception message
        // shows the tag that was found.
        if (!"layout/shoplist_item_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new hu.lantevio.android.sundayopen.databinding.ShoplistItemBinding(bindingComponent, view);
    }
    /* flag mapping
        flag 0 (0x1L): act
        flag 1 (0x2L): shop
        flag 2 (0x4L): null
    flag mapping end*/
}
