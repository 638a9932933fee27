package com.branevia.mobile.utils;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Once registered with Gson, this factory wraps the default adapter for every type. Each
 * deserialized object implementing PostDeserializer, nested ones included, has postDeserialize run
 * after its fields are filled.
 */
public class GsonPostDeserializer implements TypeAdapterFactory {

    //This forces Gson to call postDeserialize on all models that implement it.
    public static interface PostDeserializer {
        void postDeserialize();
    }


    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {

        //Get the default behavior for types
        final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);

        return new TypeAdapter<T>() {

            @Override
            public void write(JsonWriter out, T value) throws IOException {
                //Use the default writer
                delegate.write(out, value);
            }

            @Override
            public T read(JsonReader in) throws IOException {
                //Get the default value that would have been generated
                T obj = delegate.read(in);
                //Call post-deserialization on it.
                if (obj instanceof PostDeserializer) {
                    ((PostDeserializer) obj).postDeserialize();
                }
                //Return the modified object to Gson
                return obj;
            }
        };
    }
}
