/*
 * Base class for web API requests. It holds the API name, a method and a version computer, and
 * turns them plus the request parameters into the JSON object that describes one call as api,
 * method and version. Subclasses choose a method with setApiMethod and add parameters.
 * generateJsonObject then asks an ApiRetriever for the named Api so the VersionComputer can pick
 * the version to send. Known server error codes and internal network codes are paired with string
 * resources in a WebApiError.Builder, which is built once per concrete request class and cached in
 * a static map. A caller's tag object and a cancel flag travel with the request.
 */
package com.zalvono.sylib.syapi.webapi.request;

import android.content.Context;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.zalvono.sylib.syapi.request.AbstractRequest;
import com.zalvono.sylib.syapi.webapi.net.Api;
import com.zalvono.sylib.syapi.webapi.net.ApiRetriever;
import com.zalvono.sylib.syapi_common.R;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

abstract class AbstractApiRequest extends AbstractRequest {
    private static final String API = "api";
    private static final String METHOD = "method";
    private static final String VERSION = "version";

    private static final int WEBAPI_DEFAULT_API_VERSION = 1;

    /**
     * Internal codes start far above the server's 100 to 160 range, so the two never collide.
     * Network codes use the 29010000 block, so NO_NETWORK is 29010001 and RELAY_OTHERS is
     * 29010006.
     */
    protected static final int INTERNAL_ERR__BASE = 29000000;
    protected static final int INTERNAL_NETWORK_ERR__BASE = 29010000;
    public static final int INTERNAL_NETWORK_ERR__NO_NETWORK = INTERNAL_NETWORK_ERR__BASE + 1;
    public static final int INTERNAL_NETWORK_ERR__CONNECT_NOT_SET = INTERNAL_NETWORK_ERR__BASE + 2;
    public static final int INTERNAL_NETWORK_ERR__RELAY_TUNNEL_DISABLE = INTERNAL_NETWORK_ERR__BASE + 3;
    public static final int INTERNAL_NETWORK_ERR__QUICK_CONNECT_ID_NOT_FOUND = INTERNAL_NETWORK_ERR__BASE + 4;
    public static final int INTERNAL_NETWORK_ERR__QUICK_CONNECT_NO_SERVER_INFO = INTERNAL_NETWORK_ERR__BASE + 5;
    public static final int INTERNAL_NETWORK_ERR__RELAY_OTHERS = INTERNAL_NETWORK_ERR__BASE + 6;

    /**
     * These codes come back from the server. createBaseErrorBuilder pairs each of them with a
     * string resource, most of them with the generic system error.
     */
    protected static final int WEBAPI_ERR_UNKNOWN = 100;
    protected static final int WEBAPI_ERR_BAD_REQUEST = 101;
    protected static final int WEBAPI_ERR_NO_SUCH_API = 102;
    protected static final int WEBAPI_ERR_NO_SUCH_METHOD = 103;
    protected static final int WEBAPI_ERR_NOT_SUPPORTED_VERSION = 104;
    public static final int WEBAPI_ERR_NO_PERMISSION = 105;
    protected static final int WEBAPI_ERR_SESSION_TIMEOUT = 106;
    protected static final int WEBAPI_ERR_SESSION_INTERRUPT = 107;
    protected static final int WEBAPI_ERR_HANDLE_UPLOAD = 108;
    protected static final int WEBAPI_ERR_PROCESS_RELAY = 109;
    protected static final int WEBAPI_ERR_PROCESS_ENTRY = 110;
    protected static final int WEBAPI_ERR_PROCESS_LIB = 111;
    protected static final int WEBAPI_ERR_COMPOUND_STOP = 112;
    protected static final int WEBAPI_ERR_COMPOUND_REJECT = 113;
    protected static final int WEBAPI_ERR_NO_REQUIRED_PARAM = 114;
    protected static final int WEBAPI_ERR_NOT_ALLOW_UPLOAD = 115;
    protected static final int WEBAPI_ERR_NOT_ALLOW_DEMO = 116;
    protected static final int WEBAPI_ERR_INTERNAL_ERROR = 117;
    protected static final int WEBAPI_ERR_PROCESS_NAME_ERROR = 118;
    public static final int WEBAPI_ERR_SID_NOT_FOUND = 119;
    protected static final int WEBAPI_ERR_REQUEST_PARAMETER_INVALID = 120;
    protected static final int WEBAPI_ERR_NO_MATCH_LIB_ENTRY = 121;
    protected static final int WEBAPI_ERR_SHARING_SID_NOT_FOUND = 122;
    protected static final int WEBAPI_ERR_SHARING_ERROR_TOKEN = 123;
    protected static final int WEBAPI_ERR_SHARING_INVALID_ENTRY = 124;
    protected static final int WEBAPI_ERR_SHARING_TIMEOUT = 125;
    protected static final int WEBAPI_ERR_SHARING_NO_PERMISSION = 126;
    protected static final int WEBAPI_ERR_SHARING_NO_APP_PERMISSION = 127;

