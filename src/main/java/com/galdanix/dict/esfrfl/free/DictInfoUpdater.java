/*
 * Downloads a short dictionary info XML file, keeps four size and version numbers in fields, and
 * writes several advertising settings to the default shared preferences. start checks connectivity
 * and runs ShortInfoTask, whose background step calls fetch. fetch tries a primary host and then a
 * backup host. It hands a complete-looking response to parse and then asks the app's config store
 * to refresh. The numeric fields stay zero until a fetch succeeds, and are reset to zero when it
 * fails.
 */
package com.galdanix.dict.esfrfl.free;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class DictInfoUpdater
{
   /**
    * Source of string resources, preferences context and the config store.
    */
   MyApplication app;
   MainActivity activity;
   /**
    * Filled by parse from the "dbversion" entry; set back to 0 when fetch fails.
    */
   Integer dbVersion = 0;
   Integer dictDbSize = 0;
   Integer dictDbZipSize = 0;
   Integer imagesSize = 0;
   /**
    * Holds the most recent task; an AsyncTask can only be executed once, so start makes a new one
    * each time.
    */
   ShortInfoTask task;

   public DictInfoUpdater(MyApplication app)
   {
      this.app = app;
   }

   /**
    * Without a connection nothing runs, and the numeric fields keep their current values.
    */
   public void start(MainActivity activity)
   {
      this.activity = activity;

      if (activity.connectionChecker.isConnected(app)) {
         task = new ShortInfoTask();
         task.execute();
      }
   }

   /**
    * Returns true once a response passes the checks and parse returns; parse catches its own
    * errors, so a malformed body that still contains both markers counts as success.
    */
   public Boolean fetch()
   {
      String str = TextFetcher.downloadText("https://www.primary-host.example/" + app.getString(R.string.appfolder) + "/" + app.getString(R.string.appid) + "/dictshortinfo.xml");

      // falls back to the second host when the first answer is not a complete resources file
      if (str.equals("") || !str.contains("<?xml version=\"1.0\" encoding=\"utf-8\"?>") || !str.contains("</resources>"))
         str = TextFetcher.downloadText("https://www.backup-host.example/" + app.getString(R.string.appfolder) + "/" + app.getString(R.string.appid) + "/dictshortinfo.xml");

      // A response counts as usable only if it is non-empty, has the exact UTF-8 XML declaration
      // and contains a closing resources tag.
      if (!str.equals("") && str.contains("<?xml version=\"1.0\" encoding=\"utf-8\"?>") && str.contains("</resources>")) {
         try {
            parse(str);
            ConfigStore configStore = app.configStore;
            if (configStore != null)
               configStore.refresh();
            return true;
         }
         catch (Exception e) {}
      }

      // Failure clears all four numbers, so callers see zeros rather than values from an earlier
      // fetch.
      dbVersion = 0;
      dictDbSize = 0;
      dictDbZipSize = 0;
      imagesSize = 0;

      return false;
   }

   /**
    * Walks the pull-parser events and tracks the current string element's name attribute. Text
    * inside it goes to a slot chosen by that name. For example, <string
    * name="dbversion">42</string> sets tmpDbVersion to "42", and dbVersion then becomes 42.
    */
   public void parse(String str)
   {
      String tag = "", attrName = "", attrValue = "";
      Boolean inResources = false, inString = false;
      String tmpDbVersion = "", tmpDictDbSize = "", tmpDictDbZipSize = "", tmpImagesSize = "";
      String tmpMopubPriority = "", tmpAdmobPriority = "", tmpMopubWeight = "", tmpAdmobWeight = "", tmpMobFoxWeight = "";
      String tmpMopubID320 = "", tmpMopubID728 = "", tmpAdmobID = "", tmpMobfoxID = "";
      XmlPullParser xpp = null;
      int eventType = XmlPullParser.END_DOCUMENT;

      try {
         XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
         factory.setNamespaceAware(true);
         xpp = factory.newPullParser();
         xpp.setInput(new StringReader(str));
         // If parser setup throws, eventType stays END_DOCUMENT, so the loop is skipped and
         // nothing is stored.
         eventType = xpp.getEventType();
      }
      catch (Exception e) {}

      // values read before a parse error are still stored
      while (eventType != XmlPullParser.END_DOCUMENT) {
         try {
            switch (eventType) {
               case XmlPullParser.START_TAG:
                  // Tag names are lower-cased, but attribute names and the name values are matched
                  // case-sensitively.
                  tag = xpp.getName().toLowerCase();
                  if (tag.equals("resources")) inResources = true;
                  if (inResources) {
                     if (tag.equals("string")) inString = true;
                  }
                  // Only a "name" attribute changes attrValue; other attributes are scanned and
                  // ignored.
                  for (int i = 0; i < xpp.getAttributeCount(); i++) {
                     attrName = xpp.getAttributeName(i);
                     if (attrName.equals("name")) attrValue = xpp.getAttributeValue(i);
                  }
                  break;
               case XmlPullParser.END_TAG:
                  tag = xpp.getName().toLowerCase();
                  if (inResources) {
                     if (tag.equals("resources")) inResources = false;
                     if (tag.equals("string")) inString = false;
                  }
                  // Clearing the name at each closing tag stops text after the element from being
                  // assigned to it.
                  attrValue = "";
                  break;
               case XmlPullParser.TEXT:
                  String text = xpp.getText();
                  if (inString) {
                     if (attrValue.equals("dbversion")) tmpDbVersion = text;
                     if (attrValue.equals("dictdbsize")) tmpDictDbSize = text;
                     if (attrValue.equals("dictdbzipsize")) tmpDictDbZipSize = text;
                     if (attrValue.equals("imagessize")) tmpImagesSize = text;
                     if (attrValue.equals("mopubpriority")) tmpMopubPriority = text;
                     if (attrValue.equals("admobpriority")) tmpAdmobPriority = text;
                     if (attrValue.equals("mopubweight")) tmpMopubWeight = text;
                     if (attrValue.equals("admobweight")) tmpAdmobWeight = text;
                     if (attrValue.equals("mobfoxweight")) tmpMobFoxWeight = text;
                     if (attrValue.equals("mopubid320android")) tmpMopubID320 = text;
                     if (attrValue.equals("mopubid728android")) tmpMopubID728 = text;
                     if (attrValue.equals("admobidandroid")) tmpAdmobID = text;
                     if (attrValue.equals("mobfoxidandroid")) tmpMobfoxID = text;
                  }
                  break;
            }
            eventType = xpp.next();
         }
         catch (Exception e) {
            // Any parser error ends the loop; slots filled so far are still used below.
            break;
         }
      }

      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
      SharedPreferences.Editor editor = prefs.edit();
      // Empty or non-numeric text leaves the field at its previous value; for example, "4x" fails
      // parseInt and the exception is swallowed.
      if (!tmpDbVersion.equals("")) try { dbVersion = Integer.parseInt(tmpDbVersion); } catch (Exception e) {}
      if (!tmpDictDbSize.equals("")) try { dictDbSize = Integer.parseInt(tmpDictDbSize); } catch (Exception e) {}
      if (!tmpDictDbZipSize.equals("")) try { dictDbZipSize = Integer.parseInt(tmpDictDbZipSize); } catch (Exception e) {}
      if (!tmpImagesSize.equals("")) try { imagesSize = Integer.parseInt(tmpImagesSize); } catch (Exception e) {}

      // Each preference key is written only when its text is present and numeric, so a missing
      // entry keeps the stored value.
      if (!tmpMopubPriority.equals("")) try { editor.putInt("MopubPriority", Integer.parseInt(tmpMopubPriority)); } catch (Exception e) {}
      if (!tmpAdmobPriority.equals("")) try { editor.putInt("AdmobPriority", Integer.parseInt(tmpAdmobPriority)); } catch (Exception e) {}
      if (!tmpMopubWeight.equals("")) try { editor.putInt("MopubWeight", Integer.parseInt(tmpMopubWeight)); } catch (Exception e) {}
      if (!tmpAdmobWeight.equals("")) try { editor.putInt("AdmobWeight", Integer.parseInt(tmpAdmobWeight)); } catch (Exception e) {}
      if (!tmpMobFoxWeight.equals("")) try { editor.putInt("MobFoxWeight", Integer.parseInt(tmpMobFoxWeight)); } catch (Exception e) {}

      if (!tmpAdmobID.equals("")) editor.putString("AdmobID", tmpAdmobID);
      if (!tmpMopubID320.equals("")) editor.putString("MopubID320", tmpMopubID320);
      if (!tmpMopubID728.equals("")) editor.putString("MopubID728", tmpMopubID728);
      if (!tmpMobfoxID.equals("")) editor.putString("MobFoxID", tmpMobfoxID);

      // commit writes synchronously; under ShortInfoTask this runs on the background thread.
      editor.commit();
   }


   /**
    * Runs the network fetch off the main thread; the result is discarded and the completion and
    * cancel hooks do nothing.
    */
   private class ShortInfoTask extends AsyncTask<String, Void, Integer>
   {
      @Override
      protected Integer doInBackground(String... params)
      {
         fetch();
         return 0;
      }

      @Override
      protected void onPostExecute(Integer out)
      {

      }

      @Override
      protected void onCancelled()
      {

      }
   }
}
