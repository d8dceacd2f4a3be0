/*
 * Stand-in for html-text (me.wcy.htmltext), which is not served.
 * Written from the calls this app makes; it holds only those members and is not the library.
 */
package me.wcy.htmltext;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Shows HTML in a TextView as styled text (android.text.Html). Images are fetched through the
 * app's HtmlImageLoader: each shows the default drawable until the loader answers, then the
 * bitmap or the error drawable. Images and links become clickable and report to the
 * OnTagClickListener. Usage: HtmlText.from(html).setImageLoader(..).setOnTagClickListener(..).into(tv).
 */
public class HtmlText {

    private final String mSource;
    private HtmlImageLoader mImageLoader;
    private OnTagClickListener mOnTagClickListener;

    private HtmlText(String source) {
        mSource = source;
    }

    public static HtmlText from(String source) {
        return new HtmlText(source);
    }

    public HtmlText setImageLoader(HtmlImageLoader imageLoader) {
        mImageLoader = imageLoader;
        return this;
    }

    public HtmlText setOnTagClickListener(OnTagClickListener listener) {
        mOnTagClickListener = listener;
        return this;
    }

    public void into(final TextView textView) {
        Html.ImageGetter imageGetter = null;
        if (mImageLoader != null) {
            imageGetter = new Html.ImageGetter() {
                @Override
                public Drawable getDrawable(String source) {
                    final ImageHolder holder = new ImageHolder();
                    holder.show(mImageLoader.getDefaultDrawable(), false);
                    mImageLoader.loadImage(source, new HtmlImageLoader.Callback() {
                        @Override
                        public void onLoadComplete(Bitmap bitmap) {
                            holder.show(new BitmapDrawable(textView.getResources(), bitmap), true);
                            // Setting the text again lays it out with the image's new size.
                            textView.setText(textView.getText());
                        }

                        @Override
                        public void onLoadFailed() {
                            holder.show(mImageLoader.getErrorDrawable(), false);
                            textView.setText(textView.getText());
                        }
                    });
                    return holder;
                }
            };
        }
        Spanned spanned = Html.fromHtml(mSource == null ? "" : mSource, imageGetter, null);
        SpannableStringBuilder text = new SpannableStringBuilder(spanned);
        if (mOnTagClickListener != null) {
            ImageSpan[] images = text.getSpans(0, text.length(), ImageSpan.class);
            sortByStart(text, images);
            final List<String> imageUrls = new ArrayList<>();
            for (ImageSpan image : images) {
                imageUrls.add(image.getSource());
            }
            for (int i = 0; i < images.length; i++) {
                final int position = i;
                text.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        mOnTagClickListener.onImageClick(widget.getContext(), imageUrls, position);
                    }
                }, text.getSpanStart(images[i]), text.getSpanEnd(images[i]), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            for (final URLSpan link : text.getSpans(0, text.length(), URLSpan.class)) {
                int start = text.getSpanStart(link);
                int end = text.getSpanEnd(link);
                text.removeSpan(link);
                text.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        mOnTagClickListener.onLinkClick(widget.getContext(), link.getURL());
                    }
                }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        // Unlike html-text, which makes the TextView react to taps on its links and images itself,
        // this stub sets no movement method, so the ClickableSpans added above fire only if the
        // app has already given the TextView one, such as LinkMovementMethod.
        textView.setText(text);
    }

    private static void sortByStart(final Spanned text, ImageSpan[] spans) {
        Arrays.sort(spans, new Comparator<ImageSpan>() {
            @Override
            public int compare(ImageSpan a, ImageSpan b) {
                return text.getSpanStart(a) - text.getSpanStart(b);
            }
        });
    }

    /**
     * The drawable handed to the ImageSpan. It shows the placeholder first and the loaded image
     * later, sized by the loader's getMaxWidth() and fitWidth().
     */
    private class ImageHolder extends Drawable {

        private Drawable mDrawable;

        void show(Drawable drawable, boolean loaded) {
            mDrawable = drawable;
            if (drawable == null) {
                setBounds(0, 0, 0, 0);
                return;
            }
            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();
            int maxWidth = mImageLoader.getMaxWidth();
            if (width <= 0 || height <= 0) {
                width = maxWidth > 0 ? maxWidth : 1;
                height = width / 2;
            } else if (maxWidth > 0 && ((loaded && mImageLoader.fitWidth()) || width > maxWidth)) {
                height = height * maxWidth / width;
                width = maxWidth;
            }
            drawable.setBounds(0, 0, width, height);
            setBounds(0, 0, width, height);
        }

        @Override
        public void draw(Canvas canvas) {
            if (mDrawable != null) {
                mDrawable.draw(canvas);
            }
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
