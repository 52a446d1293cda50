/*
 * Groups stateless static helpers that each perform a single Android or Java library operation,
 * such as building a platform object, setting an EditorInfo field or casting to a listener type,
 * so callers can reach those APIs through a plain static call in any order.
 */
package androidx.tracing;

import android.app.Notification;
import android.media.session.MediaSessionManager;
import android.view.PixelCopy;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import dalvik.system.DelegateLastClassLoader;

import java.util.Comparator;
import java.util.Map;
import java.util.PriorityQueue;

public final /* synthetic */ class Trace$$ExternalSyntheticApiModelOutline0 {
    /**
     * The body is empty, so calling this has no effect.
     */
    public static /* synthetic */ void m$1() {
    }

    public static /* synthetic */ void m_2() {
    }

    public static /* synthetic */ Notification.DecoratedMediaCustomViewStyle m() {
        return new Notification.DecoratedMediaCustomViewStyle();
    }

    /**
     * Stores the caller's array reference, so later edits to that array show through editorInfo.
     */
    public static /* synthetic */ void m(EditorInfo editorInfo, String[] contentMimeTypes) {
        editorInfo.contentMimeTypes = contentMimeTypes;
    }

    public static /* synthetic */ MediaSessionManager.RemoteUserInfo m(String packageName, int pid, int uid) {
        return new MediaSessionManager.RemoteUserInfo(packageName, pid, uid);
    }

    /**
     * A null obj passes through, while a non-null obj of another type throws ClassCastException.
     */
    public static /* synthetic */ PixelCopy.OnPixelCopyFinishedListener m(Object obj) {
        return (PixelCopy.OnPixelCopyFinishedListener) obj;
    }

    public static /* synthetic */ AccessibilityNodeInfo.TouchDelegateInfo m(Map map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    public static /* synthetic */ DelegateLastClassLoader m(String dexPath, ClassLoader parent) {
        return new DelegateLastClassLoader(dexPath, parent);
    }

    /**
     * A null comparator makes the queue fall back to its elements' natural ordering.
     */
    public static /* synthetic */ PriorityQueue m(Comparator comparator) {
        return new PriorityQueue(comparator);
    }
}
