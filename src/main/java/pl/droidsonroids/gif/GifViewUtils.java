/*
 * Lets an ImageView show GIF content. initImageView reads the src and background attributes from
 * XML, tries to apply each as a GifDrawable, and returns in an InitResult only the ids that could
 * not be applied, with the freezesAnimation style flag. setResource and setGifImageUri build a
 * GifDrawable from a resource or a content URI and report success as a boolean instead of
 * throwing. getDensityScale gives the ratio of screen density to a resource's density.
 */
package pl.droidsonroids.gif;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

final class GifViewUtils {

    /**
     * Only resources of these types are tried as GIFs.
     */
    static final List<String> SUPPORTED_RESOURCE_TYPE_NAMES = Arrays.asList("raw", "drawable", "mipmap");

    static InitResult initImageView(ImageView imageView, AttributeSet attrs, int defStyle, int defStyleRes) {
        final InitResult gifAttributes;
        // Without attributes, or in the layout editor, nothing is read and both ids are 0.
        if (attrs != null && !imageView.isInEditMode()) {
            final int srcResourceId = getResourceId(imageView, attrs, true);
            final int backgroundResourceId = getResourceId(imageView, attrs, false);
            final boolean freezesAnimation = isFreezingAnimation(imageView, attrs, defStyle, defStyleRes);
            gifAttributes = new InitResult(srcResourceId, backgroundResourceId, freezesAnimation);
        } else {
            gifAttributes = new InitResult(0, 0, false);
        }
        return gifAttributes;
    }

    // returns the src or background resource id only when it could not be applied as a GIF
    private static int getResourceId(ImageView imageView, AttributeSet attrs, boolean isSource) {
        // Read by name in the android namespace; 0 comes back when the attribute is absent or not
        // a resource reference.
        final int resourceId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android",
                isSource ? "src" : "background", 0);
        if (resourceId > 0) {
            final String typeName = imageView.getResources().getResourceTypeName(resourceId);
            // The && means setResource runs only for a supported type. An id of any other type
            // also yields 0, without any attempt.
            if (SUPPORTED_RESOURCE_TYPE_NAMES.contains(typeName) && !setResource(imageView, isSource, resourceId)) {
                return resourceId;
            }
        }
        return 0;
    }

    /**
     * Returns false when resources are null or decoding throws IOException or NotFoundException,
     * leaving the view unchanged. Backgrounds use setBackground from API 16 and
     * setBackgroundDrawable below it.
     */
    static boolean setResource(ImageView imageView, boolean isSource, int resourceId) {
        Resources resources = imageView.getResources();
        try {
            if (resources != null) {
                GifDrawable gifDrawable = new GifDrawable(resources, resourceId);

                if (isSource) {
                    imageView.setImageDrawable(gifDrawable);
                } else {
                    if (Build.VERSION.SDK_INT >= 16) {
                        imageView.setBackground(gifDrawable);
                    } else {
                        imageView.setBackgroundDrawable(gifDrawable);
                    }
                }
                return true;
            }
        } catch (IOException | Resources.NotFoundException ignored) {
        }
        return false;
    }

    static boolean isFreezingAnimation(View view, AttributeSet attrs, int defStyle, int defStyleRes) {
        // The value must be read before recycle returns the TypedArray for reuse.
        TypedArray typedArray = view.getContext().obtainStyledAttributes(attrs, R.styleable.GifView, defStyle, defStyleRes);
        boolean freezesAnimation = typedArray.getBoolean(R.styleable.GifView_freezesAnimation, false);
        typedArray.recycle();
        return freezesAnimation;
    }

    /**
     * A null URI or an IOException gives false and leaves the current drawable in place.
     */
    static boolean setGifImageUri(ImageView imageView, Uri uri) {
        if (uri != null) {
            try {
                ContentResolver contentResolver = imageView.getContext().getContentResolver();
                Drawable drawable = new GifDrawable(contentResolver, uri);
                imageView.setImageDrawable(drawable);
                return true;
            } catch (IOException e) {
            }
        }
        return false;
    }

    /**
     * Obtains resources scale relative to resources density
     *
     * @param resources  Resources object
     * @param resourceId Id of resource
     * @return Value of scale
     */
    static float getDensityScale(Resources resources, int resourceId) {
        final TypedValue value = new TypedValue();
        resources.getValue(resourceId, value, true);

        int resDensity;
        // DENSITY_DEFAULT maps to 160 dpi and DENSITY_NONE to 0, which forces a scale of 1. For
        // example, a 320 dpi resource on a 480 dpi screen gives 480 / 320 = 1.5.
        if (value.density == TypedValue.DENSITY_DEFAULT) {
            resDensity = DisplayMetrics.DENSITY_DEFAULT;
        } else if (value.density != TypedValue.DENSITY_NONE) {
            resDensity = value.density;
        } else {
            resDensity = 0;
        }

        int densityDpi = resources.getDisplayMetrics().densityDpi;
        if (resDensity > 0 && densityDpi > 0) {
            return (float) densityDpi / resDensity;
        }
        return 1.0f;
    }

    /**
     * Holds the src id, the background id and freezesAnimation. Each id is 0 when it was absent
     * or already applied as a GIF.
     */
    static class InitResult {
        final int mSourceResId;
        final int mBackgroundResId;
        final boolean mFreezesAnimation;

        InitResult(int srcResId, int backgroundResId, boolean freezesAnimation) {
            this.mSourceResId = srcResId;
            this.mBackgroundResId = backgroundResId;
            this.mFreezesAnimation = freezesAnimation;
        }
    }
}
