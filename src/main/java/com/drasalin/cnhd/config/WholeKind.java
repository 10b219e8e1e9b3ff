/*
 * Shared static state: a WeChat API handle that other code assigns and reads, plus a helper
 * returning the first clipboard item's text.
 */
package com.drasalin.cnhd.config;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.tencent.mm.opensdk.openapi.IWXAPI;

public class WholeKind {

    public static IWXAPI wx_api;

    //剪贴板中的文字，没有时返回null
    public static String getCopy(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return null;
        }
        // Only the first item counts, and getText is null for an item holding just a URI or
        // intent.
        CharSequence text = clip.getItemAt(0).getText();
        return text == null ? null : text.toString();
    }
}
