/*
 * Copies one file's bytes to another path in 4096-byte chunks and reports success as a boolean;
 * the File overload delegates to the String one through absolute paths. Any exception from
 * opening, reading or writing is printed and turns into false, and the finally block closes
 * whichever streams were opened.
 */
package com.gartalix.sdk.acanalyticssdk.encryption;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {
    public static boolean copyFile(String oldPath, String newPath){
        File oldFile = new File(oldPath);
        File newFile = new File(newPath);
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        try{
            inputStream = new FileInputStream(oldFile);
            // FileOutputStream creates the target or truncates an existing one, so a failure after
            // this point can leave a partly written copy behind.
            outputStream = new FileOutputStream(newFile);
            int len = -1;
            byte[] buffer = new byte[4096];
            // read returns how many bytes it actually filled, so only len bytes are written; an
            // empty source returns -1 at once, giving an empty target and true.
            while ((len = inputStream.read(buffer,0,4096))!=-1){
                outputStream.write(buffer, 0 ,len);
            }
            outputStream.flush();
            return true;
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            if (inputStream!=null){
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outputStream!=null){
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }
    public static boolean copyFile(File oldFile, File newFile){
        return copyFile(oldFile.getAbsolutePath(), newFile.getAbsolutePath());
    }
}
