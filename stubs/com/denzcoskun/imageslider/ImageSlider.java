// Stand-in for the ImageSlider library's slider view (JitPack-only library, not reachable here): shows one slide at a time, a tap moves to the next.
package com.denzcoskun.imageslider;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.denzcoskun.imageslider.models.SlideModel;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ImageSlider extends FrameLayout {
    private final ImageView imageView;
    private List<SlideModel> slides = new ArrayList<>();
    private int current;

    public ImageSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!slides.isEmpty()) show((current + 1) % slides.size());
            }
        });
    }

    public void setImageList(List<SlideModel> imageList) {
        slides = new ArrayList<>(imageList);
        if (!slides.isEmpty()) show(0);
    }

    /**
     * Only the image is drawn and a tap steps to the next slide, unlike the library's slider,
     * which also shows each title and pages by swipe.
     */
    private void show(int index) {
        current = index;
        SlideModel slide = slides.get(index);
        imageView.setScaleType(ImageView.ScaleType.valueOf(slide.scaleType.name()));
        Picasso.get().load(slide.imageUrl).into(imageView);
    }
}
