/*
 * Finds a writable external storage directory path and caches it in a static field, so every later
 * call in the process returns the first successful answer. On KitKat and later it asks the storage
 * volumes, through reflection, for the primary volume's root and builds the app's Android/data
 * files path under it, creating that directory when needed. On older systems it parses the output
 * of the mount command for removable read-write volumes. When neither gives a usable path it falls
 * back to the obb directory and then the external cache directory.
 */
package com.zaltavik.analysis.utils;

import android.content.Context;
import android.os.Build;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import com.zaltavik.analysis.strings.ApiNames;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

public class ALYSDCardUtil {
    /**
     * Shared by all callers and never reset in the shown code; while it stays null, each call
     * repeats the whole lookup.
     */
    private static String cachedPath = null;

    /**
     * 获取外置sd卡路径，取不到时退回 obb 目录或外部缓存目录，都不存在则返回null
     */
    public static String getExternalSDPath(Context context) {
        if (cachedPath != null) {
            return cachedPath;
        }

        String sdCardPath = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            sdCardPath = resolveExternalPath(context);
            if (!TextUtils.isEmpty(sdCardPath)) {
                File sdCard = new File(sdCardPath);
                // mkdirs reports failure by returning false rather than throwing, so existence is
                // checked again below, and the path is dropped if the directory still does not
                // exist.
                if (!sdCard.exists()) {
                    try {
                        sdCard.mkdirs();
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                    if (!sdCard.exists()) {
                        sdCardPath = null;
                    }
                }
            }
        } else {
            sdCardPath = pickMountPoint(context);
        }

        // A found path is cached and returned at the end; a fallback directory is cached and
        // returned at once; if nothing is found, the empty result is returned uncached so the next
        // call retries.
        if (!TextUtils.isEmpty(sdCardPath)) {
            cachedPath = sdCardPath;
        } else {
            File obbDir = context.getObbDir();
            if (obbDir != null && obbDir.exists()) {
                cachedPath = obbDir.getAbsolutePath();
                return cachedPath;
            } else {
                File externalCacheDir = context.getExternalCacheDir();
                if (externalCacheDir != null && externalCacheDir.exists()) {
                    cachedPath = externalCacheDir.getAbsolutePath();
                    return cachedPath;
                }
            }
        }
        return sdCardPath;
    }


    /**
     * 解析 4.4 及以上系统中本应用在外部存储上的 files 目录路径
     */
    private static String resolveExternalPath(Context context) {
        // Passing true asks for the first volume whose primary flag is set.
        String externalPath = getVolumePath(context, true);
        if (TextUtils.isEmpty(externalPath)) {
            externalPath = "/sdcard/";
            File sdCard = new File(externalPath);
            // When /sdcard/ exists, control skips this block and the files path is built under
            // /sdcard/ below.
            if (!sdCard.exists()) {
                File externalObbDir = context.getObbDir();
                if (externalObbDir != null && externalObbDir.exists()) {
                    // The obb dir is normally <root>/Android/obb/<package>: its parent is
                    // <root>/Android/obb, and stripping the trailing /obb leaves <root>/Android,
                    // so the result is <root>/Android/data/<package>/files.
                    sdCard = externalObbDir.getParentFile();
                    if (sdCard.getAbsolutePath().endsWith("/obb")) {
                        sdCard = sdCard.getParentFile();
                    }
                    if (sdCard != null && sdCard.exists()) {
                        File dataFileDir = new File(sdCard, "data/" + context.getPackageName() + "/files");
                        return dataFileDir.getAbsolutePath();
                    }
                }
                File filesDir = context.getExternalFilesDir(null);
                return filesDir != null ? filesDir.getAbsolutePath() : null;
            }
        }

        // 让系统创建应用的外部 files 目录
        context.getExternalFilesDir(null);
        // The path is built by hand from the volume root; the getExternalFilesDir call above is
        // made only for its side effect.
        File dataFileDir = new File(externalPath, "Android/data/" + context.getPackageName() + "/files");
        return dataFileDir.getAbsolutePath();
    }