    protected static final int WEBAPI_ERR_IP_NOT_MATCHED = 150;
    public static final int WEBAPI_ERR_NO_APPPRIVILEGE = 160;

    /**
     * Holds one error builder per concrete request class. getErrorBuilder fills it on first use,
     * and nothing in this class removes entries.
     */
    private static Map<Class, WebApiError.Builder> sEroorBuilderMap = new HashMap<>();

    /**
     * Its toString() value is what goes into the method field of the JSON, so implementations such
     * as enums must override it to return the server-side method name.
     */
    public interface Method {
        @Override
        String toString();
    }

    protected String mApiName;
    protected VersionComputer mVersionComputer;
    /**
     * Not assigned in this class, so it stays null unless a subclass sets it.
     */
    protected String mDownloadFileName;

    /**
     * Has no default. setApiMethod must run before generateJsonObject or getMethod, because both
     * call toString() on it and would throw NullPointerException while it is null.
     */
    private Method mMethod;
    private boolean mIsCanceled = false;

    /**
     * The defaults are a SimpleVersionComputer built with version 1 and, through the
     * three-argument constructor, JSON-format parameters turned on.
     */
    protected AbstractApiRequest(String apiName) {
        this(apiName, new SimpleVersionComputer(WEBAPI_DEFAULT_API_VERSION));
    }

    protected AbstractApiRequest(String apiName, boolean isJsonFormatParam) {
        this(apiName, new SimpleVersionComputer(WEBAPI_DEFAULT_API_VERSION), isJsonFormatParam);
    }

    protected AbstractApiRequest(String apiName, VersionComputer versionComputer) {
        this(apiName, versionComputer, true);
    }

    /**
     * Every other constructor ends here. The flag, name and version computer are set before
     * generateRequestParams runs, so an override can read them. It still runs before the
     * subclass's own field initializers and constructor body, so it must not rely on those.
     */
    protected AbstractApiRequest(String apiName, VersionComputer versionComputer, boolean isJsonFormatParam) {
        super();

        setForJsonFormat(isJsonFormatParam);
        setApiName(apiName);
        setVersionComputer(versionComputer);
        generateRequestParams();
    }

