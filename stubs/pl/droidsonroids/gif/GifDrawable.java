// Stand-in for android-gif-drawable's GifDrawable (native decoder): shows the GIF's first frame, decoded by BitmapFactory.
package pl.droidsonroids.gif;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import java.io.IOException;
import java.io.InputStream;

public class GifDrawable extends BitmapDrawable {
    // decodeResource scales by screen density / resource density, the rule GifViewUtils.getDensityScale states.
    public GifDrawable(Resources res, int id) throws IOException {
        super(res, check(BitmapFactory.decodeResource(res, id)));
    }

    public GifDrawable(ContentResolver resolver, Uri uri) throws IOException {
        super((Resources) null, decode(resolver.openInputStream(uri)));
    }

    private static Bitmap decode(InputStream in) throws IOException {
        if (in == null) throw new IOException("no stream");
        try (InputStream s = in) {
            Bitmap b = check(BitmapFactory.decodeStream(s));
            b.setDensity(Bitmap.DENSITY_NONE); // shown at its own pixel size, as the library does
            return b;
        }
    }

    private static Bitmap check(Bitmap b) throws IOException {
        if (b == null) throw new IOException("not a decodable image");
        return b;
    }
}
