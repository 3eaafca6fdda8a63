package com.telsavik.b;

import android.animation.TimeInterpolator;

/**
 * Time interpolator that jumps straight from the start value to the end value halfway through,
 * with no in-between frames.
 */
public class StepInterpolator
        implements TimeInterpolator
{
    /**
     * Per API docs: <i>The input is a floating point value in the range
     * 0.0 to 1.0 and the output supports closed values between the same range but
     * is not restricted to it.</i>
     *
     * @param input the progress animation.  Between 0 and 1.
     * @return 0 before the midpoint, 1 from the midpoint on
     */
    @Override
    public float getInterpolation(final float input)
    {
        // An input of exactly 0.5 already returns 1.
        return input < 0.5f ? 0 : 1;
    }
}
