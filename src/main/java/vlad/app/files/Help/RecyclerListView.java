/*
 * A RecyclerView that turns taps and long presses on rows into position-based callbacks. Rather
 * than relying on the adapter, it sets click handlers on each child as the child is attached. Each
 * handler looks up the row's current adapter position and calls whichever of the two listeners is
 * set at that moment.
 */
package vlad.app.files.Help;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A RecyclerView that reports taps and long presses on its rows with the row's adapter position.
 * It holds one listener of each kind; setting one replaces the last.
 */
public class RecyclerListView extends RecyclerView {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        /**
         * Returning true consumes the long press. Returning false lets the platform treat it as
         * unhandled.
         */
        boolean onItemClick(View view, int position);
    }

    /**
     * Read at click time rather than copied into each row, so a later setter call also affects
     * rows already on screen.
     */
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    /**
     * The shorter constructors chain down to the three-argument one, so every path registers the
     * attach listener. The default style is 0.
     */
    public RecyclerListView(Context context) {
        this(context, null);
    }

    public RecyclerListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Each row gets the listeners as it is attached, so recycled rows keep them too.
        addOnChildAttachStateChangeListener(new OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {
                // This replaces any click listener the row's own view had set.
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // NO_POSITION is returned while a row is being removed or before a data
                        // change is laid out, and such taps are dropped.
                        int position = getChildAdapterPosition(v);
                        if (onItemClickListener != null && position != NO_POSITION)
                            onItemClickListener.onItemClick(v, position);
                    }
                });
                view.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        int position = getChildAdapterPosition(v);
                        // With no listener or no position this returns false, so the press is not
                        // consumed.
                        return onItemLongClickListener != null && position != NO_POSITION
                                && onItemLongClickListener.onItemClick(v, position);
                    }
                });
            }

            // Nothing is undone on detach; a row that comes back gets fresh handlers on its next
            // attach.
            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) {
            }
        });
    }

    /**
     * Passing null stops tap callbacks.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
    }
}
