/*
 * Downloads a per-company properties file over HTTP and copies its host, port and HTTPS address
 * entries into the default shared preferences, along with the app version that did it.
 * updateIfNeeded calls update only when no current host is stored or the stored version differs
 * from versionCode. update passes the result of fetch to save; fetch posts a progress message on
 * the EventBus before reading the stream.
 */
package br.com.renrabex.taxifonecliente.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import br.com.renrabex.taxifonecliente.event.UserMessageEvent;
import br.com.renrabex.taxifonecliente.remote.util.LogUtil;
import br.com.renrabex.taxifonecliente.util.Preferences;

import com.github.kevinsawicki.http.HttpRequest;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Properties;

import org.greenrobot.eventbus.EventBus;

public class PropertiesUpdater {

  private static final String CONFIG_URL = "https://config.taxi-client.example/config/";

  private String companyCode;
  private String versionCode;
  private Context context;

  public PropertiesUpdater(String companyCode, String versionCode, Context context) {
    this.companyCode = companyCode;
    this.versionCode = versionCode;
    this.context = context;
  }

  public void updateIfNeeded() {
    String currentHost = Preferences.service.getHostsCurrentHost();
    String lastUpdateAppVersion = Preferences.service.getHostsLastUpdateAppVersion();

    // A new versionCode after an app upgrade forces one refetch even when a host is already
    // stored.
    if (currentHost == null || !versionCode.equals(lastUpdateAppVersion)) {
      update();
    }
  }

  public void update() {
    // When fetch throws, save is never reached and the stored preferences stay as they were.
    save(fetch());
  }

  public void save(Properties properties) {
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

    editor.putString("taxifoneService.hosts", properties.getProperty("hostsPref"));
    String port = properties.getProperty("portPrefClient");
    // The port is written only when present and non-empty, so an absent port keeps whatever port
    // was stored before.
    if (port != null && port.length() > 0) {
      editor.putString("taxifoneService.hosts.port", port);
    }

    editor.putString("taxifoneService.address", properties.getProperty("hostsPrefHTTPS"));

    editor.putString("taxifoneService.hosts.appVersion", versionCode);
    // commit() writes synchronously, so the new values are in place when save returns.
    editor.commit();
  }

  public Properties fetch() {
    EventBus.getDefault().post(new UserMessageEvent("Carregando properties..."));

    InputStream inputStream = getConfigStreamWith("CONFIG_USER", "CONFIG_PASSWORD");
    // A null stream means the server answered with a status other than 200.
    if (inputStream == null)
      throw new RuntimeException("erro ao ler properties");

    return readProperties(inputStream);
  }

  private Properties readProperties(InputStream inputStream) {
    Properties properties = new Properties();
    try {
      properties.load(inputStream);
      inputStream.close();
    } catch (Exception e) {
      throw new RuntimeException("erro ao ler properties", e);
    }
    return properties;
  }

  public InputStream getConfigStreamWith(String user, String password) {
    HttpRequest request;
    String url = CONFIG_URL + "company_" + companyCode + ".properties";

    Log.d(LogUtil.getTag(getClass()), "obtendo arquivo de configuração: " + url);

    request = HttpRequest.get(url);

    // Basic authentication is added only when both user and password are non-empty; otherwise the
    // request goes out without credentials.
    if (user != null && !user.isEmpty() && password != null && !password.isEmpty()) {
      request = request.basic(user, password);
    }

    // Only 200 counts as success; any other status, redirects included, returns null.
    if (request.code() == HttpURLConnection.HTTP_OK) {
      return request.buffer();
    }

    Log.d(LogUtil.getTag(getClass()), "erro ao obter arquivo de configuração");

    return null;
  }
}
