/*
 * Helpers built on Java serialization. equalsSerialized treats two objects as equal when their
 * serialized bytes match. deepCopy clones a Serializable object graph by writing it to an
 * in-memory stream and reading it back.
 */
package com.braladex.taxiclient.utils;

import com.braladex.util.AppLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

public class Serialization {

    public static boolean equalsSerialized(Object obj1, Object obj2) {
        // If serialization fails, for example through a field that is not Serializable, the error
        // is logged and the result is false.
        boolean res = false;
        try {
            byte[] b1 = serialize(obj1);
            byte[] b2 = serialize(obj2);
            // Different lengths mean unequal. Equal lengths are compared byte by byte, and the
            // loop runs to the end even after a mismatch.
            if (b1.length == b2.length) {
                res = true;
                for(int i=0; i<b1.length; i++) {
                    if (b1[i] != b2[i]) {
                        res = false;
                    }
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return res;
    }

    /**
     * Every object reachable from obj must be Serializable; transient fields come back with
     * default values in the copy.
     */
    public static <T extends Serializable> T deepCopy(T obj) throws IOException, ClassNotFoundException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        writeTo(obj, stream);
        ByteArrayInputStream bis = new ByteArrayInputStream(stream.toByteArray());
        ObjectInputStream ois = new ObjectInputStream(bis);
        // Unchecked cast: the object read back has the class of obj.
        return (T) ois.readObject();
    }

    private static void writeTo(Serializable obj, OutputStream fileOrStream) throws IOException {
        ObjectOutputStream stream = null;
        try {
            stream = new ObjectOutputStream(fileOrStream);
            stream.writeObject(obj);
            stream.flush();
        } finally {
            // Closing the ObjectOutputStream also closes fileOrStream.
            stream.close();
        }
    }

    static byte[] serialize(Object obj) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ObjectOutputStream os = new ObjectOutputStream(out);
        os.writeObject(obj);
        os.close();
        // Read after close, so all buffered output is already in out.
        return out.toByteArray();
    }
}
