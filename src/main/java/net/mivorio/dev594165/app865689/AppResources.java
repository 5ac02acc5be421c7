package net.mivorio.dev594165.app865689;

/**
 * The app's resource arrays that library-style views read.
 */
final class AppResources {

    static final class StyleableAttrs {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
