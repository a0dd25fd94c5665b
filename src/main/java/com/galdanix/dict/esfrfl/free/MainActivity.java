/*
 * When the launch activity is created, it starts the application-wide DictInfoUpdater with itself
 * as context. This relies on MyApplication being the app's Application.
 */
package com.galdanix.dict.esfrfl.free;

import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity
{
   ConnectionChecker connectionChecker = new ConnectionChecker();

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      ((MyApplication) getApplication()).dictInfoUpdater.start(this);
   }
}
