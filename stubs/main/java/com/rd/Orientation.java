// Stand-in for the PageIndicatorView library, which is not served here: the direction the dots are laid out in.
package com.rd;

public enum Orientation {
    HORIZONTAL
}
