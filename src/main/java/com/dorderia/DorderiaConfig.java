package com.dorderia;

import android.graphics.Bitmap;

import dorderia.util.DorderiaUtils;

/**
 * Dorderia SDK configuration
 */
public final class DorderiaConfig
{
    /**
     * Configuration for push notifications
     */
    public static class Notification
    {
        /**
         * Stays null until a non-null bitmap is set; a null argument is only logged and leaves any
         * earlier icon in place.
         */
        private Bitmap largeIcon;
        /**
         * -1 means unset. The setter accepts only ids of zero or more, so once set the icon can
         * never return to -1.
         */
        private int smallIcon = -1;

        /**
         * Set the bitmap for default large icon
         * 
         * @param notificationLargeIcon - Default large icon bitmap to display in notification bar
         */
        public void setNotificationLargeIcon(Bitmap notificationLargeIcon)
        {
            if (notificationLargeIcon != null)
                largeIcon = notificationLargeIcon;
            else
                DorderiaUtils.logError("Invalid notification icon");
        }

        /**
         * Returns bitmap of large icon or null
         */
        public Bitmap getNotificationLargeIcon()
        {
            return largeIcon;
        }

        /**
         * Set the resource id of drawable for default small icon; negative ids are ignored
         * 
         * @param notificationSmallIcon - Default small icon drawable resource id to display in notification bar
         */
        public void setNotificationSmallIcon(int notificationSmallIcon)
        {
            if (notificationSmallIcon >= 0)
                smallIcon = notificationSmallIcon;
        }

        /**
         * Returns resource id of small icon, or -1 if not set
         */
        public int getNotificationSmallIcon()
        {
            return smallIcon;
        }
    }

    /**
     * Configuration for secure mode
     *
     */
    public static class SecureMode
    {

        /**
         * These values are only held here; isValid decides whether the four of them together are
         * usable.
         */
        private String accessKey;
        private String signature;
        private long timestamp;
        private String email;

        public void setAccessKey(String accessKey)
        {
            this.accessKey = accessKey;
        }

        public void setSignature(String signature)
        {
            this.signature = signature;
        }

        public void setTimestamp(long timestamp)
        {
            this.timestamp = timestamp;
        }

        public void setEmail(String email)
        {
            this.email = email;
        }

        /**
         * True only when DorderiaUtils.isComplete accepts all four values; a timestamp that was
         * never set stays 0.
         */
        public boolean isValid()
        {
            return DorderiaUtils.isComplete(accessKey, signature, timestamp, email);

        }

        public String getAccessKey()
        {
            return accessKey;
        }

        public String getSignature()
        {
            return signature;
        }

        public long getTimestamp()
        {
            return timestamp;
        }

        public String getEmail()
        {
            return email;
        }
    }
}
