// Stand-in for android-gif-drawable's GifImageView: an ImageView that applies GIFs through f, as the library's view does.
package pl.droidsonroids.gif;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {
    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        f.a result = f.a(this, attrs, 0, 0);
        // f returns an id only when it could not apply it as a GIF: load it the normal way.
        if (result.a > 0) super.setImageResource(result.a);
        if (result.b > 0) super.setBackgroundResource(result.b);
    }

    @Override
    public void setImageURI(Uri uri) {
        if (!f.a(this, uri)) super.setImageURI(uri);
    }
}
