/*
 * Compares two colors channel by channel, matching only when red, green and blue each differ by no
 * more than the tolerance; alpha is ignored.
 */
package com.tallelix.myvario;

import android.graphics.Color;

public class ColorTool
{
    public boolean closeMatch(int color1, int color2, int tolerance) {
        // With tolerance 10, red values 100 and 110 still match, but 100 and 111 fail here.
        if ((Math.abs(Color.red(color1) - Color.red(color2)) > tolerance))
            return false;
        if ((Math.abs(Color.green(color1) - Color.green(color2)) > tolerance))
            return false;
        if ((Math.abs(Color.blue(color1) - Color.blue(color2)) > tolerance))
            return false;
        return true;
    }

}
