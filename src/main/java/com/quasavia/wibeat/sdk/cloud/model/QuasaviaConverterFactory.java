package com.quasavia.wibeat.sdk.cloud.model;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.List;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

/**
 * This is universal class for create converter for Retrofit
 */
public class QuasaviaConverterFactory extends Converter.Factory{

    /**
     * Model converters are created on first request and reused for later calls.
     */
    private final JacksonConverterFactory mJacksonConverterFactory;
    private VenueConverter mVenueConverter;
    private WiBeatConverter mWiBeatConverter;

    /**
     * Create an instance using a default {@link JacksonConverterFactory} for conversion.
     */
    public static QuasaviaConverterFactory create() {
        return create(JacksonConverterFactory.create());
    }

    /**
     * Create an instance using {@code jacksonConverterFactory} for the conversions that are not
     * handled by the model converters.
     *
     * @param jacksonConverterFactory Jackson converter factory.
     */
    public static QuasaviaConverterFactory create(JacksonConverterFactory jacksonConverterFactory) {
        return new QuasaviaConverterFactory(jacksonConverterFactory);
    }

    private QuasaviaConverterFactory(JacksonConverterFactory jacksonConverterFactory) {
        // Fails at construction rather than at the first conversion.
        if (jacksonConverterFactory == null) throw new NullPointerException("jacksonConverterFactory == null");
        mJacksonConverterFactory = jacksonConverterFactory;
    }

    /**
     * Return JacksonRequestConverter for all request
     */
    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {

        return mJacksonConverterFactory.requestBodyConverter(type, parameterAnnotations, methodAnnotations, retrofit);
    }


    /**
     * Returns the model converter for {@link Venue} and lists of {@link WiBeat};
     * any other type is converted by the Jackson converter factory.
     */
    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // Raw type because the branches return converters for different body types.
        Converter converter;

        // Exact class match only; subclasses of Venue fall through to Jackson.
        if (Venue.class.equals(type)) {
            if (mVenueConverter == null) {
                mVenueConverter = new VenueConverter();
            }
            converter = mVenueConverter;
        } else {
            final TypeFactory typeFactory = TypeFactory.defaultInstance();
            final JavaType originType = typeFactory.constructType(type);
            // Only exactly List<WiBeat> matches; ArrayList<WiBeat> or Collection<WiBeat> go to the
            // plain Jackson converter and get no coordinates.
            final JavaType wiBeatListType = typeFactory.constructCollectionType(List.class, WiBeat.class);

            if (originType.equals(wiBeatListType)) {

                if (mWiBeatConverter == null) {
                    mWiBeatConverter = new WiBeatConverter();
                }
                converter = mWiBeatConverter;

            } else {
                // Any other type is parsed by Jackson with no post-processing.
                converter = mJacksonConverterFactory.responseBodyConverter(type, annotations, retrofit);
            }
        }

        return converter;
    }
}
