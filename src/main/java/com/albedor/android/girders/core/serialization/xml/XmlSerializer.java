package com.albedor.android.girders.core.serialization.xml;

import android.util.Log;

import com.albedor.android.girders.core.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;

import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.filter.Filter;
import org.simpleframework.xml.stream.Format;
import org.simpleframework.xml.transform.Matcher;

/**
 * Class which simplifies (de)serializing of objects to XML using <a href="http://simple.sourceforge.net/">SimpleFramework</a>.
 */
public class XmlSerializer {

  private static final String LOG_TAG = "SimpleSerializer";

  /**
   * One shared default persister backs every overload that takes no persister, filter, matcher or
   * format.
   */
  private static final Persister PERSISTER = new Persister();

  // --------------------------------------------------------------------------
  // FROM XML
  // --------------------------------------------------------------------------

  /**
   * Reads from a byte array the XML representation of an object.
   * 
   * @param xml The byte array containing the XML bytes to be read.
   * @param type The type of the data
   * @param strict True if strict serialization is required, false otherwise.
   * @return The {@link Object} instance read, or null
   * @throws XmlSerializationException May be thrown during deserialization.
   */
  public static Object fromXml(final byte[] xml, Class<?> type, boolean strict) throws XmlSerializationException {
    return fromXml(new ByteArrayInputStream(xml), type, strict);
  }

  /**
   * Reads from a byte array the XML representation of an object.
   * 
   * @param xml The byte array containing the XML bytes to be read.
   * @param type The type of the data
   * @param strict True if strict serialization is required, false otherwise.
   * @param filter an additional filter for serialization
   * @param matcher an additional (transform) matcher for serialization
   * @param format an additional format for serialization
   * @return The {@link Object} instance read, or null
   * @throws XmlSerializationException May be thrown during deserialization.
   */
  public static Object fromXml(final byte[] xml, Class<?> type, boolean strict, Filter filter, Matcher matcher, Format format) throws XmlSerializationException {
    return fromXml(new ByteArrayInputStream(xml), type, strict, filter, matcher, format);
  }

  /**
   * Reads from a byte array the XML representation of an object. The persister is the caller responsibility.
   * 
   * @param xml The byte array containing the XML bytes to be read.
   * @param type The type of the data
   * @param strict True if strict serialization is required, false otherwise.
   * @param persister the persister
   * @return The {@link Object} instance read, or null
   * @throws XmlSerializationException May be thrown during deserialization.
   */
  public static Object fromXml(final byte[] xml, Class<?> type, boolean strict, Persister persister) throws XmlSerializationException {
    return fromXml(new ByteArrayInputStream(xml), type, strict, persister);
  }

  /**
   * Reads from an input stream the XML representation of an object.
   * 
   * @param xml The input stream containing the XML bytes to be read.
   * @param type The type of data
   * @param strict True if strict serialization is required, false otherwise.
   * @return The {@link Object} instance read, or null
   * @throws XmlSerializationException May be thrown during deserialization.
   */
  public static Object fromXml(InputStream xml, Class<?> type, boolean strict) throws XmlSerializationException {
    // The null start value is never returned on failure, because every exception is rethrown.
    Object ret = null;
    try {
      ret = PERSISTER.read(type, xml, strict);
    } catch (Exception e) {
      // type must not be null here, or the log line itself throws a NullPointerException and hides
      // the original error.
      Log.e(LOG_TAG, "Error deserializing '" + type.getSimpleName() + "'", e);
      // Any exception from the persister, checked or runtime, is wrapped, so callers only need to
      // handle XmlSerializationException.
      throw new XmlSerializationException(e, null);
    }

    return ret;
  }

  /**
   * Reads from an input stream the XML representation of an object.
   * 
   * @param xml The input stream containing the XML bytes to be read.
   * @param type The type of data
   * @param strict True if strict serialization is required, false otherwise.
   * @param filter an additional filter for serialization
   * @param matcher an additional (transform) matcher for serialization
   * @param format an additional format for serialization
   * @return The {@link Object} instance read, or null
   * @throws XmlSerializationException May be thrown during deserialization.
   */
  public static Object fromXml(InputStream xml, Class<?> type, boolean strict, Filter filter, Matcher matcher, Format format) throws XmlSerializationException {
    // When filter, matcher and format are all null this persister is null, and the read below
    // fails with a NullPointerException that is then wrapped as an XmlSerializationException.
    Persister persister = createPersister(filter, matcher, format);
    Object ret = null;
    try {
      ret = persister.read(type, xml, strict);
    } catch (Exception e) {
      Log.e(LOG_TAG, "Error deserializing '" + type.getSimpleName() + "'", e);
      throw new XmlSerializationException(e, null);
    }

    return ret;
  }

