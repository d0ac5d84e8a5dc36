// Stand-in for android-gif-drawable's GifImageView: an ImageView that applies GIFs through GifViewUtils, as the library's view does.
package pl.droidsonroids.gif;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {
    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        GifViewUtils.InitResult result = GifViewUtils.initImageView(this, attrs, 0, 0);
        // GifViewUtils returns an id only when it could not apply it as a GIF: load it the normal way.
        if (result.mSourceResId > 0) super.setImageResource(result.mSourceResId);
        if (result.mBackgroundResId > 0) super.setBackgroundResource(result.mBackgroundResId);
    }

    @Override
    public void setImageURI(Uri uri) {
        if (!GifViewUtils.setGifImageUri(this, uri)) super.setImageURI(uri);
    }
}
