package hu.lantevio.android.sundayopen;

/**
 * A convenience class to access generated fields in the {@link android.databinding.DataBinder} class
 * instead of the actual field names.
 * <p>
 * The purpose of this class is to provide the actual variable/id names that you are using in
 * your layout file so that an auto completer, compiler etc can catch your errors.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class BR {
  // These are generated binding ids. _all, value 0, signals that every bound property changed.
  public static final int _all = 0;
  public static final int act = 1;
  public static final int shop = 2;
}
