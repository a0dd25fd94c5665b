/*
 * Builds the shared ConfigStore and DictInfoUpdater once at startup, store first, so activities
 * reach both through getApplication().
 */
package com.galdanix.dict.esfrfl.free;

import android.app.Application;

public class MyApplication extends Application
{
   ConfigStore configStore;
   DictInfoUpdater dictInfoUpdater;

   @Override
   public void onCreate()
   {
      super.onCreate();
      configStore = new ConfigStore(this);
      dictInfoUpdater = new DictInfoUpdater(this);
   }
}