    /**
     * Final, so every subclass starts from the same table. Each call starts from a new Builder, so
     * an override of createErrorBuilder can add codes without affecting the builders of other
     * classes.
     */
    protected final WebApiError.Builder createBaseErrorBuilder(Context context) {
        WebApiError.Builder builder = new WebApiError.Builder(context)
                .registerError(WEBAPI_ERR_UNKNOWN, R.string.error_system)
                .registerError(WEBAPI_ERR_BAD_REQUEST, R.string.error_connect_fail)
                .registerError(WEBAPI_ERR_NO_SUCH_API, R.string.error_system)
                .registerError(WEBAPI_ERR_NO_SUCH_METHOD, R.string.error_system)
                .registerError(WEBAPI_ERR_NOT_SUPPORTED_VERSION, R.string.error_system)
                .registerError(WEBAPI_ERR_NO_PERMISSION, R.string.error__login__no_privilege)
                .registerError(WEBAPI_ERR_SESSION_TIMEOUT, R.string.error_network_not_available)
                .registerError(WEBAPI_ERR_SESSION_INTERRUPT, R.string.error_system)
                .registerError(WEBAPI_ERR_HANDLE_UPLOAD, R.string.error_system)
                .registerError(WEBAPI_ERR_PROCESS_RELAY, R.string.error_system)
                .registerError(WEBAPI_ERR_PROCESS_ENTRY, R.string.error_system)
                .registerError(WEBAPI_ERR_PROCESS_LIB, R.string.error_system)
                .registerError(WEBAPI_ERR_COMPOUND_STOP, R.string.error_system)
                .registerError(WEBAPI_ERR_COMPOUND_REJECT, R.string.error_system)
                .registerError(WEBAPI_ERR_NO_REQUIRED_PARAM, R.string.error_invalid)
                .registerError(WEBAPI_ERR_NOT_ALLOW_UPLOAD, R.string.error_invalid)
                .registerError(WEBAPI_ERR_NOT_ALLOW_DEMO, R.string.error_system)
                .registerError(WEBAPI_ERR_INTERNAL_ERROR, R.string.error_system)
                .registerError(WEBAPI_ERR_PROCESS_NAME_ERROR, R.string.error_system)
                .registerError(WEBAPI_ERR_SID_NOT_FOUND, R.string.error__login__no_privilege)
                .registerError(WEBAPI_ERR_REQUEST_PARAMETER_INVALID, R.string.error_system)
                .registerError(WEBAPI_ERR_NO_MATCH_LIB_ENTRY, R.string.error_system)
                .registerError(WEBAPI_ERR_SHARING_SID_NOT_FOUND, R.string.error_system)
                .registerError(WEBAPI_ERR_SHARING_ERROR_TOKEN, R.string.error_system)
                .registerError(WEBAPI_ERR_SHARING_INVALID_ENTRY, R.string.error_system)
                .registerError(WEBAPI_ERR_SHARING_TIMEOUT, R.string.error_system)
                .registerError(WEBAPI_ERR_SHARING_NO_PERMISSION, R.string.error_system)
                .registerError(WEBAPI_ERR_SHARING_NO_APP_PERMISSION, R.string.error_system)
                .registerError(WEBAPI_ERR_IP_NOT_MATCHED, R.string.error_system)
                .registerError(WEBAPI_ERR_NO_APPPRIVILEGE, R.string.error__login__no_privilege)

                .registerError(INTERNAL_NETWORK_ERR__NO_NETWORK, R.string.no_network_connection)
                .registerError(INTERNAL_NETWORK_ERR__CONNECT_NOT_SET, R.string.error_system)
                .registerError(INTERNAL_NETWORK_ERR__RELAY_TUNNEL_DISABLE, R.string.error_tunnel_disabled)
                .registerError(INTERNAL_NETWORK_ERR__QUICK_CONNECT_ID_NOT_FOUND, R.string.error_quick_connect_not_enabled)
                .registerError(INTERNAL_NETWORK_ERR__QUICK_CONNECT_NO_SERVER_INFO, R.string.error_quick_connect_not_enabled)
        ;

        return builder;
    }

    /**
     * Hook for subclasses to register their own codes on top of the base table. getErrorBuilder
     * calls it only when no builder is cached yet for the concrete class.
     */
    protected WebApiError.Builder createErrorBuilder(Context context) {
        return createBaseErrorBuilder(context);
    }

    /**
     * Keyed by getClass(), so all ApiAuth instances share one builder while each other subclass
     * gets its own. The cached builder keeps the Context of the first call for that class, and
     * later contexts are ignored.
     */
    protected final WebApiError.Builder getErrorBuilder(Context context) {
        Class<? extends AbstractApiRequest> clz = getClass();
        if (!sEroorBuilderMap.containsKey(clz)) {
            sEroorBuilderMap.put(clz, createErrorBuilder(context));
        }
        return sEroorBuilderMap.get(clz);
    }

    /**
     * Uses the cached builder for this class and passes this request along with the code. For
     * example, an ApiAuth request asking for 404 gets the builder that also holds the auth codes.
     */
    public WebApiError getError(Context context, final int errorCode) {
        WebApiError.Builder builder = getErrorBuilder(context);
        return builder.build(this, errorCode);
    }

    /**
     * Called once from the constructor to set up initial parameters; see that constructor for what
     * state already exists at that point.
     */
    protected abstract void generateRequestParams();

    protected AbstractApiRequest setApiName(String apiName) {
        mApiName = apiName;
        return this;
    }

    protected AbstractApiRequest setApiMethod(Method method) {
        mMethod = method;
        return this;
    }

    protected AbstractApiRequest setVersionComputer(VersionComputer versionComputer) {
        mVersionComputer = versionComputer;
        return this;
    }

    /**
     * Caller-owned marker. It is only stored, and generateJsonObject does not include it.
     */
    public void tag(Object mTag) {
        this.mTag = mTag;
    }


    public Object getTag() {
        return mTag;
    }

    private Object mTag = null;

