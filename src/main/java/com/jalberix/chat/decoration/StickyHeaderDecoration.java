package com.jalberix.chat.decoration;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pins the header of the top visible row to the top of the list. A header row that reaches the top
 * is hidden while it is covered, and the next header row pushes the pinned one up when it arrives.
 */
public class StickyHeaderDecoration extends RecyclerView.ItemDecoration {

    private StickyHeaderAdapter adapter;

    /** we use this to track the currently-hidden header, if any */
    private View hiddenView;

    /** track the header height so the touch listener can discard touches on the header */
    private int headerHeight;

    public StickyHeaderDecoration(RecyclerView recyclerView, StickyHeaderAdapter adapter) {
        this.adapter = adapter;

        // add a touch intercepter to the RecyclerView so touches on a stuck header
        // do nothing
        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
                // Consumes touches at or above the last measured header height, so taps on the
                // pinned header never reach the rows beneath it.
                return motionEvent.getY() <= headerHeight;
            }

            @Override
            public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }
        });
    }

    /**
     * Draws the sticky header each time the RecyclerView is drawn.
     */
    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);

        View topChild = parent.getChildAt(0);

        // topview can be null, because empty list
        if (topChild == null) {
            if (hiddenView != null) {
                hiddenView.setVisibility(View.VISIBLE);
            }
            return;
        }

        int topChildPosition = parent.getChildAdapterPosition(topChild);

        // the top child has no valid position
        if (topChildPosition == RecyclerView.NO_POSITION) {
            if (hiddenView != null) {
                hiddenView.setVisibility(View.VISIBLE);
            }
            return;
        }

        // create the header view for the top child's position
        View headerView = createHeaderView(topChildPosition, parent);

        // measure and lay out this header
        measureAndLayout(parent, headerView);

        // find the child touching the bottom of the header; if it is the next
        // header, we translate the one we're drawing so it will collide
        View childInContact = findChildAtOffset(parent, headerView.getBottom());
        // Null means no child spans the header's bottom edge, so nothing is pinned on this pass.
        if (childInContact == null) {
            if (hiddenView != null) {
                hiddenView.setVisibility(View.VISIBLE);
            }
            return;
        }
        // When the top row changes, the previously hidden row is shown again, and a header row at
        // the top becomes the hidden one so its pinned copy does not draw twice.
        if (hiddenView != topChild) {
            // we need to show the currently-hidden header unless this header
            // is the one that should be hidden.
            // we hide the header when it is scrolled to the top of the screen
            if (adapter.isHeader(parent.getChildAdapterPosition(topChild))) {
                if (hiddenView != null) {
                    hiddenView.setVisibility(View.VISIBLE);
                }
                hiddenView = topChild;
                hiddenView.setVisibility(View.INVISIBLE);
            }
            else if (hiddenView != null) {
                hiddenView.setVisibility(View.VISIBLE);
                hiddenView = null;
            }
        }

        // Only a header row touching the pinned header shifts it; an ordinary row leaves it drawn
        // at 0,0.
        if (adapter.isHeader(parent.getChildAdapterPosition(childInContact))) {
            // the view we'e bumping against is a header.
            // push this headerview when this accurs!
            drawPushedHeader(c, headerView, childInContact);
        }
        else {
            // in this instance, we are not contacting another header
            drawHeader(c, headerView);
        }
    }

    private View createHeaderView(int position, RecyclerView parent) {
        int headerId = adapter.getHeaderId(position);
        int headerLayout = adapter.getHeaderLayout(headerId);
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(headerLayout, parent, false);
        adapter.bindHeader(itemView, headerId);
        return itemView;
    }

    private void drawHeader(Canvas c, View header) {
        c.save();
        c.translate(0, 0);
        header.draw(c);
        c.restore();
    }

    private void drawPushedHeader(Canvas c, View header, View childInContact) {
        c.save();
        // With header height 48 and the contacting row's top at 30, this shifts the header by -18.
        // Its bottom then meets that row's top.
        c.translate(0, childInContact.getTop() - header.getHeight());
        header.draw(c);
        c.restore();
    }

    /**
     * Find child in offset position
     * */
    private View findChildAtOffset(RecyclerView parent, int offset) {
        View childInContact = null;

        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child.getBottom() > offset) {
                final int top = child.getTop();
                if (top > offset || child.getBottom() <= offset) {
                    continue;
                }
                childInContact = child;
                break;
            }
        }
        return childInContact;
    }

    /**
     * Measures the given positionView so that it's the full width of your
     * layout, then positions it at 0,0 so that it's drawing area
     * is the full width of your layout.
     */
    private void measureAndLayout(ViewGroup parent, View headerView) {
        // Width is forced to the parent's width. Height is unspecified, so the header takes its
        // natural height.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);

        int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec, parent.getPaddingLeft() + parent.getPaddingRight(), headerView.getLayoutParams().width);
        int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec, parent.getPaddingTop() + parent.getPaddingBottom(), headerView.getLayoutParams().height);

        headerView.measure(childWidthSpec, childHeightSpec);
        // Stores the height for the touch interceptor. The header sits at 0,0 whatever the
        // parent's padding.
        headerView.layout(0, 0, headerView.getMeasuredWidth(), this.headerHeight = headerView.getMeasuredHeight());
    }

    /**
     * You Must implements this for StickyHeaderDecoration.
     */
    public interface StickyHeaderAdapter {
        /**
         * Position maps to header id, then id to layout. bindHeader receives the id, not the
         * position.
         */
        int getHeaderId(int position);
        int getHeaderLayout(int headerId);

        void bindHeader(View header, int headerId);

        /**
         * Called with the positions of visible rows to decide whether each row is itself a header
         * row.
         */
        boolean isHeader(int position);
    }
}
