package org.restlet.ext.jackson;

import java.io.IOException;
import java.io.Writer;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.ObjectMapper;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.representation.WriterRepresentation;

/**
 * Representation for JSON based on the Jackson library. Not yet supporting all
 * the kind of Jackson readers and writers (String, File, DataInput, etc.)
 * 
 * @param <T>
 *            The class of the JavaBean.
 */
public class JacksonRepresentation<T> extends WriterRepresentation
{
    /** The wrapped JavaBean object. */
    private T object;

    /** The class of the JavaBean object. */
    private Class<T> objectClass;

    /** The wrapped JSON representation. */
    private Representation jsonRepresentation;

    /** The wrapped Object Mapper. */
    private ObjectMapper objectMapper;

    /**
     * Constructor to specify a MediaType other than APPLICATION_JSON. The
     * object will be serialized.
     * 
     * @param mediaType
     *            The supported media type.
     * @param object
     *            The object to be serialized.
     */
    public JacksonRepresentation(MediaType mediaType, T object)
    {
        super(mediaType);
        this.object = object;
        // The runtime class is recorded, so a subclass instance yields the subclass. A null object
        // leaves the class null until setObjectClass is called.
        this.objectClass = object == null ? null : (Class<T>) object.getClass();
        this.jsonRepresentation = null;
        this.objectMapper = null;
    }

    /**
     * Constructor to specify a representation to be able to handle any type of
     * JSON representation. The representation will be deserialized to build an
     * object of the given type.
     * 
     * @param jsonRepresentation
     *            The representation to deserialize.
     * @param objectClass
     *            The object class to use for deserialization.
     */
    public JacksonRepresentation(Representation jsonRepresentation,
            Class<T> objectClass)
    {
        // The media type is read from the wrapped representation, so it must not be null.
        super(jsonRepresentation.getMediaType());
        this.object = null;
        this.objectClass = objectClass;
        this.jsonRepresentation = jsonRepresentation;
        this.objectMapper = null;
    }

    /**
     * Constructor. Uses APPLICATION_JSON as the default media type. The object
     * will be serialized.
     * 
     * @param object
     *            The object to be serialized.
     */
    public JacksonRepresentation(T object)
    {
        this(MediaType.APPLICATION_JSON, object);
    }

    /**
     * Create an object mapper to be used to convert objects to JSON.
     * 
     * @return The Jackson's object mapper.
     */
    protected ObjectMapper createObjectMapper()
    {
        // Create the JSON factory
        JsonFactory jsonFactory = new JsonFactory();
        // Disabling AUTO_CLOSE_TARGET keeps Jackson from closing the writer handed to write(), so
        // whoever supplied the writer still owns it and closes it.
        jsonFactory.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);

        // Create the object mapper
        ObjectMapper result = new ObjectMapper(jsonFactory);
        return result;
    }

    /**
     * Returns the JavaBean object. If it was null and a JSON representation was
     * provided at construction time, the representation is parsed and the
     * object mapper is applied.
     * 
     * @return The wrapped JavaBean object.
     * @throws IOException
     */
    public T getObject() throws IOException
    {
        T result = null;

        if (object != null)
        {
            result = object;
        }
        else if (jsonRepresentation != null)
        {
            // The parsed value is stored in the object field because the stream can usually be
            // read only once; later calls return the stored value. If parsing yields null, the
            // next call reads the stream again.
            result = object = getObjectMapper().readValue(
                    this.jsonRepresentation.getStream(), this.objectClass);
        }

        return result;
    }

    /**
     * Returns the class of the JavaBean object.
     * 
     * @return The class of the JavaBean object.
     */
    public Class<T> getObjectClass()
    {
        return objectClass;
    }

    /**
     * Returns the Jackson's object mapper.
     * 
     * @return The Jackson's object mapper.
     */
    public ObjectMapper getObjectMapper()
    {
        // Created lazily, so a mapper passed to setObjectMapper before first use replaces the one
        // from createObjectMapper.
        if (objectMapper == null)
            objectMapper = createObjectMapper();

        return objectMapper;
    }

    /**
     * Sets the JavaBean object.
     * 
     * @param object
     *            The wrapped JavaBean object.
     */
    public void setObject(T object)
    {
        this.object = object;
    }

    /**
     * Set the JavaBean's class.
     * 
     * @param objectClass
     *            The JavaBean's class.
     */
    public void setObjectClass(Class<T> objectClass)
    {
        this.objectClass = objectClass;
    }

    /**
     * Sets the used object mapper.
     * 
     * @param objectMapper
     *            The used object mapper.
     */
    public void setObjectMapper(ObjectMapper objectMapper)
    {
        this.objectMapper = objectMapper;
    }

    /**
     * Write to a writer.
     * 
     * @param writer
     *            The writer to write to.
     */
    @Override
    public void write(Writer writer) throws IOException
    {
        // A wrapped JSON representation is copied as is and takes precedence, so a value given to
        // setObject is not written while one is present.
        if (jsonRepresentation != null)
        {
            jsonRepresentation.write(writer);
        }
        else if (object != null)
        {
            // With neither a representation nor an object, nothing is written.
            getObjectMapper().writeValue(writer, this.object);
        }
    }

}
