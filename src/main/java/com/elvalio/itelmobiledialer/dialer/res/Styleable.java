package com.elvalio.itelmobiledialer.dialer.res;

import com.ariwodo_uche.aritel.R;

/**
 * The attribute sets that the app's own views read, indexed in the order of res/values/attrs.xml.
 */
public class Styleable {

    public static final int[] HoloCircleSeekBar = R.styleable.HoloCircleSeekBar;
}
