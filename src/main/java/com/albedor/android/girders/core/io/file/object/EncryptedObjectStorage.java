/*
 * Adds salted encryption to ObjectStorage by overriding its two byte hooks: the serialized map is
 * encrypted with the password before it is written and decrypted after it is read. Subclasses
 * decide where the salt lives through readSalt and storeSalt. The salt from each encryption is
 * stored at that point, before the file itself is written, and is read back for decryption.
 */
package com.albedor.android.girders.core.io.file.object;

import com.albedor.android.girders.core.encryption.Encryption;
import com.albedor.android.girders.core.encryption.EncryptionException;
import com.albedor.android.girders.core.encryption.EncryptionResult;
import com.albedor.android.girders.core.encryption.EncryptionSalt;
import com.albedor.android.girders.core.serialization.object.Serializer;

public abstract class EncryptedObjectStorage extends ObjectStorage {
	
	private final Encryption encryption;
	private byte[] password;

	public EncryptedObjectStorage(String filename, Encryption encryption, byte[] password) {
		super(filename);
		this.encryption = encryption;
		this.password = password;
	}
	
	public EncryptedObjectStorage(String filename, Serializer serializer,
			Encryption encryption, byte[] password) {
		super(filename, serializer);
		this.encryption = encryption;
		this.password = password;
	}

	@Override
	protected byte[] processDataBeforeStore(byte[] data) {
		try {
			EncryptionResult encryptionResult = encryption.encryptSalted(data, password);
			storeSalt(encryptionResult.getSalt());
			return encryptionResult.getEncryptedData();
		} catch (EncryptionException e) {
			// The hooks cannot throw checked exceptions, so EncryptionException is wrapped here,
			// and ObjectStorage's catch then reports it as an ObjectStorageException.
			throw new RuntimeException(e);
		}
	}

	@Override
	protected byte[] processDataAfterRead(byte[] data) {
		try {
			return encryption.decryptSalted(data, readSalt(), password);
		} catch (EncryptionException e) {
			throw new RuntimeException(e);
		}
	}
	
	protected abstract EncryptionSalt readSalt() throws EncryptionException;
	
	protected abstract void storeSalt(EncryptionSalt salt) throws EncryptionException;

}
