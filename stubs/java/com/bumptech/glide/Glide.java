// Stand-in for Glide (served only as an AAR): shows the image at the URI through Android's own ImageView.
package com.bumptech.glide;

import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

public class Glide {

    private String url;

    public static Glide with(View view) {
        return new Glide();
    }

    public Glide load(String url) {
        this.url = url;
        return this;
    }

    public void into(ImageView imageView) {
        // Loads at once via setImageURI; Glide loads asynchronously.
        imageView.setImageURI(url == null ? null : Uri.parse(url));
    }
}
