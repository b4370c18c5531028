/*
 * Checks how ApiRequestInterpreter turns requests into HTTP bodies: form encoding with api,
 * version and method first, multipart once a parameter is a File, and an encrypted login whose
 * credentials are sealed with RSA and AES. Each test builds an ApiManager through apiManager() so
 * the version range served for SYNO.API.Auth can be controlled. Each test reads the generated body
 * back as text with body(). The login test decrypts the sealed field with the private key of a
 * freshly generated pair to check what was inside.
 */
package com.zalvono.sylib.syapi.webapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.okhttp.RequestBody;
import com.zalvono.sylib.syapi.webapi.data.EncryptionCipherData;
import com.zalvono.sylib.syapi.webapi.data.LoginData;
import com.zalvono.sylib.syapi.webapi.misc.SystemFacade;
import com.zalvono.sylib.syapi.webapi.net.Api;
import com.zalvono.sylib.syapi.webapi.net.ApiManager;
import com.zalvono.sylib.syapi.webapi.net.ApiRequestCall;
import com.zalvono.sylib.syapi.webapi.request.ApiAuth;
import com.zalvono.sylib.syapi.webapi.request.ApiInfo;
import com.zalvono.sylib.syapi.webapi.request.ApiRequest;
import com.zalvono.sylib.syapi.webapi.request.ApiRequestInterpreter;
import com.zalvono.sylib.syapi.webapi.vos.response.EncryptionGetInfoResponseVo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class ApiRequestTest {

    /**
     * Starts from the reset default API table and copies it into a mutable map. It then overrides
     * SYNO.API.Auth to serve versions 1 to authMaxVersion and adds a test upload API on entry.cgi
     * so UploadRequest can be resolved.
     */
    private static ApiManager apiManager(int authMaxVersion) {
        ApiManager apiManager = new ApiManager();
        apiManager.resetKnownAPIs();
        Map<String, Api> apis = new HashMap<>(apiManager.getKnownAPIs());
        apis.put("SYNO.API.Auth", new Api(1, authMaxVersion, "auth.cgi"));
        apis.put("SYNO.Test.Upload", new Api(1, 2, "entry.cgi"));
        apiManager.setKnownAPIs(apis);
        return apiManager;
    }

    /**
     * Writes the generated body into an okio Buffer and decodes it as UTF-8, which works for both
     * form and multipart bodies.
     */
    private static String body(ApiRequest request, ApiManager apiManager) throws IOException {
        RequestBody requestBody = new ApiRequestInterpreter(apiManager).generateRequestBody(request);
        Buffer buffer = new Buffer();
        requestBody.writeTo(buffer);
        return buffer.readUtf8();
    }

    /** A request with a file, as an upload is. */
    static class UploadRequest extends ApiRequest {
        /**
         * The method name sent is whatever the anonymous Method's toString returns. dest is put
         * before the file, which lets the test show that the file part is moved ahead of it.
         */
        UploadRequest(File file) {
            super("SYNO.Test.Upload");
            setApiMethod(new Method() {
                @Override
                public String toString() {
                    return "upload";
                }
            });
            putParam("dest", "Trip");
            // The key is the file's own name, yet the test expects a part named file, with the
            // file name carried only as filename.
            putParam(file.getName(), file);
        }
    }

    @Test
    public void formBodiesSendApiVersionMethodThenParamsAndJsonFormatQuotesStrings() throws IOException {
        ApiAuth logout = new ApiAuth();
        logout.setAsLogout("Moments");
        // Logout stays at version 1 even though Auth serves up to 6, and the session name travels
        // as an ordinary param.
        assertEquals("api=SYNO.API.Auth&version=1&method=logout&session=Moments", body(logout, apiManager(6)));

        ApiInfo info = new ApiInfo();
        info.setAsQuerySelf();
        // The query value is JSON, so the API name arrives quoted; %22 is the encoded double
        // quote.
        assertEquals("api=SYNO.API.Info&version=1&method=query&query=%22SYNO.API.Info%22", body(info, apiManager(6)));
    }

    @Test
    public void aFileMakesTheBodyMultipart() throws IOException {
        File file = File.createTempFile("photo", ".jpg");
        Files.write(file.toPath(), "JPEGDATA".getBytes(StandardCharsets.UTF_8));
        String body = body(new UploadRequest(file), apiManager(6));

        assertTrue(body, body.contains("name=\"file\"; filename=\"" + file.getName() + "\""));
        assertTrue(body.contains("JPEGDATA"));
        // Parts come as method, then file, then dest, although dest was put before the file.
        assertTrue(body.indexOf("name=\"method\"") < body.indexOf("name=\"file\""));
        assertTrue(body.indexOf("name=\"file\"") < body.indexOf("name=\"dest\""));
    }

    @Test
    public void loginTakesTheHighestServedVersionAndOnlyThePrivateKeyOpensItsFields() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        // cipherkey and ciphertoken name the params that carry the sealed data and the time token.
        // The public key is the generated one, Base64-encoded without line breaks.
        String info = "{\"cipherkey\":\"__ct\",\"ciphertoken\":\"__tok\",\"server_time\":1000,\"public_key\":\""
                + Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP) + "\"}";
        EncryptionGetInfoResponseVo.CipherDataVo cipherDataVo =
                new Gson().fromJson(info, EncryptionGetInfoResponseVo.CipherDataVo.class);
        // received at local time 990: the server runs 10 s ahead
        EncryptionCipherData cipherData = new EncryptionCipherData(cipherDataVo, 990);

        ApiAuth login = new ApiAuth();
        // The fixed facade pins the device model and the clock: 2000 * 1000 ms is 2000 s of local
        // time.
        login.setSystemFacade(new SystemFacade() {
            @Override
            public String model() {
                return "Pixel";
            }

            @Override
            public long currentTimeMillis() {
                return 2000 * 1000L;
            }
        });
        ApiRequestCall<?> call = login.setAsLogin("Moments", cipherData, new LoginData("alice", "s3cret"));
        assertTrue(call.isTypeNormal());

        // With Auth served up to 5, login takes version 5, sends client_time in seconds, and puts
        // the credentials only inside the __ct field.
        String body = body(login, apiManager(5));
        assertTrue(body, body.startsWith("api=SYNO.API.Auth&version=5&method=login&client_time=2000&session=Moments&__ct="));
        assertTrue(!body.contains("alice") && !body.contains("s3cret"));

        // __ct is the last param, so everything after it is its URL-encoded JSON value, which has
        // an rsa member and an aes member.
        String value = URLDecoder.decode(body.substring(body.indexOf("__ct=") + 5), "UTF-8");
        JsonObject sealed = JsonParser.parseString(value).getAsJsonObject();
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
        // The rsa member is the AES key sealed with the public key, so only the private key
        // recovers it.
        byte[] key = rsa.doFinal(Base64.decode(sealed.get("rsa").getAsString(), Base64.DEFAULT));
        byte[] ivAndData = Base64.decode(sealed.get("aes").getAsString(), Base64.DEFAULT);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The first 16 bytes of the aes member are the CBC IV; the remainder is the ciphertext.
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(ivAndData, 0, 16));
        String fields = new String(aes.doFinal(ivAndData, 16, ivAndData.length - 16), StandardCharsets.UTF_8);
        // __tok is local time plus the server's lead: 2000 + (1000 - 990) = 2010. The device name
        // is the model joined to a suffix, with + standing for spaces as form encoding writes
        // them.
        assertEquals("account=alice&passwd=s3cret&device_name=Pixel+-+MailPlus&__tok=2010", fields);

        // With Auth served only up to 3, login drops to version 1. The 40 characters compared are
        // exactly the api, version and method prefix.
        assertEquals("api=SYNO.API.Auth&version=1&method=login", body(new ApiAuth() {{
            setAsLogin("Moments", cipherData, new LoginData("a", "b"));
        }}, apiManager(3)).substring(0, 40));
    }
}
