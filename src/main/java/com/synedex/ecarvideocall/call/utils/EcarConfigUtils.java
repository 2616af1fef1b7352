/*
 * Locates and parses the device's ecar.conf properties file, caches the result as a static
 * DeviceConfig, and pushes the device name and matched manufacturer into MachineConfig.
 * getDeviceConfig serves the cache and reloads through loadDeviceConfig whenever the cached
 * version is null or empty, while clearDeviceConfig swaps in a fresh DeviceConfig. copyFile
 * overwrites the file at DEF_CONFIG_PATH from another path and clears the FinalBitmap caches.
 */
package com.synedex.ecarvideocall.call.utils;

import android.content.Context;
import android.os.Environment;

import com.synedex.ecarvideocall.call.data.local.bean.config.DeviceConfig;
import com.synedex.ecarvideocall.call.log.LogUtil;
import com.synedex.ecarvideocall.call.machine.MachineConfig;
import com.synedex.ecarvideocall.call.machine.Manufactors;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import net.tsz.afinal.FinalBitmap;

public class EcarConfigUtils {

    public static final String CONFIG_FILE = "ecar.conf";

	public static final String DEF_CONFIG_PATH = FilesUtil.getRootDir()+ "/DrivingSOS/"+CONFIG_FILE;

    private static String TAG = EcarConfigUtils.class.getSimpleName();
    /**
     * Shared cache returned by getDeviceConfig; loadDeviceConfig and clearDeviceConfig both
     * replace it.
     */
    private static DeviceConfig deviceConfig;

    /**
     * Candidate locations in search order; the first existing file that loads wins, so external
     * storage copies take precedence over system ones.
     */
    private static List<String> configList = new ArrayList<>();

    static {
		configList.add(Environment.getExternalStorageDirectory().getAbsolutePath()+ "/DrivingSOS/" + CONFIG_FILE);// 自定义路径
        configList.add("storage/sdcard1/DrivingSOS/" + CONFIG_FILE);// 自定义路径

		configList.add(Environment.getExternalStorageDirectory().getAbsolutePath()+"/" + CONFIG_FILE);// 自定义路径


        configList.add("storage/sdcard1/" + CONFIG_FILE);// 自定义路径
        configList.add("/system/etc/DrivingSOS/" + CONFIG_FILE);
        configList.add("/system/etc/" + CONFIG_FILE);// 厂商定义路径
        configList.add("/system/app/" + CONFIG_FILE);
        configList.add("/" + CONFIG_FILE);
    }

    /**缓存为空或没有版本号时，重新从配置文件加载*/
    public static DeviceConfig getDeviceConfig() {
        if (null == deviceConfig || null == deviceConfig.getVersion() || deviceConfig.getVersion().isEmpty()) {
            deviceConfig = loadDeviceConfig();
        }

        return deviceConfig;
    }
    public static void clearDeviceConfig(){
        LogUtil.i(TAG,"EcarConfigUtils : clearDeviceConfig");
        deviceConfig = new DeviceConfig();
    }


    /**
     * True only when the loaded config has a non-empty version; each getDeviceConfig call here may
     * reload from disk while the version is still missing.
     */
    public static boolean isDeviceConfig(){
        return (null != getDeviceConfig().getVersion() && !getDeviceConfig().getVersion().isEmpty());
    }

    /**
     * Path of the file last loaded successfully; when no file loads it keeps its previous value,
     * null at start.
     */
    private static String configFilePath;

    public static String getConfigFilePath() {
        return configFilePath;
    }

    public static DeviceConfig loadDeviceConfig() {
        Properties properties = new Properties();
        // A missing file is skipped, and a file that throws while loading is logged before the
        // next path is tried. A successful load records the path and stops the search.
        for (String path : configList) {
            try {
                File file = new File(path);
                if (!file.exists()) {
                    continue;
                }
                properties.load(new FileInputStream(file));
                configFilePath = path;
                break;
            }catch (Exception e){
                LogUtil.e("EcarConfigUtils","读取配置文件失败");
                e.printStackTrace();
            }
        }



        // An existing but empty file also lands here, since the loop stopped at it without trying
        // later paths.
        if (properties.isEmpty()) {
            return deviceConfig = new DeviceConfig();
        } else {
            deviceConfig = new DeviceConfig();
            // Missing keys come back null from Properties, so any of these fields may be null.
            deviceConfig.setVersion(properties.getProperty("version"));
            deviceConfig.setDevice(properties.getProperty("device"));
            deviceConfig.setSpCode(properties.getProperty("spCode"));
            deviceConfig.setBusinessCode(properties.getProperty("businessCode"));
            deviceConfig.setAppKey(properties.getProperty("AppKey"));

            String spCode = deviceConfig.getSpCode();
            // spCode is matched against each manufacturer's int value as text, so a spCode of "3"
            // picks the constant whose getIntValue() returns 3; with no match
            // MachineConfig.MANUFACTORS keeps whatever it held.
            for (Manufactors manufactor: Manufactors.values()) {
                if (String.valueOf(manufactor.getIntValue()).equals(spCode)) {
                    MachineConfig.MANUFACTORS = manufactor;
                    break;
                }
            }
            MachineConfig.device = deviceConfig.getDevice();

            return deviceConfig;
        }
    }

    /**
     * 复制配置文件
     *
     * @param sourceFile 源文件
     */
    public static boolean copyFile(Context ctx, String sourceFile) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        File fsFile = new File(sourceFile);
        // The target is always DEF_CONFIG_PATH, which is overwritten if present.
        File ftFile = new File(DEF_CONFIG_PATH);
        try {
            if (fsFile.exists()) {
                fis = new FileInputStream(fsFile);
                fos = new FileOutputStream(ftFile);
                // Copies in 1024-byte chunks: a 2500-byte file takes reads of 1024, 1024 and 452
                // bytes before read returns -1.
                byte[] buffer = new byte[1024];
                int len = -1;
                while ((len = fis.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                }
                LogUtil.d(TAG, "文件复制完毕.");
                 /*清空缓存*/
                FinalBitmap fb = FinalBitmap.create(ctx);
                fb.clearMemoryCache();
                fb.clearDiskCache();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "复制文件异常 : " + e.getMessage());
            return false;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only when the source file does not exist; the cached DeviceConfig is left
        // untouched by this method either way.
        return false;
    }

}