  /**
   * Reads from an input stream the XML representation of an object.
   * 
   * @param xml The input stream containing the XML bytes to be read.
   * @param type The type of data
   * @param strict True if strict serialization is required, false otherwise.
   * @param persister the persister
   * @return The {@link Object} instance read, or null
   * @throws XmlSerializationException May be thrown during deserialization.
   */
  public static Object fromXml(InputStream xml, Class<?> type, boolean strict, Persister persister) throws XmlSerializationException {
    Object ret = null;
    try {
      // The persister is supplied by the caller and is not checked for null; a null value surfaces
      // as a wrapped NullPointerException.
      ret = persister.read(type, xml, strict);
    } catch (Exception e) {
      Log.e(LOG_TAG, "Error deserializing '" + type.getSimpleName() + "'", e);
      throw new XmlSerializationException(e, null);
    }

    return ret;
  }

  /**
   * Creates a persister from the given filter, matcher, and format, using whichever of them are not null. If all of them are
   * null, then null is returned.
   * 
   * @param filter the filter
   * @param matcher the matcher
   * @param format the format
   * @return the persister or null
   */
  public static Persister createPersister(Filter filter, Matcher matcher, Format format) {
    Persister ret = null;
    // The checks run from most specific to least, so each combination of non-null arguments
    // reaches exactly one constructor. For example, filter and format without a matcher picks the
    // two-argument filter/format constructor.
    if (filter != null && matcher != null && format != null) {
      ret = new Persister(filter, matcher, format);
    } else if (matcher != null && format != null) {
      ret = new Persister(matcher, format);
    } else if (filter != null && format != null) {
      ret = new Persister(filter, format);
    } else if (filter != null && matcher != null) {
      ret = new Persister(filter, matcher);
    } else if (format != null) {
      ret = new Persister(format);
    } else if (matcher != null) {
      ret = new Persister(matcher);
    } else if (filter != null) {
      ret = new Persister(filter);
    }
    
    // Null only when all three arguments are null; callers must not pass this straight to a read.
    return ret;
  }

  // --------------------------------------------------------------------------
  // TO XML
  // --------------------------------------------------------------------------

  /**
   * Writes in XML the representation of a {@link Object} instance.
   * 
   * @param object The {@link Object} instance to be written.
   * @return The XML representation of the specified object, as a {@link String} instance.
   * @throws XmlSerializationException May be thrown during serialization.
   */
  public static String toXml(final Object object) throws XmlSerializationException {
    // The writer is a local StringWriter, so each call builds its own string and nothing is shared
    // across calls.
    final Writer writer = new StringWriter();
    
    String ret;
    try {
      PERSISTER.write(object, writer);
      ret = writer.toString();
    } catch (Exception e) {
      // A null object makes getClass() throw inside this catch, so the resulting exception is a
      // NullPointerException rather than an XmlSerializationException.
      Log.e(LOG_TAG, "Error serializing '" + object.getClass().getSimpleName() + "'", e);
      throw new XmlSerializationException(e, object);
    } finally {
      // Closing runs in finally so the writer is released even when writing fails; ret has already
      // been read by then.
      IOUtils.close(writer);
    }

    return ret;
  }

  /**
   * Writes in XML the representation of a specified {@link Object} instance within the specific {@link OutputStream} instance.
   * 
   * @param object The {@link Object} instance to be written.
   * @param out The {@link OutputStream} instance for the writing.
   * @param charsetName The charset for the encoding.
   * @throws XmlSerializationException May be thrown during serialization.
   */
  public static void toXml(final Object object, final OutputStream out, final String charsetName) throws XmlSerializationException {
    try {
      // The stream is neither flushed nor closed here; the caller keeps ownership of out.
      PERSISTER.write(object, out, charsetName);
    } catch (Exception e) {
      // object must not be null, or logging the failure throws a NullPointerException instead of
      // the wrapped exception.
      Log.e(LOG_TAG, "Error serializing '" + object.getClass().getSimpleName() + "'", e);
      throw new XmlSerializationException(e, object);
    }
  }
}
