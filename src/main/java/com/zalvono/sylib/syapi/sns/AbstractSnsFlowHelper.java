/*
 * Pairs a mobile device with a push notification service in three steps: a token is fetched
 * through a web API call, the device is registered at the token's site to obtain a target id, and
 * that id is paired through a second web API call. Subclasses supply the client, the token and
 * mobile pair requests, and the pair-status query. The client, target id and token are cached in
 * fields and filled lazily by the makeSure methods. The unpair flows clear the target id, the
 * token and the paired flag once their request returns.
 */
package com.zalvono.sylib.syapi.sns;

import android.text.TextUtils;
import android.util.Log;

import com.zalvono.sylib.syapi.sns.request.SnsRegisterRequest;
import com.zalvono.sylib.syapi.sns.request.SnsRequest;
import com.zalvono.sylib.syapi.sns.request.SnsRequestCall;
import com.zalvono.sylib.syapi.sns.response.SnsPairInfoResponseVo;
import com.zalvono.sylib.syapi.sns.response.SnsPairResponseVo;
import com.zalvono.sylib.syapi.sns.response.SnsResponseVo;
import com.zalvono.sylib.syapi.webapi.net.ApiRequestCall;
import com.zalvono.sylib.syapi.webapi.net.exceptions.NoApiException;
import com.zalvono.sylib.syapi.webapi.vos.response.BasicResponseVo;
import com.zalvono.sylib.syapi.webapi.vos.response.PersonalNotificationTokenGetResponseVo;

import java.io.IOException;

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
abstract class AbstractSnsFlowHelper {
    private static final String TAG = AbstractSnsFlowHelper.class.getSimpleName();

    private static final String PATH_REGISTER = "register.php";
    /**
     * Filled by makeSureSnsClient from generateSnsClient on first need; nearly every request path
     * goes through it.
     */
    private SnsClient mSnsClient;
    /**
     * Target id from the register response; null until it is obtained, and again after either
     * unpair flow.
     */
    private Long mTargetId;
    protected String mPackage;
    /**
     * Cached only by makeSureToken; requestSnsPairInfo and requestToGetTargetId fetch their own
     * tokens without storing them here.
     */
    private PersonalNotificationTokenGetResponseVo mToken;
    private boolean mIsSnsPaired = false;

    /**
     * Establish a new helper.
     *
     * @param strPackage The package name.
     */
    public AbstractSnsFlowHelper(String strPackage) {
        mPackage = strPackage;
    }

    /**
     * Fetches the token while none is cached or the cached one is unsuccessful.
     */
    private void makeSureToken() throws SnsException {
        // An unsuccessful token is stored and then rejected below, so the next call fetches a
        // fresh one.
        if (mToken == null || mToken.isSuccess() == false) {
            mToken = requestTokenGet();
        }

        if (mToken == null) {
            throw SnsException.generateInstance_NoToken();
        } else if (mToken.isSuccess() == false) {
            throw SnsException.generateInstance_NoToken();
        }
    }

    /**
     * Runs the whole token and register sequence only when no id is cached; a null from an
     * unsuccessful register response becomes a NoTargetId exception.
     */
    protected void makeSureTargetId() throws SnsException {
        if (mTargetId == null) {
            mTargetId = requestToGetTargetId();
        }

        if (mTargetId == null) {
            throw SnsException.generateInstance_NoTargetId();
        }
    }

    /**
     * When generateSnsClient returns null, nothing is cached, so each later call asks again and
     * throws again.
     */
    protected void makeSureSnsClient() throws SnsException {
        if (mSnsClient == null) {
            mSnsClient = generateSnsClient();
        }

        if (mSnsClient == null) {
            throw SnsException.generateInstance_NoSnsClient();
        }
    }


    /**
     * Request SNS pair information for client
     *
     * @throws SnsException
     */
    public void requestSnsPairInfo() throws SnsException {
        makeSureSnsClient();

        // Fetched directly instead of through makeSureToken, so the cached mToken is left as it
        // was.
        PersonalNotificationTokenGetResponseVo token = requestTokenGet();
        if (token.isSuccess() == false) {
            throw SnsException.generateInstance_ErrorInResult();
        }

        SnsRequestCall<SnsRegisterRequest, SnsPairInfoResponseVo> snsRequestCall = generatePairInfo(token);
        SnsPairInfoResponseVo vo = doSnsRequest(token.getSite(), snsRequestCall);
    }

    /**
     * Returns true whenever it returns at all, because both this method and requestToPair(long)
     * throw on an unsuccessful result.
     */
    private boolean internallyRequestPair() throws SnsException {
        makeSureTargetId();

        // mTargetId is non-null here, since makeSureTargetId throws otherwise; it is unboxed to
        // long.
        BasicResponseVo result = requestToPair(mTargetId);
        if (result.isSuccess() == false) {
            throw SnsException.generateInstance_ErrorInResult();
        }

        return (result.isSuccess());
    }

