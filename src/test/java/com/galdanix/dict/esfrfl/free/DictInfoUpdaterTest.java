/*
 * Tests DictInfoUpdater through the app's launch path and through its fetch and parse methods,
 * with every https request answered by a local MockWebServer. setUp must run first to install a
 * certificate trusted for both hosts and route the JVM's https traffic through the server. Each
 * test fills answers before causing a request, then checks the four sizes and the ad settings held
 * in ConfigStore and shared preferences.
 */
package com.galdanix.dict.esfrfl.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The two remote hosts, www.primary-host.example and www.backup-host.example, are stood in for by
 * okhttp's MockWebServer as an https tunnel proxy: the JVM's https.proxyHost and https.proxyPort
 * point the app's requests at it, and it answers each host from answers.
 */
@RunWith(RobolectricTestRunner.class)
public class DictInfoUpdaterTest
{
   static final String PRIMARY = "www.primary-host.example", BACKUP = "www.backup-host.example";
   static final String HEAD = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>";
   MockWebServer server = new MockWebServer();
   Map<String, String> answers = new HashMap<>();
   MyApplication app;

   @Before
   public void setUp() throws Exception
   {
      // One certificate names both hosts, so TLS succeeds whichever host the app asks for inside
      // the tunnel.
      HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName(PRIMARY).addSubjectAlternativeName(BACKUP).build();
      HandshakeCertificates certs = new HandshakeCertificates.Builder().heldCertificate(cert).addTrustedCertificate(cert.certificate()).build();
      // Making the trusting factory the JVM-wide default lets the app's plain URL.openStream
      // accept the self-made certificate.
      HttpsURLConnection.setDefaultSSLSocketFactory(certs.sslSocketFactory());
      // The true flag makes the server a tunnel proxy: it expects a CONNECT first and then
      // switches to TLS.
      server.useHttps(certs.sslSocketFactory(), true);
      server.setDispatcher(new Dispatcher()
      {
         @Override
         public MockResponse dispatch(RecordedRequest request)
         {
            // The CONNECT that opens each tunnel gets peek's answer, which starts TLS once it
            // ends. Only the request sent inside the tunnel reaches the lookup below.
            if (request.getMethod().equals("CONNECT"))
               return peek();
            String body = answers.get(request.getHeader("Host"));
            // A host with no answer, or any other path, gets 404. Tests use this to make a host
            // fail.
            if (body == null || !request.getPath().equals("/dict/esfrfl-free/dictshortinfo.xml"))
               return new MockResponse().setResponseCode(404);
            return new MockResponse().setBody(body);
         }

         @Override
         public MockResponse peek()
         {
            return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
         }
      });
      server.start();
      // HttpURLConnection's default proxy handling reads these properties, which sends both hosts
      // through this one server.
      System.setProperty("https.proxyHost", server.getHostName());
      System.setProperty("https.proxyPort", "" + server.getPort());
      app = (MyApplication) RuntimeEnvironment.getApplication();
   }

   @After
   public void tearDown() throws Exception
   {
      server.shutdown();
   }

   /**
    * Arguments alternate name and value, so an odd count throws at pairs[i + 1]. For example,
    * xml("a", "1") gives HEAD + <string name="a">1</string></resources>.
    */
   static String xml(String... pairs)
   {
      String str = HEAD;
      for (int i = 0; i < pairs.length; i += 2)
         str += "<string name=\"" + pairs[i] + "\">" + pairs[i + 1] + "</string>";
      return str + "</resources>";
   }

   static String sizes(DictInfoUpdater updater)
   {
      return Arrays.asList(updater.dbVersion, updater.dictDbSize, updater.dictDbZipSize, updater.imagesSize).toString();
   }

   @Test
   public void launchTakesShortInfo() throws Exception
   {
      answers.put(PRIMARY, xml("dbversion", "3", "dictdbsize", "100", "dictdbzipsize", "40", "imagessize", "20",
            "mopubpriority", "1", "admobpriority", "2", "mopubweight", "3", "admobweight", "4", "mobfoxweight", "5",
            "mopubid320android", "m320", "mopubid728android", "m728", "admobidandroid", "adm", "mobfoxidandroid", "fox"));
      Robolectric.buildActivity(MainActivity.class).create();
      ((AsyncTask<?, ?, ?>) app.dictInfoUpdater.task).get();

      assertEquals("[3, 100, 40, 20]", sizes(app.dictInfoUpdater));
      // TreeMap sorts the keys so the string is stable. Short-info names become capitalised
      // setting keys, and the four sizes are not among the settings.
      assertEquals("{AdmobID=adm, AdmobPriority=2, AdmobWeight=4, MobFoxID=fox, MobFoxWeight=5, MopubID320=m320, MopubID728=m728, MopubPriority=1, MopubWeight=3}",
            new TreeMap<>(app.configStore.settings).toString());
   }

   @Test
   public void launchWithoutNetworkRunsNoTask()
   {
      answers.put(PRIMARY, xml("dbversion", "3"));
      // With no active network the checker returns false, so launch must create no task and send
      // no request.
      shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
      Robolectric.buildActivity(MainActivity.class).create();

      assertNull(app.dictInfoUpdater.task);
      assertEquals(0, server.getRequestCount());
   }

   @Test
   public void fetchFallsBackToBackupAndZeroesWhenBothFail()
   {
      DictInfoUpdater updater = app.dictInfoUpdater;
      // The primary body lacks its closing tag, so fetch must fall back to the backup host and
      // still return true.
      answers.put(PRIMARY, HEAD + "<string name=\"dbversion\">9</string>");
      answers.put(BACKUP, xml("dbversion", "4", "dictdbsize", "5", "dictdbzipsize", "6", "imagessize", "7", "mopubweight", "8"));
      assertTrue(updater.fetch());
      assertEquals("[4, 5, 6, 7]", sizes(updater));
      assertEquals(8, app.configStore.settings.get("MopubWeight"));

      answers.remove(PRIMARY);
      // The primary is gone (404) and the backup body lacks the XML declaration that HEAD begins
      // with, so both fail. fetch then returns false and zeroes the four sizes.
      answers.put(BACKUP, "<resources><string name=\"dbversion\">9</string></resources>");
      assertFalse(updater.fetch());
      assertEquals("[0, 0, 0, 0]", sizes(updater));
      // The ad setting saved by the earlier fetch survives the failure and stays in shared
      // preferences as an int.
      assertEquals(8, PreferenceManager.getDefaultSharedPreferences(app).getInt("MopubWeight", 0));
   }

   @Test
   public void parseKeepsOldValuesForBadNumbersMissingKeysAndAfterErrors()
   {
      DictInfoUpdater updater = app.dictInfoUpdater;
      updater.parse(xml("dbversion", "3", "dictdbsize", "9", "admobweight", "1", "mobfoxidandroid", "fox"));
      // The bad number x leaves dbversion at 3, and imagessize and admobweight take 8 and 2. The
      // broken </strin> tag stops parsing, so the later dictdbsize of 5 is never applied.
      updater.parse(HEAD + "<string name=\"dbversion\">x</string><string name=\"imagessize\">8</string>"
            + "<string name=\"admobweight\">2</string></strin><string name=\"dictdbsize\">5</string></resources>");

      // dictdbsize keeps 9 from the first parse, and dictdbzipsize was never set, so it stays 0.
      // MobFoxID keeps fox because the second body omits it.
      assertEquals("[3, 9, 0, 8]", sizes(updater));
      assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app).getInt("AdmobWeight", 0));
      assertEquals("fox", PreferenceManager.getDefaultSharedPreferences(app).getString("MobFoxID", ""));
   }
}
