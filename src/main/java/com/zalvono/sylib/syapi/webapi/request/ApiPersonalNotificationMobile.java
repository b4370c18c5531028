/*
 * Builds typed calls for the SYNO.Personal.Notification.Mobile web API. Each setAs method selects
 * one of the five API methods and adds the target's package name and target id. Pair and update
 * also add the device's name, app version and OS version, then every setAs method returns a call
 * from generateCall. The method and parameters are set on this request object, and the returned
 * call keeps a reference to it. The stat call decodes into PersonalNotificationMobileStatVo, and
 * the other four decode into BasicResponseVo.
 */
package com.zalvono.sylib.syapi.webapi.request;

import com.zalvono.sylib.syapi.sns.SnsDeviceInfo;
import com.zalvono.sylib.syapi.sns.SnsPairInstance;
import com.zalvono.sylib.syapi.webapi.net.ApiRequestCall;
import com.zalvono.sylib.syapi.webapi.vos.response.BasicResponseVo;
import com.zalvono.sylib.syapi.webapi.vos.response.PersonalNotificationMobileStatVo;

public class ApiPersonalNotificationMobile extends ApiRequest {

    private static final String PARAM_KEY__PACKAGE = "package";
    private static final String PARAM_KEY__TARGET_ID = "target_id";
    private static final String PARAM_KEY__NAME = "name";
    private static final String PARAM_KEY__APP_VERSION = "app_version";
    private static final String PARAM_KEY__OS_VERSION = "os_version";

    private static final String METHOD_NAME_PAIR = "pair";
    private static final String METHOD_NAME_STAT = "stat";
    private static final String METHOD_NAME_UPDATE = "update";
    private static final String METHOD_NAME_PULL = "pull";
    private static final String METHOD_NAME_UNPAIR = "unpair";

    private static final String API_NAME = "SYNO.Personal.Notification.Mobile";

    /**
     * Each constant's toString gives its wire name rather than the constant name, so PAIR prints
     * as "pair" and UNPAIR as "unpair".
     */
    private enum Method implements AbstractApiRequest.Method {
        PAIR(METHOD_NAME_PAIR),
        PULL(METHOD_NAME_PULL),
        STAT(METHOD_NAME_STAT),
        UPDATE(METHOD_NAME_UPDATE),
        UNPAIR(METHOD_NAME_UNPAIR);

        private String value;

        private Method(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    public ApiPersonalNotificationMobile() {
        super(API_NAME);
    }

    /**
     * Pair and update send the same five parameters; only the API method differs.
     */
    public ApiRequestCall<BasicResponseVo> setAsPair(SnsPairInstance instance,
                                                     SnsDeviceInfo client) {
        setApiMethod(Method.PAIR);
        addParamsForPairInstance(instance);
        addParamsForPairClient(client);

        return generateCall(BasicResponseVo.class);
    }

    /**
     * Stat is the only operation here whose response is parsed as PersonalNotificationMobileStatVo
     * rather than BasicResponseVo.
     */
    public ApiRequestCall<PersonalNotificationMobileStatVo> setAsStat(SnsPairInstance instance) {
        setApiMethod(Method.STAT);
        addParamsForPairInstance(instance);

        return generateCall(PersonalNotificationMobileStatVo.class);
    }

    public ApiRequestCall<BasicResponseVo> setAsUpdate(SnsPairInstance instance,
                                                       SnsDeviceInfo client) {
        setApiMethod(Method.UPDATE);
        addParamsForPairInstance(instance);
        addParamsForPairClient(client);

        return generateCall(BasicResponseVo.class);
    }

    public ApiRequestCall<BasicResponseVo> setAsPull(SnsPairInstance instance) {
        setApiMethod(Method.PULL);
        addParamsForPairInstance(instance);

        return generateCall(BasicResponseVo.class);
    }

    public ApiRequestCall<BasicResponseVo> setAsUnPair(SnsPairInstance instance) {
        setApiMethod(Method.UNPAIR);
        addParamsForPairInstance(instance);

        return generateCall(BasicResponseVo.class);
    }

    /**
     * Adds the package and target id used by all five operations; a null instance throws
     * NullPointerException on the first getter.
     */
    private void addParamsForPairInstance(SnsPairInstance instance) {
        putParam(PARAM_KEY__PACKAGE, instance.getPackageName());
        putParam(PARAM_KEY__TARGET_ID, instance.getTargetId());
    }

    /**
     * Adds the device fields that only pair and update send; a null client throws
     * NullPointerException here.
     */
    private void addParamsForPairClient(SnsDeviceInfo client) {
        putParam(PARAM_KEY__NAME, client.getName());
        putParam(PARAM_KEY__APP_VERSION, client.getAppVersion());
        putParam(PARAM_KEY__OS_VERSION, client.getOsVersion());
    }
}
