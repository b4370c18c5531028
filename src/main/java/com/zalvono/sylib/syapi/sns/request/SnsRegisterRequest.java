/*
 * Builds form requests that pair an Android device with the notification service, query an
 * existing pairing, or remove one or all pairings. Each setAs method sets the action, writes its
 * parameters into the request inherited from SnsRequest, and returns a typed call that parses the
 * reply into the matching response class. The constructor chooses the non-JSON parameter format.
 * Action and parameters build up on this instance, and no method here clears them, so one instance
 * should be set up by a single setAs call. The four pair variants differ only in their push-id key
 * and the "sdk" value.
 */
package com.zalvono.sylib.syapi.sns.request;

import com.zalvono.sylib.syapi.sns.SnsDeviceInfo;
import com.zalvono.sylib.syapi.sns.response.SnsPairInfoResponseVo;
import com.zalvono.sylib.syapi.sns.response.SnsPairResponseVo;
import com.zalvono.sylib.syapi.sns.response.SnsResponseVo;
import com.zalvono.sylib.syapi.webapi.vos.response.PersonalNotificationTokenGetResponseVo;

public class SnsRegisterRequest extends SnsRequest {

    /**
     * All four pair methods send ACTION_PAIR; the server tells them apart by the "sdk" parameter,
     * not by the action.
     */
    private static final String ACTION_PAIR = "android_pair";
    private static final String ACTION_PAIR_INFO = "android_pair_info";
    private static final String ACTION_UNPAIR = "android_unpair";
    private static final String ACTION_UNPAIR_ALL = "android_unpair_all";

    // params
    private static final String PARAM_KEY__EVENT_CATEGORY = "event_category";
    /**
     * Keys of the form fields; each pair variant sends its push id under exactly one of
     * device_token, registration_id or channel_id.
     */
    private static final String PARAM_KEY__REGISTER_TOKEN = "register_token";
    private static final String PARAM_KEY__OAUTH_ID = "oauth_id";
    private static final String PARAM_KEY__UUID = "uuid";
    private static final String PARAM_KEY__MODEL = "model";
    private static final String PARAM_KEY__NAME = "name";
    private static final String PARAM_KEY__APP_VERSION = "app_version";
    private static final String PARAM_KEY__ANDROID_VERSION = "android_version";
    private static final String PARAM_KEY__DEVICE_TOKEN = "device_token";
    private static final String PARAM_KEY__REGISTRATION_ID = "registration_id";
    private static final String PARAM_KEY__CHANNEL_ID = "channel_id";
    private static final String PARAM_KEY__SDK = "sdk";

    /**
     * Passes false to setForJsonFormat, unlike SnsRequest's no-argument constructor, which passes
     * true.
     */
    public SnsRegisterRequest() {
        super(false);
    }

    /**
     * Sends only the register token and uuid, with no OAuth id or event category; the reply's
     * categories tell which event categories this uuid is paired for. A null token throws
     * NullPointerException when getToken is called.
     */
    public SnsRequestCall<SnsRegisterRequest, SnsPairInfoResponseVo> setAsPairInfo(PersonalNotificationTokenGetResponseVo token, String uuid) {
        setAction(ACTION_PAIR_INFO);
        putParam(PARAM_KEY__REGISTER_TOKEN, token.getToken());
        putParam(PARAM_KEY__UUID, uuid);
        return generateCall(SnsPairInfoResponseVo.class);
    }

    /**
     * The token supplies both register_token and oauth_id, so token and snsDeviceInfo must be
     * non-null or a NullPointerException is thrown. The push id goes under registration_id, with
     * sdk "GCM".
     */
    public SnsRequestCall<SnsRegisterRequest, SnsPairResponseVo> setAsPairGCM(PersonalNotificationTokenGetResponseVo token, String eventCategory, String uuid, String registration_id, SnsDeviceInfo snsDeviceInfo) {
        setAction(ACTION_PAIR);
        putParam(PARAM_KEY__EVENT_CATEGORY, eventCategory);
        putParam(PARAM_KEY__REGISTER_TOKEN, token.getToken());
        putParam(PARAM_KEY__OAUTH_ID, token.getOAuthId());
        putParam(PARAM_KEY__UUID, uuid);

        // The device info is sent the same way by every pair variant; getOsVersion is sent under
        // the android_version key.
        putParam(PARAM_KEY__MODEL, snsDeviceInfo.getModel());
        putParam(PARAM_KEY__NAME, snsDeviceInfo.getName());
        putParam(PARAM_KEY__APP_VERSION, snsDeviceInfo.getAppVersion());
        putParam(PARAM_KEY__ANDROID_VERSION, snsDeviceInfo.getOsVersion());
        putParam(PARAM_KEY__REGISTRATION_ID, registration_id);
        putParam(PARAM_KEY__SDK, "GCM");
        return generateCall(SnsPairResponseVo.class);
    }

