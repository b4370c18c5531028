package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.IInterface;
import android.os.Looper;

import com.google.gson.Gson;
import com.zalvono.moments.network.ConnectionManager;
import com.zalvono.sylib.syapi.webapi.data.ConnectData;
import com.zalvono.sylib.syapi.webapi.net.ConnectionData;
import com.zalvono.sylib.syapi.webapi.net.ConnectionDataStore;
import com.zalvono.sylib.syapi.webapi.net.LoginInfo;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's part that Robolectric leaves to its caller: the app's services are created when it
 * starts or binds them, get its start commands, and are destroyed when stopped; and a login is
 * stored as an earlier login on the phone would have left it.
 */
public class Host {
    private final Application mApp;
    private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<>();
    private int mStartId = 0;

    public Host(Application app) throws PackageManager.NameNotFoundException {
        mApp = app;
        ServiceInfo[] services = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        for (final ServiceInfo info : services) {
            ComponentName component = new ComponentName(app, info.name);
            // a bind creates the service, if need be, as BIND_AUTO_CREATE does
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(component),
                    component, new Binder() {
                        @Override
                        public IInterface queryLocalInterface(String descriptor) {
                            return service(info.name).get().onBind(new Intent()).queryLocalInterface(descriptor);
                        }
                    });
        }
    }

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

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> service(String className) {
        ServiceController<? extends Service> controller = mServices.get(className);
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(className));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // in the map before its onCreate, which may run a pending bind of it
            mServices.put(className, controller);
            controller.create();
        }
        return controller;
    }

    public Service getService(String className) {
        return mServices.containsKey(className) ? mServices.get(className).get() : null;
    }

    /**
     * Delivers what the app asked of its services since the last call.
     */
    public void serveServices() {
        ShadowApplication shadowApp = shadowOf(mApp);
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            service(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++mStartId);
        }
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            destroy(intent.getComponent().getClassName());
        }
        for (String className : mServices.keySet().toArray(new String[0])) {
            if (shadowOf(mServices.get(className).get()).isStoppedBySelf()) {
                destroy(className);
            }
        }
    }

    private void destroy(String className) {
        ServiceController<? extends Service> controller = mServices.remove(className);
        if (controller != null) {
            controller.destroy();
        }
    }

    /**
     * Runs the main looper for about the given time, while the app's threads work.
     */
    public void run(Duration duration) throws InterruptedException {
        for (long waited = 0; waited <= duration.toMillis(); waited += 100) {
            serveServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        serveServices();
    }

    public void destroyAll() {
        for (String className : mServices.keySet().toArray(new String[0])) {
            destroy(className);
        }
    }
}
