package com.albedor.android.girders.core.serialization.xml;

import com.albedor.android.girders.core.serialization.SerializationException;

/**
 * Exception class for XML serialization errors.
 */
public class XmlSerializationException extends SerializationException {

  private static final long serialVersionUID = -7915223169603684652L;
  
  /**
   * 
   * @param cause the cause
   * @param serializedObject the serialized object
   */
  public XmlSerializationException(Throwable cause, Object serializedObject) {
    // The deserializing overloads pass null as the serialized object, since no object exists yet
    // when reading fails.
    super(cause, serializedObject);
  }

  /**
   * 
   * @param message the error message
   * @param serializedObject the serialized object
   */
  public XmlSerializationException(String message, Object serializedObject) {
    // Used where there is no underlying exception, only a message.
    super(message, serializedObject);
  }

}
