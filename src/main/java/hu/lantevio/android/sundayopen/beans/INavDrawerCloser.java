/*
 * Declares a callback that asks its implementer to close the navigation drawer.
 */
package hu.lantevio.android.sundayopen.beans;

public interface INavDrawerCloser
{
	void closeNavigationDrawer();
}
