// Stand-in for badgeview's QBadgeView (q.rorbin:badgeview, not served): bindTarget wraps the target in a container
// that also holds this view, which draws the number, text or (for -1) a dot at the badge gravity over the target.
package q.rorbin.badgeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class QBadgeView extends View implements Badge {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density = getResources().getDisplayMetrics().density;
    private int number, backgroundColor = 0xFFE84E40, textColor = Color.WHITE, gravity = Gravity.END | Gravity.TOP;
    private String text;
    private float textSize = 11 * density, padding = 5 * density, offsetX = density, offsetY = density;

    public QBadgeView(Context context) { super(context); }

    public Badge bindTarget(View target) {
        ViewGroup parent = (ViewGroup) target.getParent();
        if (parent instanceof Container) {
            for (int i = parent.getChildCount() - 1; i >= 0; i--) if (parent.getChildAt(i) instanceof QBadgeView) parent.removeViewAt(i);
            parent.addView(this);
            return this;
        }
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams lp = target.getLayoutParams();
        parent.removeView(target);
        Container container = new Container(getContext());
        if (parent instanceof RelativeLayout) container.setId(target.getId());
        parent.addView(container, index, lp);
        container.addView(target);
        container.addView(this);
        return this;
    }

    private Badge redraw() {
        invalidate();
        return this;
    }

    public Badge setBadgeNumber(int badgeNum) { number = badgeNum; text = null; return redraw(); }
    public Badge setBadgeText(String badgeText) { text = badgeText; return redraw(); }
    public Badge setBadgeTextSize(float size, boolean isSpValue) { textSize = isSpValue ? size * getResources().getDisplayMetrics().scaledDensity : size; return redraw(); }
    public Badge setBadgePadding(float p, boolean isDpValue) { padding = isDpValue ? p * density : p; return redraw(); }
    public Badge setBadgeGravity(int g) { gravity = g; return redraw(); }
    public Badge setGravityOffset(float x, float y, boolean isDpValue) { offsetX = isDpValue ? x * density : x; offsetY = isDpValue ? y * density : y; return redraw(); }
    public Badge setBadgeBackgroundColor(int color) { backgroundColor = color; return redraw(); }
    public Badge setBadgeTextColor(int color) { textColor = color; return redraw(); }
    /**
     * This is ignored here and no shadow is ever drawn, whereas the library draws a shadow under
     * the badge when this is true.
     */
    public Badge setShowShadow(boolean showShadow) { return this; }
    /**
     * The animate flag is ignored here and the badge simply vanishes, whereas the library animates
     * the badge away when it is true.
     */
    public void hide(boolean animate) { number = 0; text = null; redraw(); }

    @Override
    protected void onDraw(Canvas canvas) {
        String s = text != null ? text : number > 99 ? "99+" : number > 0 ? String.valueOf(number) : null;
        if (s == null && number != -1) return;
        paint.setTextSize(textSize);
        Paint.FontMetrics fm = paint.getFontMetrics();
        float h = s == null ? padding * 2 : fm.descent - fm.ascent + padding, w = s == null ? h : Math.max(h, paint.measureText(s) + padding * 2);
        int hg = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK, vg = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        float x = hg == Gravity.LEFT ? offsetX : hg == Gravity.RIGHT ? getWidth() - w - offsetX : (getWidth() - w) / 2;
        float y = vg == Gravity.TOP ? offsetY : vg == Gravity.BOTTOM ? getHeight() - h - offsetY : (getHeight() - h) / 2;
        paint.setColor(backgroundColor);
        canvas.drawRoundRect(new RectF(x, y, x + w, y + h), h / 2, h / 2, paint);
        if (s == null) return;
        paint.setColor(textColor);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(s, x + w / 2, y + (h - fm.descent - fm.ascent) / 2, paint);
    }

    /** Lays its children over each other at the size of the target. */
    static class Container extends ViewGroup {
        Container(Context context) { super(context); }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            View target = getChildAt(0);
            target.measure(widthMeasureSpec, heightMeasureSpec);
            int w = target.getMeasuredWidth(), h = target.getMeasuredHeight();
            for (int i = 1; i < getChildCount(); i++) getChildAt(i).measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            setMeasuredDimension(w, h);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            for (int i = 0; i < getChildCount(); i++) getChildAt(i).layout(0, 0, r - l, b - t);
        }
    }
}
