/*
 * Decodes each drawable into Core before creating the view, so the art is in place when drawing
 * begins.
 */
package com.dortarix.feedmesushi2;

import java.util.Arrays;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

/** The launcher activity: puts the art into Core and shows the scene in a MainDrawView. */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Core.background_bitmap = load(R.drawable.back1);
        // List order sets each bitmap's index: s1, s2 and s3 sit at 0, 1 and 2, so an ARView with
        // bmIdx 1 is expected in s2's colour.
        Core.dish_bitmap_list = Arrays.asList(load(R.drawable.s1), load(R.drawable.s2), load(R.drawable.s3));
        Core.broken_dish_bitmap_list1 = Arrays.asList(load(R.drawable.b1_1));
        Core.broken_dish_bitmap_list2 = Arrays.asList(load(R.drawable.b1_2));
        Core.gone_dish_bitmap_list = Arrays.asList(load(R.drawable.fly1));
        setContentView(new MainDrawView(this));
    }

    private Bitmap load(int id) {
        return BitmapFactory.decodeResource(getResources(), id);
    }
}
