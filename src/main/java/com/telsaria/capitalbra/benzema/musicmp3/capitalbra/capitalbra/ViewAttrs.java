package com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra;

/**
 * Styleables of the app's custom views.
 */
class ViewAttrs
{
    static class Styleable
    {
        /**
         * Indices: 0 adjust (flags: bit 0 width, bit 1 height), 1 heightRatio, 2 ratioViewId,
         * 3 widthRatio.
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
