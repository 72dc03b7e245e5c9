/*
 * Stand-in for androidx.viewbinding (not served by the registries here): only what the view
 * bindings in id/entity/app/databinding use.
 */
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

/** A generated binding: typed fields for the views of one layout. */
public interface ViewBinding {
  /** The outermost view of the bound layout. */
  @NonNull
  View getRoot();
}
