/*
 * Eight lines, two per corner, run along the view's edges from each corner inward. The white
 * stroke's width is fixed in the constructor, and the arm length is recomputed from the current
 * size on each draw.
 */
package id.entity.app.mrzscan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** Draws an L-shaped bracket at each corner of the MRZ guide, marking the area to fill with the code. */
public class CornerBracketView extends View {
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  public CornerBracketView(@NonNull Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    paint.setColor(Color.WHITE);
    paint.setStyle(Paint.Style.STROKE);
    // Converts four density-independent pixels to pixels: at density 2.0 the stroke is 8 px wide.
    paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
  }

  @Override
  protected void onDraw(@NonNull Canvas canvas) {
    // Each arm is a quarter of the shorter side, so a 400 x 200 view gets 50 px arms.
    float w = getWidth(), h = getHeight(), arm = Math.min(w, h) / 4;
    canvas.drawLine(0, 0, arm, 0, paint);
    canvas.drawLine(0, 0, 0, arm, paint);
    canvas.drawLine(w, 0, w - arm, 0, paint);
    canvas.drawLine(w, 0, w, arm, paint);
    canvas.drawLine(0, h, arm, h, paint);
    canvas.drawLine(0, h, 0, h - arm, paint);
    canvas.drawLine(w, h, w - arm, h, paint);
    canvas.drawLine(w, h, w, h - arm, paint);
  }
}
