/*
 * Wraps the NotificationChannel constructor in a static method taking the channel id, display name
 * and importance.
 */
package ru.caltano.psmobile.examinations;

import android.app.NotificationChannel;

public final class PS8File$$ExternalSyntheticApiModelOutline0 {
    public static NotificationChannel createChannel(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }
}
