/*
 * Static helpers that keep no state: a check for usable music paths, a recursive folder delete, a
 * home-screen shortcut request and a text share narrowed to one app. The shortcut and share
 * helpers need a live Activity for its strings, system services and starting activities.
 */
package com.alnoto.nemo.ringtone;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;

import com.alnoto.nemo.R;
import com.alnoto.nemo.activity.MainTabActivity;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.File;

public class AppUtils {
    /** A music file is valid when it is on disk and not empty. */
    public static boolean isValidMusicFile(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        // A directory fails isFile and a zero-byte file fails the length test, so both count as
        // invalid, as does a null path.
        return file.isFile() && file.length() > 0;
    }

    /** Deletes the folder at path with all it holds. */
    public static void deleteDir(String path) {
        delete(new File(path));
    }

    private static void delete(File file) {
        // listFiles returns null for a plain file or an unreadable path, which ends the recursion
        // there. Children go first because File.delete does not remove a folder that still holds
        // entries.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** Asks the launcher for a home-screen shortcut that opens the start screen. */
    public static void createShortcut(Activity activity) {
        Intent start = new Intent(Intent.ACTION_MAIN);
        start.addCategory(Intent.CATEGORY_LAUNCHER);
        // ACTION_MAIN with the launcher category and an explicit class makes the shortcut open
        // MainTabActivity the way the app icon does.
        start.setClass(activity, MainTabActivity.class);
        String name = activity.getString(R.string.nemo_name);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 the pin request goes through ShortcutManager under the fixed id "start".
            // The null callback means the app is not told whether the user accepted.
            ShortcutInfo shortcut = new ShortcutInfo.Builder(activity, "start").setShortLabel(name)
                    .setIcon(Icon.createWithResource(activity, R.drawable.ic_launcher)).setIntent(start).build();
            activity.getSystemService(ShortcutManager.class).requestPinShortcut(shortcut, null);
        } else {
            // Older launchers get the legacy install broadcast, which carries the same intent,
            // label and icon as extras.
            Intent install = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            install.putExtra(Intent.EXTRA_SHORTCUT_INTENT, start);
            install.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
            install.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                    Intent.ShortcutIconResource.fromContext(activity, R.drawable.ic_launcher));
            activity.sendBroadcast(install);
        }
    }

    /** Sends the text out through the platform's app (the phone's share sheet, narrowed to it). */
    public static void shareTo(Activity activity, SHARE_MEDIA platform, String text) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text);
        // SINA and the two WEIXIN values each pick a package. Every other platform falls through
        // to the last package.
        if (platform == SHARE_MEDIA.SINA) {
            send.setPackage("com.sina.weibo");
        } else if (platform == SHARE_MEDIA.WEIXIN || platform == SHARE_MEDIA.WEIXIN_CIRCLE) {
            send.setPackage("com.tencent.mm");
        } else {
            send.setPackage("com.tencent.mobileqq");
        }
        activity.startActivity(Intent.createChooser(send, activity.getString(R.string.option_item_share_title)));
    }
}
