/*
 * The app's autolinked package list, as a React Native build generates it into the app: the Expo
 * package that creates the app's Expo modules.
 */
package com.facebook.react;

import android.app.Application;
import com.telrilor.mtpprinter.MtpPrinterModule;
import expo.modules.ExpoModulesPackage;
import java.util.ArrayList;
import java.util.Arrays;

public class PackageList {
  public PackageList(Application application) {}

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(new ExpoModulesPackage(MtpPrinterModule.class)));
  }
}
