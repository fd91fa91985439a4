package com.melsalio.eq;

import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** What a user does on screen: taps that post their work, and picking from a popup menu. */
class UserActions {

    /** Taps a view, and lets what its tap posts run. */
    static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The titles of the popup menu that was shown last. */
    static List<String> popupMenuTitles() {
        ListView list = popupMenuList();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString());
        }
        return titles;
    }

    static void clickPopupMenuItem(String title) {
        ListView list = popupMenuList();
        int position = popupMenuTitles().indexOf(title);
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView popupMenuList() {
        shadowOf(Looper.getMainLooper()).idle();
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        return findList(windows.get(windows.size() - 1));
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        ListView list = null;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount() && list == null; i++) {
                list = findList(((ViewGroup) view).getChildAt(i));
            }
        }
        return list;
    }
}
