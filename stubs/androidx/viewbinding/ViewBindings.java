/*
 * Stand-in for androidx.viewbinding (not served by the registries here): only what the view
 * bindings in id/entity/app/databinding use.
 */
package androidx.viewbinding;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

/** Lookups that the generated bindings make. */
public final class ViewBindings {
  private ViewBindings() {}

  /** The first direct or deeper child of rootView with the given id, or null; rootView itself is not a match. */
  @Nullable
  @SuppressWarnings("unchecked")
  public static <T extends View> T findChildViewById(View rootView, int id) {
    if (!(rootView instanceof ViewGroup)) {
      return null;
    }
    ViewGroup group = (ViewGroup) rootView;
    for (int i = 0; i < group.getChildCount(); i++) {
      View found = group.getChildAt(i).findViewById(id);
      if (found != null) {
        return (T) found;
      }
    }
    return null;
  }
}
