/*
 * Finds the foreground activity by reading hidden ActivityThread fields through reflection. It
 * gets the process's ActivityThread, walks the records in its mActivities map and returns the
 * activity of the first record whose paused flag is false, in the map's iteration order.
 */
package br.com.renrabex.taxifonecliente.util;

import android.app.Activity;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

public class ActivityUtils {
    public static Activity getCurrentActivity(){
        try{
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Collection activities = ((Map) activitiesField.get(activityThread)).values();
            for(Object activityRecord : activities){
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if(!pausedField.getBoolean(activityRecord)){
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(activityRecord);
                }
            }
            // Reached when every record is paused or the map is empty.
            return null;
        }catch (Exception e){
            // Any reflective failure, such as a missing field or a refused access, is rethrown
            // unchecked with the cause attached.
            throw new RuntimeException("erro ao obter activity atual", e);
        }
    }
}