    /**
     * Same fields as setAsPairGCM, but the push id is sent as channel_id and sdk is "BAIDU".
     */
    public SnsRequestCall<SnsRegisterRequest, SnsPairResponseVo> setAsPairBaidu(PersonalNotificationTokenGetResponseVo token,
                                                                                 String eventCategory,
                                                                                 String uuid,
                                                                                 String channelID,
                                                                                 SnsDeviceInfo snsDeviceInfo) {
        setAction(ACTION_PAIR);
        putParam(PARAM_KEY__EVENT_CATEGORY, eventCategory);
        putParam(PARAM_KEY__REGISTER_TOKEN, token.getToken());
        putParam(PARAM_KEY__OAUTH_ID, token.getOAuthId());
        putParam(PARAM_KEY__UUID, uuid);

        putParam(PARAM_KEY__MODEL, snsDeviceInfo.getModel());
        putParam(PARAM_KEY__NAME, snsDeviceInfo.getName());
        putParam(PARAM_KEY__APP_VERSION, snsDeviceInfo.getAppVersion());
        putParam(PARAM_KEY__ANDROID_VERSION, snsDeviceInfo.getOsVersion());
        putParam(PARAM_KEY__CHANNEL_ID, channelID);
        putParam(PARAM_KEY__SDK, "BAIDU");
        return generateCall(SnsPairResponseVo.class);
    }

    /**
     * Same fields as setAsPairGCM, but the push id is sent as device_token and sdk is "XINGE".
     */
    public SnsRequestCall<SnsRegisterRequest, SnsPairResponseVo> setAsPairXinge(PersonalNotificationTokenGetResponseVo token,
                                                                                 String eventCategory,
                                                                                 String uuid,
                                                                                 String deviceToken,
                                                                                 SnsDeviceInfo snsDeviceInfo) {
        setAction(ACTION_PAIR);
        putParam(PARAM_KEY__EVENT_CATEGORY, eventCategory);
        putParam(PARAM_KEY__REGISTER_TOKEN, token.getToken());
        putParam(PARAM_KEY__OAUTH_ID, token.getOAuthId());
        putParam(PARAM_KEY__UUID, uuid);

        putParam(PARAM_KEY__MODEL, snsDeviceInfo.getModel());
        putParam(PARAM_KEY__NAME, snsDeviceInfo.getName());
        putParam(PARAM_KEY__APP_VERSION, snsDeviceInfo.getAppVersion());
        putParam(PARAM_KEY__ANDROID_VERSION, snsDeviceInfo.getOsVersion());
        putParam(PARAM_KEY__DEVICE_TOKEN, deviceToken);
        putParam(PARAM_KEY__SDK, "XINGE");
        return generateCall(SnsPairResponseVo.class);
    }

    /**
     * Uses the same registration_id key as setAsPairGCM; only the sdk value "XMPUSH" tells the two
     * apart.
     */
    public SnsRequestCall<SnsRegisterRequest, SnsPairResponseVo> setAsPairXiaomi(PersonalNotificationTokenGetResponseVo token,
                                                                                 String eventCategory,
                                                                                 String uuid,
                                                                                 String registration_id,
                                                                                 SnsDeviceInfo snsDeviceInfo) {
        setAction(ACTION_PAIR);
        putParam(PARAM_KEY__EVENT_CATEGORY, eventCategory);
        putParam(PARAM_KEY__REGISTER_TOKEN, token.getToken());
        putParam(PARAM_KEY__OAUTH_ID, token.getOAuthId());
        putParam(PARAM_KEY__UUID, uuid);

        putParam(PARAM_KEY__MODEL, snsDeviceInfo.getModel());
        putParam(PARAM_KEY__NAME, snsDeviceInfo.getName());
        putParam(PARAM_KEY__APP_VERSION, snsDeviceInfo.getAppVersion());
        putParam(PARAM_KEY__ANDROID_VERSION, snsDeviceInfo.getOsVersion());
        putParam(PARAM_KEY__REGISTRATION_ID, registration_id);
        putParam(PARAM_KEY__SDK, "XMPUSH");
        return generateCall(SnsPairResponseVo.class);
    }

    /**
     * Sends event category, register token and uuid but no OAuth id, and parses the reply only
     * into the base SnsResponseVo.
     */
    public SnsRequestCall<SnsRegisterRequest, SnsResponseVo> setAsUnPair(
            PersonalNotificationTokenGetResponseVo token, String eventCategory, String uuid) {
        setAction(ACTION_UNPAIR);
        putParam(PARAM_KEY__EVENT_CATEGORY, eventCategory);
        putParam(PARAM_KEY__REGISTER_TOKEN, token.getToken());
        putParam(PARAM_KEY__UUID, uuid);
        return generateCall(SnsResponseVo.class);
    }

    /**
     * Takes no token at all; event category and uuid alone pick which pairings are removed.
     */
    public SnsRequestCall<SnsRegisterRequest, SnsResponseVo> setAsUnPairAll(
            String eventCategory, String uuid) {
        setAction(ACTION_UNPAIR_ALL);
        putParam(PARAM_KEY__EVENT_CATEGORY, eventCategory);
        putParam(PARAM_KEY__UUID, uuid);
        return generateCall(SnsResponseVo.class);
    }
}
