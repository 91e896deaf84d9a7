/*
 * A ScrollView whose single content child can be dragged past the top or bottom edge with damping,
 * then springs back and tells a listener whether the pull went far enough. onFinishInflate takes
 * the first child as content, and onTouchEvent feeds every event to handleTouch before normal
 * scrolling. At an edge, the first move records the child's rectangle and later moves shift the
 * child by a quarter of the finger travel. ACTION_UP or ACTION_CANCEL restores it with
 * resetPosition; the non-empty rectangle marks a drag in progress.
 */
package com.raltenia.wmf.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ScrollView;

/**
 * 实现方法：
 * 1、ScrollView滑动到垂直方向顶部或者底部
 * 2、响应touch事件，调用TranslateAnimation进行位移动画实现回弹
 * 3、滑动超过阀值时记录标志，释放的时候调用回调方法通知
 */
public class VerticalDampenScrollView extends ScrollView {
    // 阻尼系数，越大跟随手指就越慢，为1时完全跟随
    private static final int DRAG_RATE = 4;

    /**
     * Called only on ACTION_UP after a drag, with releaseTriggered; set through
     * setScrollViewListener.
     */
    private OnPullReleaseListener pullReleaseListener = null;
    private OnScrollChangedListener scrollChangedListener = null;
    
    /**
     * Y of the previous event, so each move's delta is measured from the last move rather than
     * from ACTION_DOWN.
     */
    private float lastTouchY;
    private View content;// 孩子View  
    private Rect originalRect = new Rect();// 矩形(这里只是个形式，只是用它的四个点坐标而已)

    private boolean releaseTriggered = false;
    /**
     * Finger travel not yet turned into whole pixels of child movement, carried between moves.
     */
    private float pendingDragY = 0;

    public VerticalDampenScrollView(Context context) {
        super(context);
    }

    public VerticalDampenScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 回弹函数：就是恢复控件到原始的位置
     */
    public void resetPosition() {

        // content.getTop() ：不断变化的
        // originalRect.top ：初始的时候就不变的，初始化一次
        TranslateAnimation anim = new TranslateAnimation(0,
                0,
                content.getTop(),
                originalRect.top);

        // The animation values are read before the child is laid out again, so the drawing slides
        // back while the layout jumps home at once. Requires content to be non-null.
        anim.setDuration(200);
        content.startAnimation(anim);

        // 设置回到正常的布局位置  
        content.layout(originalRect.left,
                originalRect.top,
                originalRect.right,
                originalRect.bottom);

        // 清空矩形，表示为"未进行过移动"  
        originalRect.setEmpty();
    }

    public void handleTouch(MotionEvent ev){
        int action = ev.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN: {

                releaseTriggered = false;
                lastTouchY = ev.getY();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                float deltaY = lastTouchY - ev.getY();//距离
                lastTouchY = ev.getY();//新的终点坐标

                // 如果滚动到ScrollView顶部或者底部的时候  
                if (isAtScrollEdge()) {
                    // 如果"没有进行过移动，记录数据"  
                    if (originalRect.isEmpty()) {
                        // 记录原始位置  
                        originalRect.set(content.getLeft(),
                                content.getTop(),
                                content.getRight(),
                                content.getBottom());
                        // The first move at an edge only records the position and resets the
                        // remainder, so the child does not move on that event.
                        pendingDragY = 0;
                    } else {
                        // 让布局跟着手指动，有一个阻尼系数  
                        // 当scrollView滚动到最底部的时候,它还是有一个向上的坐标轴，如果继续向上拉，就会出现负值
                        pendingDragY += deltaY;
                        // With DRAG_RATE 4, moves of 3 and 3 pixels give pending 3 then 6, so step
                        // is 0 then 1 with 2 left over. Casting to int truncates toward zero, so
                        // downward drags move with negative steps. From a top of 0, crossing -100
                        // takes 101 steps, about 404 pixels of travel.
                        int step = (int) (pendingDragY / DRAG_RATE);
                        pendingDragY -= step * DRAG_RATE;
                        int newY = content.getTop() - step;

                        // 上拉超过100时标记为触发  
                        if (newY < -100) {
                            // newY is the top minus the whole pixels of the accumulated steps
                            // divided by DRAG_RATE. The remainder carries to the next move, so
                            // slow drags still add up. The flag is recomputed on every move, so
                            // dragging back until the top is -100 or higher clears it.
                            releaseTriggered = true;
                        } else {
                            releaseTriggered = false;
                        }
                        // 开始移动，根据newY来移动四个点的值  
                        content.layout(content.getLeft(),
                                newY,
                                content.getRight(),
                                content.getBottom() - step);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture springs back without calling the listener.
                if (isContentMoved()) {
                    resetPosition();
                }
                break;
            case MotionEvent.ACTION_UP:
                // 如果不是"没有进行过移动".就是可移动的了  
                if (isContentMoved()) {
                    resetPosition();

                    // The listener is told only when a move reached an edge and recorded a
                    // rectangle.
                    if (pullReleaseListener != null) {
                        pullReleaseListener.onPullRelease(releaseTriggered);
                    }
                }
                break;
            default:
                break;
        }
    }


    /** 
     * 判断是否进行过移动，矩形不为空表示已记录过原始位置
     */
    public boolean isContentMoved() {
        return !originalRect.isEmpty();
    }

    /**
     * 判断是否ScrollView在顶部或者底部
     */
    public boolean isAtScrollEdge() {
        // 获取到这个孩子的高度， - 当前view自身的高度
        // 得到一个偏移量  
        int offset = content.getMeasuredHeight() - getHeight();
        int scrollY = getScrollY();

        // 上下的边界问题判断
        if (scrollY == 0 || scrollY == offset) {
            return true;
        }

        return false;
    }

    // Xml加载完成  
    @Override
    protected void onFinishInflate() {
        if (getChildCount() > 0) {
            // 把ScrollView布局中的第一个子View作为内容  
            View listView = getChildAt(0);
            // Only set when inflated from XML; a view built in code keeps content null, and
            // onTouchEvent then skips the dragging.
            this.content = listView;
        }
        super.onFinishInflate();
    }

    // 改变的时候调用
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if(scrollChangedListener != null){
            scrollChangedListener.onScrollChanged2(this,l, t, oldl, oldt);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        if (content == null) {
            return super.onTouchEvent(ev);
        }
        handleTouch(ev);

        // super still runs after handleTouch, so normal scrolling and flinging continue alongside
        // the drag.
        return super.onTouchEvent(ev);//使用回弹ScrollView的触摸事件
    }


    // 回弹接口
    public interface OnPullReleaseListener {
        void onPullRelease(boolean releaseEnough);
    }
    // 监听接口
    public interface OnScrollChangedListener{
        void onScrollChanged2(VerticalDampenScrollView scrollView, int x, int y, int oldx, int oldy);
    }

    public void setScrollViewListener(OnPullReleaseListener listener){
        this.pullReleaseListener = listener;
    }
    public void setChangeListener(OnScrollChangedListener listener){
        this.scrollChangedListener = listener;
    }
}