    /**
     * Uses the cached token, whose site is the address the unpair request is sent to.
     */
    private boolean internallyRequestUnPair() throws SnsException {
        makeSureToken();

        SnsRequestCall<SnsRegisterRequest, SnsResponseVo> snsRequestCall = generateUnPair(mToken);
        SnsResponseVo result = doSnsRequest(mToken.getSite(), snsRequestCall);
        if (result.isSuccess() == false) {
            throw SnsException.generateInstance_ErrorInResult();
        }

        return (result.isSuccess());
    }


    /**
     * Query whether this device is already paired.
     *
     * @return True if the device is paired. Otherwise, false.
     */
    public abstract boolean requestQueryPairStat() throws SnsException;

    /**
     * SnsException is logged and gives false; runtime exceptions still propagate.
     */
    private boolean internallyRequestUnPairAll() {
        // The response is not inspected, so any completed request counts as success; only an
        // SnsException leads to false.
        try {
            makeSureToken();
            // The unpair-all parameters carry no token, but the token's site is still needed to
            // build the request address.
            SnsRequestCall<SnsRegisterRequest, SnsResponseVo> snsRequestCall = generateUnPairAll();
            doSnsRequest(mToken.getSite(), snsRequestCall);
        } catch (SnsException ex) {
            Log.e(TAG, "internallyRequestUnPairAll() failed: ", ex);
            return false;
        }

        return true;
    }

    /**
     * This is a common flow to pair a device.
     *
     * @return True if the pairing has succeed. Otherwise, false.
     */
    public boolean requestToPair() throws SnsException {
        // When the subclass reports the device as already paired, no pair request is sent.
        mIsSnsPaired = requestQueryPairStat();

        if (mIsSnsPaired == false) {
            mIsSnsPaired = internallyRequestPair();
        }

        return mIsSnsPaired;
    }

    /**
     * This us a common flow to un-pair a device
     *
     * @return True if the un-pairing has succeed. Otherwise, false.
     */
    public boolean requestToUnPair() throws SnsException {
        // If this throws, the exception propagates and the cached fields below keep their values.
        boolean isSuccess = internallyRequestUnPair();
        mIsSnsPaired = false;
        mTargetId = null;
        mToken = null;

        return isSuccess;
    }

    /**
     * This us a common flow to un-pair all devices
     *
     * @return True if the un-pairing has succeed. Otherwise, false.
     */
    public boolean requestToUnPairAll() throws SnsException {
        // The cached state is always cleared.
        boolean isSuccess = internallyRequestUnPairAll();
        mIsSnsPaired = false;
        mTargetId = null;
        mToken = null;

        return isSuccess;
    }

    /**
     * Registers the device at the site of a freshly fetched token, using parameters chosen by
     * service provider, and takes the target id from the response. It returns null when the
     * response is unsuccessful.
     */
    private Long requestToGetTargetId() throws SnsException {
        makeSureSnsClient();

        PersonalNotificationTokenGetResponseVo token = requestTokenGet();
        if (token.isSuccess() == false) {
            throw SnsException.generateInstance_ErrorInResult();
        }

        SnsRequestCall<SnsRegisterRequest, SnsPairResponseVo> snsRequestCall = generatePair(token);
        SnsPairResponseVo result = doSnsRequest(token.getSite(), snsRequestCall);
        return (result.isSuccess()) ? Long.valueOf(result.getTargetId()) : null;
    }

    /**
     * Every call sends a new token request; callers decide whether to cache the result.
     */
    private PersonalNotificationTokenGetResponseVo requestTokenGet() throws SnsException {
        makeSureSnsClient();

        ApiRequestCall<PersonalNotificationTokenGetResponseVo> call = generateTokenGetRequest();
        return doWebApiRequest(call);
    }

    /**
     * Throws on an unsuccessful result, so callers receive only successful responses.
     */
    private BasicResponseVo requestToPair(long targetId) throws SnsException {

        makeSureSnsClient();

        ApiRequestCall<BasicResponseVo> requestCallForDsmPair = generateMobilePairRequest(targetId);
        BasicResponseVo result = doWebApiRequest(requestCallForDsmPair);
        if (result.isSuccess() == false)
            throw SnsException.generateInstance_ErrorInResult();

        return result;
    }

    protected abstract SnsClient generateSnsClient();

    /**
     * Generate pair instance after mTargetId got
     *
     * @return the mobile pair instance
     */
    protected SnsPairInstance generateSnsPairInstance() throws SnsException {
        // mTargetId is null here unless makeSureTargetId or a pairing flow has already run.
        return new SnsPairInstance(mPackage, mTargetId);
    }

    protected SnsDeviceInfo generateSnsPairClient() throws SnsException {
        makeSureSnsClient();

        return mSnsClient.generateSnsPairClient();
    }

    protected String getUUID() throws SnsException {
        makeSureSnsClient();

        return mSnsClient.getUUID();
    }

    public String getRegistrationId() throws SnsException {
        makeSureSnsClient();

        return mSnsClient.getRegistrationId();
    }

