package com.zalvono.sylib.syapi.sns;

import com.zalvono.sylib.syapi.webapi.data.PersonalNotificationSettings;
import com.zalvono.sylib.syapi.webapi.net.ApiRequestCall;
import com.zalvono.sylib.syapi.webapi.request.ApiPersonalNotificationMobile;
import com.zalvono.sylib.syapi.webapi.request.ApiPersonalNotificationSetting;
import com.zalvono.sylib.syapi.webapi.request.ApiPersonalNotificationToken;
import com.zalvono.sylib.syapi.webapi.vos.response.BasicResponseVo;
import com.zalvono.sylib.syapi.webapi.vos.response.PersonalNotificationMobileStatVo;
import com.zalvono.sylib.syapi.webapi.vos.response.PersonalNotificationSettingsVo;
import com.zalvono.sylib.syapi.webapi.vos.response.PersonalNotificationTokenGetResponseVo;

/**
 * The class provides an easy way to control the flow step-by-step to pair a mobile device to a NAS.<br/>
 * Here is an example to use this helper.
 * <pre>
 SnsFlowHelper snsHelper = new SnsFlowHelper(myPackageName) {
 @Override
 protected SnsClient generateSnsClient() {
 return mySnsClientImpl;
 }
 };

 boolean isSuccess = snsHelper.requestToPair();
 </pre>
 */
public abstract class SnsFlowHelper extends AbstractSnsFlowHelper {

    /**
     * Establish a new helper.
     *
     * @param strPackage The package name.
     */
    public SnsFlowHelper(String strPackage) {
        super(strPackage);
    }

    /**
     * Request to turn on or off personal notification for mobile.
     *
     * @param enable_mobile true to turn on. Otherwise, false.
     * @throws SnsException
     */
    public void requestToEnablePersonalNotificationForMobile(boolean enable_mobile) throws SnsException {
        // Read-modify-write: the current settings are fetched so that only the mobile flag changes
        // when they are written back.
        ApiRequestCall<PersonalNotificationSettingsVo> requestCallToGetSettings = new ApiPersonalNotificationSetting().setAsGet(mPackage);
        PersonalNotificationSettingsVo settingsVo = doWebApiRequest(requestCallToGetSettings);
        PersonalNotificationSettings settings = new PersonalNotificationSettings(settingsVo);
        settings.setMobileEnabled(enable_mobile);

        // The flag is both stored in settings and passed on its own, so the set request carries it
        // either way.
        ApiRequestCall<BasicResponseVo> requestCallToSetSettings = new ApiPersonalNotificationSetting().setAsSetMobileEnable(mPackage, settings, enable_mobile);
        doWebApiRequest(requestCallToSetSettings);
    }

    @Override
    public boolean requestQueryPairStat() throws SnsException {
        // Must run before generateSnsPairInstance, which reads the cached target ID. On the first
        // call this also registers the device with the SNS site.
        makeSureTargetId();

        ApiPersonalNotificationMobile request = new ApiPersonalNotificationMobile();
        SnsPairInstance snsPairInstance = generateSnsPairInstance();
        ApiRequestCall<PersonalNotificationMobileStatVo> call = request.setAsStat(snsPairInstance);

        PersonalNotificationMobileStatVo result = doWebApiRequest(call);
        // A failed web API call throws instead of returning false.
        return result.isPaired();
    }

    @Override
    protected ApiRequestCall<PersonalNotificationTokenGetResponseVo> generateTokenGetRequest() {
        ApiPersonalNotificationToken tokenGet = new ApiPersonalNotificationToken();
        return tokenGet.setAsGet();
    }

    @Override
    protected ApiRequestCall<BasicResponseVo> generateMobilePairRequest(long targetId) throws SnsException {
        makeSureSnsClient();

        ApiPersonalNotificationMobile request = new ApiPersonalNotificationMobile();
        // Built from the targetId argument instead of the cached mTargetId.
        SnsPairInstance snsPairInstance = new SnsPairInstance(mPackage, targetId);
        SnsDeviceInfo snsDeviceInfo = generateSnsPairClient();
        return request.setAsPair(snsPairInstance, snsDeviceInfo);
    }
}
