/*
 * Finds the device's LAN address and Wi-Fi BSSID, and refreshes a stored public address in the
 * background. getLocalIpAddress first picks an interface-name fragment, either from the first
 * tethered interface or from the connected network type. It then walks the interfaces that are up
 * and not loopback, looking for a site-local IPv4 address on an interface whose display name
 * contains that fragment. fetchPublicIpIfEnabled starts PublicIpTask only when AppPrefs reports a
 * check is due; the task tries each service URL in turn off the main thread and stores the result,
 * or a failure marker, together with the check time.
 */
package com.renlano.LANmote;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Calendar;
import java.util.Enumeration;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class LocalIpProvider {

    public static String getLocalIpAddress(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        String identifier = null;
        // Start with tethered interfaces
        String[] interfaces = LocalIpProvider.getTetheredInterfaces(conMgr);

        // getTetheredInterfaces returns null both for none and on failure, so a non-null array
        // always has at least one entry.
        if (interfaces != null) {
            // Check for tethered interfaces first
            identifier = interfaces[0];
        } else {
            boolean isWifiOnline = false;
            boolean isEthernetOnline = false;
            boolean isBluetoothOnline = false;

            // If several entries share a type, the last one seen decides that type's flag.
            for (NetworkInfo network : conMgr.getAllNetworkInfo()) {

                if (network.getType() == ConnectivityManager.TYPE_WIFI) {
                    isWifiOnline = network.isConnected() && network.isAvailable();
                } else if (network.getType() == ConnectivityManager.TYPE_ETHERNET) {
                    isEthernetOnline = network.isConnected() && network.isAvailable();
                } else if (network.getType() == ConnectivityManager.TYPE_BLUETOOTH) {
                    isBluetoothOnline = network.isConnected() && network.isAvailable();
                }
            }

            // With several networks up, Wi-Fi wins, then Bluetooth, then Ethernet; with none,
            // identifier stays null and only the 192. fallback can be returned.
            if (isWifiOnline) {
                identifier = "wlan";
            } else if (isBluetoothOnline) {
                identifier = "bnep";
            } else if (isEthernetOnline) {
                identifier = "eth";
            }

        }

        String ip = null;
        try {

            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                if (!intf.isUp() || intf.isLoopback())
                    continue;

                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();

                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address && inetAddress.isSiteLocalAddress()) {
                        // Remember a 192.x address as fallback
                        if (inetAddress.getHostAddress().startsWith("192.")) {
                            // Later 192. addresses overwrite earlier ones, so the last one seen is
                            // the fallback.
                            ip = inetAddress.getHostAddress();
                        }

                        // The first qualifying address on a matching interface ends the search,
                        // e.g. identifier wlan matches an interface shown as wlan0.
                        if (identifier != null && intf.getDisplayName() != null && intf.getDisplayName().contains(identifier)) {
                            return inetAddress.getHostAddress();
                        }

                    }
                }
            }

        } catch (Exception e) {
            // Fall back to the address found so far
        }

        // null when nothing matched and no 192. address was seen, including when enumeration
        // failed before one was found.
        return ip;
    }

    public static String[] getTetheredInterfaces(ConnectivityManager conMgr) {
        try {

            // Reached by reflection; any lookup or invocation error, and a null array through the
            // length check, yields null.
            Method m = conMgr.getClass().getDeclaredMethod("getTetheredIfaces");

            String[] result = ((String[]) m.invoke(conMgr));

            if (result.length == 0)
                return null;
            return result;

        } catch (Exception e) {
            return null;
        }
    }

    public static String getWifiBssid(Context context) {
        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        String bssid = wifiInfo.getBSSID();
        if (bssid != null) {
            return bssid;
        }

        // Returns this fixed text instead of null, so callers can display the result directly.
        return "Not connected to WiFi";
    }

    public static void fetchPublicIpIfEnabled(Context context) {
        if (AppPrefs.isCheckDue(context)) {
            new PublicIpTask(context).execute();
        }
    }

    private static class PublicIpTask extends AsyncTask<Void, String, String> {

        /**
         * Tried in this order; the body of the first HTTP 200 response is the result.
         */
        static String[] SERVICE_URLS = {
                "http://bot.whatismyipaddress.com",
                "http://myip.dnsdynamic.org/",
                "http://api.ipify.org",
                "http://www.telize.com/ip"
        };

        Context context;

        public PublicIpTask(Context context) {
            this.context = context;
        }

        /**
         * Each attempt uses a fresh client; a non-200 status or any exception moves on to the next
         * URL, and null means every URL failed.
         */
        protected String fetchIp(Void... params) {
            for (int i = 0; i < SERVICE_URLS.length; i++) {
                try {
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpResponse response = httpClient.execute(new HttpGet(SERVICE_URLS[i]));
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
                        return EntityUtils.toString(response.getEntity());
                } catch (Exception e) {
                    //Ignore
                }
            }
            return null;
        }

        protected void handleIpResult(String result) {
            super.onPostExecute(result);
            AppPrefs.setLastCheckTime(context, Calendar.getInstance().getTime());
            if (result == null) {
                AppPrefs.setLastIpAndHost(context, "FAIL - Last: " + AppPrefs.getLastIpAndHost(context));
                return;
            }
            AppPrefs.setLastIpAndHost(context, result);
        }

        @Override
        protected String doInBackground(Void[] params) {
            return fetchIp(params);
        }

        @Override
        protected void onPostExecute(String result) {
            handleIpResult(result);
        }
    }

}
