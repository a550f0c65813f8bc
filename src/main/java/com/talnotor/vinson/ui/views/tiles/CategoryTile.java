package com.talnotor.vinson.ui.views.tiles;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.talnotor.vinson.pojo.Video;
import com.talnotor.vinson.pojo.utopia.MenuItem;

import nl.sbs.sbs6.utopia.R;

/**
 * Tile with an image and a title, for a category, a menu item or a video.
 */
public class CategoryTile extends FrameLayout {
    private NetworkImageView image;
    private TextView title;

    public CategoryTile(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.tile_category, this, true);
        image = (NetworkImageView) findViewById(R.id.tile_image);
        title = (TextView) findViewById(R.id.tile_title);
    }

    public void setImageAndTitle(ImageLoader loader, String imageUrl, String title) {
        image.setImageUrl(imageUrl, loader);
        this.title.setText(title);
    }

    public void setMenuItem(ImageLoader loader, MenuItem item) {
        setImageAndTitle(loader, item.Image, item.getName());
    }

    public void bind(ImageLoader loader, Video video) {
        setImageAndTitle(loader, video.LandscapeImage, video.DisplayName);
    }

    /**
     * Needs layout params, so the tile must already be added to its parent.
     */
    public void setTileSize(int width, int height) {
        getLayoutParams().width = width;
        getLayoutParams().height = height;
        requestLayout();
    }
}
