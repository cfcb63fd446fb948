package android.databinding;

/**
 * The app has no binding adapters that need a component, so it declares no getters.
 */
public interface DataBindingComponent {
}
