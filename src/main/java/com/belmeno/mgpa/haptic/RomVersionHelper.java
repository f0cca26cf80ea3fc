/*
 * Reads the ROM version and the display ID from system properties once and keeps each in
 * CloudCtrl, so later calls return the cached string. The property names come from the version
 * config. When that property is empty, the standard Android build property is read instead, with
 * the string "null" as its default.
 */
package com.belmeno.mgpa.haptic;

import com.belmeno.mgpa.common.AppConfig;
import com.belmeno.mgpa.common.cloud.CloudCtrl;
import com.belmeno.mgpa.config2.ConfigManager;
import com.belmeno.mgpa.config2.VersionConfig;
import com.belmeno.mgpa.toolkit.util.StringUtil;
import com.belmeno.mgpa.toolkit.util.SysProperty;

/**
 * 读取 rom 版本与显示 ID，结果缓存在 CloudCtrl 中
 * */
public final class RomVersionHelper {
  static String TAG = AppConfig.LOG_PREFIX + "_RomVersionHelper";
  
  public static String getRomVersion() {
    VersionConfig versionConfig = ConfigManager.getInstance().configs.versionConfig;
    // Without a version config nothing is cached, so the method returns whatever CloudCtrl holds,
    // which may be null. Once a value is cached it is not read again.
    if (CloudCtrl.getRomVersionCache() == null && versionConfig != null) {
      String prop = SysProperty.getProp(versionConfig.rom);
      CloudCtrl.setRomVersionCache(StringUtil.isEmptyChar(prop) ? SysProperty.getProp(
          "ro.build.version.release", "null") : prop);
    }
    return CloudCtrl.getRomVersionCache();
  }
  
  public static String getDisplayId() {
    VersionConfig versionConfig = ConfigManager.getInstance().configs.versionConfig;
    if (CloudCtrl.getDisplayIdCache() == null && versionConfig != null) {
      String prop = SysProperty.getProp(versionConfig.software);
      CloudCtrl.setDisplayIdCache(StringUtil.isEmptyChar(prop) ? SysProperty.getProp(
          "ro.build.display.id", "null") : prop);
    }
    return CloudCtrl.getDisplayIdCache();
  }
  
  
}