    /**
     * 根据当前挂载的所有点解析sdcard路径
     */
    private static String pickMountPoint(Context context) {
        HashSet<String> mountPointSet = parseMountPoints();
        String result = null;
        File file = context.getExternalFilesDir(null);//跟执行上下文的包名相关
        if (file == null) return null;
        String externalFilePath = file.getAbsolutePath();
        // HashSet order is unspecified, so with several candidates the chosen one can be any of
        // them. For example, with files path /storage/emulated/0/Android/data/pkg/files and mount
        // points {/storage/sdcard1, /storage/emulated/0}, only /storage/sdcard1 is not a prefix of
        // the files path, so it is picked.
        Iterator<String> mountPointIterator = mountPointSet.iterator();
        while (mountPointIterator.hasNext()) {
            String mountPoint = mountPointIterator.next();
            if (result == null && !externalFilePath.startsWith(mountPoint)) {
                result = mountPoint;
            }
        }
        // With no candidate mount point, the app's own external files path is returned.
        return result != null ? result : externalFilePath;
    }

    /**
     * 解析sdcard的挂载点
     */
    private static HashSet<String> parseMountPoints() {
        String mountString = "";
        try {
            Process mountProcess = new ProcessBuilder()
                    .command("mount")
                    .redirectErrorStream(true)
                    .start();
            // The process is waited on before stdout is read; stderr is merged into stdout, and
            // any failure leaves mountString empty, giving an empty set.
            mountProcess.waitFor();
            InputStream is = mountProcess.getInputStream();
            byte[] buffer = new byte[1024];
            int readCount;
            while ((readCount = is.read(buffer)) != -1) {
                // Each chunk is decoded separately with the platform default charset.
                mountString = mountString + new String(buffer, 0, readCount);
            }
            is.close();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        HashSet<String> mountPointSet = new HashSet<>();
        try {
            String[] mountStrings = mountString.split("\n");
            for (String mountItem : mountStrings) {
                // Keeps vold-managed read-write lines with a common removable filesystem type and
                // skips asec lines, case-insensitively.
                if (!mountItem.toLowerCase(Locale.US).contains("asec")
                        && mountItem.matches("(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*")) {
                    String[] tmpStrings = mountItem.split(" ");
                    for (String tempItem : tmpStrings) {
                        if (tempItem.startsWith("/")) {
                            // For a line like "/dev/block/vold/179:1 /mnt/media_rw/sdcard1 vfat
                            // rw,...", the device token contains vold and is dropped, while
                            // /mnt/media_rw/sdcard1 is added.
                            if (!tempItem.toLowerCase(Locale.US).contains("vold"))
                                mountPointSet.add(tempItem);
                        }
                    }
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            return null;
        }
        return mountPointSet;
    }

    /**
     * 通过反射遍历存储卷，返回布尔属性与参数一致的第一个卷路径
     */
    private static String getVolumePath(Context context, boolean primary) {
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        Class<?> storageVolumeClazz = null;
        try {
            // The volume class and methods are looked up by the names held in ApiNames. The list
            // method is resolved on the runtime StorageManager class.
            storageVolumeClazz = Class.forName(ApiNames.STORAGE_VOLUME_CLASS);
            @SuppressWarnings("JavaReflectionMemberAccess") Method getVolumeList = storageManager.getClass().getMethod(ApiNames.GET_VOLUME_LIST_METHOD);
            Method getPath = storageVolumeClazz.getMethod(ApiNames.GET_PATH_METHOD);
            Method isPrimaryMethod = storageVolumeClazz.getMethod(ApiNames.IS_PRIMARY_METHOD);
            Object result = getVolumeList.invoke(storageManager);
            // The volume list is an array of unknown component type, so it is read through
            // java.lang.reflect.Array.
            final int length = Array.getLength(result);
            for (int i = 0; i < length; i++) {
                Object storageVolumeElement = Array.get(result, i);
                String path = (String) getPath.invoke(storageVolumeElement);
                boolean isPrimary = (Boolean) isPrimaryMethod.invoke(storageVolumeElement);
                // Returns the path of the first volume whose flag equals the argument. Any
                // reflection or invocation failure is logged, and null is returned.
                if (primary == isPrimary) {
                    return path;
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return null;
    }
}
