package hu.lantevio.android.sundayopen.view;

 /**
  * Parent fragments implement this to report whether their map is currently visible.
  */
 interface MapsParentFragment {
    boolean isMapsFragmentVisible();
}
