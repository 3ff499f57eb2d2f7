/*
 * Keeps app settings in the SharedPreferences file named by fileName. load reads them into fields,
 * and each setter writes its value back with an immediate commit. Before load runs, the fields
 * keep their initial values. init sets the static debuggable flag from the installed package's
 * FLAG_DEBUGGABLE bit and is independent of load. getLastFromCity and setLastFromCity go straight
 * to storage with no field, so each read reflects the last write.
 */
package com.braladex.taxiclient.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.braladex.util.AppLog;

import java.util.ArrayList;

public class AppConfig
{
    private String uid;
    private boolean firstStart;
    private String mapTileSrc;
    /**
     * Starts true, so isDebuggable reports true before init runs or when init's lookup fails.
     */
    private static boolean debuggable = true;


    /**
     * Every read and write opens this preference file with mode 0, the private mode.
     */
    private final String fileName = "TaxiConfig.xml";

    /**
     * An empty array rather than null, so callers can iterate it before load or when nothing is
     * stored.
     */
    private String[] disabledTariffs = new String[] { };

    public AppConfig(){}

    private Context getContext()
    {
        return TaxiApp.getContext();
    }

    public static boolean isDebuggable()
    {
        return debuggable;
    }

    /**
     * Any exception, such as the package lookup failing, is logged and leaves debuggable
     * unchanged.
     */
    public static void init(Context context)
    {
        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            debuggable = (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception ex) {
            AppLog.log(ex.getMessage());
        }


    }

    /**
     * A failure partway through is logged, and the fields not yet read keep their previous values.
     * Example: a stored disableTariffs of "a;b" becomes {"a","b"}, while an empty stored value
     * leaves the current array in place.
     */
    void load()
    {
        try {
            uid = readStringOr("Uid", "");
            firstStart = readBoolean("firstStart", true);
            mapTileSrc = readStringOr("mapTileSrc", "OSM");

            String disabledTariffsText = readStringOr("disableTariffs", "");
            if (!TextUtils.isEmpty(disabledTariffsText))
            {
                disabledTariffs = disabledTariffsText.split(";");
            }


        } catch (Exception ex) {
            AppLog.log("Config. " + ex.getMessage());
        }
    }

    public String getUid()
    {
        return uid;
    }

    /**
     * Here the write comes before the field update, so a throwing write leaves uid unchanged. The
     * other setters assign the field first.
     */
    public void setUid(String value)
    {
        writeString("Uid", value);
        uid = value;
    }

    public void setFirstStart(boolean value)
    {
        firstStart = value;
        writeBoolean("firstStart", firstStart);
    }

    public boolean isFirstStart() { return firstStart; }

    public String getMapTileSrc() { return mapTileSrc; }

    public void setMapTileSrc(String value)
    {
        mapTileSrc = value;
        writeString("mapTileSrc", mapTileSrc);
    }

    public String[] getDisabledTariffs() { return disabledTariffs; }
    /**
     * Stores the names joined by semicolons, or "" for an empty list, which load then treats as no
     * disabled tariffs.
     */
    public void setDisabledTariffs(ArrayList<String> names)
    {
        disabledTariffs = names.toArray(new String[names.size()]);
        writeString("disableTariffs", names.size() == 0 ? "" : TextUtils.join(";", names));
    }

    public String getLastFromCity()
    {
        return readString("lastFromCity");
    }

    public void setLastFromCity(String cityId)
    {
        writeString("lastFromCity", cityId);
    }

    private String readString(String name)
    {
        SharedPreferences settings = getContext().getSharedPreferences(fileName, 0);
        if (settings == null) return "";
        return settings.getString(name, "");
    }

    /**
     * When getSharedPreferences yields null this returns "" rather than defVal, while readBoolean
     * returns false in that case.
     */
    private String readStringOr(String name, String defVal)
    {
        SharedPreferences settings = getContext().getSharedPreferences(fileName, 0);
        if (settings == null) return "";
        return settings.getString(name, defVal);
    }

    /**
     * commit writes synchronously on the calling thread before returning.
     */
    private void writeString(String name, String value)
    {
        SharedPreferences settings = getContext().getSharedPreferences(fileName, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(name, value);
        editor.commit();
    }

    private boolean readBoolean(String name, boolean defVal)
    {
        SharedPreferences settings = getContext().getSharedPreferences(fileName, 0);
        return settings != null ? settings.getBoolean(name, defVal) : false;
    }

    private void writeBoolean(String name, boolean value)
    {
        SharedPreferences settings = getContext().getSharedPreferences(fileName, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(name, value);
        editor.commit();
    }
}
