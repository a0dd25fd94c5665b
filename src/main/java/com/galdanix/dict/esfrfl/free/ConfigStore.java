/*
 * Keeps a snapshot of every entry in the app's default shared preferences. refresh re-reads it, so
 * later writes stay invisible until it is called again.
 */
package com.galdanix.dict.esfrfl.free;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.Map;

/**
 * Holds the settings stored in the default shared preferences, the ad settings among them.
 */
public class ConfigStore
{
   Context context;
   Map<String, ?> settings;

   public ConfigStore(Context context)
   {
      this.context = context;
      refresh();
   }

   public void refresh()
   {
      settings = PreferenceManager.getDefaultSharedPreferences(context).getAll();
   }
}
