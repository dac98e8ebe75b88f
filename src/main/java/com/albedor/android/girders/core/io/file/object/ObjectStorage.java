/*
 * Keeps a map of string keys to objects in a single file. readAll reads the file, passes the bytes
 * through processDataAfterRead and deserializes the map; storeAll serializes the map, passes the
 * bytes through processDataBeforeStore and overwrites the file. store and delete each rewrite the
 * whole map for a single key, and the two protected hooks let subclasses transform the bytes.
 */
package com.albedor.android.girders.core.io.file.object;

import com.albedor.android.girders.core.io.file.FileStorage;
import com.albedor.android.girders.core.serialization.object.JavaSerializer;
import com.albedor.android.girders.core.serialization.object.Serializer;

import java.util.HashMap;
import java.util.Map;

public class ObjectStorage {

	private final String filename;
	private final Serializer serializer;

	public ObjectStorage(String filename) {
		this.filename = filename;
		this.serializer = new JavaSerializer();
	}

	public ObjectStorage(String filename, Serializer serializer) {
		this.filename = filename;
		this.serializer = serializer;
	}

	public Object read(String key) throws ObjectStorageException {
		Object result = null;
		Map<String, Object> objects = readAll();
		if (objects != null) {
			result = objects.get(key);
		}
		return result;
	}

	public void store(String key, Object object) throws ObjectStorageException {
		Map<String, Object> objects = readAll();
		objects.put(key, object);
		storeAll(objects);
	}

	public void delete(String key) throws ObjectStorageException {
		Map<String, Object> objects = readAll();
		objects.remove(key);
		storeAll(objects);
	}

	public Map<String, Object> readAll() throws ObjectStorageException {
		Map<String, Object> result;
		try {
			if (!FileStorage.exists(filename)) {
				// A missing file reads as an empty map, so the first store creates the file.
				result = new HashMap<String, Object>();
			} else {
				byte[] serializedData = FileStorage.read(filename);
				byte[] serializedDataAfterProcessing = processDataAfterRead(serializedData);
				// A deserialized value that is not a Map fails the cast here. Like any failure in
				// this block, including runtime exceptions from the hooks, it becomes an
				// ObjectStorageException.
				result = (Map<String, Object>) serializer.read(serializedDataAfterProcessing);
			}
		} catch (Exception e) {
			throw new ObjectStorageException(e);
		}
		return result;
	}

	public void storeAll(Map<String, Object> objects) throws ObjectStorageException {
		try {
			byte[] serializedData = serializer.store(objects);
			byte[] serializedDataAfterProcessing = processDataBeforeStore(serializedData);
			FileStorage.store(filename, serializedDataAfterProcessing);
		} catch (Exception e) {
			throw new ObjectStorageException(e);
		}
	}
	
	protected byte[] processDataBeforeStore(byte[] data) {
		return data;
	}
	
	protected byte[] processDataAfterRead(byte[] data) {
		return data;
	}

}
