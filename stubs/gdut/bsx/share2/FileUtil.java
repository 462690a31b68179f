// Stand-in for Share2's FileUtil (gdut.bsx:share2, not served): a content Uri from the app's FileProvider
// (authority <package>.fileProvider) on Android N and later, a file Uri before.
package gdut.bsx.share2;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

public class FileUtil {
    public static Uri getFileUri(Context context, String shareContentType, File file) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return Uri.fromFile(file);
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", file);
    }
}
