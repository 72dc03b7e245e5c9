package id.entity.app.mrzscan;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** The layer over the MRZ guide on which the scanner shows the code it reads. */
public class MrzTextOverlayView extends View {
  public MrzTextOverlayView(@NonNull Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
  }
}
