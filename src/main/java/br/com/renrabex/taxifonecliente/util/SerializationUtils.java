/*
 * Converts Serializable objects to bytes with Java object streams and to Base64 text, and back;
 * toString chains toByteArray with encoding and fromString decodes before fromByteArray. With
 * Base64.DEFAULT the encoded text contains line breaks, which decoding with the same flag accepts.
 */
package br.com.renrabex.taxifonecliente.util;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Utilitários de serialização.
 */
public class SerializationUtils {
	
	public static byte[] toByteArray(Object obj)throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream(); 
		ObjectOutputStream os = new ObjectOutputStream(bos);
		os.writeObject(obj);
		os.close();
		return bos.toByteArray();
	}
	
	public static Object fromByteArray(byte[] b) throws IOException, ClassNotFoundException {
		ObjectInputStream os = new ObjectInputStream(new ByteArrayInputStream(b));
		Object o = os.readObject();
		os.close();
		return o;
	}
	
	public static String toString(Serializable object) throws IOException {
		return Base64.encodeToString(toByteArray(object),Base64.DEFAULT);
	}
	
	public static Object fromString(String text) throws IOException,ClassNotFoundException {
		return fromByteArray(Base64.decode(text,Base64.DEFAULT));
	}

}
