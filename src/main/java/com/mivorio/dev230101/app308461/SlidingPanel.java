/*
 * Layout that reads its animation duration from the SlidingPanel XML attributes and loads the fade
 * animation when it is built from a layout. The animation listener hides the panel once an
 * animation ends, and SavedState carries one int through a Parcel beside the superclass state.
 */
package com.mivorio.dev230101.app308461;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout
{
    private int duration = 300;
    private boolean isOpen = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // The TypedArray must be recycled after the last read, because recycle hands it back to
        // the framework for reuse and later reads are not valid.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // 300 is used when the layout doesn't set it.
        duration = array.getInt(R.styleable.SlidingPanel_duration, 300);
        array.recycle();
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    Animation.AnimationListener animationListener = new Animation.AnimationListener()
    {
        public final void onAnimationStart(Animation animation)
        {
        }

        public final void onAnimationEnd(Animation animation)
        {
            // GONE rather than INVISIBLE, so once the animation ends the panel also stops taking
            // space in its parent's layout.
            setVisibility(View.GONE);
        }

        public final void onAnimationRepeat(Animation animation)
        {
        }
    };

    static class SavedState extends BaseSavedState
    {
        int value;

        /**
         * Fields must be read in the same order writeToParcel writes them: superclass state first,
         * then the int.
         */
        private SavedState(Parcel in)
        {
            super(in);
            this.value = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags)
        {
            super.writeToParcel(out, flags);
            out.writeInt(this.value);
        }

        /**
         * The Parcelable framework looks up this static CREATOR by name to rebuild a SavedState
         * from a Parcel during state restore.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>()
        {
            @Override
            public SavedState createFromParcel(Parcel source)
            {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size)
            {
                return new SavedState[size];
            }
        };
    }
}
