// Stand-in for badgeview's Badge (q.rorbin:badgeview, not served).
package q.rorbin.badgeview;

import android.view.View;

public interface Badge {
    Badge bindTarget(View view);
    Badge setBadgeNumber(int badgeNum);
    Badge setBadgeText(String badgeText);
    Badge setBadgeTextSize(float size, boolean isSpValue);
    Badge setBadgePadding(float padding, boolean isDpValue);
    Badge setBadgeGravity(int gravity);
    Badge setGravityOffset(float offsetX, float offsetY, boolean isDpValue);
    Badge setBadgeBackgroundColor(int color);
    Badge setBadgeTextColor(int color);
    Badge setShowShadow(boolean showShadow);
    void hide(boolean animate);
}