    /**
     * null stays null. Boolean, Character, Number and String become primitives, and an existing
     * JsonElement is reused as is. List and Map are converted recursively. Any other type gives
     * null, which the list and map converters then drop. A Map is cast to String keys unchecked,
     * so a non-String key throws ClassCastException when its entry is read.
     */
    private static JsonElement covertObjectToJsonElement(final Object value) {
        return value == null ? null :
                (value instanceof Boolean ? new JsonPrimitive((Boolean) value) :
                 (value instanceof Character ? new JsonPrimitive((Character) value) :
                  (value instanceof Number ? new JsonPrimitive((Number) value) :
                   (value instanceof String ? new JsonPrimitive((String) value) :
                    (value instanceof JsonElement ? (JsonElement) value :
                     (value instanceof List ? convertListToJsonArray( (List) value) :
                      (value instanceof Map ? convertMapToJsonObject( (Map<String, Object>) value ) :
                       null)))))));
    }

    private static JsonArray convertListToJsonArray(final List valueList) {

        // transform and filter are lazy views. Copying into an ArrayList runs the conversion once
        // per element and keeps only the non-null results.
        List<JsonElement> jsonValueList = new ArrayList<>(Collections2.filter(
                Collections2.transform(valueList, new Function<Object, JsonElement>() {
                    public JsonElement apply(final Object value) {
                        return covertObjectToJsonElement(value);
                    }
                }), new Predicate<JsonElement>() {
                    @Override
                    public boolean apply(final JsonElement element) {
                        return element != null;
                    }
                }));

        // This holds only when every element converted. With assertions off, the array is silently
        // shorter: [1, null, "a"] yields [1, "a"].
        assert(jsonValueList.size() == valueList.size());

        JsonArray jsonArray = new JsonArray();
        for (JsonElement value: jsonValueList) {
            jsonArray.add(value);
        }
        return jsonArray;
    }

    private static JsonObject convertMapToJsonObject(final Map<String, Object> valueMap) {

        List<Map.Entry<String, JsonElement>> entryList = new ArrayList<>(Collections2.filter(
                Collections2.transform(valueMap.entrySet(), new Function<Map.Entry<String, Object>, Map.Entry<String, JsonElement>>() {
                    public Map.Entry<String, JsonElement> apply(final Map.Entry<String, Object> entry) {
                        final String key = entry.getKey();
                        final Object value = entry.getValue();
                        final JsonElement jsonValue = covertObjectToJsonElement(value);

                        // An entry whose value converts to null is returned as null, so the filter
                        // below drops the key entirely instead of writing a JSON null.
                        return jsonValue == null ? null : (Map.Entry<String, JsonElement>) (new AbstractMap.SimpleEntry<>(key, jsonValue));
                    }
                }), new Predicate<Map.Entry<String, JsonElement>>() {
                    @Override
                    public boolean apply(Map.Entry<String, JsonElement> entry) {
                        return entry != null;
                    }
                }));

        // With assertions off, a map like {a=1, b=null} becomes {"a":1}.
        assert(entryList.size() == valueMap.size());

        JsonObject jsonObject = new JsonObject();
        for (Map.Entry<String, JsonElement> entry: entryList) {
            jsonObject.add(entry.getKey(), entry.getValue());
        }
        return jsonObject;
    }

    /**
     * Resolves the Api by name so the version computer can inspect it. It then writes api, method
     * and version, and copies every parameter afterwards. A parameter named api, method or version
     * would replace the value written before it, because JsonObject.add overwrites an existing
     * key.
     */
    protected JsonObject generateJsonObject(final ApiRetriever apiRetriever) {
        Api api = apiRetriever.retrive(mApiName);
        // Checked only when assertions are on; otherwise a null Api is handed to computeVersion.
        assert (api != null);

        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty(API, mApiName);
        jsonObject.addProperty(METHOD, mMethod.toString());
        jsonObject.addProperty(VERSION, mVersionComputer.computeVersion(api));

        for (Map.Entry<String, JsonElement> entry: getParamsCopy().entrySet()) {
            jsonObject.add(entry.getKey(), entry.getValue());
        }

        return jsonObject;
    }

    public String getDownloadFileName() {
        return mDownloadFileName;
    }

    public String getApiName() {
        return mApiName;
    }

    /**
     * Throws NullPointerException until setApiMethod has been called.
     */
    public String getMethod() {
        return mMethod.toString();
    }

    /**
     * Marks the request as canceled.
     */
    public void setCanceled() {
        // The flag is one-way: nothing in this class resets it.
        mIsCanceled = true;
    }

    public boolean isCanceled() {
        return mIsCanceled;
    }

}
