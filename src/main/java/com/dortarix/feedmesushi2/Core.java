/*
 * Static scene state with no instances: MainActivity replaces the bitmap lists at start-up,
 * MainDrawViewTest resets and fills the items, dish list and dishIndex before each run, and the
 * drawing reads them all.
 */
package com.dortarix.feedmesushi2;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import android.graphics.Bitmap;

/** The scene's shared state: MainActivity puts the art here and MainDrawView's thread draws from it. */
class Core {

    static class Item {
        boolean isHit;
        int latE6, lngE6, lzzE6;
        int width, height, hitwidth, hitheight;
        float degree;
        Bitmap bm;
    }

    static class LaserItem {
        ARView arView;
    }

    static class ARView {
        int latE6, lngE6, lzzE6;
        boolean isHit, isGone;
        int[] hit_lat, hit_lng, hit_lzz;
        float tiltDeg;
        int bmIdx;
    }

    static Bitmap background_bitmap;
    static Item targetItem;
    static Item objectItem;
    static List<LaserItem> laser_itemlist = new ArrayList<LaserItem>();

    /**
     * These start as empty ArrayLists, but MainActivity swaps in fixed-size Arrays.asList lists,
     * so adding to them afterwards throws.
     */
    static List<Bitmap> dish_bitmap_list = new ArrayList<Bitmap>();
    static List<Bitmap> broken_dish_bitmap_list1 = new ArrayList<Bitmap>();
    static List<Bitmap> broken_dish_bitmap_list2 = new ArrayList<Bitmap>();
    static List<Bitmap> gone_dish_bitmap_list = new ArrayList<Bitmap>();
    static Random rand = new Random();
    static int dishIndex;
}
