/*
 * Builds calls for the SYNO.Personal.Notification.Settings web API for one package. setAsGet asks
 * for that package's settings and decodes them into PersonalNotificationSettingsVo.
 * setAsSetMobileEnable sends a full set of flags in which only the mobile flag comes from the
 * caller's boolean. Parameters go through putParam on this request, and the returned call keeps a
 * reference to it.
 */
package com.zalvono.sylib.syapi.webapi.request;

import com.zalvono.sylib.syapi.webapi.data.PersonalNotificationSettings;
import com.zalvono.sylib.syapi.webapi.net.ApiRequestCall;
import com.zalvono.sylib.syapi.webapi.vos.response.BasicResponseVo;
import com.zalvono.sylib.syapi.webapi.vos.response.PersonalNotificationSettingsVo;

public class ApiPersonalNotificationSetting extends ApiRequest {

    private static final String PARAM_KEY__PACKAGE = "package";
    private static final String PARAM_KEY__MOBILE_ENABLE = "mobile_enable";
    private static final String PARAM_KEY__DESKTOP_ENABLE = "desktop_enable";
    private static final String PARAM_KEY__EMAIL_ENABLE = "email_enable";
    private static final String PARAM_KEY__EMAIL_PROVIDER = "email_provider";
    private static final String PARAM_KEY__EMAIL_RECIPIENT = "email_recipient";

    private static final String METHOD_NAME_SET = "set";
    private static final String METHOD_NAME_GET = "get";

    private static final String API_NAME = "SYNO.Personal.Notification.Settings";

    private enum Method implements AbstractApiRequest.Method {
        SET(METHOD_NAME_SET),
        GET(METHOD_NAME_GET);

        private String value;

        private Method(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    public ApiPersonalNotificationSetting() {
        super(API_NAME);
    }

    public ApiRequestCall<PersonalNotificationSettingsVo> setAsGet(String packageName) {
        setApiMethod(Method.GET);
        putParam(PARAM_KEY__PACKAGE, packageName);

        return generateCall(PersonalNotificationSettingsVo.class);
    }

    /**
     * The set method sends every flag, not just the changed one, so the desktop and email values
     * sent are whatever the given settings hold, while the mobile value comes from mobile_enable.
     */
    public ApiRequestCall<BasicResponseVo> setAsSetMobileEnable(String packageName,
                                                                PersonalNotificationSettings settings,
                                                                boolean mobile_enable) {
        setApiMethod(Method.SET);
        putParam(PARAM_KEY__PACKAGE, packageName);

        // Mobile enabled is changed on the new object built from settings, not through a call on
        // the caller's settings.
        PersonalNotificationSettings dstSettings = new PersonalNotificationSettings(settings);
        dstSettings.setMobileEnabled(mobile_enable);

        addParams(dstSettings);

        return generateCall(BasicResponseVo.class);
    }

    /**
     * Email provider and recipient are sent only when email is enabled; with email off, only the
     * three flags are sent.
     */
    private void addParams(PersonalNotificationSettings settings) {
        putParam(PARAM_KEY__MOBILE_ENABLE, settings.isMobileEnabled());
        putParam(PARAM_KEY__DESKTOP_ENABLE, settings.isDesktopEnabled());
        putParam(PARAM_KEY__EMAIL_ENABLE, settings.isEmailEnabled());

        if (settings.isEmailEnabled()) {
            putParam(PARAM_KEY__EMAIL_PROVIDER, settings.getEmailProvider());
            putParam(PARAM_KEY__EMAIL_RECIPIENT, settings.getEmailRecipeint());
        }
    }
}
