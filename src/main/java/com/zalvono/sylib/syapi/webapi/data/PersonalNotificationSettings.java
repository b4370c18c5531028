/*
 * Per-package notification settings, copied either from a response VO or from another instance.
 * After construction, only the mobile flag can be changed. The email provider list is copied at
 * construction. A missing list becomes an empty one, so getEmailProvider never returns null.
 */
package com.zalvono.sylib.syapi.webapi.data;

import com.zalvono.sylib.syapi.webapi.vos.response.PersonalNotificationSettingsVo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PersonalNotificationSettings {

    private String mPackageName;
    private boolean mEmailEnabled;
    private boolean mMobileEnabled;
    private boolean mDesktopEnabled;
    private List<String> email_provider;
    private String email_recipient;

    public PersonalNotificationSettings(PersonalNotificationSettingsVo settingsVo) {
        mPackageName = settingsVo.getPackageName();
        mEmailEnabled = settingsVo.isEmailEnabled();
        mMobileEnabled = settingsVo.isMobileEnabled();
        mDesktopEnabled = settingsVo.isDesktopEnabled();

        // A null provider list becomes an immutable empty list, while a present one is copied into
        // a new ArrayList that the VO no longer shares.
        if(settingsVo.getEmailProvider() != null) {
            email_provider = new ArrayList<>(settingsVo.getEmailProvider());
        }else {
            email_provider = Collections.emptyList();
        }
        email_recipient = settingsVo.getEmailRecipeint();
    }

    /**
     * No null check is needed here, because both constructors always store a non-null list. The
     * copy is a new ArrayList even when the source holds the immutable empty list.
     */
    public PersonalNotificationSettings(PersonalNotificationSettings settingsVo) {
        mPackageName = settingsVo.getPackageName();
        mEmailEnabled = settingsVo.isEmailEnabled();
        mMobileEnabled = settingsVo.isMobileEnabled();
        mDesktopEnabled = settingsVo.isDesktopEnabled();

        email_provider = new ArrayList<>(settingsVo.getEmailProvider());
        email_recipient = settingsVo.getEmailRecipeint();
    }



    /**
     * Changing this on an instance made by the copy constructor leaves the source unchanged.
     */
    public void setMobileEnabled(boolean enable_mobile) {
        mMobileEnabled = enable_mobile;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public boolean isMobileEnabled() {
        return mMobileEnabled;
    }

    public boolean isDesktopEnabled() {
        return mDesktopEnabled;
    }

    public boolean isEmailEnabled() {
        return mEmailEnabled;
    }

    /**
     * Returns the stored list itself, not a copy. Changes made by callers show up in this object,
     * and the empty list stored for a missing VO list throws UnsupportedOperationException if
     * modified.
     */
    public List<String> getEmailProvider() {
        return email_provider;
    }

    public String getEmailRecipeint() {
        return email_recipient;
    }
}
