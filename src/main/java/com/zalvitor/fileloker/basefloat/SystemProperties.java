/*
 * Reads Android system properties through reflection on the platform's
 * android.os.SystemProperties.get(String), looked up once when the class loads. If the class or
 * method can't be found, the cached method is null and both getters return their fallback.
 * get(key) returns the trimmed value or an empty string; get(key, default) returns the default
 * when the value is null, empty or only whitespace.
 */
package com.zalvitor.fileloker.basefloat;

import android.text.TextUtils;

import java.lang.reflect.Method;

public class SystemProperties {

    private static final Method getStringProperty = getMethod(getClass("android.os.SystemProperties"));

    /**
     * Tries Class.forName first, then the system class loader; returns null when both fail.
     */
    private static Class<?> getClass( String name ){  
        Class<?> managerClass = null;  
        try {  
            managerClass = Class.forName(name);  
            if ( null == managerClass ){  
                throw new ClassNotFoundException();  
            }  
        }  
        catch (ClassNotFoundException e) {  
              
            try {  
                ClassLoader loader = ClassLoader.getSystemClassLoader();  
                managerClass = loader.loadClass(name);  
            }  
            catch (ClassNotFoundException e1) {}  
        }  
        return managerClass;  
    }  
  
    private static Method getMethod( Class<?> clazz ){  
        if ( null == clazz )return null;  
          
        try {  
            // Any lookup failure yields null, which the getters treat as having no property
            // support.
            return clazz.getMethod("get",new Class[] {String.class});  
        }  
        catch (Exception e) {}  
        return null;  
    } 
     
    public static String get(String key) {  
        String value = "";  
          
        if ( null != getStringProperty ){  
            try {  
                // The receiver is null because the reflected get is static; a null result or any
                // exception leaves the empty string.
                Object ret = getStringProperty.invoke(null,key);  
                if ( null == ret )return value;  
                value = trimToEmpty(ret.toString());  
            }  
            catch (Exception e) {}  
        }  
        return value;  
    }  
      
     public static String get(String key, String defaultValue) {  
         if ( null != getStringProperty ){  
             try {  
                 // For example " 1 " gives "1", while "   " trims to empty, becomes null and
                 // yields defaultValue.
                 String ret = (String) getStringProperty.invoke(null,key);  
                 return defaultString(trimToNull(ret),defaultValue);  
             }  
             catch (Exception e) {}  
         }  
         return defaultValue;  
     }  
      
     private static String trimToNull( String s ){  
         String ts = trim(s);  
         return TextUtils.isEmpty(ts) ? null : ts;  
     }  
     private static String trimToEmpty( String s ){  
         return null == s ? "" : s.trim();  
     }  
     private static String trim( String s ){  
         return null == s ? null : s.trim();  
     }  
     private static String defaultString( String s, String defaultStr ){  
         return null == s ? defaultStr : s;  
    }
     
         
}
