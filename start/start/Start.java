package start;

import android.content.Context;

import com.google.gson.Gson;
import com.zalvono.moments.network.ConnectionManager;
import com.zalvono.sylib.syapi.webapi.data.ConnectData;
import com.zalvono.sylib.syapi.webapi.net.ConnectionData;
import com.zalvono.sylib.syapi.webapi.net.ConnectionDataStore;
import com.zalvono.sylib.syapi.webapi.net.LoginInfo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

/**
 * The start: runs the app in Robolectric, its host, and does the host's part.
 */
public class Start {

    /**
     * Stores a login in the app's connection store, as a login on the phone leaves it.
     */
    public static void storeLogin(Context context, String address, String account, String password) throws IOException {
        LoginInfo loginInfo = new LoginInfo();
        ConnectData connectData = new ConnectData(address, false, null);
        loginInfo.setConnection(connectData);
        loginInfo.setAccount(account);
        loginInfo.setPassword(password);
        ConnectionData data = new ConnectionData(connectData, loginInfo, new HashMap<>(), new HashMap<>());
        ConnectionDataStore store = new ConnectionDataStore(context, ConnectionManager.CONNECTION_FILE_NAME);
        Files.write(store.getConnectionFile().toPath(), new Gson().toJson(data).getBytes(StandardCharsets.UTF_8));
    }
}
