/*
 * Lets fragments drive the host toolbar: set title and subtitle, and report menu creation, content
 * touches and search clicks.
 */
package hu.lantevio.android.sundayopen.beans;

public interface IToolbarActivity
{
	public void optionsMenuCreatedByFragment();
	public void setTitle(String title);
	public void setSubtitle(String subtitle);
	public void contentTouched();
	public boolean searchClicked();
}
