/*
 * A solid color drawable that shrinks its drawn area by pad pixels on both left and right while
 * keeping top and bottom, through both setBounds overloads.
 */
package com.syvitix.android.ui;

import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;

public class PaddingColorDrawable extends ColorDrawable{
    private int pad;

    /**
     * pad stays 0 here, so bounds pass through unchanged.
     */
    public PaddingColorDrawable(){
        super();
    }

    public PaddingColorDrawable(int color, int pad){
        super(color);
        this.pad=pad;
    }

    @Override
    public void setBounds(int l, int t, int r, int b){
        super.setBounds(l+pad, t, r-pad, b);
    }

    @Override
    public void setBounds(Rect r){
        // Works on a copy, leaving the caller's Rect untouched; pad 8 on bounds 0..100 draws
        // 8..92.
        Rect rr=new Rect(r);
        rr.left+=pad;
        rr.right-=pad;
        super.setBounds(rr.left, rr.top, rr.right, rr.bottom);
    }
}