    /**
     * At source level the annotation restricts the returned int to the ServiceProvider constants.
     */
    @ServiceProvider
    private int getServiceProvider() throws SnsException {
        makeSureSnsClient();

        return mSnsClient.getServiceProvider();
    }

    /**
     * Wraps NoApiException and IOException in SnsException after logging them; other exceptions
     * propagate unchanged.
     */
    protected <ResultVo extends BasicResponseVo> ResultVo doWebApiRequest(ApiRequestCall<ResultVo> requestCall) throws SnsException {
        makeSureSnsClient();

        try {
            return mSnsClient.doWebApiRequest(requestCall);
        } catch (NoApiException | IOException e) {
            Log.e(TAG, "doWebApiRequest() failed: ", e);
            e.printStackTrace();

            throw SnsException.generateInstance_ErrorInDoWebApi(e);
        }
    }

    private <RequestParamsType extends SnsRequest, ResponseType extends SnsResponseVo> ResponseType doSnsRequest(String strSite, SnsRequestCall<RequestParamsType, ResponseType> snsRequestCall) throws SnsException {
        // A null or empty site is reported as a missing token, because the site always comes from
        // a token response.
        if (TextUtils.isEmpty(strSite)) {
            throw SnsException.generateInstance_NoToken();
        }

        makeSureSnsClient();

        // Exactly one slash separates the site from the path: a site of "s" or "s/" both become
        // "s/register.php".
        String strUrl = (strSite.endsWith("/")) ? strSite + PATH_REGISTER : strSite + "/" + PATH_REGISTER;
        return mSnsClient.doSnsRequest(strUrl, snsRequestCall);
    }

    private SnsRequestCall<SnsRegisterRequest, SnsPairInfoResponseVo> generatePairInfo(PersonalNotificationTokenGetResponseVo token) throws SnsException {

        // getUUID makes sure the client exists before it is queried.
        String uuid = getUUID();

        SnsRegisterRequest registerRequestParams = new SnsRegisterRequest();
        return registerRequestParams.setAsPairInfo(token, uuid);
    }

    private SnsRequestCall<SnsRegisterRequest, SnsPairResponseVo> generatePair(PersonalNotificationTokenGetResponseVo token) throws SnsException {

        String uuid = getUUID();

        SnsRegisterRequest registerRequestParams = new SnsRegisterRequest();
        // Device info comes from the client, which describes the model, app version and OS
        // release.
        SnsDeviceInfo snsDeviceInfo = generateSnsPairClient();

        SnsRequestCall<SnsRegisterRequest, SnsPairResponseVo> snsRequestCall;
        // Each branch passes the same arguments and differs only in the provider-specific setter.
        switch (getServiceProvider()) {
            case ServiceProvider.XIAOMI:
                // getRegistrationId is evaluated in every branch and repeats the client check.
                snsRequestCall = registerRequestParams.setAsPairXiaomi(token, mPackage, uuid, getRegistrationId(), snsDeviceInfo);
                break;
            case ServiceProvider.BAIDU:
                snsRequestCall = registerRequestParams.setAsPairBaidu(token, mPackage, uuid, getRegistrationId(), snsDeviceInfo);
                break;
            case ServiceProvider.XINGE:
                snsRequestCall = registerRequestParams.setAsPairXinge(token, mPackage, uuid, getRegistrationId(), snsDeviceInfo);
                break;
            case ServiceProvider.GCM:
            // Any unrecognised provider value falls back to the GCM parameters, so a request is
            // always built.
            default:
                snsRequestCall = registerRequestParams.setAsPairGCM(token, mPackage, uuid, getRegistrationId(), snsDeviceInfo);
                break;
        }
        return snsRequestCall;
    }

    private SnsRequestCall<SnsRegisterRequest, SnsResponseVo> generateUnPair(PersonalNotificationTokenGetResponseVo token) throws SnsException {

        String uuid = getUUID();

        SnsRegisterRequest registerRequestParams = new SnsRegisterRequest();
        // Unpairing sends the token, package and uuid, but no device info or registration id.
        return registerRequestParams.setAsUnPair(token, mPackage, uuid);
    }

    private SnsRequestCall<SnsRegisterRequest, SnsResponseVo> generateUnPairAll() throws SnsException {

        String uuid = getUUID();

        SnsRegisterRequest registerRequestParams = new SnsRegisterRequest();
        // Only the package and uuid are sent, so the request is not tied to a particular token.
        return registerRequestParams.setAsUnPairAll(mPackage, uuid);
    }

    /**
     * Implementations return the call whose response carries the site and the success flag used
     * throughout the flow.
     */
    protected abstract ApiRequestCall<PersonalNotificationTokenGetResponseVo> generateTokenGetRequest();

    /**
     * Generate call to pair a mobile device
     *
     * @param targetId the dsm device ID
     * @return the request call
     */
    protected abstract ApiRequestCall<BasicResponseVo> generateMobilePairRequest(long targetId) throws SnsException;
}
