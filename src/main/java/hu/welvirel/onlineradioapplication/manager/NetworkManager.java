/*
 * App-wide helper bean around the injected context: resource lookup, a POST to the backend for
 * admin reports, the device's IPv4 address, and saving or reading a whole file. Each method
 * catches its own I/O failure and only logs it or returns an empty string, so callers never get
 * that exception.
 */
package hu.welvirel.onlineradioapplication.manager;

import android.content.Context;
import android.util.Log;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

import hu.welvirel.onlineradioapplication.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;

@EBean(scope = EBean.Scope.Singleton)
public class NetworkManager {

    @RootContext
    Context context;

    /** The app's string resource named by the key, with '-' as '_'; the key itself when there is none. */
    public String getLocalized(String key) {
        // Example: key "one-month" looks up the string named one_month; getIdentifier gives 0 when
        // no such resource exists, and the key comes back unchanged.
        int id = context.getResources().getIdentifier(key.replace('-', '_'), "string", context.getPackageName());
        return id == 0 ? key : context.getString(id);
    }

    /** Posts the text to the app's backend, which mails it to the admin. */
    @Background
    public void sendEmail(String text) {
        // @Background makes the call return at once and runs this body on a worker thread, so a
        // failure here never reaches the caller.
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(context.getString(R.string.backend_url)).openConnection();
            connection.setDoOutput(true);
            connection.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
            // Reading the status is what sends the request and waits for the reply; the status
            // value itself is not checked.
            connection.getResponseCode();
        } catch (IOException e) {
            Log.e("NetworkManager", "sendEmail failed", e);
        }
    }

    public void sendLogToAdmin(Throwable error, String text) {
        sendEmail(text + "\n" + Log.getStackTraceString(error));
    }

    public String getIpAddress() {
        try {
            // Returns the first non-loopback IPv4 address in interface enumeration order; IPv6
            // addresses are skipped, and finding none or a SocketException gives an empty string.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses()))
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address)
                        return address.getHostAddress();
        } catch (SocketException e) {
            Log.e("NetworkManager", "getIpAddress failed", e);
        }
        return "";
    }

    public void saveFile(InputStream inputStream, String path) {
        try {
            // Overwrites any existing file; Files.copy leaves the stream open, so the caller still
            // has to close it.
            Files.copy(inputStream, Paths.get(path), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            Log.e("NetworkManager", "saveFile failed: " + path, e);
        }
    }

    public String readFile(String path) {
        try {
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }
}
