/*
 * Lets Compose run a drawing with only a DrawScope: two floats and two colors, fixed at
 * construction, pass unchanged in field order on every invoke.
 */
package me.didit.sdk.ui.components;

import androidx.compose.ui.graphics.drawscope.DrawScope;

import kotlin.jvm.functions.Function1;

// Draw callback that forwards its captured values and the draw scope to the problem screen.
public final class ProblemScreenKt$$ExternalSyntheticLambda12 implements Function1 {
    public final float firstValue;
    /**
     * Colors are held as longs, the packed form of a Compose Color.
     */
    public final long firstColor;
    public final long secondColor;
    public final float secondValue;

    public ProblemScreenKt$$ExternalSyntheticLambda12(float firstValue, long firstColor, long secondColor,
            float secondValue) {
        this.firstValue = firstValue;
        this.firstColor = firstColor;
        this.secondColor = secondColor;
        this.secondValue = secondValue;
    }

    @Override
    public final Object invoke(Object obj) {
        // The cast throws ClassCastException if invoked with anything but a DrawScope.
        return ProblemScreenKt.$r8$lambda$hVlne3tDg_LGHDtCtkDqh0BJU00(this.firstValue, this.firstColor,
                this.secondColor, this.secondValue, (DrawScope) obj);
    }
}
